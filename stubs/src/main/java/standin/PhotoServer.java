// Stand-in for the photo service's API and sign-in (it can't be had here): serves one account from a JSON file
// (stubs/sample-account.json is a sample) under /v1/: users/self/, users/self/media/recent/ a page at a time,
// media/{id}/likes; it refuses a wrong access token. /oauth/authorize/ redirects back with the account's token,
// and /images/{name}.png serves the account's pictures as solid images.
// Run: mvn -q compile exec:java -Dexec.mainClass=standin.PhotoServer -Dexec.args="8082 stubs/sample-account.json"
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class PhotoServer {
    static final int PAGE_SIZE = 4;
    private static final Pattern LIKES = Pattern.compile("/v1/media/([^/]+)/likes/?");
    private final HttpServer server;
    private final String accountText;
    private JsonObject account;

    /** accountFile: the account as JSON; "{base}" in it stands for this server's address. */
    public PhotoServer(int port, Path accountFile) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        accountText = Files.readString(accountFile);
    }

    public static void main(String[] args) throws IOException {
        PhotoServer photos = new PhotoServer(Integer.parseInt(args[0]), Path.of(args[1]));
        photos.start();
        System.out.println("photo service stand-in at " + photos.url());
    }

    public void start() {
        server.start();
        account = JsonParser.parseString(accountText.replace("{base}", "http://127.0.0.1:" + server.getAddress().getPort())).getAsJsonObject();
    }

    public void stop() {
        server.stop(0);
    }

    /** The API's base URL (likemeter.photo.url). */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/v1/";
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = BackendServer.form(String.valueOf(exchange.getRequestURI().getRawQuery()));
        if (path.equals("/oauth/authorize/")) {
            exchange.getResponseHeaders().add("Location", query.get("redirect_uri") + "#access_token=" + account.get("token").getAsString());
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
            return;
        }
        // Any name under /images/ gets a generated solid-colour square chosen from the path, in
        // place of an actual picture as the real service's image URLs return.
        if (path.startsWith("/images/")) {
            sendImage(exchange, path);
            return;
        }
        if (!account.get("token").getAsString().equals(query.get("access_token"))) {
            BackendServer.send(exchange, 400, "{\"meta\":{\"code\":400,\"error_type\":\"OAuthAccessTokenException\",\"error_message\":\"The access_token provided is invalid.\"}}");
            return;
        }
        JsonObject answer = new JsonObject();
        Matcher likes = LIKES.matcher(path);
        if (path.equals("/v1/users/self/")) {
            answer.add("data", account.get("user"));
        } else if (path.equals("/v1/users/self/media/recent/")) {
            answer = mediaPage(query.get("access_token"), query.get("max_id"));
        } else if (likes.matches() && post(likes.group(1)) != null) {
            answer.add("data", post(likes.group(1)).get("likers"));
        } else {
            BackendServer.send(exchange, 404, "{\"meta\":{\"code\":404}}");
            return;
        }
        BackendServer.send(exchange, 200, answer.toString());
    }

    // the posts after max_id (newest first, as in the file), PAGE_SIZE at a time, with the next page's URL
    private JsonObject mediaPage(String token, String maxId) {
        JsonArray all = account.getAsJsonArray("media");
        int from = 0;
        while (maxId != null && from < all.size() && !id(all.get(from++)).equals(maxId)) { }
        JsonArray page = new JsonArray();
        for (int i = from; i < Math.min(all.size(), from + PAGE_SIZE); i++) {
            JsonObject post = all.get(i).getAsJsonObject().deepCopy();
            post.remove("likers");
            page.add(post);
        }
        JsonObject pagination = new JsonObject();
        if (from + PAGE_SIZE < all.size()) {
            pagination.addProperty("next_url", url() + "users/self/media/recent/?access_token="
                    + URLEncoder.encode(token, StandardCharsets.UTF_8) + "&max_id=" + id(page.get(page.size() - 1)));
        }
        JsonObject answer = new JsonObject();
        answer.add("data", page);
        answer.add("pagination", pagination);
        return answer;
    }

    private JsonObject post(String id) {
        for (JsonElement post : account.getAsJsonArray("media")) {
            if (id(post).equals(id)) return post.getAsJsonObject();
        }
        return null;
    }

    private static String id(JsonElement post) {
        return post.getAsJsonObject().get("id").getAsString();
    }

    // a solid 64x64 picture whose colour follows its name
    private static void sendImage(HttpExchange exchange, String path) throws IOException {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        int colour = 0x404040 | (path.hashCode() & 0xbfbfbf);
        for (int y = 0; y < 64; y++) for (int x = 0; x < 64; x++) image.setRGB(x, y, colour);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        exchange.getResponseHeaders().add("Content-Type", "image/png");
        exchange.sendResponseHeaders(200, png.size());
        exchange.getResponseBody().write(png.toByteArray());
        exchange.close();
    }
}
