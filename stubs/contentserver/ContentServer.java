package contentserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the app's content server, which can't be had here: a small HTTP server on
 * 127.0.0.1 at a port chosen at start, keeping its state in memory, seeded from content.json
 * beside this file, and answering the calls the app's client (flipboard.service.FlapClient) makes.
 */
public class ContentServer {
    private static final Pattern USER_SECTIONS = Pattern.compile("/users/([^/]+)/sections");

    private final HttpServer server;
    private final JsonObject data;

    private ContentServer(JsonObject data) throws IOException {
        this.data = data;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts a server seeded from stubs/contentserver/content.json. */
    public static ContentServer start() throws IOException {
        String seed = new String(Files.readAllBytes(Paths.get("stubs/contentserver/content.json")), StandardCharsets.UTF_8);
        return new ContentServer(JsonParser.parseString(seed).getAsJsonObject());
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        JsonElement body = null;
        try (InputStream in = exchange.getRequestBody()) {
            String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            if (!text.isEmpty()) {
                body = JsonParser.parseString(text);
            }
        }
        JsonElement answer;
        Matcher m;
        if ((m = USER_SECTIONS.matcher(path)).matches()) {
            answer = userSections(m.group(1));
        } else {
            answer = null;
        }
        if (answer == null) {
            send(exchange, 404, error("no such call: " + exchange.getRequestMethod() + " " + path));
        } else {
            send(exchange, 200, answer);
        }
    }

    private JsonObject user(String uid) {
        JsonObject users = data.getAsJsonObject("users");
        return users.has(uid) ? users.getAsJsonObject(uid) : null;
    }

    private JsonObject section(String remoteid) {
        JsonObject sections = data.getAsJsonObject("sections");
        if (!sections.has(remoteid)) {
            return null;
        }
        JsonObject section = sections.getAsJsonObject(remoteid).deepCopy();
        section.remove("items");
        section.addProperty("remoteid", remoteid);
        return section;
    }

    private JsonElement userSections(String uid) {
        JsonObject user = user(uid);
        if (user == null) {
            return null;
        }
        JsonArray list = new JsonArray();
        for (JsonElement id : user.getAsJsonArray("sections")) {
            JsonObject section = section(id.getAsString());
            if (section != null) {
                list.add(section);
            }
        }
        JsonObject answer = new JsonObject();
        answer.add("sections", list);
        return answer;
    }

    private static JsonObject error(String message) {
        JsonObject error = new JsonObject();
        error.addProperty("success", false);
        error.addProperty("errormessage", message);
        return error;
    }

    private static void send(HttpExchange exchange, int code, JsonElement answer) throws IOException {
        byte[] bytes = new Gson().toJson(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
