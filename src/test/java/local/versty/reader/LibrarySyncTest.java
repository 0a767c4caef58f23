/*
 * Tests library sync between ReadingState's per-account queue and the server, partly through the
 * screen and partly by calling LibrarySync and ReadingState directly. The cases cover a shelf
 * change and a reading place sent while signed in, and a queued command replaced by a newer one.
 * They also cover rejected commands dropped on refresh, newer places merged, a claimed handoff
 * applied only once, a queued shelf change outranking the server, and a failed refresh keeping the
 * queue.
 */
package local.versty.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.view.View;
import android.widget.ScrollView;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class LibrarySyncTest extends Screen {
    private final Api api = new Api();
    private final ReadingState state = state();
    /**
     * The sync object shares the same ReadingState the screen uses.
     */
    private final LibrarySync sync = new LibrarySync(api, state);

    /** The server's library entry for the book, empty when it has none. */
    private JSONObject entry(Api.Session session, String bookId) {
        // An empty object lets the until loops keep polling, since optBoolean gives false and
        // optInt gives 0 until the entry arrives.
        try {
            JSONArray books = api.library(session);
            for (int index = 0; index < books.length(); index++) {
                if (books.getJSONObject(index).getString("bookId").equals(bookId)) return books.getJSONObject(index);
            }
            return new JSONObject();
        } catch (Exception error) {
            throw new AssertionError(error);
        }
    }

    @Test
    public void shelfChangesAndPlacesReachTheServerWhileSignedIn() throws Exception {
        Api.Session session = signIn();
        launch();
        open("Дальняя дорога");
        click("На полку");
        until(() -> entry(session, "dalnyaya-doroga").optBoolean("onShelf"));
        click("Начать читать");
        see("Снег лёг ещё ночью");
        // Scrolling the reader moves the place off character 0 before the pause saves it.
        for (View view : views()) if (view instanceof ScrollView) view.scrollTo(0, 600);
        // Pausing saves the place, which is queued and sent as a place command.
        controller.pause();
        until(() -> entry(session, "dalnyaya-doroga").optInt("character") > 0);
        assertEquals(1, entry(session, "dalnyaya-doroga").getInt("chapter"));
    }

    @Test
    public void aNewerCommandReplacesTheQueuedOneAndNothingIsQueuedSignedOut() throws Exception {
        Api.Book book = api.book("dalnyaya-doroga", null, 0);
        // Set before sign-in, so this shelf change is never queued.
        state.setOnShelf("severnye-ogni", true);
        Api.Session session = sync.login("anna@versty.local", "sem-verst");
        state.setSession(session);
        state.setOnShelf(book.id, true);
        // Replaces the queued onShelf true with onShelf false.
        state.setOnShelf(book.id, false);
        assertTrue(state.save(book, book.chapter(1), 10, 0));
        // The chapter 2 place replaces the chapter 1 place in the queue, though both positions
        // stay stored locally.
        assertTrue(state.save(book, book.chapter(2), 0, -4));
        assertFalse(state.save(book, book.chapter(2), 0, -4));
        List<JSONObject> pending = state.pending(session);
        // Two commands remain: the shelf change first, then the chapter 2 place.
        assertEquals(2, pending.size());
        assertFalse(pending.get(0).getBoolean("onShelf"));
        assertEquals(-4, pending.get(1).getInt("lineOffset"));
        assertEquals(2, pending.get(1).getInt("chapter"));
        assertEquals(-4, state.lineOffset(book.id, book.chapter(2).id));
        assertEquals(10, state.character(book.id, book.chapter(1).id));
    }

    @Test
    public void refreshDropsRejectedCommandsAndMergesNewerPlacesAndTheShelf() throws Exception {
        Api.Book book = api.book("severnye-ogni", null, 0);
        // Saved before sign-in with the current time, so it is never queued, yet it outranks older
        // server places.
        state.save(book, book.chapter(1), 5, 0);
        Api.Session session = sync.login("anna@versty.local", "sem-verst");
        state.setSession(session);
        // Queued for a book the server does not know; refresh must drop it instead of keeping it.
        state.setOnShelf("net-takoy-knigi", true);
        api.changeLibrary(session, new JSONObject("{type:shelf,id:a,bookId:dalnyaya-doroga,onShelf:true}"));
        api.changeLibrary(session, new JSONObject("{type:place,id:b,bookId:dalnyaya-doroga,chapter:2,chapterId:dalnyaya-doroga-2,character:7,lineOffset:3,readAt:"
                + (System.currentTimeMillis() + 60_000) + "}"));
        // readAt 1 is older than the local place saved above, so the merge keeps local chapter 1
        // while the server keeps chapter 3.
        api.changeLibrary(session, new JSONObject("{type:place,id:c,bookId:severnye-ogni,chapter:3,chapterId:severnye-ogni-3,character:1,lineOffset:0,readAt:1}"));
        sync.refresh(session);
        assertTrue(state.pending(session).isEmpty());
        assertEquals(1, state.chapter("severnye-ogni"));
        assertEquals(3, entry(session, "severnye-ogni").getInt("chapter"));
        assertTrue(state.onShelf("dalnyaya-doroga"));
        assertEquals(2, state.chapter("dalnyaya-doroga"));
        assertEquals(7, state.character("dalnyaya-doroga", "dalnyaya-doroga-2"));
    }

    @Test
    public void aClaimedHandoffIsBoundOnceSoLaterSyncsKeepTheReadersShelfAndPlace() throws Exception {
        // A handoff to chapter 4 recorded before sign-in; login claims it and puts the book on the
        // shelf.
        String code = SERVER.issueHandoff("dalnyaya-doroga", 4);
        state.recordHandoff("dalnyaya-doroga", code);
        Api.Session session = sync.login("anna@versty.local", "sem-verst");
        state.setSession(session);
        assertTrue(state.onShelf("dalnyaya-doroga"));
        Api.Book book = api.book("dalnyaya-doroga", code, 4);
        state.setOnShelf(book.id, false);
        state.save(book, book.chapter(4), 30, 0);
        sync.refresh(session);
        // A second resume after the first sync must not bring the handoff's shelf and place back
        // over the reader's later changes.
        api.recordHandoffResume(code, 4);
        sync.refresh(session);
        assertFalse(state.onShelf(book.id));
        assertEquals(30, state.character(book.id, book.chapter(4).id));
    }

    @Test
    public void aQueuedShelfChangeOutlivesTheServerShelfUntilDiscarded() throws Exception {
        Api.Session session = sync.login("anna@versty.local", "sem-verst");
        state.setSession(session);
        state.setOnShelf("tikhaya-gavan", true);
        // The server's library says the book is off the shelf.
        JSONArray server = new JSONArray("[{bookId:tikhaya-gavan,onShelf:false,chapter:0,readAt:0}]");
        state.merge(session, server);
        // The queued shelf change shields the local flag until it is discarded.
        assertTrue(state.onShelf("tikhaya-gavan"));
        state.discard(session, state.pending(session).get(0));
        state.merge(session, server);
        assertFalse(state.onShelf("tikhaya-gavan"));
    }

    @Test
    public void failuresKeepTheQueueAndAnExpiredSignOutStillLogsOut() throws Exception {
        Api.Session session = sync.login("anna@versty.local", "sem-verst");
        state.setSession(session);
        state.setOnShelf("tikhaya-gavan", true);
        // With the server stopped, refresh throws IOException and the queued command stays.
        SERVER.stop();
        try {
            sync.refresh(session);
            fail();
        } catch (java.io.IOException expected) {
            assertEquals(1, state.pending(session).size());
        } finally {
            SERVER.start();
        }
        // Same account id, so it reads and writes the same queue as the real session.
        Api.Session expired = new Api.Session(session.accountId, session.email, "expired", session.displayName);
        state.setSession(expired);
        state.setOnShelf("tikhaya-gavan", false);
        sync.logout(expired);
        assertTrue(SERVER.requests().contains("POST /reader/logout"));
        // One command: the off-shelf change replaced the queued on-shelf change, and logout with
        // an expired token leaves the queue in place.
        assertEquals(1, state.pending(expired).size());
    }
}
