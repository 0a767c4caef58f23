/*
 * Checks the book details screen: chapter counts, status and update date, the pack price, the
 * shelf toggle and locked chapter rows. It also checks the earlier free chapter offered when the
 * saved place is locked, a book with no free sample, and the contents list's order flip and
 * jump-to-number dialog.
 */
package local.versty.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class BookTest extends Screen {
    /**
     * Gives the chapter number at list position 1, which these tests use as the first contents
     * row: 1 oldest first and 5 newest first.
     */
    private int firstRow() {
        return ((Api.Chapter) list().getItemAtPosition(1)).number;
    }

    @Test
    public void detailsShowTheBookItsPackAndLockedContents() {
        launch();
        open("Дальняя дорога");
        assertTrue(texts().containsAll(Arrays.asList("Глав: 5, бесплатно: 2", "Начать читать", "Купить главы")));
        assertTrue(shows("Завершено · обновлено 14 мар. 2026"));
        assertTrue(shows("Главы 3–5 · 149,00"));
        click("На полку");
        assertTrue(state().onShelf("dalnyaya-doroga"));
        click("Убрать с полки");
        assertFalse(state().onShelf("dalnyaya-doroga"));
        // Scrolling brings the row for chapter 3 into view so its locked label can be found.
        list().setSelection(2);
        see("Глава 3 · Всадники\nЗакрыта");
    }

    @Test
    public void detailsOfferAnEarlierChapterForALockedPlaceOrNoSample() throws Exception {
        Api.Book book = new Api().book("dalnyaya-doroga", null, 0);
        // The saved place is chapter 4, past the two free chapters, so the details say it is
        // unavailable and offer to read from chapter 2.
        state().save(book, book.chapter(4), 0, 0);
        launch();
        open("Дальняя дорога");
        assertTrue(shows("Глава 4 больше недоступна"));
        click("Читать с главы 2");
        see("Метель началась");
        activity.onBackPressed();
        see("Продолжить чтение");
        activity.onBackPressed();
        open("Тихая гавань");
        assertTrue(shows("Бесплатных глав нет."));
        assertFalse(shows("Начать читать"));
    }

    @Test
    public void contentsFlipTheirOrderAndJumpToAValidNumber() {
        launch();
        open("Дальняя дорога");
        assertFalse(shows("Глава 2 · Метель"));
        click("К главе");
        // 9 is outside 1–5, so the dialog shows the range message instead of jumping.
        field("Номер главы, 1–5").setText("9");
        click("Перейти");
        see("Введите номер от 1 до 5.");
        field("Номер главы, 1–5").setText("2");
        click("Перейти");
        assertFalse(shows("Введите номер"));
        see("Глава 2 · Метель");
        assertEquals(1, firstRow());
        // Flipping the order makes chapter 5 the first row.
        click("Сначала первые");
        see("Сначала новые");
        assertEquals(5, firstRow());
        click("Метель");
        see("Метель началась");
    }
}
