/*
 * Checks continue links and the code dialog: the linked chapter opens with its sample notes, the
 * resume is reported to the server, and the code is remembered for the book.
 */
package local.versty.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;

public class HandoffTest extends Screen {
    @Test
    public void linkOpensTheHandoffChapterAndReportsTheResume() {
        String code = SERVER.issueHandoff("pismo-izdaleka", 3);
        launch();
        see("Дальняя дорога");
        // The link arrives through newIntent while the activity is already running.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("versty://continue/" + code)));
        see("На вокзале было людно");
        assertTrue(texts().contains("Глава 3 · Пробное чтение"));
        assertTrue(texts().contains("Пробное чтение закончилось."));
        // The resume report reaches the server asynchronously, so the test waits for the request.
        until(() -> SERVER.requests().contains("POST /handoff/resume/3"));
        assertEquals(code, state().handoffFor("pismo-izdaleka"));
    }

    @Test
    public void codeDialogRefusesABadCodeAndTellsAnUnknownOne() {
        String code = SERVER.issueHandoff("pismo-izdaleka", 2);
        launch();
        click("Код");
        // Five characters fail the 24-character length check before any request.
        field("24 знака").setText("12345");
        click("Перейти");
        see("Код состоит из 24 знаков");
        // A well-formed but unissued code reaches the server and is refused as not found.
        field("24 знака").setText("0123456789abcdef01234567");
        click("Перейти");
        see("Пробное чтение не найдено или закончилось.");
        activity.onBackPressed();
        click("Код");
        // Surrounding spaces and upper case are accepted for an issued code.
        field("24 знака").setText(" " + code.toUpperCase() + " ");
        click("Перейти");
        see("Ответ она писала");
        assertTrue(texts().contains("Следующая глава закрыта."));
    }
}
