// Stand-in for the reader's server, which can't be had here: see the class comment below.
package local.versty.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the reader's server, which can't be had here. It serves the routes that the app's
 * Api calls, under /api/v1 on loopback, from data.json beside it, and keeps every change in
 * memory. It starts with sandbox purchases off and no handoff issued; only a test's own call
 * turns the one on or issues the other.
 */
public final class ReaderServer {
    private static final SecureRandom RANDOM = new SecureRandom();

    private HttpServer http;
    private int port;
    private JSONObject data;
    private boolean sandbox;
    private final Map<String, JSONObject> books = new LinkedHashMap<>(), accounts = new LinkedHashMap<>();
    private final Map<String, String> tokens = new HashMap<>(), links = new HashMap<>(), socialStates = new HashMap<>();
    private final Map<String, Handoff> handoffs = new HashMap<>();
    private final Map<String, Map<String, JSONObject>> libraries = new HashMap<>();
    /** Oldest first. */
    private final List<Order> orders = new ArrayList<>();
    private final List<String> requests = new ArrayList<>();

    private static final class Handoff {
        final String bookId;
        final int chapter;
        final Set<String> claimedBy = new HashSet<>();
        int resumed;
        long at = System.currentTimeMillis();

        Handoff(String bookId, int chapter) {
            this.bookId = bookId;
            this.chapter = chapter;
        }
    }

    private static final class Order {
        final String id = UUID.randomUUID().toString(), accountId, packId, requestId;
        String status = "pending";

        Order(String accountId, String packId, String requestId) {
            this.accountId = accountId;
            this.packId = packId;
            this.requestId = requestId;
        }
    }

    /** An answer other than 200. */
    private static final class Status extends RuntimeException {
        final int code;

        Status(int code) {
            super(null, null, false, false);
            this.code = code;
        }
    }

    public ReaderServer() throws IOException, JSONException {
        reset();
    }

    /** Back to the data file: no handoff, sandbox purchases off, no tokens, orders or libraries. */
    public synchronized void reset() throws IOException, JSONException {
        try (InputStream input = ReaderServer.class.getResourceAsStream("data.json")) {
            data = new JSONObject(new String(input.readAllBytes(), StandardCharsets.UTF_8));
        }
        sandbox = false;
        books.clear();
        accounts.clear();
        JSONArray source = data.getJSONArray("books");
        for (int index = 0; index < source.length(); index++) {
            books.put(source.getJSONObject(index).getString("id"), source.getJSONObject(index));
        }
        JSONObject reader = data.getJSONObject("reader");
        accounts.put(reader.getString("id"), new JSONObject(reader.toString()));
        tokens.clear();
        links.clear();
        socialStates.clear();
        handoffs.clear();
        libraries.clear();
        orders.clear();
        requests.clear();
    }

    /** Listens on loopback, on the port it had before or else a free one; answers the API root. */
    public synchronized String start() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/api/v1/", this::handle);
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
        port = http.getAddress().getPort();
        return "http://127.0.0.1:" + port;
    }

    public synchronized void stop() {
        http.stop(0);
    }

    public synchronized void setSandboxPurchases(boolean on) {
        sandbox = on;
    }

    /** Issues a handoff to the book up to the chapter; answers its token. */
    public synchronized String issueHandoff(String bookId, int chapter) {
        String token = hex(12);
        handoffs.put(token, new Handoff(bookId, chapter));
        return token;
    }

    /** The requests served since the reset, oldest first, each as its method and path. */
    public synchronized List<String> requests() {
        return new ArrayList<>(requests);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        byte[] answer;
        try {
            URI uri = exchange.getRequestURI();
            String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JSONObject body = text.isBlank() ? new JSONObject() : new JSONObject(text);
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            String bearer = authorization != null && authorization.startsWith("Bearer ") ? authorization.substring(7) : null;
            String path = uri.getPath().substring("/api/v1".length());
            synchronized (this) {
                requests.add(exchange.getRequestMethod() + " " + path);
                answer = route(exchange.getRequestMethod(), path.substring(1).split("/"),
                        uri.getQuery(), bearer, exchange.getRequestHeaders().getFirst("X-Versty-Handoff"), body)
                        .toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (Status failure) {
            status = failure.code;
            answer = null;
        } catch (JSONException | NumberFormatException malformed) {
            status = 400;
            answer = null;
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, answer == null ? -1 : answer.length);
        if (answer != null) {
            try (OutputStream output = exchange.getResponseBody()) {
                output.write(answer);
            }
        }
        exchange.close();
    }

    private JSONObject route(String method, String[] path, String query, String bearer, String handoff,
            JSONObject body) throws JSONException {
        String route = method + " " + path[0] + (path.length > 1 ? "/" + path[1] : "");
        String reader = bearer == null ? null : tokens.get(bearer);
        if (path[0].equals("books")) {
            if (path.length == 1 && method.equals("GET")) return catalog(query);
            JSONObject book = visibleBook(path[1], handoff);
            if (path.length == 2) return bookJson(book, reader, handoff, true);
            int number = Integer.parseInt(path[3]);
            if (number < 1 || number > chapters(book).length()) throw new Status(404);
            if (access(book, number, reader, handoff).equals("locked")) throw new Status(403);
            return new JSONObject().put("body", chapters(book).getJSONObject(number - 1).getString("body"));
        }
        if (route.equals("POST reader/login")) return login(body);
        if (route.equals("POST reader/social")) return path[2].equals("start") ? startSocial(body, reader) : finishSocial(body, reader);
        if (route.startsWith("POST handoff/") && !path[1].equals("claim")) {
            Handoff open = handoffs.get(handoff);
            if (open == null) throw new Status(404);
            if (path[1].equals("open")) {
                return new JSONObject().put("book", bookJson(books.get(open.bookId), reader, handoff, true)).put("chapter", open.chapter);
            }
            open.resumed = Integer.parseInt(path[2]);
            open.at = System.currentTimeMillis();
            return new JSONObject();
        }
        if (reader == null) throw new Status(401);
        switch (route) {
            case "POST handoff/claim": return claim(body.getJSONArray("tokens"), reader);
            case "GET reader/library": return new JSONObject().put("books", new JSONArray(library(reader).values()));
            case "POST reader/library": return changeLibrary(body, reader);
            case "POST reader/logout":
                tokens.remove(bearer);
                return new JSONObject();
            case "POST reader/delete":
                accounts.remove(reader);
                tokens.values().removeIf(reader::equals);
                links.values().removeIf(reader::equals);
                libraries.remove(reader);
                orders.removeIf(order -> order.accountId.equals(reader));
                return new JSONObject();
            case "GET reader/orders":
                JSONArray list = new JSONArray();
                for (int index = orders.size() - 1; index >= 0; index--) {
                    if (orders.get(index).accountId.equals(reader)) list.put(orderJson(orders.get(index)));
                }
                return new JSONObject().put("orders", list);
            case "POST reader/orders": return path.length == 2 ? createOrder(body, reader) : orderEvent(path[2], path[3], reader);
            default: throw new Status(404);
        }
    }

    private JSONObject catalog(String query) throws JSONException {
        String language = query != null && query.startsWith("language=") ? query.substring(9) : "";
        JSONArray list = new JSONArray();
        for (JSONObject book : books.values()) {
            if (book.getString("language").equals(language) && !book.optBoolean("testOnly")) {
                list.put(bookJson(book, null, null, false));
            }
        }
        return new JSONObject().put("sandboxPurchases", sandbox).put("books", list);
    }

    /** A test-only book is seen only through its own handoff. */
    private JSONObject visibleBook(String id, String handoff) {
        JSONObject book = books.get(id);
        Handoff open = handoffs.get(handoff);
        if (book == null || book.optBoolean("testOnly") && (open == null || !open.bookId.equals(id))) {
            throw new Status(404);
        }
        return book;
    }

    private static JSONArray chapters(JSONObject book) throws JSONException {
        return book.getJSONArray("chapters");
    }

    private JSONObject bookJson(JSONObject book, String reader, String handoff, boolean full) throws JSONException {
        JSONObject json = new JSONObject();
        for (String field : new String[] {"id", "title", "author", "description", "genre", "updatedAt", "serialStatus", "freeChapters"}) {
            json.put(field, book.get(field));
        }
        JSONArray source = chapters(book);
        json.put("chapterCount", source.length());
        if (!full) return json;
        JSONArray chapters = new JSONArray(), packs = new JSONArray();
        for (int number = 1; number <= source.length(); number++) {
            chapters.put(new JSONObject().put("id", book.getString("id") + "-" + number).put("number", number)
                    .put("title", source.getJSONObject(number - 1).getString("title"))
                    .put("access", access(book, number, reader, handoff)));
        }
        JSONArray sourcePacks = book.optJSONArray("packs");
        for (int index = 0; sourcePacks != null && index < sourcePacks.length(); index++) {
            packs.put(packJson(sourcePacks.getJSONObject(index).getString("id"), reader));
        }
        return json.put("testOnly", book.optBoolean("testOnly")).put("chapters", chapters).put("chapterPacks", packs);
    }

    private String access(JSONObject book, int number, String reader, String handoff) throws JSONException {
        if (number <= book.getInt("freeChapters")) return "free";
        Handoff open = handoffs.get(handoff);
        if (open != null && open.bookId.equals(book.getString("id")) && number <= open.chapter) return "unlocked";
        for (Order order : orders) {
            JSONObject pack = pack(order.packId);
            if (order.accountId.equals(reader) && order.status.equals("paid") && pack.getString("bookId").equals(book.getString("id"))
                    && pack.getInt("firstChapter") <= number && number <= pack.getInt("lastChapter")) return "unlocked";
        }
        return "locked";
    }

    /** The pack of the data file with its bookId; null when there is none. */
    private JSONObject pack(String id) throws JSONException {
        for (JSONObject book : books.values()) {
            JSONArray packs = book.optJSONArray("packs");
            for (int index = 0; packs != null && index < packs.length(); index++) {
                JSONObject pack = packs.getJSONObject(index);
                if (pack.getString("id").equals(id)) return new JSONObject(pack.toString()).put("bookId", book.getString("id")).put("bookTitle", book.getString("title"));
            }
        }
        return null;
    }

    private JSONObject packJson(String id, String reader) throws JSONException {
        boolean owned = false;
        for (Order order : orders) owned |= order.accountId.equals(reader) && order.packId.equals(id) && order.status.equals("paid");
        return pack(id).put("owned", owned);
    }

    private JSONObject orderJson(Order order) throws JSONException {
        return new JSONObject().put("id", order.id).put("status", order.status).put("pack", packJson(order.packId, order.accountId));
    }

    private JSONObject createOrder(JSONObject body, String reader) throws JSONException {
        String packId = body.getString("packId"), requestId = body.getString("requestId");
        if (pack(packId) == null) throw new Status(404);
        for (Order order : orders) {
            if (order.accountId.equals(reader) && order.requestId.equals(requestId)) return orderJson(order);
        }
        Order order = new Order(reader, packId, requestId);
        orders.add(order);
        return orderJson(order);
    }

    /** Sandbox only: pending becomes paid, paid becomes refunded. */
    private JSONObject orderEvent(String id, String event, String reader) throws JSONException {
        if (!sandbox) throw new Status(403);
        for (Order order : orders) {
            if (!order.id.equals(id) || !order.accountId.equals(reader)) continue;
            String from = event.equals("pay") ? "pending" : event.equals("refund") ? "paid" : null;
            if (from == null) throw new Status(404);
            if (!order.status.equals(from)) throw new Status(409);
            order.status = event.equals("pay") ? "paid" : "refunded";
            return orderJson(order);
        }
        throw new Status(404);
    }

    private JSONObject login(JSONObject body) throws JSONException {
        String email = body.optString("email"), password = body.optString("password");
        if (email.isEmpty() || password.isEmpty()) throw new Status(400);
        for (JSONObject account : accounts.values()) {
            if (account.getString("email").equalsIgnoreCase(email) && password.equals(account.optString("password"))) {
                return session(account.getString("id"));
            }
        }
        throw new Status(401);
    }

    /** A new token for the account. */
    private JSONObject session(String accountId) throws JSONException {
        JSONObject account = accounts.get(accountId);
        String token = hex(24);
        tokens.put(token, accountId);
        return new JSONObject().put("accountId", accountId).put("email", account.getString("email"))
                .put("token", token).put("displayName", account.getString("displayName"));
    }

    private JSONObject startSocial(JSONObject body, String reader) throws JSONException {
        String provider = body.optString("provider");
        if (!data.getJSONObject("providers").has(provider)) throw new Status(400);
        if (body.optBoolean("link") && reader == null) throw new Status(401);
        String state = hex(16);
        socialStates.put(state, provider);
        return new JSONObject().put("provider", provider).put("state", state).put("link", body.optBoolean("link"));
    }

    /**
     * Every code stands for the provider account that the data file names. Signing in takes the
     * account linked to it, else the one with its email, else a new one; linking takes the reader's.
     */
    private JSONObject finishSocial(JSONObject body, String reader) throws JSONException {
        String provider = body.optString("provider");
        if (body.optString("code").isEmpty() || !socialStates.remove(body.optString("state"), provider)) throw new Status(400);
        JSONObject person = data.getJSONObject("providers").getJSONObject(provider);
        String key = provider + ":" + person.getString("id"), accountId = links.get(key);
        if (body.optBoolean("link")) {
            if (reader == null) throw new Status(401);
            accountId = reader;
        }
        for (JSONObject account : accounts.values()) {
            if (accountId == null && account.getString("email").equalsIgnoreCase(person.getString("email"))) accountId = account.getString("id");
        }
        if (accountId == null) {
            accountId = UUID.randomUUID().toString();
            accounts.put(accountId, new JSONObject().put("id", accountId).put("email", person.getString("email"))
                    .put("displayName", person.getString("displayName")));
        }
        links.put(key, accountId);
        return session(accountId);
    }

    private Map<String, JSONObject> library(String reader) {
        return libraries.computeIfAbsent(reader, ignored -> new LinkedHashMap<>());
    }

    private JSONObject entry(String reader, String bookId) throws JSONException {
        JSONObject entry = library(reader).get(bookId);
        if (entry == null) {
            entry = new JSONObject().put("bookId", bookId).put("onShelf", false).put("chapter", 0)
                    .put("character", 0).put("lineOffset", 0).put("readAt", 0L);
            library(reader).put(bookId, entry);
        }
        return entry;
    }

    private static void place(JSONObject entry, int chapter, String chapterId, int character, int lineOffset, long readAt)
            throws JSONException {
        entry.put("chapter", chapter).put("chapterId", chapterId).put("character", character)
                .put("lineOffset", lineOffset).put("readAt", readAt);
    }

    /**
     * Binds the known handoffs to the reader once and puts their books on the reader's shelf; one
     * that the reader already claimed is skipped, and none left to claim is 404.
     */
    private JSONObject claim(JSONArray codes, String reader) throws JSONException {
        int claimed = 0;
        for (int index = 0; index < codes.length(); index++) {
            Handoff open = handoffs.get(codes.getString(index));
            if (open == null || !open.claimedBy.add(reader)) continue;
            claimed++;
            JSONObject entry = entry(reader, open.bookId).put("onShelf", true);
            int chapter = open.resumed > 0 ? open.resumed : open.chapter;
            if (entry.getLong("readAt") < open.at) place(entry, chapter, open.bookId + "-" + chapter, 0, 0, open.at);
        }
        if (claimed == 0) throw new Status(404);
        return new JSONObject().put("claimed", claimed);
    }

    /** A malformed command is 400; a place older than the stored one leaves the entry as it is. */
    private JSONObject changeLibrary(JSONObject command, String reader) throws JSONException {
        String type = command.getString("type"), bookId = command.getString("bookId");
        command.getString("id");
        boolean shelf = type.equals("shelf");
        if (!shelf && !type.equals("place")) throw new Status(400);
        boolean onShelf = shelf && command.getBoolean("onShelf");
        int chapter = shelf ? 0 : command.getInt("chapter"), character = shelf ? 0 : command.getInt("character");
        int lineOffset = shelf ? 0 : command.getInt("lineOffset");
        String chapterId = shelf ? null : command.getString("chapterId");
        long readAt = shelf ? 0 : command.getLong("readAt");
        JSONObject book = books.get(bookId);
        if (book == null || book.optBoolean("testOnly")) throw new Status(404);
        JSONObject entry = entry(reader, bookId);
        if (shelf) return entry.put("onShelf", onShelf);
        if (readAt >= entry.getLong("readAt")) place(entry, chapter, chapterId, character, lineOffset, readAt);
        return entry;
    }

    private static String hex(int bytes) {
        byte[] random = new byte[bytes];
        RANDOM.nextBytes(random);
        StringBuilder text = new StringBuilder();
        for (byte value : random) text.append(String.format("%02x", value));
        return text.toString();
    }
}
