package local.versty.reader;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;

import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/**
 * The reader's start on this machine: MainActivity in Robolectric, its host here, against the
 * reader server stand-in on loopback, as the stand-in starts. It prints the texts that the screen
 * shows and draws it to target/screen.png. With -Dlink=versty://continue/... it delivers that
 * link as Android does. Surefire runs it only when asked: mvn -B test -Dtest=Start
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start extends Screen {
    @Test
    public void start() throws Exception {
        String link = System.getProperty("link");
        launch(link == null ? new Intent(Intent.ACTION_MAIN) : new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        String loading = activity.getString(R.string.loading);
        until(() -> !shows(loading));
        for (String text : texts()) System.out.println("| " + text);
        View screen = activity.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        try (OutputStream file = new FileOutputStream("target/screen.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, file);
        }
        System.out.println("Screen drawn to target/screen.png");
    }
}
