package contentserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Stand-in for the app's content server, which can't be had here: a small HTTP server on
 * 127.0.0.1 at a port chosen at start, keeping its state in memory, seeded from content.json
 * beside this file, and answering the calls the app's client (flipboard.service.FlapClient) makes.
 * Writes (follow, favourites, boards, muting, email, magazines, flips, uploads) change that state.
 * Paths on the server in answers (/images/..., /uploads/..., /invites/...) are sent as full URLs.
 */
public class ContentServer {
    private static final int PAGE_SIZE = 6;
    private static final Pattern USER_CALL = Pattern.compile("/users/([^/]+)(/.*)?");
    private static final Pattern IMAGE = Pattern.compile("/images/([0-9a-fA-F]{6})\\.png");
    private static final Pattern UPLOAD = Pattern.compile("/uploads/([0-9]+)");
    private static final Pattern INVITE = Pattern.compile("/invites/([A-Za-z0-9]+)");

    private final HttpServer server;
    private final JsonObject data;
    private final Map<String, byte[]> uploads = new HashMap<>();
    private final Map<String, String> uploadTypes = new HashMap<>();
    /** What the app reported: usage events, ad tracking, pixel hits, push tokens, confirmations. */
    private final JsonArray usage = new JsonArray();
    private final JsonArray adEvents = new JsonArray();
    private final JsonArray invites = new JsonArray();
    /** The calls the app made, as "METHOD /path" (for tests). */
    private final List<String> calls = new ArrayList<>();
    private int counter = 1;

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

    /** The state as it is now (for tests): users, sections, boards... */
    public synchronized JsonObject state() {
        return data.deepCopy();
    }

    /** Sets one flag of the configuration the server hands out, e.g. a consent region's (for tests). */
    public synchronized void setConfig(String part, String key, boolean value) {
        data.getAsJsonObject("config").getAsJsonObject(part).addProperty(key, value);
    }

    /** Sets one number of the configuration the server hands out, e.g. the home's size (for tests). */
    public synchronized void setConfig(String part, String key, int value) {
        data.getAsJsonObject("config").getAsJsonObject(part).addProperty(key, value);
    }

    /** Sets one flag of a section the server hands out, e.g. its list (quaraVan) layout (for tests). */
    public synchronized void setSectionFlag(String sectionId, String key, boolean value) {
        data.getAsJsonObject("sections").getAsJsonObject(sectionId).addProperty(key, value);
    }

    /** The usage events the app sent, oldest first (for tests). */
    public synchronized JsonArray usageEvents() {
        return usage.deepCopy();
    }

    /** The calls the app made, as "METHOD /path", oldest first (for tests). */
    public synchronized List<String> calls() {
        return new ArrayList<>(calls);
    }

    /** The ad tracking events and pixel hits the app sent, oldest first (for tests). */
    public synchronized JsonArray adEvents() {
        return adEvents.deepCopy();
    }

    /** An answer with its HTTP status. */
    private static final class Answer {
        final int code;
        final JsonElement json;

        Answer(int code, JsonElement json) {
            this.code = code;
            this.json = json;
        }
    }

    /** A call that can't be answered: its status and message. */
    private static final class Failure extends RuntimeException {
        final int code;

        Failure(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        synchronized (this) {
            calls.add(method + " " + path);
        }
        byte[] raw;
        try (InputStream in = exchange.getRequestBody()) {
            raw = in.readAllBytes();
        }
        try {
            Matcher m;
            if ("GET".equals(method) && (m = IMAGE.matcher(path)).matches()) {
                // An image at a URL never changes: clients may keep it a day.
                exchange.getResponseHeaders().set("Cache-Control", "max-age=86400");
                sendBytes(exchange, 200, "image/png", png(m.group(1), intOr(query.get("w"), 320), intOr(query.get("h"), 200)));
                return;
            }
            if ("GET".equals(method) && (path.startsWith("/legal/") || path.startsWith("/help/"))) {
                String title = path.substring(path.lastIndexOf('/') + 1);
                sendBytes(exchange, 200, "text/html; charset=utf-8",
                        ("<html><head><title>" + title + "</title></head><body><h1>" + title + "</h1></body></html>").getBytes(StandardCharsets.UTF_8));
                return;
            }
            if ((m = UPLOAD.matcher(path)).matches()) {
                if ("GET".equals(method)) {
                    byte[] bytes;
                    String type;
                    synchronized (this) {
                        bytes = uploads.get(m.group(1));
                        type = uploadTypes.get(m.group(1));
                    }
                    if (bytes == null) {
                        throw new Failure(404, "no such upload");
                    }
                    sendBytes(exchange, 200, type != null ? type : "application/octet-stream", bytes);
                    return;
                }
                JsonElement stored = storeUpload(m.group(1), raw, exchange.getRequestHeaders().getFirst("Content-Type"));
                sendJson(exchange, 200, absolute(stored, base(exchange)));
                return;
            }
            Answer answer;
            synchronized (this) {
                answer = route(method, path, query, raw, exchange.getRequestHeaders().getFirst("Content-Type"));
            }
            if (answer == null) {
                throw new Failure(404, "no such call: " + method + " " + path);
            }
            sendJson(exchange, answer.code, absolute(answer.json, base(exchange)));
        } catch (Failure failure) {
            sendJson(exchange, failure.code, error(failure.getMessage()));
        } catch (RuntimeException e) {
            sendJson(exchange, 400, error("bad request: " + e));
        }
    }

    private Answer route(String method, String path, Map<String, String> query, byte[] raw, String contentType) {
        boolean post = "POST".equals(method);
        JsonObject body = post && raw.length > 0 && contentType != null && contentType.startsWith("application/json")
                ? JsonParser.parseString(new String(raw, StandardCharsets.UTF_8)).getAsJsonObject() : new JsonObject();
        Matcher m;
        if (!post) {
            switch (path) {
                case "/config":
                    return ok(data.get("config"));
                case "/sections":
                    return ok(sectionPage(required(query, "id"), query.get("page"), query.get("uid")));
                case "/sections/contributors":
                    return ok(contributors(required(query, "id")));
                case "/sections/metric":
                    return ok(metric(required(query, "id"), query.getOrDefault("type", "follower")));
                case "/topics/recommended":
                    return ok(recommended());
                case "/topics/customize":
                    return ok(customize(query.get("root")));
                case "/search":
                    return ok(search(query.getOrDefault("q", ""), query.get("type")));
                case "/usage":
                    return ok(object("events", usage.deepCopy()));
                case "/ads/track":
                    return ok(object("events", adEvents.deepCopy()));
                case "/ads/facebook": {
                    // The native ad of an ad network's placement (the Audience Network stand-in asks here).
                    JsonObject placements = data.getAsJsonObject("facebookAds");
                    String placement = query.get("placement");
                    if (placements == null || placement == null || !placements.has(placement)) {
                        throw new Failure(404, "No fill");
                    }
                    return ok(placements.get(placement));
                }
                case "/ads/pixel":
                    JsonObject hit = new JsonObject();
                    query.forEach(hit::addProperty);
                    hit.addProperty("type", "pixel");
                    adEvents.add(hit);
                    return ok(success(null));
                default:
                    break;
            }
            if ((m = INVITE.matcher(path)).matches()) {
                for (JsonElement invite : invites) {
                    if (invite.getAsJsonObject().get("token").getAsString().equals(m.group(1))) {
                        return ok(invite);
                    }
                }
                throw new Failure(404, "no such invite");
            }
            if (path.startsWith("/edu/")) {
                JsonElement item = data.getAsJsonObject("edu").get(path.substring("/edu/".length()));
                if (item == null) {
                    throw new Failure(404, "no such edu item");
                }
                return ok(item);
            }
        } else {
            switch (path) {
                case "/login":
                    return login(string(body, "email"), string(body, "password"));
                case "/signup":
                    return signUp(string(body, "email"), string(body, "password"));
                case "/usage":
                    body.addProperty("received", System.currentTimeMillis());
                    usage.add(body);
                    return ok(success(null));
                case "/ads/track":
                    adEvents.add(body);
                    return ok(success(null));
                case "/commentary":
                    return ok(commentary(body.getAsJsonArray("ids")));
                default:
                    break;
            }
        }
        if ((m = USER_CALL.matcher(path)).matches()) {
            String uid = m.group(1);
            JsonObject user = user(uid);
            String call = m.group(2) != null ? m.group(2) : "";
            return post ? userPost(uid, user, call, body, raw, contentType) : userGet(uid, user, call, query);
        }
        return null;
    }

    // Users

    private JsonObject user(String uid) {
        JsonObject users = data.getAsJsonObject("users");
        if (!users.has(uid)) {
            throw new Failure(404, "no such user: " + uid);
        }
        return users.getAsJsonObject(uid);
    }

    private Answer userGet(String uid, JsonObject user, String call, Map<String, String> query) {
        switch (call) {
            case "":
                return ok(profile(uid, user));
            case "/sections":
            case "/favorites":
                return ok(homeState(user));
            case "/boards":
                return ok(boards(user, query.get("section")));
            case "/state":
                return ok(userState(user));
            case "/notifications/count":
                return ok(object("count", new JsonPrimitive(user.get("notificationCount").getAsInt())));
            case "/notifications":
                return ok(object("items", user.has("notifications") ? user.get("notifications") : new JsonArray()));
            case "/communities":
                JsonArray communities = new JsonArray();
                for (JsonElement id : user.getAsJsonArray("magazines")) {
                    JsonObject magazine = magazine(id.getAsString());
                    if (magazine != null && "community".equals(magazine.get("feedType").getAsString())) {
                        communities.add(magazine);
                    }
                }
                JsonObject answer = success(null);
                answer.add("communities", communities);
                return ok(answer);
            default:
                return null;
        }
    }

    private Answer userPost(String uid, JsonObject user, String call, JsonObject body, byte[] raw, String contentType) {
        switch (call) {
            case "/notifications/read":
                user.addProperty("notificationCount", 0);
                return ok(object("count", new JsonPrimitive(0)));
            case "/follow": {
                JsonObject link = body.getAsJsonObject("section");
                String id = ensureSection(link);
                // A full home refuses the follow before anything is added.
                if (body.has("favorite") && body.get("favorite").getAsBoolean()) {
                    addFavorite(user, id);
                }
                addUnique(user.getAsJsonArray("sections"), id);
                return ok(homeState(user));
            }
            case "/unfollow":
                for (JsonElement id : body.getAsJsonArray("remoteids")) {
                    remove(user.getAsJsonArray("sections"), id.getAsString());
                    remove(user.getAsJsonArray("favorites"), id.getAsString());
                }
                return ok(homeState(user));
            case "/favorites/add": {
                String id = ensureSection(body.getAsJsonObject("section"));
                addFavorite(user, id);
                addUnique(user.getAsJsonArray("sections"), id);
                return ok(homeState(user));
            }
            case "/favorites/remove":
                for (JsonElement id : body.getAsJsonArray("remoteids")) {
                    remove(user.getAsJsonArray("favorites"), id.getAsString());
                }
                return ok(homeState(user));
            case "/favorites/move":
                moveFavorite(user, body.get("from").getAsInt(), body.get("to").getAsInt());
                return ok(homeState(user));
            case "/favorites/hide": {
                String id = string(body, "remoteid");
                remove(user.getAsJsonArray("favorites"), id);
                addUnique(user.getAsJsonArray("optOuts"), id);
                return ok(homeState(user));
            }
            case "/favorites/unhide": {
                String id = string(body, "remoteid");
                if (remove(user.getAsJsonArray("optOuts"), id)) {
                    addUnique(user.getAsJsonArray("favorites"), id);
                }
                return ok(homeState(user));
            }
            case "/boards":
                return ok(createBoard(uid, user, string(body, "title"), string(body, "rootTopic"), strings(body.getAsJsonArray("sections"))));
            case "/boards/update":
                return ok(updateBoard(user, string(body, "boardId"), strings(body.getAsJsonArray("add")), strings(body.getAsJsonArray("remove")),
                        body.has("version") ? body.get("version").getAsInt() : -1));
            case "/state/muteAuthors":
            case "/state/unmuteAuthors":
            case "/state/unmuteDomains":
                changeMuting(user, call.substring("/state/".length()), body.getAsJsonArray("values"));
                return ok(userState(user));
            case "/email":
                return changeEmail(user, string(body, "email"), string(body, "password"));
            case "/email/confirm": {
                requireSignedIn(uid);
                JsonObject sent = object("type", new JsonPrimitive("email_confirmation"));
                sent.addProperty("uid", uid);
                sent.addProperty("email", string(user, "email"));
                usage.add(sent);
                return ok(success(new JsonPrimitive(string(user, "email"))));
            }
            case "/magazines":
                return ok(createMagazine(uid, user, body));
            case "/compose":
                return ok(compose(uid, user, body));
            case "/reserveUrl": {
                requireSignedIn(uid);
                String id = String.valueOf(counter++);
                uploads.put(id, new byte[0]);
                return ok(success(new JsonPrimitive("/uploads/" + id)));
            }
            case "/avatar": {
                requireSignedIn(uid);
                String id = String.valueOf(counter++);
                JsonObject stored = storeUploadLocked(id, raw, contentType);
                user.addProperty("avatarUrl", "/uploads/" + id);
                return ok(stored);
            }
            case "/invites":
                return ok(createInvite(uid, user, body));
            case "/contributors/remove":
                return ok(removeContributor(uid, string(body, "section"), string(body, "username")));
            case "/contributorships":
                return ok(join(uid, user, string(body, "sectionId")));
            case "/briefing/token": {
                String token = "briefing-" + uid + "-" + (counter++);
                user.addProperty("briefingToken", token);
                return ok(success(new JsonPrimitive(token)));
            }
            case "/push": {
                String token = string(body, "token");
                user.addProperty("pushToken", token);
                return ok(success(new JsonPrimitive(token)));
            }
            default:
                return null;
        }
    }

    private Answer login(String email, String password) {
        for (Map.Entry<String, JsonElement> entry : data.getAsJsonObject("users").entrySet()) {
            JsonObject user = entry.getValue().getAsJsonObject();
            if (email != null && email.equalsIgnoreCase(string(user, "email"))) {
                if (password == null || !password.equals(string(user, "password"))) {
                    return new Answer(401, error("wrong password"));
                }
                JsonObject answer = success(null);
                answer.add("user", profile(entry.getKey(), user));
                return ok(answer);
            }
        }
        return new Answer(401, error("no account for " + email));
    }

    /** Creates an account that starts with the guest's sections; an email in use is refused. */
    private Answer signUp(String email, String password) {
        if (email == null || !email.contains("@") || password == null || password.isEmpty()) {
            return new Answer(400, error("email and password required"));
        }
        JsonObject users = data.getAsJsonObject("users");
        for (Map.Entry<String, JsonElement> entry : users.entrySet()) {
            if (email.equalsIgnoreCase(string(entry.getValue().getAsJsonObject(), "email"))) {
                return new Answer(409, error("email already in use"));
            }
        }
        JsonObject user = users.getAsJsonObject("0").deepCopy();
        String name = email.substring(0, email.indexOf('@'));
        user.addProperty("name", name);
        user.addProperty("username", name);
        user.addProperty("email", email);
        user.addProperty("password", password);
        users.add(String.valueOf(2000 + counter++), user);
        return ok(success(null));
    }

    private JsonObject profile(String uid, JsonObject user) {
        JsonObject profile = new JsonObject();
        profile.addProperty("uid", uid);
        for (String key : new String[]{"name", "username", "email", "avatarUrl"}) {
            if (user.has(key) && !user.get(key).isJsonNull()) {
                profile.add(key, user.get(key));
            }
        }
        profile.addProperty("confirmedEmail", user.has("confirmedEmail") && user.get("confirmedEmail").getAsBoolean());
        profile.addProperty("notificationCount", user.get("notificationCount").getAsInt());
        profile.addProperty("readOnly", user.has("readOnly") && user.get("readOnly").getAsBoolean());
        profile.addProperty("briefingUser", user.has("briefingUser") && user.get("briefingUser").getAsBoolean());
        if (user.has("notificationSettings")) {
            profile.add("notificationSettings", user.get("notificationSettings"));
        }
        JsonArray magazines = new JsonArray();
        for (JsonElement id : user.getAsJsonArray("magazines")) {
            JsonObject magazine = magazine(id.getAsString());
            if (magazine != null) {
                magazines.add(magazine);
            }
        }
        profile.add("magazines", magazines);
        return profile;
    }

    private void requireSignedIn(String uid) {
        if ("0".equals(uid)) {
            throw new Failure(403, "login required");
        }
    }

    /** A refusal is answered as the app reads it: success false and its error message. */
    private Answer changeEmail(JsonObject user, String email, String password) {
        if (password == null || !password.equals(string(user, "password"))) {
            return ok(error("wrong password"));
        }
        if (email == null || !email.contains("@")) {
            return ok(error("not an email address"));
        }
        for (JsonElement other : data.getAsJsonObject("users").entrySet().stream().map(Map.Entry::getValue).toArray(JsonElement[]::new)) {
            if (other != user && email.equalsIgnoreCase(string(other.getAsJsonObject(), "email"))) {
                return ok(error("email already in use"));
            }
        }
        user.addProperty("email", email);
        user.addProperty("confirmedEmail", false);
        JsonObject service = new JsonObject();
        service.addProperty("service", "flipboard");
        service.add("name", user.get("name"));
        service.addProperty("email", email);
        if (user.has("avatarUrl")) {
            service.add("avatarUrl", user.get("avatarUrl"));
        }
        JsonObject userService = new JsonObject();
        userService.addProperty("email", email);
        userService.addProperty("confirmedEmail", false);
        service.add("userService", userService);
        JsonArray services = new JsonArray();
        services.add(service);
        JsonObject answer = success(null);
        answer.add("myServices", services);
        return ok(answer);
    }

    private JsonObject userState(JsonObject user) {
        JsonObject state = new JsonObject();
        state.add("data", user.getAsJsonObject("state").deepCopy());
        return object("state", state);
    }

    private void changeMuting(JsonObject user, String action, JsonArray values) {
        JsonObject state = user.getAsJsonObject("state");
        if (action.equals("unmuteDomains")) {
            for (JsonElement domain : values) {
                remove(state.getAsJsonArray("mutedSourceDomains"), domain.getAsString());
            }
            return;
        }
        JsonArray authors = state.getAsJsonArray("mutedAuthors");
        for (JsonElement value : values) {
            String username = string(value.getAsJsonObject(), "authorUsername");
            for (int i = authors.size() - 1; i >= 0; i--) {
                if (username != null && username.equals(string(authors.get(i).getAsJsonObject(), "authorUsername"))) {
                    authors.remove(i);
                }
            }
            if (action.equals("muteAuthors")) {
                authors.add(value);
            }
        }
    }

    // Sections and the home carousel

    private JsonObject sections() {
        return data.getAsJsonObject("sections");
    }

    /** The section without its items (and with its remote id), or null. */
    private JsonObject section(String remoteid) {
        if (remoteid == null || !sections().has(remoteid)) {
            return null;
        }
        JsonObject section = sections().getAsJsonObject(remoteid).deepCopy();
        section.remove("items");
        section.remove("contributors");
        section.remove("sidebarGroups");
        section.addProperty("remoteid", remoteid);
        if (section.has("meta") && section.getAsJsonObject("meta").has("magazineTarget")) {
            section.addProperty("magazineTarget", section.getAsJsonObject("meta").get("magazineTarget").getAsString());
        }
        return section;
    }

    /** Makes the section known (a topic the server had no entry for) and returns its id. */
    private String ensureSection(JsonObject link) {
        String id = string(link, "remoteid");
        if (id == null) {
            throw new Failure(400, "section without remoteid");
        }
        if (!sections().has(id)) {
            JsonObject section = new JsonObject();
            String title = string(link, "title");
            section.addProperty("title", title != null ? title : id.substring(id.lastIndexOf('/') + 1));
            section.addProperty("feedType", string(link, "feedType") != null ? string(link, "feedType") : "topic");
            section.addProperty("service", string(link, "service") != null ? string(link, "service") : "flipboard");
            section.add("items", new JsonArray());
            sections().add(id, section);
        }
        return id;
    }

    private JsonArray sectionList(JsonArray ids) {
        JsonArray list = new JsonArray();
        for (JsonElement id : ids) {
            JsonObject section = section(id.getAsString());
            if (section != null) {
                list.add(section);
            }
        }
        return list;
    }

    /** The user's followed sections, home favourites and hidden dynamic feeds. */
    private JsonObject homeState(JsonObject user) {
        JsonObject answer = new JsonObject();
        answer.add("sections", sectionList(user.getAsJsonArray("sections")));
        answer.add("favorites", sectionList(user.getAsJsonArray("favorites")));
        answer.add("optOuts", sectionList(user.getAsJsonArray("optOuts")));
        return answer;
    }

    private boolean isDynamic(String id) {
        JsonObject section = sections().getAsJsonObject(id);
        return section != null && section.has("meta") && section.getAsJsonObject("meta").has("dynamicFeed")
                && section.getAsJsonObject("meta").get("dynamicFeed").getAsBoolean();
    }

    private int maxFavorites() {
        return data.getAsJsonObject("config").getAsJsonObject("app").get("maxFavoritesCount").getAsInt();
    }

    private void addFavorite(JsonObject user, String id) {
        JsonArray favorites = user.getAsJsonArray("favorites");
        if (contains(favorites, id)) {
            return;
        }
        int counted = 0;
        for (JsonElement favorite : favorites) {
            if (!isDynamic(favorite.getAsString())) {
                counted++;
            }
        }
        if (!isDynamic(id) && counted >= maxFavorites()) {
            throw new Failure(409, "favorites_full");
        }
        remove(user.getAsJsonArray("optOuts"), id);
        favorites.add(id);
    }

    /** Moves a favourite; positions count only the favourites that are not dynamic feeds. */
    private void moveFavorite(JsonObject user, int from, int to) {
        JsonArray favorites = user.getAsJsonArray("favorites");
        List<Integer> movable = new ArrayList<>();
        for (int i = 0; i < favorites.size(); i++) {
            if (!isDynamic(favorites.get(i).getAsString())) {
                movable.add(i);
            }
        }
        if (from < 0 || to < 0 || from >= movable.size() || to >= movable.size()) {
            throw new Failure(400, "no favourite at " + from + " or " + to);
        }
        List<JsonElement> list = new ArrayList<>();
        favorites.forEach(list::add);
        JsonElement moved = list.remove((int) movable.get(from));
        list.add(movable.get(to), moved);
        while (favorites.size() > 0) {
            favorites.remove(0);
        }
        list.forEach(favorites::add);
    }

    /** The items of a section: its own, or (a board) those of its topics. */
    private JsonArray items(String id) {
        JsonObject section = sections().getAsJsonObject(id);
        JsonArray items = section.has("items") ? section.getAsJsonArray("items") : new JsonArray();
        if (items.size() == 0 && section.has("subsections")) {
            JsonArray merged = new JsonArray();
            Set<String> seen = new LinkedHashSet<>();
            for (JsonElement topic : section.getAsJsonArray("subsections")) {
                String topicId = string(topic.getAsJsonObject(), "remoteid");
                if (topicId != null && sections().has(topicId) && !topicId.equals(id)) {
                    for (JsonElement item : items(topicId)) {
                        if (seen.add(string(item.getAsJsonObject(), "id"))) {
                            merged.add(item);
                        }
                    }
                }
            }
            return merged;
        }
        return items;
    }

    /**
     * One page of a section: the section, PAGE_SIZE items from the page key on, the key of the
     * next page, its sidebar groups, and the ads of its ad items by item id.
     */
    private JsonObject sectionPage(String id, String pageKey, String uid) {
        JsonObject section = section(id);
        if (section == null) {
            throw new Failure(404, "no such section: " + id);
        }
        JsonArray all = items(id);
        int start = pageKey != null ? Integer.parseInt(pageKey) : 0;
        JsonArray page = new JsonArray();
        JsonObject ads = new JsonObject();
        for (int i = start; i < Math.min(all.size(), start + PAGE_SIZE); i++) {
            JsonObject item = all.get(i).getAsJsonObject().deepCopy();
            if (item.has("flintAd")) {
                ads.add(string(item, "id"), item.remove("flintAd"));
            }
            page.add(item);
        }
        JsonObject answer = new JsonObject();
        answer.add("section", section);
        answer.add("items", page);
        answer.add("ads", ads);
        if (start + PAGE_SIZE < all.size()) {
            answer.addProperty("nextPageKey", String.valueOf(start + PAGE_SIZE));
        }
        JsonObject stored = sections().getAsJsonObject(id);
        answer.add("sidebarGroups", stored.has("sidebarGroups") ? stored.get("sidebarGroups") : new JsonArray());
        return answer;
    }

    private JsonObject metric(String id, String type) {
        if (!sections().has(id)) {
            throw new Failure(404, "no such section: " + id);
        }
        int followers = 0;
        for (Map.Entry<String, JsonElement> entry : data.getAsJsonObject("users").entrySet()) {
            if (contains(entry.getValue().getAsJsonObject().getAsJsonArray("sections"), id)) {
                followers++;
            }
        }
        JsonObject metric = new JsonObject();
        metric.addProperty("type", type);
        metric.addProperty("displayName", "follower".equals(type) ? "Followers" : type);
        metric.addProperty("raw", followers);
        metric.addProperty("value", String.valueOf(followers));
        return metric;
    }

    private JsonObject contributors(String id) {
        JsonObject stored = sections().getAsJsonObject(id);
        if (stored == null) {
            throw new Failure(404, "no such section: " + id);
        }
        JsonArray list = new JsonArray();
        if (stored.has("contributors")) {
            for (JsonElement uid : stored.getAsJsonArray("contributors")) {
                JsonObject user = data.getAsJsonObject("users").getAsJsonObject(uid.getAsString());
                if (user == null) {
                    continue;
                }
                JsonObject commentary = new JsonObject();
                commentary.addProperty("type", uid.getAsString().equals(string(stored, "authorUserId")) ? "owner" : "contributor");
                commentary.addProperty("userid", uid.getAsString());
                commentary.addProperty("service", "flipboard");
                commentary.add("authorDisplayName", user.get("name"));
                commentary.add("authorUsername", user.get("username"));
                if (user.has("avatarUrl")) {
                    commentary.add("authorImage", image(string(user, "avatarUrl")));
                }
                JsonArray links = new JsonArray();
                JsonObject link = new JsonObject();
                link.addProperty("remoteid", "profile/" + uid.getAsString());
                link.add("title", user.get("name"));
                link.addProperty("type", "author");
                link.addProperty("feedType", "profile");
                links.add(link);
                commentary.add("sectionLinks", links);
                list.add(commentary);
            }
        }
        return object("contributors", list);
    }

    /** The user joins a magazine as a contributor (accepting an invite). */
    private JsonObject join(String uid, JsonObject user, String sectionId) {
        requireSignedIn(uid);
        JsonObject stored = sections().getAsJsonObject(sectionId);
        if (stored == null) {
            throw new Failure(404, "no such section: " + sectionId);
        }
        if (!stored.has("contributors")) {
            stored.add("contributors", new JsonArray());
        }
        addUnique(stored.getAsJsonArray("contributors"), uid);
        addUnique(user.getAsJsonArray("magazines"), sectionId);
        return success(new JsonPrimitive(sectionId));
    }

    /** Only the owner removes contributors, the app's rule too (ContributorsFragment.readRights). */
    private JsonObject removeContributor(String uid, String sectionId, String username) {
        JsonObject stored = sections().getAsJsonObject(sectionId);
        if (stored == null) {
            throw new Failure(404, "no such section: " + sectionId);
        }
        if (!uid.equals(string(stored, "authorUserId"))) {
            throw new Failure(403, "only the owner removes contributors");
        }
        JsonArray list = stored.getAsJsonArray("contributors");
        for (int i = 0; list != null && i < list.size(); i++) {
            JsonObject user = data.getAsJsonObject("users").getAsJsonObject(list.get(i).getAsString());
            if (user != null && username != null && username.equals(string(user, "username")) && !list.get(i).getAsString().equals(uid)) {
                String removed = list.remove(i).getAsString();
                remove(user.getAsJsonArray("magazines"), sectionId);
                return success(new JsonPrimitive(removed));
            }
        }
        throw new Failure(404, "no contributor " + username);
    }

    // Topics, search and boards

    private JsonObject topicInfo(String id) {
        JsonObject section = sections().getAsJsonObject(id);
        JsonObject topic = new JsonObject();
        topic.addProperty("remoteid", id);
        topic.addProperty("title", section != null ? string(section, "title") : id);
        topic.addProperty("feedType", section != null ? string(section, "feedType") : "topic");
        topic.addProperty("service", "flipboard");
        return topic;
    }

    private JsonObject recommended() {
        JsonArray list = new JsonArray();
        for (JsonElement id : data.getAsJsonObject("topics").getAsJsonArray("recommended")) {
            list.add(topicInfo(id.getAsString()));
        }
        return object("editorialResults", list);
    }

    private JsonObject customize(String root) {
        JsonObject all = data.getAsJsonObject("topics").getAsJsonObject("customize");
        JsonArray groups = new JsonArray();
        if (root != null && all.has(root)) {
            for (JsonElement stored : all.getAsJsonArray(root)) {
                JsonObject group = new JsonObject();
                group.add("title", stored.getAsJsonObject().get("title"));
                JsonArray subsections = new JsonArray();
                for (JsonElement entry : stored.getAsJsonObject().getAsJsonArray("subsections")) {
                    JsonObject topic = topicInfo(string(entry.getAsJsonObject(), "remoteid"));
                    topic.addProperty("preselect", entry.getAsJsonObject().has("preselect") && entry.getAsJsonObject().get("preselect").getAsBoolean());
                    subsections.add(topic);
                }
                group.add("subsections", subsections);
                groups.add(group);
            }
        } else {
            // Without a list for the root, every other topic is offered in one group.
            JsonObject group = new JsonObject();
            JsonArray subsections = new JsonArray();
            for (Map.Entry<String, JsonElement> entry : sections().entrySet()) {
                if ("topic".equals(string(entry.getValue().getAsJsonObject(), "feedType")) && !entry.getKey().equals(root) && !isDynamic(entry.getKey())) {
                    subsections.add(topicInfo(entry.getKey()));
                }
            }
            group.add("subsections", subsections);
            groups.add(group);
        }
        return object("groups", groups);
    }

    private JsonObject search(String text, String type) {
        String needle = text.toLowerCase(Locale.ROOT);
        JsonArray results = new JsonArray();
        for (Map.Entry<String, JsonElement> entry : sections().entrySet()) {
            JsonObject section = entry.getValue().getAsJsonObject();
            String title = string(section, "title");
            if (title != null && title.toLowerCase(Locale.ROOT).contains(needle)
                    && (type == null || "all".equals(type) || type.equals(string(section, "feedType"))) && !isDynamic(entry.getKey())) {
                JsonObject item = new JsonObject();
                item.addProperty("remoteid", entry.getKey());
                item.addProperty("title", title);
                item.add("feedType", section.get("feedType"));
                results.add(item);
            }
        }
        return object("searchResultItems", results);
    }

    private JsonObject board(String boardId) {
        JsonObject stored = data.getAsJsonObject("boards").getAsJsonObject(boardId);
        JsonObject board = new JsonObject();
        board.addProperty("boardId", boardId);
        board.add("remoteid", stored.get("remoteid"));
        board.add("title", stored.get("title"));
        board.addProperty("feedType", "board");
        board.addProperty("service", "flipboard");
        board.add("version", stored.get("version"));
        if (stored.has("rootTopic") && !stored.get("rootTopic").isJsonNull()) {
            board.add("rootTopic", topicInfo(stored.get("rootTopic").getAsString()));
        }
        JsonArray subsections = new JsonArray();
        for (JsonElement id : stored.getAsJsonArray("subsections")) {
            subsections.add(topicInfo(id.getAsString()));
        }
        board.add("subsections", subsections);
        return board;
    }

    private JsonObject boardsAnswer(List<String> boardIds) {
        JsonArray results = new JsonArray();
        for (String id : boardIds) {
            results.add(board(id));
        }
        JsonObject answer = success(null);
        answer.add("results", results);
        return answer;
    }

    private JsonObject boards(JsonObject user, String sectionId) {
        List<String> ids = new ArrayList<>();
        for (JsonElement id : user.getAsJsonArray("boards")) {
            JsonObject stored = data.getAsJsonObject("boards").getAsJsonObject(id.getAsString());
            if (sectionId == null || sectionId.equals(string(stored, "remoteid")) || sectionId.equals(string(stored, "rootTopic"))) {
                ids.add(id.getAsString());
            }
        }
        return boardsAnswer(ids);
    }

    /** A board: a section of its own made of topics, owned and followed by the user. */
    private JsonObject createBoard(String uid, JsonObject user, String title, String rootTopic, List<String> topics) {
        requireSignedIn(uid);
        if (topics.isEmpty()) {
            throw new Failure(400, "a board needs topics");
        }
        int number = counter++;
        String boardId = "board-" + number;
        String remoteid = "board/" + uid + "/" + number;
        JsonObject stored = new JsonObject();
        stored.addProperty("remoteid", remoteid);
        stored.addProperty("title", title != null ? title : "Board " + number);
        stored.addProperty("rootTopic", rootTopic);
        stored.addProperty("version", 1);
        stored.addProperty("owner", uid);
        stored.add("subsections", toArray(topics));
        data.getAsJsonObject("boards").add(boardId, stored);

        JsonObject section = new JsonObject();
        section.add("title", stored.get("title"));
        section.addProperty("feedType", "board");
        section.addProperty("service", "flipboard");
        section.addProperty("boardId", boardId);
        section.addProperty("version", 1);
        section.addProperty("authorUserId", uid);
        section.add("authorDisplayName", user.get("name"));
        JsonObject meta = new JsonObject();
        if (rootTopic != null) {
            meta.addProperty("rootTopic", rootTopic);
        }
        section.add("meta", meta);
        section.add("subsections", boardTopics(topics));
        section.add("items", new JsonArray());
        sections().add(remoteid, section);
        user.getAsJsonArray("boards").add(boardId);
        addUnique(user.getAsJsonArray("sections"), remoteid);
        List<String> answer = new ArrayList<>();
        answer.add(boardId);
        return boardsAnswer(answer);
    }

    private JsonObject updateBoard(JsonObject user, String boardId, List<String> add, List<String> remove, int version) {
        if (boardId == null || !contains(user.getAsJsonArray("boards"), boardId)) {
            throw new Failure(404, "no such board: " + boardId);
        }
        JsonObject stored = data.getAsJsonObject("boards").getAsJsonObject(boardId);
        int current = stored.get("version").getAsInt();
        if (version >= 0 && version != current) {
            throw new Failure(409, "board changed meanwhile (version " + current + ")");
        }
        JsonArray subsections = stored.getAsJsonArray("subsections");
        for (String id : remove) {
            // A board keeps the topic it was made for.
            if (!id.equals(string(stored, "rootTopic"))) {
                remove(subsections, id);
            }
        }
        for (String id : add) {
            addUnique(subsections, id);
        }
        stored.addProperty("version", current + 1);
        JsonObject section = sections().getAsJsonObject(string(stored, "remoteid"));
        section.add("subsections", boardTopics(strings(subsections)));
        section.addProperty("version", current + 1);
        List<String> answer = new ArrayList<>();
        answer.add(boardId);
        return boardsAnswer(answer);
    }

    private JsonArray boardTopics(List<String> topics) {
        JsonArray list = new JsonArray();
        for (String id : topics) {
            list.add(topicInfo(id));
        }
        return list;
    }

    // Magazines and flips

    private JsonObject magazine(String id) {
        JsonObject section = sections().getAsJsonObject(id);
        if (section == null) {
            return null;
        }
        JsonObject magazine = new JsonObject();
        magazine.addProperty("remoteid", id);
        magazine.add("title", section.get("title"));
        magazine.add("description", section.get("description"));
        magazine.addProperty("service", "flipboard");
        magazine.add("feedType", section.get("feedType"));
        JsonObject meta = section.has("meta") ? section.getAsJsonObject("meta") : new JsonObject();
        magazine.add("magazineTarget", meta.get("magazineTarget"));
        magazine.add("magazineCategory", section.get("magazineCategory"));
        magazine.addProperty("magazineVisibility", "private".equals(string(section, "visibility")) ? "private" : "public");
        magazine.addProperty("isMagazineVisible", !"private".equals(string(section, "visibility")));
        if (section.has("imageURL")) {
            magazine.add("image", image(string(section, "imageURL")));
        }
        JsonObject author = new JsonObject();
        author.add("userid", section.get("authorUserId"));
        author.add("authorDisplayName", section.get("authorDisplayName"));
        magazine.add("author", author);
        return magazine;
    }

    private JsonObject createMagazine(String uid, JsonObject user, JsonObject body) {
        requireSignedIn(uid);
        String title = string(body, "title");
        if (title == null || title.trim().isEmpty()) {
            throw new Failure(400, "a magazine needs a title");
        }
        int number = counter++;
        String username = string(user, "username") != null ? string(user, "username") : uid;
        while (sections().has("sid/" + username + "/magazine/" + number)) {
            number = counter++;
        }
        String remoteid = "sid/" + username + "/magazine/" + number;
        JsonObject section = new JsonObject();
        section.addProperty("title", title);
        section.addProperty("feedType", "magazine");
        section.addProperty("service", "flipboard");
        section.add("description", body.get("description"));
        section.add("magazineCategory", body.get("magazineCategory"));
        section.addProperty("visibility", "private".equals(string(body, "magazineVisibility")) ? "private" : "public");
        section.addProperty("imageURL", "/images/9e9e9e.png");
        section.add("authorDisplayName", user.get("name"));
        section.add("authorUsername", user.get("username"));
        section.addProperty("authorUserId", uid);
        JsonObject meta = new JsonObject();
        meta.addProperty("magazineTarget", username + "-magazine-" + number);
        section.add("meta", meta);
        section.add("contributors", toArray(List.of(uid)));
        section.add("items", new JsonArray());
        sections().add(remoteid, section);
        user.getAsJsonArray("magazines").add(remoteid);
        addUnique(user.getAsJsonArray("sections"), remoteid);
        JsonObject answer = success(null);
        answer.add("magazine", magazine(remoteid));
        return answer;
    }

    private String magazineByTarget(String target) {
        for (Map.Entry<String, JsonElement> entry : sections().entrySet()) {
            JsonObject section = entry.getValue().getAsJsonObject();
            if (section.has("meta") && target.equals(string(section.getAsJsonObject("meta"), "magazineTarget"))) {
                return entry.getKey();
            }
        }
        return null;
    }

    /** Flips a URL (with a caption) into each target magazine the user may flip into. */
    private JsonObject compose(String uid, JsonObject user, JsonObject body) {
        requireSignedIn(uid);
        JsonArray targets = body.getAsJsonArray("targets");
        if (targets == null || targets.size() == 0) {
            throw new Failure(400, "no target magazine");
        }
        String url = string(body, "url");
        String text = string(body, "text");
        String itemId = "flip-" + (counter++);
        for (JsonElement target : targets) {
            String sectionId = magazineByTarget(target.getAsString());
            if (sectionId == null) {
                throw new Failure(404, "no magazine " + target.getAsString());
            }
            if (!contains(user.getAsJsonArray("magazines"), sectionId)) {
                throw new Failure(403, "not a contributor of " + sectionId);
            }
            JsonObject item = new JsonObject();
            item.addProperty("id", itemId);
            item.addProperty("type", "post");
            item.addProperty("title", text != null && !text.isEmpty() ? text : url);
            item.addProperty("excerptText", text);
            item.addProperty("sourceURL", url);
            item.add("authorDisplayName", user.get("name"));
            item.add("authorUsername", user.get("username"));
            item.addProperty("service", "flipboard");
            item.addProperty("dateCreated", System.currentTimeMillis() / 1000);
            if (url != null && url.contains("/uploads/")) {
                item.add("image", image(url.substring(url.indexOf("/uploads/"))));
            }
            JsonObject link = new JsonObject();
            link.addProperty("remoteid", sectionId);
            link.add("title", sections().getAsJsonObject(sectionId).get("title"));
            link.addProperty("type", "magazine");
            link.addProperty("feedType", "magazine");
            item.add("section", link);
            if (body.has("mentions")) {
                item.add("mentions", body.get("mentions"));
            }
            sections().getAsJsonObject(sectionId).getAsJsonArray("items").add(item);
            JsonArray items = sections().getAsJsonObject(sectionId).getAsJsonArray("items");
            // Newest first, after a section cover.
            JsonElement added = items.remove(items.size() - 1);
            int at = items.size() > 0 && "sectionCover".equals(string(items.get(0).getAsJsonObject(), "type")) ? 1 : 0;
            List<JsonElement> list = new ArrayList<>();
            items.forEach(list::add);
            list.add(at, added);
            while (items.size() > 0) {
                items.remove(0);
            }
            list.forEach(items::add);
        }
        return success(new JsonPrimitive(itemId));
    }

    private JsonObject createInvite(String uid, JsonObject user, JsonObject body) {
        requireSignedIn(uid);
        String sectionId = string(body, "section");
        if (sectionId == null || !sections().has(sectionId)) {
            throw new Failure(404, "no such section: " + sectionId);
        }
        // The app's rule (Section.canInviteContributors): the owner, or a contributor when the
        // magazine lets contributors invite others.
        JsonObject stored = sections().getAsJsonObject(sectionId);
        JsonObject meta = stored.getAsJsonObject("meta");
        boolean othersInvite = meta != null && meta.has("magazineContributorsCanInviteOthers") && meta.get("magazineContributorsCanInviteOthers").getAsBoolean();
        if ("contributor".equals(string(body, "role")) && !uid.equals(string(stored, "authorUserId"))
                && !(othersInvite && contains(user.getAsJsonArray("magazines"), sectionId))) {
            throw new Failure(403, "only the owner, or a contributor where the magazine allows it, invites contributors");
        }
        String token = "i" + (counter++) + Integer.toHexString(sectionId.hashCode() & 0xffff);
        JsonObject invite = new JsonObject();
        invite.addProperty("token", token);
        invite.addProperty("section", sectionId);
        invite.addProperty("inviter", uid);
        invite.addProperty("authorDisplayName", string(user, "name"));
        invite.add("role", body.get("role"));
        invite.add("title", body.get("title"));
        invites.add(invite);
        return success(new JsonPrimitive("/invites/" + token));
    }

    private JsonObject commentary(JsonArray ids) {
        JsonObject stored = data.getAsJsonObject("commentary");
        JsonArray metrics = new JsonArray();
        if (ids != null) {
            for (JsonElement id : ids) {
                if (stored.has(id.getAsString())) {
                    metrics.addAll(stored.getAsJsonObject(id.getAsString()).getAsJsonArray("profileMetrics"));
                }
            }
        }
        return object("profileMetrics", metrics);
    }

    // Uploads and images

    private synchronized JsonObject storeUpload(String id, byte[] bytes, String contentType) {
        if (!uploads.containsKey(id)) {
            throw new Failure(404, "no URL reserved at /uploads/" + id);
        }
        return storeUploadLocked(id, bytes, contentType);
    }

    private JsonObject storeUploadLocked(String id, byte[] bytes, String contentType) {
        if (bytes.length == 0) {
            throw new Failure(400, "empty upload");
        }
        uploads.put(id, bytes);
        uploadTypes.put(id, contentType);
        return success(new JsonPrimitive("/uploads/" + id));
    }

    /** A solid-colour PNG of the given size (at most 2048 a side). */
    static byte[] png(String hex, int width, int height) {
        BufferedImage image = new BufferedImage(Math.max(1, Math.min(width, 2048)), Math.max(1, Math.min(height, 2048)), BufferedImage.TYPE_INT_RGB);
        int rgb = new Color(Integer.parseInt(hex, 16)).getRGB();
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    private static JsonObject image(String url) {
        JsonObject image = new JsonObject();
        image.addProperty("smallURL", url);
        image.addProperty("mediumURL", url);
        image.addProperty("largeURL", url);
        return image;
    }

    // Helpers

    private static Answer ok(JsonElement json) {
        return new Answer(200, json);
    }

    private static JsonObject success(JsonElement result) {
        JsonObject answer = new JsonObject();
        answer.addProperty("success", true);
        if (result != null) {
            answer.add("result", result);
        }
        return answer;
    }

    private static JsonObject object(String key, JsonElement value) {
        JsonObject object = new JsonObject();
        object.add(key, value);
        return object;
    }

    private static String string(JsonObject object, String key) {
        return object != null && object.has(key) && !object.get(key).isJsonNull() ? object.get(key).getAsString() : null;
    }

    private static String required(Map<String, String> query, String key) {
        String value = query.get(key);
        if (value == null) {
            throw new Failure(400, "missing " + key);
        }
        return value;
    }

    private static List<String> strings(JsonArray array) {
        List<String> list = new ArrayList<>();
        if (array != null) {
            for (JsonElement element : array) {
                if (!element.isJsonNull()) {
                    list.add(element.getAsString());
                }
            }
        }
        return list;
    }

    private static JsonArray toArray(List<String> values) {
        JsonArray array = new JsonArray();
        values.forEach(array::add);
        return array;
    }

    private static boolean contains(JsonArray array, String value) {
        for (JsonElement element : array) {
            if (element.getAsString().equals(value)) {
                return true;
            }
        }
        return false;
    }

    private static void addUnique(JsonArray array, String value) {
        if (!contains(array, value)) {
            array.add(value);
        }
    }

    private static boolean remove(JsonArray array, String value) {
        if (array == null) {
            return false;
        }
        for (int i = 0; i < array.size(); i++) {
            if (array.get(i).getAsString().equals(value)) {
                array.remove(i);
                return true;
            }
        }
        return false;
    }

    private static int intOr(String value, int fallback) {
        try {
            return value != null ? Integer.parseInt(value) : fallback;
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> query = new LinkedHashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
                query.put(key, value);
            }
        }
        return query;
    }

    private static String base(HttpExchange exchange) {
        String host = exchange.getRequestHeaders().getFirst("Host");
        return "http://" + (host != null ? host : "127.0.0.1:" + exchange.getLocalAddress().getPort());
    }

    /** The answer with each server path of an image, upload or invite made a full URL. */
    private static JsonElement absolute(JsonElement json, String base) {
        if (json == null || json.isJsonNull()) {
            return json;
        }
        JsonElement copy = json.deepCopy();
        absolutize(copy, base);
        return copy;
    }

    private static void absolutize(JsonElement json, String base) {
        if (json.isJsonObject()) {
            for (Map.Entry<String, JsonElement> entry : json.getAsJsonObject().entrySet()) {
                JsonElement value = entry.getValue();
                if (isServerPath(value)) {
                    entry.setValue(new JsonPrimitive(base + value.getAsString()));
                } else {
                    absolutize(value, base);
                }
            }
        } else if (json.isJsonArray()) {
            JsonArray array = json.getAsJsonArray();
            for (int i = 0; i < array.size(); i++) {
                if (isServerPath(array.get(i))) {
                    array.set(i, new JsonPrimitive(base + array.get(i).getAsString()));
                } else {
                    absolutize(array.get(i), base);
                }
            }
        }
    }

    private static boolean isServerPath(JsonElement value) {
        if (!value.isJsonPrimitive() || !value.getAsJsonPrimitive().isString()) {
            return false;
        }
        String text = value.getAsString();
        return text.startsWith("/images/") || text.startsWith("/uploads/") || text.startsWith("/invites/")
                || text.startsWith("/legal/") || text.startsWith("/help/");
    }

    private static JsonObject error(String message) {
        JsonObject error = new JsonObject();
        error.addProperty("success", false);
        error.addProperty("errormessage", message);
        return error;
    }

    private static void sendJson(HttpExchange exchange, int code, JsonElement answer) throws IOException {
        sendBytes(exchange, code, "application/json; charset=utf-8", new Gson().toJson(answer).getBytes(StandardCharsets.UTF_8));
    }

    private static void sendBytes(HttpExchange exchange, int code, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
