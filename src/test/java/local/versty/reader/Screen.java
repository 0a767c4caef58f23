package local.versty.reader;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import local.versty.server.ReaderServer;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Runs MainActivity against the reader server stand-in, started once per run, and reads and
 * touches the screen as a user would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class Screen {
    static final ReaderServer SERVER;

    static {
        try {
            SERVER = new ReaderServer();
            System.setProperty("versty.api", SERVER.start());
        } catch (Exception error) {
            throw new ExceptionInInitializerError(error);
        }
    }

    ActivityController<MainActivity> controller;
    MainActivity activity;

    @Before
    public void resetServer() throws Exception {
        SERVER.reset();
    }

    MainActivity launch(Intent intent) {
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        return activity;
    }

    MainActivity launch() {
        return launch(new Intent(Intent.ACTION_MAIN));
    }

    static ReadingState state() {
        return new ReadingState(RuntimeEnvironment.getApplication());
    }

    /** Signs the reader in as the app does after the login dialog. */
    static Api.Session signIn() throws Exception {
        Api.Session session = new LibrarySync(new Api(), state()).login("anna@versty.local", "sem-verst");
        state().setSession(session);
        return session;
    }

    /** Opens the book's details from the catalog, found through the search field. */
    void open(String title) {
        see("Открыть");
        field("Название, автор или жанр").setText(title);
        click("Открыть");
        see("Оглавление");
    }

    ListView list() {
        for (View view : views()) if (view instanceof ListView) return (ListView) view;
        throw new AssertionError("no list in " + texts());
    }

    /** Scrolls the contents to the row at the position, as a user would, and taps it. */
    void row(int position, String title) {
        until(() -> true);
        list().setSelection(position);
        click(title);
    }

    /** Runs the main looper, with its clock, until the condition holds; fails after 5 seconds. */
    void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 5_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("screen shows " + texts());
            try {
                Thread.sleep(5);
            } catch (InterruptedException error) {
                throw new AssertionError(error);
            }
        }
    }

    /** Waits until a shown view's text contains the part. */
    void see(String part) {
        until(() -> find(part) != null);
    }

    boolean shows(String part) {
        return find(part) != null;
    }

    void click(String part) {
        see(part);
        View view = find(part);
        if (view.getParent() instanceof AbsListView) {
            AbsListView list = (AbsListView) view.getParent();
            int position = list.getPositionForView(view);
            list.performItemClick(view, position, list.getItemIdAtPosition(position));
        } else {
            // A tap lands on the nearest clickable view around the text.
            while (!view.isClickable() && view.getParent() instanceof View) view = (View) view.getParent();
            view.performClick();
        }
        until(() -> true);
    }

    /** Presses the positive button of the dialog on top. */
    void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        until(() -> true);
    }

    void toast(String text) {
        until(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    EditText field(String hint) {
        for (View view : views()) {
            if (view instanceof EditText && hint.equals(String.valueOf(((EditText) view).getHint()))) return (EditText) view;
        }
        throw new AssertionError("no field " + hint + " in " + texts());
    }

    List<String> texts() {
        List<String> texts = new ArrayList<>();
        for (View view : views()) if (view instanceof TextView) texts.add(text((TextView) view));
        return texts;
    }

    /** The text, and a field's error after it. */
    private static String text(TextView view) {
        return view.getText() + (view.getError() == null ? "" : " " + view.getError());
    }

    private View find(String part) {
        for (View view : views()) if (view instanceof TextView && text((TextView) view).contains(part)) return view;
        return null;
    }

    /** Shown views, those of the open dialogs first. */
    List<View> views() {
        List<View> views = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) collect(dialog.getWindow().getDecorView(), views);
        }
        if (activity != null && !activity.isDestroyed()) collect(activity.getWindow().getDecorView(), views);
        return views;
    }

    private static void collect(View view, List<View> views) {
        if (!view.isShown()) return;
        views.add(view);
        if (view instanceof ViewGroup) {
            for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) collect(((ViewGroup) view).getChildAt(index), views);
        }
    }
}
