// Stand-in for the app's backend server (it can't be had here): keeps what is posted to profile/,
// profile/{u}/media/, result/ and featured/ in memory and serves every ApiService path from it.
// Run: mvn -q compile exec:java -Dexec.mainClass=standin.BackendServer -Dexec.args=8081
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BackendServer {
    private static final Pattern PROFILE = Pattern.compile("/profile/([^/]+)/(media/)?");
    private final HttpServer server;
    private final Map<String, JsonObject> profiles = new LinkedHashMap<>();
    private final Map<String, JsonArray> media = new LinkedHashMap<>();
    // one score a user, the latest posted last
    private final Map<String, JsonObject> results = new LinkedHashMap<>();
    private final List<JsonObject> featured = new ArrayList<>();

    public BackendServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
    }

    public static void main(String[] args) throws IOException {
        BackendServer backend = new BackendServer(args.length > 0 ? Integer.parseInt(args[0]) : 8081);
        backend.start();
        System.out.println("backend stand-in at " + backend.url());
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** The base URL that ApiFactory takes (likemeter.api.url). */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        boolean post = exchange.getRequestMethod().equals("POST");
        Matcher profile = PROFILE.matcher(path);
        Object answer = null;
        if (profile.matches() && profile.group(2) == null) {
            if (post) profiles.put(profile.group(1), JsonParser.parseString(body).getAsJsonObject());
            else if (profiles.containsKey(profile.group(1))) answer = Map.of("data", profiles.get(profile.group(1)));
        } else if (profile.matches()) {
            if (post) media.put(profile.group(1), toMediaInfo(JsonParser.parseString(body).getAsJsonObject().getAsJsonArray("data")));
            else answer = list(null, media.getOrDefault(profile.group(1), new JsonArray()));
        } else if (path.equals("/result/") && post) {
            addResult(form(body));
        } else if (path.equals("/top/") || path.equals("/top/actual/")) {
            List<JsonObject> byScore = new ArrayList<>(results.values());
            byScore.sort((a, b) -> Long.compare(score(b, "value"), score(a, "value")));
            answer = list("Most liked", byScore);
        } else if (path.equals("/top/latest/")) {
            List<JsonObject> latest = new ArrayList<>(results.values());
            Collections.reverse(latest);
            answer = list("Latest", latest);
        } else if (path.equals("/featured/")) {
            if (post) {
                JsonObject item = new JsonObject();
                item.add("user", JsonParser.parseString(body));
                item.addProperty("views_count", 0);
                featured.add(0, item);
            } else {
                answer = list("Featured", featured);
            }
        } else {
            send(exchange, 404, "{}");
            return;
        }
        if (!post && answer == null) {
            send(exchange, 404, "{}");
        } else {
            send(exchange, 200, post ? "{}" : new Gson().toJson(answer));
        }
    }

    // a posted result/ form becomes a top-list entry: the user and the score with its date
    private void addResult(Map<String, String> form) {
        JsonObject user = new JsonObject();
        user.addProperty("id", form.get("user_id"));
        user.addProperty("username", form.get("username"));
        user.addProperty("full_name", form.get("full_name"));
        user.addProperty("profile_picture", form.get("profile_picture"));
        JsonObject score = new JsonObject();
        score.addProperty("date", System.currentTimeMillis() / 1000);
        score.addProperty("value", Long.parseLong(form.get("value")));
        JsonObject entry = new JsonObject();
        entry.add("user", user);
        entry.add("score", score);
        results.remove(form.get("username"));
        results.put(form.get("username"), entry);
    }

    // posts as MediaPostRequest sends them, as the MediaInfo the app reads back
    private static JsonArray toMediaInfo(JsonArray posts) {
        JsonArray out = new JsonArray();
        for (JsonElement element : posts) {
            JsonObject post = element.getAsJsonObject();
            JsonObject images = new JsonObject();
            images.add("low_resolution", url(post.get("img_low_res")));
            images.add("standard_resolution", url(post.get("img_norm_res")));
            JsonObject likes = new JsonObject();
            likes.add("count", post.get("count_likes"));
            JsonObject info = new JsonObject();
            info.add("id", post.get("id"));
            info.add("link", post.get("link"));
            info.add("created_time", post.get("created_time"));
            info.add("images", images);
            info.add("likes", likes);
            out.add(info);
        }
        return out;
    }

    private static JsonObject url(JsonElement url) {
        JsonObject image = new JsonObject();
        image.add("url", url);
        return image;
    }

    private static long score(JsonObject entry, String field) {
        return entry.getAsJsonObject("score").get(field).getAsLong();
    }

    private static Map<String, Object> list(String title, Object results) {
        Map<String, Object> list = new LinkedHashMap<>();
        list.put("results", results);
        if (title != null) list.put("meta", Map.of("title", title));
        return list;
    }

    static Map<String, String> form(String body) {
        Map<String, String> form = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return form;
    }

    static void send(HttpExchange exchange, int status, String json) throws IOException {
        byte[] out = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, out.length);
        exchange.getResponseBody().write(out);
        exchange.close();
    }
}
