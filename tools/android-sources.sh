#!/bin/bash
# Does what the Android Gradle plugin did for this app: makes R (the app's and each library's),
# the resource apk Robolectric reads, and BuildConfig.
# Usage: android-sources.sh <basedir> <backend urls "Name|url;Name|url"> <institution group slugs "a,b" or "">
set -euo pipefail
base="$1"; backend_urls="$2"; group_slugs="$3"
target="$base/target"; out="$target/generated-sources/r"; libs="$target/aar-res"
rm -rf "$libs" "$out"; mkdir -p "$libs" "$out/com/zalvalor/eguide"

# 1. unpack the libraries' resources and make aapt2-era syntax acceptable to aapt v1
res_args=()
for aar in "$target"/aar/*.aar; do
    dir="$libs/$(basename "$aar" .aar)"; mkdir -p "$dir"
    unzip -q -o "$aar" 'res/*' AndroidManifest.xml R.txt -d "$dir" 2>/dev/null || true
    [ -d "$dir/res" ] || continue
    rm -rf "$dir"/res/*-v3[0-9] "$dir"/res/*-v3[0-9]-*
    find "$dir/res" -path '*/values*/*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
        -e 's#(<attr name="android:[^"]*") format="[^"]*"#\1#g' -e 's#<attr format="[^"]*" (name="android:[^"]*")#<attr \1#g' \
        -e 's#<dimen name="([^"]*)">([0-9.]+%)</dimen>#<item name="\1" type="dimen">\2</item>#g' {} +
    find "$dir/res" \( -path '*/layout*/*.xml' -o -path '*/menu*/*.xml' -o -path '*/xml*/*.xml' \) \
        -exec sed -i 's#"@id/#"@+id/#g' {} +
    res_args+=(-S "$dir/res")
done

# 2. the app's R and resource apk
aapt package -f -m --auto-add-overlay --no-version-vectors -M "$base/src/main/AndroidManifest.xml" \
    -I /usr/share/android-framework-res/framework-res.apk -S "$base/src/main/res" "${res_args[@]}" \
    -A "$base/src/main/assets" -J "$out" --output-text-symbols "$target" -F "$target/resources.ap_"

# 3. each library's R with the final ids
for dir in "$libs"/*/; do
    [ -f "$dir/R.txt" ] && [ -s "$dir/R.txt" ] || continue
    pkg=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
    file="$out/${pkg//.//}/R.java"; mkdir -p "$(dirname "$file")"
    awk -v pkg="$pkg" '
        NR == FNR { key = $2 " " $3; line = $0; sub(/^[^ ]+ [^ ]+ [^ ]+ /, "", line); val[key] = line; jt[key] = $1; next }
        ($2 " " $3) in val && !seen[$2 " " $3]++ { types[$2] = types[$2] "    public static " jt[$2 " " $3] " " $3 " = " val[$2 " " $3] ";\n" }
        END {
            print "package " pkg ";\npublic final class R {"
            for (t in types) print "  public static final class " t " {\n" types[t] "  }"
            print "}"
        }' "$target/R.txt" "$dir/R.txt" > "$file"
done

# 4. BuildConfig, as a flavor's fields would be
{
    echo "package com.zalvalor.eguide;"
    echo "public final class BuildConfig {"
    printf "  public static final String[][] BACKEND_URLS = {"
    IFS=';' read -ra pairs <<< "$backend_urls"
    for pair in "${pairs[@]}"; do printf '{"%s", "%s"}, ' "${pair%%|*}" "${pair#*|}"; done
    echo "};"
    if [ -n "$group_slugs" ]; then
        echo "  public static final String[] INSTITUTION_GROUP_SLUGS = {\"${group_slugs//,/\", \"}\"};"
    else
        echo "  public static final String[] INSTITUTION_GROUP_SLUGS = null;"
    fi
    echo "}"
} > "$out/com/zalvalor/eguide/BuildConfig.java"
