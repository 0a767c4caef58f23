/*
 * Talks JSON over HTTP to the reader server and turns the replies into Book, Chapter, Pack, Order
 * and Session values. Every call funnels into the five-argument request, which opens a fresh
 * connection to BuildSettings.API_ROOT plus "/api/v1" plus the path. It adds an optional handoff
 * header and bearer token and an optional JSON body. Any status other than 200 becomes a Failure.
 * Two fields are shared across calls: the session set by useReader, whose token the three-argument
 * request attaches, and the sandbox flag that catalog records for hasPurchaseSandbox.
 */
package local.versty.reader;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** JSON client for the reader's server API. */
final class Api {
    /**
     * Built from one book object; handoff and handoffChapter come from the caller rather than the
     * JSON, so catalog entries carry null and 0. Required keys read with getString or getInt throw
     * JSONException when missing, which fails the whole book.
     */
    static final class Book {
        final String handoff;
        final int handoffChapter;
        final boolean testOnly;

        final String id;
        final String title;
        final String author;
        final String description;
        final String genre;
        final String updatedAt;
        final boolean complete;
        final int chapterCount;
        final int freeChapters;
        final List<Chapter> chapters;
        final List<Pack> packs;

        Book(JSONObject metadata, String handoff, int handoffChapter) throws JSONException {
            this.handoff = handoff;
            this.handoffChapter = handoffChapter;
            // optBoolean yields false when the key is absent, so testOnly is only true when the
            // server says so.
            testOnly = metadata.optBoolean("testOnly");
            id = metadata.getString("id");
            title = metadata.getString("title");
            author = metadata.getString("author");
            description = metadata.getString("description");
            genre = metadata.getString("genre");
            // Optional key: a missing updatedAt does not fail parsing, unlike the getString fields
            // above.
            updatedAt = metadata.optString("updatedAt");
            // Only the exact value "complete" counts; any other status or a missing key gives
            // false.
            complete = "complete".equals(metadata.optString("serialStatus"));
            chapterCount = metadata.getInt("chapterCount");
            freeChapters = metadata.getInt("freeChapters");
            // A missing chapters array leaves an empty list, but one malformed entry throws and
            // aborts the whole book.
            JSONArray source = metadata.optJSONArray("chapters");
            List<Chapter> parsed = new ArrayList<>();
            if (source != null) {
                for (int index = 0; index < source.length(); index++) {
                    parsed.add(new Chapter(source.getJSONObject(index)));
                }
            }
            // Wrapped so holders of a Book cannot add to or reorder the parsed list.
            chapters = Collections.unmodifiableList(parsed);
            JSONArray sourcePacks = metadata.optJSONArray("chapterPacks");
            List<Pack> parsedPacks = new ArrayList<>();
            if (sourcePacks != null) {
                for (int index = 0; index < sourcePacks.length(); index++) {
                    parsedPacks.add(new Pack(sourcePacks.getJSONObject(index)));
                }
            }
            packs = Collections.unmodifiableList(parsedPacks);
        }

        /**
         * Looks up by position, not by Chapter.number: with three chapters, chapter(1) returns
         * index 0, while chapter(0) and chapter(4) return null.
         */
        Chapter chapter(int number) {
            return number < 1 || number > chapters.size() ? null : chapters.get(number - 1);
        }

        /**
         * Scans in list order and returns null when the list is empty or no chapter is readable.
         */
        Chapter firstReadable() {
            for (Chapter chapter : chapters) {
                if (chapter.readable) return chapter;
            }
            return null;
        }
    }

    static final class Chapter {
        final String id;
        final int number;
        final String title;
        final boolean readable;

        Chapter(JSONObject metadata) throws JSONException {
            id = metadata.getString("id");
            number = metadata.getInt("number");
            title = metadata.getString("title");
            // Readable when access is "free" or "unlocked"; any other value is false, and a
            // missing access key throws.
            readable = "free".equals(metadata.getString("access"))
                    || "unlocked".equals(metadata.getString("access"));
        }
    }

    /** Set from the catalog response: whether the server runs purchases in sandbox mode. */
    private volatile boolean sandboxPurchases;

    /**
     * Volatile so a session set on one thread is seen by the next request made on another.
     */
    private volatile Session reader;

    /**
     * Passing null makes later catalog, book and handoff requests go out without an Authorization
     * header.
     */
    void useReader(Session account) {
        reader = account;
    }

    boolean hasPurchaseSandbox() {
        return sandboxPurchases;
    }

    /**
     * The sandbox flag is stored as soon as the response arrives, before the books are parsed, so
     * a later parse failure still leaves it updated.
     */
    List<Book> catalog() throws IOException, JSONException {
        JSONObject body = get("/books?language=" + BuildSettings.LANGUAGE);
        sandboxPurchases = body.optBoolean("sandboxPurchases");
        JSONArray source = body.getJSONArray("books");
        List<Book> books = new ArrayList<>();
        for (int index = 0; index < source.length(); index++) {
            books.add(new Book(source.getJSONObject(index), null, 0));
        }
        return books;
    }

    Book book(String id, String handoff, int handoffChapter) throws IOException, JSONException {
        // The handoff is both sent as a header and kept on the returned Book, so body can reuse it
        // when fetching chapters.
        return new Book(request("/books/" + id, "GET", handoff), handoff, handoffChapter);
    }

    /** Opens a handoff and returns its book together with the chapter it points to. */
    Book openHandoff(String handoff) throws IOException, JSONException {
        // The server's reply nests the book under "book" and gives the target chapter number
        // separately; both are required.
        JSONObject body = request("/handoff/open", "POST", handoff);
        return new Book(body.getJSONObject("book"), handoff, body.getInt("chapter"));
    }

    void recordHandoffResume(String handoff, int chapter) throws IOException, JSONException {
        // The chapter number travels in the path, and the reply body is parsed but not used.
        request("/handoff/resume/" + chapter, "POST", handoff);
    }

    /** Sends the given handoff tokens to the server to bind them to the account. */
    void claimHandoffs(Session account, List<String> handoffs) throws IOException, JSONException {
        // Null or empty input returns without any network call.
        if (handoffs == null || handoffs.isEmpty()) return;
        JSONArray tokens = new JSONArray();
        for (String handoff : handoffs) tokens.put(handoff);
        // Uses the given account's token rather than the stored reader session.
        request("/handoff/claim", "POST", null, account.token,
                new JSONObject().put("tokens", tokens));
    }

    String body(Book book, Chapter chapter) throws IOException, JSONException {
        // Requests by the chapter's own number field and resends the book's handoff, so books
        // opened through a handoff stay readable.
        JSONObject body = request("/books/" + book.id + "/chapters/" + chapter.number, "GET",
                book.handoff);
        return body.getString("body");
    }

    Session login(String email, String password) throws IOException, JSONException {
        // No bearer token is sent; the credentials go only in the JSON body.
        return sessionFrom(request("/reader/login", "POST", null, null,
                new JSONObject().put("email", email).put("password", password)));
    }

    /** Starts social sign-in; with a current session the provider is linked to it. */
    JSONObject startSocial(String provider, Session current) throws IOException, JSONException {
        // link is true exactly when a current session exists, and that session's token is then
        // sent too.
        JSONObject request = new JSONObject().put("provider", provider)
                .put("link", current != null);
        return request("/reader/social/start", "POST", null, current == null ? null : current.token,
                request);
    }

    Session finishSocial(JSONObject request, Session current) throws IOException, JSONException {
        return sessionFrom(request("/reader/social/finish", "POST", null,
                current == null ? null : current.token, request));
    }

    private static Session sessionFrom(JSONObject body) throws JSONException {
        String email = body.getString("email");
        // displayName falls back to the email when the server omits it.
        return new Session(body.getString("accountId"), email, body.getString("token"),
                body.optString("displayName", email));
    }

    JSONArray library(Session session) throws IOException, JSONException {
        return request("/reader/library", "GET", null, session.token, null).getJSONArray("books");
    }

    JSONObject changeLibrary(Session session, JSONObject command) throws IOException, JSONException {
        return request("/reader/library", "POST", null, session.token, command);
    }

    /** Ends this session on the server. */
    void logout(Session session) throws IOException, JSONException {
        request("/reader/logout", "POST", null, session.token, null);
    }

    /** Deletes the account on the server. */
    void deleteAccount(Session session) throws IOException, JSONException {
        // Sends an empty JSON object as the body, whereas logout sends no body at all.
        request("/reader/delete", "POST", null, session.token, new JSONObject());
    }

    List<Order> restorePurchases(Session session) throws IOException, JSONException {
        JSONArray source = request("/reader/orders", "GET", null, session.token, null)
                .getJSONArray("orders");
        List<Order> orders = new ArrayList<>();
        for (int index = 0; index < source.length(); index++) {
            // Any malformed order, including its nested pack, throws and discards the whole list.
            orders.add(new Order(source.getJSONObject(index)));
        }
        return orders;
    }

    Order createOrder(Session session, Pack pack, String requestId)
            throws IOException, JSONException {
        // requestId is passed through to the server alongside the pack id.
        JSONObject body = new JSONObject().put("packId", pack.id).put("requestId", requestId);
        return new Order(request("/reader/orders", "POST", null, session.token, body));
    }

    /** Asks the server to mark an order as paid or refunded. */
    Order simulateOrderEvent(Session session, Order order, boolean refund)
            throws IOException, JSONException {
        // The path ends in "/refund" when refund is true and "/pay" otherwise.
        return new Order(request("/reader/orders/" + order.id + (refund ? "/refund" : "/pay"),
                "POST", null, session.token, new JSONObject()));
    }

    private JSONObject get(String path) throws IOException, JSONException {
        // Still carries the stored reader token when one is set; only the handoff header is left
        // out.
        return request(path, "GET", null);
    }

    private JSONObject request(String path, String method, String handoffToken)
            throws IOException, JSONException {
        // Reads the volatile field once so the null check and the token come from the same
        // session.
        Session account = reader;
        return request(path, method, handoffToken, account == null ? null : account.token, null);
    }

    private JSONObject request(String path, String method, String handoffToken, String readerToken,
            JSONObject body) throws IOException, JSONException {
        HttpURLConnection connection =
                (HttpURLConnection) new URL(BuildSettings.API_ROOT + "/api/v1" + path)
                        .openConnection();
        try {
            // Connect and read limits of 5 and 8 seconds; running past either raises an
            // IOException.
            connection.setConnectTimeout(5_000);
            connection.setReadTimeout(8_000);
            // Redirects are not followed, so a 3xx reply reaches the status check below and throws
            // Failure.
            connection.setInstanceFollowRedirects(false);
            connection.setRequestMethod(method);
            connection.setRequestProperty("Accept", "application/json");
            if (handoffToken != null) {
                connection.setRequestProperty("X-Versty-Handoff", handoffToken);
            }
            if (readerToken != null) {
                connection.setRequestProperty("Authorization", "Bearer " + readerToken);
            }
            if (body != null) {
                // Encoded before connecting so its exact byte length can be given to fixed-length
                // streaming.
                byte[] payload = body.toString().getBytes(StandardCharsets.UTF_8);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                connection.setDoOutput(true);
                connection.setFixedLengthStreamingMode(payload.length);
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(payload);
                }
            }
            int status = connection.getResponseCode();
            // Any non-200 status, including other 2xx codes such as 201 or 204, throws Failure
            // carrying the code.
            if (status != HttpURLConnection.HTTP_OK) throw new Failure(status);
            // Reads the whole reply in 8,192-char chunks before parsing; a reply that is not a
            // JSON object throws JSONException.
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                    connection.getInputStream(), StandardCharsets.UTF_8))) {
                StringBuilder text = new StringBuilder();
                char[] buffer = new char[8_192];
                int count;
                while ((count = reader.read(buffer)) != -1) {
                    text.append(buffer, 0, count);
                }
                return new JSONObject(text.toString());
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Subclasses IOException so callers catching IOException also catch it, while the status lets
     * callers such as LibrarySync treat 400, 401, 403 and 404 differently.
     */
    static final class Failure extends IOException {
        final int status;

        Failure(int status) {
            super("HTTP " + status);
            this.status = status;
        }
    }

    /**
     * Immutable holder; token is what the requests send as "Bearer" authorization.
     */
    static final class Session {
        final String accountId;
        final String email;
        final String token;
        final String displayName;

        Session(String accountId, String email, String token, String displayName) {
            this.accountId = accountId;
            this.email = email;
            this.token = token;
            this.displayName = displayName;
        }
    }

    static final class Pack {
        final String id;
        final String bookId;
        final String bookTitle;
        final String currency;
        final int firstChapter;
        final int lastChapter;
        final int amountMinor;
        final boolean owned;

        /**
         * Every field except owned is required; owned defaults to false when absent.
         */
        Pack(JSONObject metadata) throws JSONException {
            id = metadata.getString("id");
            bookId = metadata.getString("bookId");
            bookTitle = metadata.getString("bookTitle");
            currency = metadata.getString("currency");
            firstChapter = metadata.getInt("firstChapter");
            lastChapter = metadata.getInt("lastChapter");
            amountMinor = metadata.getInt("amountMinor");
            owned = metadata.optBoolean("owned");
        }
    }

    static final class Order {
        final String id;
        final String status;
        final Pack pack;

        Order(JSONObject metadata) throws JSONException {
            id = metadata.getString("id");
            status = metadata.getString("status");
            // The nested pack is required, and its fields follow the Pack rules above.
            pack = new Pack(metadata.getJSONObject("pack"));
        }
    }
}
