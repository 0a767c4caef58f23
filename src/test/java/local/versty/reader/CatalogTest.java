/*
 * Checks that the catalog lists the Russian books as cards with genre, author, status and blurb,
 * and that search needs every typed term.
 */
package local.versty.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class CatalogTest extends Screen {
    @Test
    public void catalogShowsTheRussianBooksAsCards() {
        launch();
        see("Дальняя дорога");
        assertTrue(texts().containsAll(Arrays.asList("Приключения", "Вера Луговая", "Завершено", "Северные огни", "Выходит", "Открыть")));
        assertTrue(shows("Ямщик Ерофей везёт через зимнюю степь"));
        // The English title is not shown, and the book the handoff tests open is not listed.
        assertFalse(shows("The Far Road"));
        assertFalse(shows("Письмо издалека"));
    }

    @Test
    public void searchNeedsEveryTermInAnyCaseAndSpellingOfYo() {
        launch();
        see("Дальняя дорога");
        // Mixed case, Ё for Е and a doubled space still match Северные огни.
        field("Название, автор или жанр").setText("вЁтров  ФАНТАСТИКА");
        assertTrue(shows("Северные огни"));
        assertFalse(shows("Дальняя дорога"));
        field("Название, автор или жанр").setText("огни приключения");
        // With no book matching both terms, the empty message is shown exactly once.
        assertEquals(1, texts().stream().filter("Ничего не найдено."::equals).count());
    }
}
