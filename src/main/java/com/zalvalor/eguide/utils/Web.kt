/*
 * Helpers that turn HTML into WebView pages or plain text, open links, map Volley errors to
 * messages and build email intents. loadSectionContent wraps a section in a head with asset
 * stylesheets and an optional accent style from buildAccentColorStyle, then adds the HTML_JS
 * script tags after it. setUp sets the WebView's settings, client and JavaScript bridge. An added
 * JavaScript interface only shows up on the next page load, so setUp has to run before content is
 * loaded.
 */
package com.zalvalor.eguide.utils

import android.content.Context
import android.content.Intent
import android.text.Html
import android.text.Spanned
import android.webkit.WebSettings
import android.webkit.WebView
import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.content.ContextCompat
import com.android.volley.AuthFailureError
import com.android.volley.NoConnectionError
import com.android.volley.VolleyError
import com.zalvalor.eguide.R
import com.zalvalor.eguide.api.ApiConstants
import com.zalvalor.eguide.api.models.BaseEGuide
import com.zalvalor.eguide.api.models.Section
import com.zalvalor.eguide.section.JavaScriptListener
import com.zalvalor.eguide.section.SectionWebViewClient
import com.zalvalor.eguide.settings.SettingsFragment
import timber.log.Timber
import java.net.HttpURLConnection

/**
 * The first two branches remove whole style and script blocks together with their contents. The
 * third removes any single opening, closing or "!"-prefixed tag. DOT_MATCHES_ALL lets a block span
 * lines, and the lazy quantifiers stop at the first closing tag.
 */
val htmlTagPattern: Regex = Regex(
        pattern = "(<style.*?</style>)|(<script.*?</script>)|(<[/!]?\\w+[^<>]*?>)",
        options = setOf(RegexOption.DOT_MATCHES_ALL, RegexOption.IGNORE_CASE))
val htmlCommentsPattern: Regex = Regex(
        pattern = "<!--.*?-->",
        option = RegexOption.DOT_MATCHES_ALL)
val whitespacePattern: Regex = Regex(pattern = "\\s+")

/**
 * Tags are removed first, then comments, then whitespace runs are collapsed, with no trimming.
 * "<p>Hi</p>\n<!-- x --><b>there</b>" becomes "Hi\n<!-- x -->there" and then "Hi there". Tags are
 * removed without adding a space, so "<p>a</p><p>b</p>" gives "ab".
 */
fun String.stripHtml(): String {
    return this.replace(htmlTagPattern, "").replace(htmlCommentsPattern, "").replace(whitespacePattern, " ")
}

const val MIME_TYPE_EMAIL = "message/rfc822"

/**
 * The colour is split into three components for the translucent rgba background and turned into a
 * string for the solid colours. The active border uses the colour after
 * changeColorLuminance(-0.1f).
 */
fun buildAccentColorStyle(color: Int): String {
    val (r, g, b) = color.toColorRGB()
    val hexColor = color.toColorString(false)
    return "<style>\n" +
            ".txt-accent { color: $hexColor; }\n" +
            ".bg-accent { background-color: $hexColor; }\n" +
            ".bg-accent-translucent { background-color: rgba($r, $g, $b, 0.5); }\n" +
            ".app-wrapper:active { box-shadow: 0 0 2px 2px $hexColor; }\n" +
            ".ui-state-active {\n" +
            "    background: $hexColor;\n" +
            "    border: ${color.changeColorLuminance(-0.1f).toColorString(false)};\n" +
            "}\n" +
            "</style>"
}

/**
 * When accentColor is null, the style slot becomes an empty string. The content follows "</head>"
 * with no html or body wrapper, and HTML_JS comes last so its scripts run after the content.
 * baseUrl resolves relative links in the content.
 */
fun WebView.loadSectionContent(
        content: String,
        accentColor: Int? = null,
        baseUrl: String
) {
    loadDataWithBaseURL(
            baseUrl,
            "<head>\n" +
                    "    <meta name='viewport' content='width=device-width,initial-scale=1.0' />\n" +
                    "    <link href=\"${ASSETS_ROOT}lib/jquery-ui.min.css\" " +
                    "type=\"text/css\" rel=\"stylesheet\"/>\n" +
                    "    <link href=\"${ASSETS_ROOT}section.css\" type=\"text/css\" " +
                    "rel=\"stylesheet\"/>\n" +
                    "    ${accentColor?.let { accent -> buildAccentColorStyle(accent) } ?: ""}\n" +
                    "    </head>" + content + HTML_JS,
            ApiConstants.MIME_TYPE_HTML,
            ApiConstants.CHARSET,
            null)
}

/**
 * Only the viewport width is set, with no stylesheets or scripts, so tables render without section
 * styling or JavaScript.
 */
fun WebView.loadTableContent(
        tableHtml: String,
        baseUrl: String
) {
    loadDataWithBaseURL(
            baseUrl,
            "<head>\n" +
                    "    <meta name='viewport' content='width=device-width' />\n" +
                    "    </head>" + tableHtml,
            ApiConstants.MIME_TYPE_HTML,
            ApiConstants.CHARSET,
            null)
}

fun WebView.setUp(
        eGuide: BaseEGuide,
        section: Section? = null,
        zoomOut: Boolean = false,
        finishLoadingListener: () -> Unit
) {
    with(settings) {
        javaScriptEnabled = true
        domStorageEnabled = true
        mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE

        // The stored preference wins. Otherwise the default string resource is parsed, and toInt
        // throws NumberFormatException if that string is not an integer.
        defaultFontSize =
                this@setUp.context.getSharedPreferences()
                        .getInt(SettingsFragment.PREF_FONT_SIZE_INTEGER, this@setUp.context.resources.getString(R.string.default_font_size).toInt())

        // Wide viewport plus overview mode fits the page width to the screen. Built-in zoom stays
        // on while the on-screen buttons are hidden, so only pinch zoom works.
        if (zoomOut) {
            useWideViewPort = true
            loadWithOverviewMode = true
            builtInZoomControls = true
            displayZoomControls = false
        }
    }

    webViewClient =
            object : SectionWebViewClient(this.context, eGuide) {
                // super runs first so SectionWebViewClient's handling finishes before the
                // callback. The callback fires on every page finish, including each reload.
                override fun onPageFinished(view: WebView, url: String) {
                    super.onPageFinished(view, url)
                    finishLoadingListener.invoke()
                }
            }

    // The bridge is registered under the listener's own JS_OBJECT_NAME, and page scripts call it
    // by that name.
    JavaScriptListener(this.context, eGuide.slug, this, section).also {
        addJavascriptInterface(it, it.JS_OBJECT_NAME)
    }
}

fun openInBrowser(
        context: Context,
        url: String,
        color: Int? = null
) {
    addSimpleBreadcrumb("Opening link $url")

    val uri = url.parseUrl()

    try {

        val deepLink = uri.asDeepLink(context)

        // Deep links open in-app unless the interception preference is set to false, and an unset
        // preference counts as true. Other links open in a Custom Tab, using colorPrimary when no
        // colour is passed.
        if (deepLink != null && context.applicationContext.getSharedPreferences().getBoolean(SettingsFragment.PREF_INTERCEPT_DEEP_LINKS, true)) {
            context.startActivity(deepLink.createIntent(context))
            Timber.d("Link opened internally")
        } else {

            CustomTabsIntent.Builder()
                    .setToolbarColor(color ?: ContextCompat.getColor(context, R.color.colorPrimary))
                    .setSecondaryToolbarColor(ContextCompat.getColor(context, R.color.colorAccent))
                    .build()
                    .launchUrl(context, uri)

            Timber.d("Link handled by chrome")
        }
    } catch (e: Exception) {
        e.printStackTrace()

        val appIntent =
                Intent(Intent.ACTION_VIEW, uri).apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }

        context.startActivity(appIntent)

        Timber.d("Link handled by Intent")
    }
}

fun VolleyError.parseNetworkError(context: Context): String {
    // The HTTP status is checked first. For example, 404 gives not_found. A null response or any
    // other code falls through to the error-type checks: NoConnectionError gives the no-internet
    // message, and anything else gives localizedMessage or unknown_error.
    return when (networkResponse?.statusCode) {
        HttpURLConnection.HTTP_INTERNAL_ERROR -> context.getString(R.string.server_error)
        HttpURLConnection.HTTP_UNAUTHORIZED -> context.getString(R.string.unauthorized)
        HttpURLConnection.HTTP_BAD_REQUEST -> context.getString(R.string.request_error)
        HttpURLConnection.HTTP_NOT_FOUND -> context.getString(R.string.not_found)
        else -> when (this) {
            is AuthFailureError -> context.getString(R.string.unauthorized)
            is NoConnectionError -> context.getString(R.string.error_no_internet_connection)
            else -> localizedMessage ?: context.getString(R.string.unknown_error)
        }
    }
}

/**
 * This uses the three-argument Html.fromHtml, which has no flags parameter.
 */
fun String.parseHtml(
        imageGetter: Html.ImageGetter? = null,
        tagHandler: Html.TagHandler? = null
): Spanned =
        Html.fromHtml(this, imageGetter, tagHandler)

fun createEmailIntent(
        to: String,
        subject: String?,
        body: String?
): Intent =
        Intent(Intent.ACTION_SEND)
                .putExtra(Intent.EXTRA_EMAIL, arrayOf(to.replace(" ", ",")))
                .putExtra(Intent.EXTRA_SUBJECT, subject)
                .putExtra(Intent.EXTRA_TEXT, body)
                .setType(MIME_TYPE_EMAIL)

/**
 * Prefix for the app's bundled assets, used by the head links and script tags.
 */
const val ASSETS_ROOT = "file:///android_asset/"

/**
 * Scripts load in document order: an external error-reporting script, a global appVersion string,
 * core.js, then jQuery before jQuery UI, which needs it, and finally the section scripts.
 */
const val HTML_JS =
        "\n<script src=\"https://cdn.ravenjs.com/3.16.1/raven.min.js\" " +
                "crossorigin=\"anonymous\"></script>\n" +
                "<script type='text/javascript'>\n" +
                "    var appVersion = \"6.1.1\";\n" +
                "</script>\n" +
                "<script type=\"text/javascript\" language=\"JavaScript\" " +
                "src=\"${ASSETS_ROOT}core.js\"></script>\n" +
                "<script type=\"text/javascript\" language=\"JavaScript\" " +
                "src=\"${ASSETS_ROOT}lib/jquery.min.js\"></script>\n" +
                "<script type=\"text/javascript\" language=\"JavaScript\" " +
                "src=\"${ASSETS_ROOT}lib/jquery-ui.min.js\"></script>\n" +
                "<script type=\"text/javascript\" language=\"JavaScript\" " +
                "src=\"${ASSETS_ROOT}section.js\"></script>\n" +
                "<script type=\"text/javascript\" language=\"JavaScript\" " +
                "src=\"${ASSETS_ROOT}legacy_accordions.js\"></script>\n"
