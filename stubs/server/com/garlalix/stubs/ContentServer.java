/*
 * Stand-in for the publication's content server (stubs/ only, not part of the app).
 *
 * The real content server cannot be had here, so this small HTTP server (the JDK's
 * com.sun.net.httpserver) serves one sample publication, net id 1234, from the files in
 * stubs/content/ (JSON, HTML and a PDF). Every answer is computed from those files and the request:
 * user settings, the template list and templates, the timestamp, the skeleton and category JSON,
 * more articles, category refresh, search, favourites, notifications, ads, the workspace login and
 * documents. Favourites are kept in memory per device id.
 *
 * Port: system property stub.server.port (default 8765, the port of the base_url string resource).
 * Content folder: system property stub.content.dir (default stubs/content).
 * The paths agree with res/values/urls.xml (the path list is in handle()).
 */
package com.garlalix.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class ContentServer {

    public static final String NET_ID = "1234";
    public static final int DEFAULT_PORT = 8765;

    private final HttpServer mServer;
    private final File mContent;
    /** device id -> favourite item ids, in the order they were added */
    private final Map<String, Set<String>> mFavourites = new HashMap<>();

    private ContentServer(int port, File content) throws IOException {
        mContent = content;
        mServer = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        mServer.createContext("/", this::serve);
        mServer.start();
    }

    /** Starts the server on the port of the system property stub.server.port (default 8765). */
    public static ContentServer start() {
        return start(Integer.getInteger("stub.server.port", DEFAULT_PORT));
    }

    public static ContentServer start(int port) {
        try {
            return new ContentServer(port, new File(System.getProperty("stub.content.dir", "stubs/content")));
        } catch (IOException e) {
            throw new IllegalStateException("Content server cannot listen on port " + port, e);
        }
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    public static void main(String[] args) {
        ContentServer server = start();
        System.out.println("Content server on http://localhost:" + server.getPort() + "/ serving "
                + server.mContent.getAbsolutePath());
    }

    // ---------------------------------------------------------------------------------------------
    // Requests

    /** An answer: status, content type and body. */
    private static class Reply {
        final int status;
        final String type;
        final byte[] body;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    private void serve(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            String path = exchange.getRequestURI().getRawPath();
            List<String> segments = new ArrayList<>();
            for (String s : path.split("/")) {
                if (!s.isEmpty()) {
                    segments.add(URLDecoder.decode(s, "UTF-8"));
                }
            }
            Map<String, String> params = parseQuery(exchange.getRequestURI().getRawQuery());
            byte[] body = exchange.getRequestBody().readAllBytes();
            if (body.length > 0) {
                params.putAll(parseQuery(new String(body, StandardCharsets.UTF_8)));
            }
            String host = exchange.getRequestHeaders().getFirst("Host");
            String base = "http://" + (host != null ? host : "localhost:" + getPort()) + "/";
            reply = handle(segments, params, base);
        } catch (Exception e) {
            e.printStackTrace();
            reply = text(500, "text/plain", "error: " + e);
        }
        if (reply == null) {
            reply = text(404, "text/plain", "not found: " + exchange.getRequestURI());
        }
        System.out.println("[content server] " + exchange.getRequestMethod() + " " + exchange.getRequestURI()
                + " -> " + reply.status);
        exchange.getResponseHeaders().set("Content-Type", reply.type);
        if (exchange.getRequestMethod().equals("HEAD")) {
            exchange.getResponseHeaders().set("Content-Length", String.valueOf(reply.body.length));
            exchange.sendResponseHeaders(reply.status, -1);
            exchange.close();
            return;
        }
        exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.body);
        }
    }

    /**
     * The paths, after the base URL (http://localhost:8765/):
     * settings/N/smartphone|tablet, templates/N/active, templates/N/(name), ads/N,
     * json/N/timestamp, json/N/skeleton, json/N/category/(cid)[/(offset)/(count)] (cid -1 or 0: all),
     * json/N/more/(cid)/(offset)/(next), json/N/refresh/(cid), json/N/articles/(id,id...),
     * N/ajax/search/(term), N/article/(cid)/(id), N/docs/(file),
     * favourites/N/(device), favourites/add/N/(id)/(device), favourites/delete/N/(id)/(device),
     * notifications/N (deviceIds),
     * workspace/login (username, password), workspace/terms, workspace/feedback,
     * 4.0/home/(net id) (the home page of the net id, checked by the app's net id popup).
     * Anything else (or another net id) is null, answered 404.
     */
    private Reply handle(List<String> s, Map<String, String> params, String base) throws IOException {
        if (s.isEmpty()) {
            return null;
        }
        String first = s.get(0);
        int n = s.size();
        if (first.equals("workspace") && n == 2) {
            if (s.get(1).equals("login")) {
                return json(login(params.get("username"), params.get("password"), base));
            }
            return file(new File(mContent, "workspace/" + new File(s.get(1)).getName() + ".html"), null);
        }
        if (first.equals("4.0") && n == 3 && s.get(1).equals("home")) {
            return NET_ID.equals(s.get(2)) ? template("categories.html", base) : null;
        }
        if (first.equals("favourites") && n == 5 && (s.get(1).equals("add") || s.get(1).equals("delete"))) {
            if (!NET_ID.equals(s.get(2)) || findArticle(s.get(3)) == null) {
                return null;
            }
            Set<String> items = favourites(s.get(4));
            if (s.get(1).equals("add")) {
                items.add(s.get(3));
            } else {
                items.remove(s.get(3));
            }
            return json(favouriteList(items));
        }
        // the others all name the net id second, except the in-app content paths (N/...)
        if (first.equals(NET_ID)) {
            return content(s, params, base);
        }
        if (n < 2 || !NET_ID.equals(s.get(1))) {
            return null;
        }
        switch (first) {
            case "settings":
                return n == 3 ? file(new File(mContent, "settings/" + s.get(2) + ".json"), null) : null;
            case "templates":
                if (n != 3) {
                    return null;
                }
                if (s.get(2).equals("active")) {
                    return file(new File(mContent, "templates/list.json"), null);
                }
                return template(s.get(2), base);
            case "ads":
                return n == 2 ? file(new File(mContent, "ads.json"), null) : null;
            case "favourites":
                return n == 3 ? json(favouriteList(favourites(s.get(2)))) : null;
            case "notifications":
                return notifications(s);
            case "json":
                return n >= 3 ? jsonData(s, base) : null;
            default:
                return null;
        }
    }

    /** json/N/... : content JSON. */
    private Reply jsonData(List<String> s, String base) throws IOException {
        String what = s.get(2);
        int n = s.size();
        if (what.equals("timestamp") && n == 3) {
            return json(timestamp(base));
        }
        if (what.equals("skeleton") && n == 3) {
            return json(skeleton());
        }
        if (what.equals("articles") && n == 4) {
            JsonArray articles = new JsonArray();
            for (String id : s.get(3).split(",")) {
                JsonObject article = findArticle(id.trim());
                if (article != null) {
                    articles.add(article);
                }
            }
            return json(articles);
        }
        if (n < 4) {
            return null;
        }
        String cid = s.get(3);
        if (what.equals("category") && (n == 4 || n == 6)) {
            int offset = n == 6 ? Integer.parseInt(s.get(4)) : 0;
            int count = n == 6 ? Integer.parseInt(s.get(5)) : Integer.MAX_VALUE;
            JsonObject answer = new JsonObject();
            answer.add("skeleton", skeleton());
            if (cid.equals("-1") || cid.equals("0")) {
                JsonArray all = new JsonArray();
                for (File f : categoryFiles()) {
                    all.add(category(readCategory(f), offset, count));
                }
                answer.add("json", all);
            } else {
                JsonObject category = readCategory(cid);
                if (category == null) {
                    return null;
                }
                answer.add("json", category(category, offset, count));
            }
            return json(answer);
        }
        JsonObject category = readCategory(cid);
        if (category == null) {
            return null;
        }
        if (what.equals("more") && n == 6) {
            // the last number is an end index when it is past the offset, otherwise a count
            int offset = Integer.parseInt(s.get(4));
            int next = Integer.parseInt(s.get(5));
            return json(articles(category, offset, next > offset ? next - offset : next));
        }
        if (what.equals("refresh") && n == 4) {
            return json(articles(category, 0, Integer.MAX_VALUE));
        }
        return null;
    }

    /** N/... : search data, article source pages and documents. */
    private Reply content(List<String> s, Map<String, String> params, String base) throws IOException {
        int n = s.size();
        if (n >= 3 && n <= 4 && s.get(1).equals("ajax") && s.get(2).equals("search")) {
            return json(n == 4 ? search(s.get(3)) : new JsonArray());
        }
        if (n == 4 && s.get(1).equals("article")) {
            JsonObject article = findArticle(s.get(3));
            if (article == null || !article.get("category_id").getAsString().equals(s.get(2))) {
                return null;
            }
            // the article page the app opens when the article is not in its data
            JsonArray one = new JsonArray();
            one.add(article);
            Reply page = template(article.get("article_tmpl").getAsString(), base);
            return page == null ? null : text(200, page.type,
                    new String(page.body, StandardCharsets.UTF_8).replace("{jsonStr}", one.toString()));
        }
        if (n == 3 && s.get(1).equals("docs")) {
            return file(new File(mContent, "docs/" + new File(s.get(2)).getName()), null);
        }
        return null;
    }

    // ---------------------------------------------------------------------------------------------
    // Content

    private File[] categoryFiles() {
        File[] files = new File(mContent, "categories").listFiles((dir, name) -> name.endsWith(".json"));
        if (files == null) {
            return new File[0];
        }
        Arrays.sort(files);
        return files;
    }

    private JsonObject readCategory(File file) throws IOException {
        return JsonParser.parseString(read(file)).getAsJsonObject();
    }

    private JsonObject readCategory(String cid) throws IOException {
        File file = new File(mContent, "categories/" + new File(cid).getName() + ".json");
        return file.isFile() ? readCategory(file) : null;
    }

    /** The top-level categories: cid, title and their (empty) subcats. */
    private JsonArray skeleton() throws IOException {
        JsonArray skeleton = new JsonArray();
        for (File f : categoryFiles()) {
            JsonObject category = readCategory(f);
            JsonObject entry = new JsonObject();
            entry.add("cid", category.get("cid"));
            entry.add("title", category.get("title"));
            entry.add("subcats", new JsonArray());
            skeleton.add(entry);
        }
        return skeleton;
    }

    /** A category object as the app stores it: its articles under the key of its own cid. */
    private JsonObject category(JsonObject file, int offset, int count) {
        JsonObject category = new JsonObject();
        category.add("cid", file.get("cid"));
        category.add("title", file.get("title"));
        category.add("subcats", new JsonArray());
        category.add(file.get("cid").getAsString(), articles(file, offset, count));
        return category;
    }

    /** Articles offset .. offset+count-1 of a category file, the first with total_records. */
    private JsonArray articles(JsonObject file, int offset, int count) {
        JsonArray all = file.getAsJsonArray("articles");
        JsonArray slice = new JsonArray();
        for (int i = Math.max(0, offset); i < all.size() && i - offset < count; i++) {
            JsonObject article = article(file, all.get(i).getAsJsonObject());
            if (slice.isEmpty()) {
                article.addProperty("total_records", all.size());
            }
            slice.add(article);
        }
        return slice;
    }

    private JsonObject article(JsonObject file, JsonObject item) {
        String cid = file.get("cid").getAsString();
        JsonObject article = item.deepCopy();
        article.addProperty("category_id", cid);
        article.add("category_title", file.get("title"));
        article.addProperty("article_url", NET_ID + "/article/" + cid + "/" + item.get("item_id").getAsString());
        article.add("article_tmpl", file.get("article_tmpl"));
        article.add("articles_tmpl", file.get("articles_tmpl"));
        return article;
    }

    private JsonObject findArticle(String itemId) throws IOException {
        for (File f : categoryFiles()) {
            JsonObject file = readCategory(f);
            for (JsonElement item : file.getAsJsonArray("articles")) {
                if (item.getAsJsonObject().get("item_id").getAsString().equalsIgnoreCase(itemId)) {
                    return article(file, item.getAsJsonObject());
                }
            }
        }
        return null;
    }

    /** The articles whose title, description or text holds the term, ignoring case. */
    private JsonArray search(String term) throws IOException {
        String t = term.toLowerCase(Locale.ROOT);
        JsonArray found = new JsonArray();
        for (File f : categoryFiles()) {
            JsonObject file = readCategory(f);
            for (JsonElement item : file.getAsJsonArray("articles")) {
                JsonObject o = item.getAsJsonObject();
                for (String key : new String[] {"item_title", "description", "text"}) {
                    if (o.has(key) && o.get(key).getAsString().toLowerCase(Locale.ROOT).contains(t)) {
                        found.add(article(file, o));
                        break;
                    }
                }
            }
        }
        return found;
    }

    /**
     * Tab 2 ads, 3 the JSON structure (categories folder), 4 the templates, 5 each category, from
     * the files' change times; a category's "added" is its added_datetime; "home" is the
     * categories page of all categories.
     */
    private JsonObject timestamp(String base) throws IOException {
        JsonArray cache = new JsonArray();
        cache.add(stamp(2, "0", new File(mContent, "ads.json").lastModified(), null));
        cache.add(stamp(3, "0", new File(mContent, "categories").lastModified(), null));
        long templates = 0;
        File[] files = new File(mContent, "templates").listFiles();
        for (File f : files == null ? new File[0] : files) {
            templates = Math.max(templates, f.lastModified());
        }
        cache.add(stamp(4, "0", templates, null));
        for (File f : categoryFiles()) {
            JsonObject category = readCategory(f);
            cache.add(stamp(5, category.get("cid").getAsString(), f.lastModified(),
                    category.has("added") ? category.get("added").getAsString() : null));
        }
        JsonObject answer = new JsonObject();
        answer.add("cache", cache);
        answer.addProperty("home", base + NET_ID + "/categories/0?pageName=categories.html");
        return answer;
    }

    private static JsonObject stamp(int tab, String categoryId, long time, String added) {
        JsonObject stamp = new JsonObject();
        stamp.addProperty("tab", tab);
        stamp.addProperty("category_id", categoryId);
        String updated = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(time));
        stamp.addProperty("updated_datetime", updated);
        if (added != null) {
            stamp.addProperty("added_datetime", added);
        }
        return stamp;
    }

    /** A template file, with {contentBase} replaced by the base of the in-app content URLs (base + "1234/"). */
    private Reply template(String name, String base) throws IOException {
        File file = new File(mContent, "templates/" + new File(name).getName());
        if (!file.isFile() || !name.endsWith(".html")) {
            return null;
        }
        return text(200, "text/html; charset=utf-8", read(file).replace("{contentBase}", base + NET_ID + "/"));
    }

    private Set<String> favourites(String device) {
        synchronized (mFavourites) {
            return mFavourites.computeIfAbsent(device, d -> java.util.Collections.synchronizedSet(new LinkedHashSet<>()));
        }
    }

    private JsonArray favouriteList(Set<String> items) throws IOException {
        JsonArray list = new JsonArray();
        for (String id : new ArrayList<>(items)) {
            JsonObject article = findArticle(id);
            if (article != null) {
                list.add(article);
            }
        }
        return list;
    }

    /** notifications/N: the list, newest first. */
    private Reply notifications(List<String> s) throws IOException {
        if (s.size() != 2) {
            return null;
        }
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : JsonParser.parseString(read(new File(mContent, "notifications.json"))).getAsJsonArray()) {
            list.add(e.getAsJsonObject());
        }
        list.sort((a, b) -> b.get("id").getAsInt() - a.get("id").getAsInt());
        JsonArray answer = new JsonArray();
        list.forEach(answer::add);
        return json(answer);
    }

    /**
     * workspace/login: the apps of the account (workspace/accounts.json) with this server's URLs,
     * or {"status":"error"} for an unknown user or a wrong password.
     */
    private JsonElement login(String user, String password, String base) throws IOException {
        JsonObject accounts = JsonParser.parseString(read(new File(mContent, "workspace/accounts.json")))
                .getAsJsonObject();
        JsonObject account = accounts.getAsJsonObject("users").getAsJsonObject(user == null ? "" : user);
        if (account == null || !account.get("password").getAsString().equals(password)) {
            JsonObject error = new JsonObject();
            error.addProperty("status", "error");
            error.addProperty("message", "Invalid user name or password");
            return error;
        }
        JsonArray apps = new JsonArray();
        for (JsonElement netId : account.getAsJsonArray("apps")) {
            JsonObject app = accounts.getAsJsonObject("apps").getAsJsonObject(netId.getAsString()).deepCopy();
            app.addProperty("networkId", netId.getAsString());
            app.addProperty("baseAppUrl", base);
            app.addProperty("baseResourcesUrl", base + "resources/");
            app.addProperty("basePNSUrl", base + "pns/");
            app.addProperty("portraitSplashUrl", base + NET_ID + "/docs/" + app.remove("portraitSplash").getAsString());
            app.addProperty("landscapeSplashUrl", base + NET_ID + "/docs/" + app.remove("landscapeSplash").getAsString());
            apps.add(app);
        }
        return apps;
    }

    // ---------------------------------------------------------------------------------------------
    // Helpers

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private static Map<String, String> parseQuery(String query) throws IOException {
        Map<String, String> params = new LinkedHashMap<>();
        if (query == null) {
            return params;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                        URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return params;
    }

    private static Reply file(File file, String type) throws IOException {
        if (!file.isFile()) {
            return null;
        }
        String name = file.getName();
        if (type == null) {
            type = name.endsWith(".json") ? "application/json; charset=utf-8"
                    : name.endsWith(".html") ? "text/html; charset=utf-8"
                    : name.endsWith(".pdf") ? "application/pdf"
                    : name.endsWith(".png") ? "image/png" : "application/octet-stream";
        }
        return new Reply(200, type, Files.readAllBytes(file.toPath()));
    }

    private static Reply json(JsonElement json) {
        return text(200, "application/json; charset=utf-8", json.toString());
    }

    private static Reply text(int status, String type, String body) {
        return new Reply(status, type, body.getBytes(StandardCharsets.UTF_8));
    }
}
