/*
 * Keeps the reader's data in one SharedPreferences file, with keys built from a prefix plus the
 * book id. Character and line offset keys also add "/" and the chapter id. Each account's queue of
 * unsent library commands is a JSON array string under "queue." plus the account id. setOnShelf
 * and save write locally and, while signed in, queue a command with a fresh UUID id that replaces
 * any queued command of the same type for that book. A sync caller reads pending, then calls
 * acknowledge or discard per command, and merge for a server library. In a merge a newer read time
 * wins the place and a queued shelf change shields the local shelf flag.
 */
package local.versty.reader;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The reader's saved state in the app's SharedPreferences: account, reader settings, shelf,
 * reading places, handoffs, and per account the queue of library changes not yet synced.
 * Synchronized because LibrarySync works on network threads while the UI saves places.
 */
final class ReadingState {
    /**
     * Shelf, chapter, read time and handoff keys are per book; character and line offset keys are
     * per book and chapter, e.g. "character.severnye-ogni/severnye-ogni-1".
     */
    private static final String SHELF = "shelf.", CHAPTER = "chapter.", READ_AT = "readAt.", CHARACTER = "character.", LINE_OFFSET = "lineOffset.", HANDOFF = "handoff.", QUEUE = "queue.";

    private final SharedPreferences preferences;
    /**
     * Kept as one instance, because callers compare sessions by identity to drop stale results.
     */
    private Api.Session session;

    /**
     * A session is restored only when a token is stored; the other three fields may then still
     * come back null.
     */
    ReadingState(Context context) {
        preferences = context.getSharedPreferences("reading", Context.MODE_PRIVATE);
        String token = preferences.getString("token", null);
        if (token != null) session = new Api.Session(preferences.getString("accountId", null),
                preferences.getString("email", null), token, preferences.getString("displayName", null));
    }

    synchronized Api.Session session() {
        return session;
    }

    /** Null signs out. */
    synchronized void setSession(Api.Session value) {
        // The field is updated first and the write is asynchronous through apply, so readers in
        // this process see the new session at once.
        session = value;
        if (value == null) {
            preferences.edit().remove("accountId").remove("email").remove("token").remove("displayName").apply();
        } else {
            preferences.edit().putString("accountId", value.accountId).putString("email", value.email)
                    .putString("token", value.token).putString("displayName", value.displayName).apply();
        }
    }

    /** Forgets an account that the server deleted, with its queued changes. */
    synchronized void clearAccount(Api.Session account) {
        // The match is by identity, so another Session instance for the same account does not sign
        // out, while the queue is dropped by account id either way.
        if (session == account) setSession(null);
        preferences.edit().remove(QUEUE + account.accountId).apply();
    }

    /**
     * Appearance settings default to size 19 and day mode and are not synchronized, since they
     * touch no shared field.
     */
    int fontSize() {
        return preferences.getInt("fontSize", 19);
    }

    boolean night() {
        return preferences.getBoolean("night", false);
    }

    void setAppearance(int fontSize, boolean night) {
        preferences.edit().putInt("fontSize", fontSize).putBoolean("night", night).apply();
    }

    boolean newestFirst() {
        return preferences.getBoolean("newestFirst", false);
    }

    void setNewestFirst(boolean value) {
        preferences.edit().putBoolean("newestFirst", value).apply();
    }

    synchronized boolean onShelf(String bookId) {
        return preferences.getBoolean(SHELF + bookId, false);
    }

    synchronized void setOnShelf(String bookId, boolean value) {
        preferences.edit().putBoolean(SHELF + bookId, value).apply();
        // A change made while signed out stays local and is never queued.
        if (session != null) enqueue(command("shelf", bookId, "onShelf", value));
    }

    /** Records the place and the read time; returns false when the place was already saved. */
    synchronized boolean save(Api.Book book, Api.Chapter chapter, int character, int lineOffset) {
        // Nothing is written or queued when the chapter and the saved position are unchanged. For
        // example, saving chapter 2 at character 0, offset -4 twice returns true, then false.
        if (chapter(book.id) == chapter.number && hasPosition(book.id, chapter.id)
                && character(book.id, chapter.id) == character
                && lineOffset(book.id, chapter.id) == lineOffset) return false;
        // The wall-clock read time is what apply later compares against the server's readAt.
        long readAt = System.currentTimeMillis();
        place(book.id, chapter.number, chapter.id, character, lineOffset, readAt);
        if (session != null) enqueue(command("place", book.id, "chapter", chapter.number,
                "chapterId", chapter.id, "character", character, "lineOffset", lineOffset, "readAt", readAt));
        return true;
    }

    private void place(String bookId, int chapter, String chapterId, int character, int lineOffset, long readAt) {
        SharedPreferences.Editor editor = preferences.edit().putInt(CHAPTER + bookId, chapter).putLong(READ_AT + bookId, readAt);
        // A null chapter id, as from a server entry without one, updates only the chapter number
        // and the read time.
        if (chapterId != null) editor.putInt(CHARACTER + bookId + "/" + chapterId, character)
                .putInt(LINE_OFFSET + bookId + "/" + chapterId, lineOffset);
        editor.apply();
    }

    synchronized int chapter(String bookId) {
        // A book never read gives chapter 0 and read time 0.
        return preferences.getInt(CHAPTER + bookId, 0);
    }

    synchronized long lastReadAt(String bookId) {
        return preferences.getLong(READ_AT + bookId, 0);
    }

    synchronized boolean hasPosition(String bookId, String chapterId) {
        return preferences.contains(CHARACTER + bookId + "/" + chapterId);
    }

    synchronized int character(String bookId, String chapterId) {
        return preferences.getInt(CHARACTER + bookId + "/" + chapterId, 0);
    }

    synchronized int lineOffset(String bookId, String chapterId) {
        return preferences.getInt(LINE_OFFSET + bookId + "/" + chapterId, 0);
    }

    synchronized void recordHandoff(String bookId, String code) {
        preferences.edit().putString(HANDOFF + bookId, code).apply();
    }

    synchronized String handoffFor(String bookId) {
        return preferences.getString(HANDOFF + bookId, null);
    }

    synchronized List<String> allHandoffs() {
        List<String> codes = new ArrayList<>();
        // Scans every stored key; each value under the handoff prefix is taken to be a string.
        for (Map.Entry<String, ?> entry : preferences.getAll().entrySet()) {
            if (entry.getKey().startsWith(HANDOFF)) codes.add((String) entry.getValue());
        }
        return codes;
    }

    /** A copy of the account's queued commands, oldest first. */
    synchronized List<JSONObject> pending(Api.Session account) {
        JSONArray queue = queue(account);
        List<JSONObject> commands = new ArrayList<>();
        // optJSONObject gives null for an element that is not an object, so such an element
        // becomes a null entry.
        for (int index = 0; index < queue.length(); index++) commands.add(queue.optJSONObject(index));
        return commands;
    }

    /** Drops a command the server applied and applies the entry it answered. */
    synchronized void acknowledge(Api.Session account, JSONObject command, JSONObject response) {
        // Discarding first means the acknowledged command no longer shields its book. A newer
        // shelf change queued meanwhile has a new id, stays queued and still keeps the server's
        // answer off the local flag.
        discard(account, command);
        apply(response, queuedShelves(account));
    }

    synchronized void discard(Api.Session account, JSONObject command) {
        // Commands are matched only by their "id"; a command without one gives "" and drops every
        // queued command that also lacks an id.
        String id = command.optString("id");
        store(account, without(account, queued -> id.equals(queued.optString("id"))));
    }

    /** Applies the server's library; it need not be the current account's. */
    synchronized void merge(Api.Session account, JSONArray books) {
        // The queued shelf set is built once here instead of once per book.
        Set<String> shelfQueued = queuedShelves(account);
        for (int index = 0; index < books.length(); index++) apply(books.optJSONObject(index), shelfQueued);
    }

    /**
     * A newer read time replaces the local place; the server's shelf flag wins unless a shelf
     * change for that book is still queued.
     */
    private void apply(JSONObject entry, Set<String> shelfQueued) {
        String bookId = entry.optString("bookId");
        long readAt = entry.optLong("readAt");
        // Only a strictly newer read time replaces the place. A server readAt of 1 loses to a
        // local save made now, and a missing readAt reads as 0, which never wins.
        if (readAt > lastReadAt(bookId)) place(bookId, entry.optInt("chapter"), entry.optString("chapterId", null),
                entry.optInt("character"), entry.optInt("lineOffset"), readAt);
        // An entry without "onShelf" leaves the local shelf flag alone.
        if (entry.has("onShelf") && !shelfQueued.contains(bookId)) {
            preferences.edit().putBoolean(SHELF + bookId, entry.optBoolean("onShelf")).apply();
        }
    }

    /** The books with a shelf change queued for the account, read once per merge. */
    private Set<String> queuedShelves(Api.Session account) {
        Set<String> books = new HashSet<>();
        for (JSONObject queued : pending(account)) if ("shelf".equals(queued.optString("type"))) books.add(queued.optString("bookId"));
        return books;
    }

    /** Queues for the current account; a queued command of the same type for the book is replaced. */
    private void enqueue(JSONObject command) {
        String type = command.optString("type"), bookId = command.optString("bookId");
        // Requires a signed-in session, which both callers check. The replaced command is removed
        // and the new one appended, so setOnShelf true then false leaves a single shelf command
        // with onShelf false at the end.
        JSONArray queue = without(session, queued -> same(queued, type, bookId));
        store(session, queue.put(command));
    }

    private static boolean same(JSONObject command, String type, String bookId) {
        return type.equals(command.optString("type")) && bookId.equals(command.optString("bookId"));
    }

    private JSONArray without(Api.Session account, Predicate<JSONObject> drop) {
        JSONArray kept = new JSONArray();
        // pending returns a fresh list, so filtering it never touches the stored queue until store
        // runs.
        for (JSONObject queued : pending(account)) if (!drop.test(queued)) kept.put(queued);
        return kept;
    }

    private JSONArray queue(Api.Session account) {
        try {
            // A missing queue reads as "[]"; stored text that is not a JSON array becomes an
            // IllegalStateException.
            return new JSONArray(preferences.getString(QUEUE + account.accountId, "[]"));
        } catch (JSONException error) {
            throw new IllegalStateException(error);
        }
    }

    private void store(Api.Session account, JSONArray queue) {
        preferences.edit().putString(QUEUE + account.accountId, queue.toString()).apply();
    }

    private static JSONObject command(String type, String bookId, Object... fields) {
        try {
            JSONObject command = new JSONObject().put("type", type)
                    .put("id", UUID.randomUUID().toString()).put("bookId", bookId);
            // The varargs must alternate a String name and its value; an odd count runs past the
            // array's end.
            for (int index = 0; index < fields.length; index += 2) command.put((String) fields[index], fields[index + 1]);
            return command;
        } catch (JSONException error) {
            throw new IllegalStateException(error);
        }
    }
}
