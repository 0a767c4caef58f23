/*
 * Checks navigation and failure screens: a network error with retry, a chapter that became locked
 * after listing, a book missing from the server, back order and screen state across recreation,
 * and the catalog reload on resume while signed in.
 */
package local.versty.reader;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;

import org.junit.Test;
import org.robolectric.Robolectric;

public class NavigationTest extends Screen {
    @Test
    public void theServerDownShowsANetworkErrorUntilRetried() throws Exception {
        // The server is down only for the first launch, so retry then loads the catalog.
        SERVER.stop();
        try {
            launch();
            see("Нет связи с сервером.");
        } finally {
            SERVER.start();
        }
        click("Повторить");
        see("Дальняя дорога");
    }

    @Test
    public void aChapterLockedSinceListingIsUnavailableAndAGoneBookMissing() throws Exception {
        // Sandbox purchases let the test place and settle an order for the first pack before
        // opening the details.
        SERVER.setSandboxPurchases(true);
        Api.Session session = signIn();
        Api api = new Api();
        Api.Pack pack = api.book("dalnyaya-doroga", null, 0).packs.get(0);
        api.simulateOrderEvent(session, api.createOrder(session, pack, "order-1"), false);
        launch();
        open("Дальняя дорога");
        // The reset clears server state, so chapter 3 is refused when opened from the already
        // listed details.
        SERVER.reset();
        row(3, "Всадники");
        see("Эта книга сейчас недоступна.");
        click("Повторить");
        see("Глав: 5, бесплатно: 2");
        // Restoring saved state with a book id the server lacks shows the not-found text.
        Bundle saved = new Bundle();
        saved.putString("book", "snyata-s-prodazhi");
        controller = Robolectric.buildActivity(MainActivity.class).setup(saved);
        activity = controller.get();
        see("Книга не найдена.");
    }

    @Test
    public void backGoesReaderDetailsHomeAndRecreationKeepsTheScreen() {
        launch();
        open("Северные огни");
        click("Начать читать");
        see("В три часа ночи");
        // Recreation keeps the reader on the same chapter text.
        controller.recreate();
        activity = controller.get();
        see("В три часа ночи");
        activity.onBackPressed();
        see("Глав: 3, бесплатно: 3");
        activity.onBackPressed();
        see("Полка");
        controller.recreate();
        activity = controller.get();
        see("Открыть");
        // After recreation the search field holds the title of the book opened earlier.
        assertEquals("Северные огни", field("Название, автор или жанр").getText().toString());
    }

    @Test
    public void resumingSignedInReloadsTheCatalog() throws Exception {
        signIn();
        launch();
        see("Дальняя дорога");
        // Pausing and resuming while signed in makes a second catalog request, which the test
        // waits for.
        controller.pause().resume();
        until(() -> SERVER.requests().stream().filter("GET /books"::equals).count() == 2);
    }
}
