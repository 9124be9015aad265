// Stand-in for the eGuide backend (QMS layout under /api/v2/) the app talks to: answers from the JSON
// files in the data folder, read anew on each request, over HTTPS on localhost.
package stubs.backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class BackendServer {
    private static final String API = "/api/v2/";
    private static final int PAGE_LIMIT = 20;
    private static final int DRAFT_LEVEL = 9;
    private static final Pattern EGUIDE_ID = Pattern.compile("eguide/(\\d+)");
    private static final Pattern EGUIDE_SLUG = Pattern.compile("eguide/([^/]+)/(get_eguide_current_version_json|content|draft)/");
    // Fields of an eGuide that its content carries too (BaseEGuide).
    private static final String[] EGUIDE_FIELDS = {"id", "order", "login_required", "name", "slug", "home_banner_image",
            "nav_bar_icon", "nav_bar_color", "app_icon", "ga_tracking_id", "home_screen_icon_shape"};
    private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

    private final File dataDir;
    private final int port;
    private final List<Recorded> requests = Collections.synchronizedList(new ArrayList<>());
    private HttpsServer server;
    private ExecutorService executor;

    public BackendServer(File dataDir, int port) {
        this.dataDir = dataDir;
        this.port = port;
    }

    public void start() throws Exception {
        char[] password = System.getProperty("backend.keystore.password", "changeit").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("backend.keystore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public String getUrl() {
        return "https://localhost:" + port;
    }

    public String getSiteDomain() {
        return "localhost:" + port;
    }

    public List<Recorded> getRequests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    public static final class Recorded {
        public final String method, path, query, authorization, body;

        Recorded(String method, String path, String query, String authorization, String body) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.authorization = authorization;
            this.body = body;
        }
    }

    private static final class Answer {
        final int status;
        final String type;
        final byte[] body;

        Answer(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        requests.add(new Recorded(method, path, query, auth, body));
        Answer answer;
        try {
            answer = path.startsWith(API) ? api(method, path, params(query), body, user(auth)) : file(path);
        } catch (Exception e) {
            answer = error(500, e.toString());
        }
        byte[] bytes = answer.body;
        String accept = exchange.getRequestHeaders().getFirst("Accept-Encoding");
        if (accept != null && accept.contains("gzip")) {
            ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            try (GZIPOutputStream gzip = new GZIPOutputStream(zipped)) {
                gzip.write(bytes);
            }
            bytes = zipped.toByteArray();
            exchange.getResponseHeaders().set("Content-Encoding", "gzip");
        }
        exchange.getResponseHeaders().set("Content-Type", answer.type);
        exchange.sendResponseHeaders(answer.status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private Answer api(String method, String path, Map<String, String> params, String body, JsonObject user) throws IOException {
        String endpoint = path.substring(API.length());
        if (method.equals("POST") && endpoint.equals("login/")) return login(params(body));
        if (method.equals("POST") && endpoint.equals("analytics/")) return json(201, JsonParser.parseString(body));
        if (!method.equals("GET")) return error(405, "Method not allowed");
        switch (endpoint) {
            case "institution-group/": return page(path, params, filter(groups(), "slug", params.get("slug")));
            case "eguide/": return page(path, params, filter(eguides(), "slug", params.get("slug")));
            case "push-messages/": return page(path, params, filter(array("push-messages.json"), "eguide_slug", params.get("eguide__slug")));
        }
        Matcher m = EGUIDE_ID.matcher(endpoint);
        if (m.matches()) {
            List<JsonObject> found = filter(eguides(), "id", m.group(1));
            return found.isEmpty() ? error(404, "Unknown eGuide") : json(200, found.get(0));
        }
        m = EGUIDE_SLUG.matcher(endpoint);
        if (!m.matches()) return error(404, "Not found");
        String slug = m.group(1);
        List<JsonObject> found = filter(eguides(), "slug", slug);
        if (found.isEmpty()) return error(404, "Unknown eGuide");
        JsonObject eguide = found.get(0);
        if (m.group(2).equals("draft")) {
            if (user == null) return error(401, "Login required");
            if (level(user, slug) < DRAFT_LEVEL) return error(403, "Draft is for level " + DRAFT_LEVEL + " users");
            return content(eguide, "draft");
        }
        if (eguide.get("login_required").getAsBoolean() && (user == null || !contains(user.getAsJsonArray("eguide_slugs"), slug))) {
            return error(401, "Login required");
        }
        if (m.group(2).equals("content")) return content(eguide, "content");
        JsonObject version = object("meta.json").getAsJsonObject(slug);
        JsonObject meta = new JsonObject();
        meta.addProperty("url", getUrl() + API + "eguide/" + slug + "/content/");
        meta.add("version_number", version.get("version_number"));
        meta.addProperty("user_level", user == null ? 1 : level(user, slug));
        meta.add("changelog", version.get("changelog"));
        return json(200, meta);
    }

    private Answer login(Map<String, String> form) throws IOException {
        for (JsonElement e : array("users.json")) {
            JsonObject user = e.getAsJsonObject();
            if (user.get("username").getAsString().equals(form.get("username"))
                    && user.get("password").getAsString().equals(form.get("password"))) {
                JsonObject answer = new JsonObject();
                for (String field : new String[]{"username", "token", "eguide_slugs", "teams"}) answer.add(field, user.get(field));
                return json(200, answer);
            }
        }
        return error(401, "Wrong username or password");
    }

    private Answer content(JsonObject eguide, String folder) throws IOException {
        File file = new File(dataDir, folder + "/" + eguide.get("slug").getAsString() + ".json");
        if (!file.isFile()) return error(404, "No " + folder);
        JsonObject content = JsonParser.parseString(Files.readString(file.toPath())).getAsJsonObject();
        for (String field : EGUIDE_FIELDS) content.add(field, eguide.get(field));
        return json(200, content);
    }

    private Answer page(String path, Map<String, String> params, List<JsonObject> all) {
        int limit = Integer.parseInt(params.getOrDefault("limit", "" + PAGE_LIMIT));
        int offset = Integer.parseInt(params.getOrDefault("offset", "0"));
        JsonObject page = new JsonObject();
        page.addProperty("limit", limit);
        page.addProperty("offset", offset);
        page.addProperty("next", offset + limit < all.size() ? pageUrl(path, params, offset + limit) : null);
        page.addProperty("previous", offset > 0 ? pageUrl(path, params, Math.max(0, offset - limit)) : null);
        page.addProperty("total_count", all.size());
        JsonArray objects = new JsonArray();
        all.subList(Math.min(offset, all.size()), Math.min(offset + limit, all.size())).forEach(objects::add);
        page.add("objects", objects);
        return json(200, page);
    }

    private String pageUrl(String path, Map<String, String> params, int offset) {
        Map<String, String> query = new LinkedHashMap<>(params);
        query.put("offset", "" + offset);
        StringBuilder url = new StringBuilder(getUrl() + path + "?");
        query.forEach((k, v) -> url.append(URLEncoder.encode(k, StandardCharsets.UTF_8)).append('=')
                .append(URLEncoder.encode(v, StandardCharsets.UTF_8)).append('&'));
        return url.toString();
    }

    private Answer file(String path) throws IOException {
        Path media = dataDir.toPath().resolve("media").normalize();
        Path file = dataDir.toPath().resolve(path.substring(1)).normalize();
        if (!file.startsWith(media) || !Files.isRegularFile(file)) return error(404, "Not found");
        String type = URLConnection.guessContentTypeFromName(file.toString());
        return new Answer(200, type != null ? type : "application/octet-stream", Files.readAllBytes(file));
    }

    private Answer json(int status, JsonElement body) {
        addSiteDomain(body);
        return new Answer(status, "application/json; charset=utf-8", GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    private Answer error(int status, String message) {
        JsonObject body = new JsonObject();
        body.addProperty("error", message);
        return json(status, body);
    }

    // Every model the app reads is a BaseModel, which takes its backend from site_domain.
    private void addSiteDomain(JsonElement element) {
        if (element.isJsonArray()) {
            element.getAsJsonArray().forEach(this::addSiteDomain);
        } else if (element.isJsonObject()) {
            JsonObject object = element.getAsJsonObject();
            object.entrySet().forEach(e -> addSiteDomain(e.getValue()));
            if (object.has("id")) object.addProperty("site_domain", getSiteDomain());
        }
    }

    private List<JsonObject> groups() throws IOException {
        return filter(array("groups.json"), null, null);
    }

    // Institutions and groups are named by slug in the data and served whole.
    private List<JsonObject> eguides() throws IOException {
        List<JsonObject> groups = groups();
        List<JsonObject> institutions = filter(array("institutions.json"), null, null);
        List<JsonObject> eguides = filter(array("eguides.json"), null, null);
        for (JsonObject institution : institutions) {
            JsonArray resolved = new JsonArray();
            institution.getAsJsonArray("groups").forEach(slug -> resolved.add(filter(groups, "slug", slug.getAsString()).get(0)));
            institution.add("groups", resolved);
        }
        for (JsonObject eguide : eguides) {
            eguide.add("institution", filter(institutions, "slug", eguide.get("institution").getAsString()).get(0));
        }
        return eguides;
    }

    private JsonObject user(String authorization) throws IOException {
        if (authorization == null || !authorization.startsWith("ApiKey ")) return null;
        String[] key = authorization.substring("ApiKey ".length()).split(":", 2);
        for (JsonElement e : array("users.json")) {
            JsonObject user = e.getAsJsonObject();
            if (key.length == 2 && user.get("username").getAsString().equals(key[0]) && user.get("token").getAsString().equals(key[1])) {
                return user;
            }
        }
        return null;
    }

    private static int level(JsonObject user, String slug) {
        JsonElement level = user.getAsJsonObject("levels").get(slug);
        return level == null ? 1 : level.getAsInt();
    }

    private static boolean contains(JsonArray array, String value) {
        for (JsonElement e : array) if (e.getAsString().equals(value)) return true;
        return false;
    }

    private static List<JsonObject> filter(Iterable<? extends JsonElement> elements, String field, String value) {
        List<JsonObject> result = new ArrayList<>();
        for (JsonElement e : elements) {
            JsonObject object = e.getAsJsonObject();
            if (value == null || value.equals(object.get(field).getAsString())) result.add(object);
        }
        return result;
    }

    private static Map<String, String> params(String encoded) {
        Map<String, String> params = new LinkedHashMap<>();
        if (encoded == null) return params;
        for (String pair : encoded.split("&")) {
            if (pair.isEmpty()) continue;
            String[] kv = pair.split("=", 2);
            params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return params;
    }

    private JsonArray array(String name) throws IOException {
        return JsonParser.parseString(Files.readString(new File(dataDir, name).toPath())).getAsJsonArray();
    }

    private JsonObject object(String name) throws IOException {
        return JsonParser.parseString(Files.readString(new File(dataDir, name).toPath())).getAsJsonObject();
    }
}
