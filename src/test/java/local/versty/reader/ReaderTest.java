/*
 * Drives the reading screen through the Screen helpers, as a user would. The tests cover moving
 * between chapters and back to the contents, getting the scroll position back after reopening and
 * after a restart, and text settings that still hold after the activity is recreated.
 */
package local.versty.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import org.junit.Test;

public class ReaderTest extends Screen {
    /**
     * Takes the first ScrollView among the shown views, with dialog views listed first, and fails
     * with the visible texts when there is none.
     */
    private ScrollView reader() {
        for (View view : views()) if (view instanceof ScrollView) return (ScrollView) view;
        throw new AssertionError("no reader in " + texts());
    }

    /**
     * Waits until some text contains the start, then takes the first TextView whose text begins
     * with it; a view that holds the text only in the middle gives a bare failure.
     */
    private TextView body(String start) {
        see(start);
        for (View view : views()) if (view instanceof TextView && ((TextView) view).getText().toString().startsWith(start)) return (TextView) view;
        throw new AssertionError();
    }

    @Test
    public void chapterShowsItsTextNavigationAndLockedNext() {
        launch();
        open("Дальняя дорога");
        click("Начать читать");
        see("Снег лёг ещё ночью");
        assertTrue(texts().contains("Первая верста"));
        assertFalse(shows("Предыдущая"));
        click("Следующая");
        see("Метель началась");
        // The book has five chapters and two are free, so from chapter two the way on to chapter
        // three is shown as closed.
        assertTrue(texts().contains("Следующая глава закрыта."));
        click("Предыдущая");
        see("Снег лёг ещё ночью");
        click("‹  Оглавление");
        see("Глав: 5, бесплатно: 2");
    }

    @Test
    public void readingPlaceIsRestoredOnReopeningAndAfterARestart() {
        launch();
        open("Дальняя дорога");
        click("Начать читать");
        see("Снег лёг ещё ночью");
        reader().scrollTo(0, 600);
        // The reading place is saved on its own schedule, so the test waits for ReadingState to
        // hold a character offset above zero before it leaves.
        until(() -> state().character("dalnyaya-doroga", "dalnyaya-doroga-1") > 0);
        activity.onBackPressed();
        click("Продолжить чтение");
        until(() -> reader().getScrollY() == 600);
        // Destroying the activity and launching a new one checks that the place comes back from
        // stored state and not from the old screen.
        controller.pause().stop().destroy();
        launch();
        click("Продолжить чтение");
        until(() -> reader().getScrollY() == 600);
    }

    @Test
    public void settingsApplyAtOnceAndStayAfterRecreation() {
        launch();
        open("Северные огни");
        click("Начать читать");
        assertEquals(19, body("В три часа ночи").getTextSize(), 0);
        click("Aa");
        click("23");
        click("Ночной режим");
        click("Применить");
        assertEquals(23, body("В три часа ночи").getTextSize(), 0);
        // recreate() swaps in a new activity, so the field must be reset; views() skips a
        // destroyed activity and would find nothing.
        controller.recreate();
        activity = controller.get();
        assertEquals(23, body("В три часа ночи").getTextSize(), 0);
        int paper = ((ColorDrawable) ((View) reader().getParent()).getBackground()).getColor();
        assertEquals(Color.rgb(25, 32, 30), paper);
    }
}
