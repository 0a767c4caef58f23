/*
 * Tests the shelf and the continue card. Books are saved and read from the catalog, then the
 * checks cover the order of the shelf, the last chapter of each book and when the card shows.
 */
package local.versty.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;

public class ShelfTest extends Screen {
    @Test
    public void shelfListsSavedBooksLastReadFirst() {
        launch();
        click("Полка");
        see("На полке пока пусто.");
        click("Каталог");
        open("Северные огни");
        click("На полку");
        see("Убрать с полки");
        // Reading chapter three here is what later shows as "Продолжить с главы 3".
        row(3, "Лёд");
        see("Продолжение следует.");
        activity.onBackPressed();
        activity.onBackPressed();
        open("Дальняя дорога");
        click("На полку");
        row(1, "Первая верста");
        see("Снег лёг");
        activity.onBackPressed();
        activity.onBackPressed();
        click("Полка");
        see("Продолжить с главы 1");
        // Дальняя дорога was read last, so it has to come before Северные огни; texts() lists
        // views in tree order.
        int newer = texts().indexOf("Дальняя дорога"), older = texts().indexOf("Северные огни");
        assertTrue(newer >= 0 && older > newer);
        assertTrue(shows("Продолжить с главы 3"));
        assertFalse(shows("Тихая гавань"));
    }

    @Test
    public void continueCardOpensTheLastReadChapterAndHidesWhileSearching() {
        launch();
        open("Дальняя дорога");
        // The book is read without being put on the shelf, yet the continue card still offers it.
        row(2, "Метель");
        see("Метель началась");
        activity.onBackPressed();
        activity.onBackPressed();
        see("Дальняя дорога");
        // The search field still holds the title that open() typed, so the card stays hidden. A
        // query of only a space counts as no search, and the card shows again.
        assertFalse(shows("Продолжить чтение"));
        field("Название, автор или жанр").setText(" ");
        assertTrue(shows("Продолжить чтение"));
        assertTrue(shows("Глава 2 из 5"));
        click("Продолжить чтение");
        see("Метель началась");
        assertEquals("2 из 5", texts().get(1));
    }
}
