/*
 * Builds the whole reader interface in code inside one activity: a catalog and shelf home, a book
 * details page with a chapter list, a chapter reader, and dialogs for account, login, purchases
 * and handoff codes. Each screen starts with screen(), which throws away the old view tree and
 * increments the request counter. Network work then goes through load(), which runs on a
 * two-thread pool and posts its result to the main thread only if no newer screen has replaced it.
 * ReadingState holds the session, shelf, reading places and appearance, and LibrarySync pushes and
 * pulls those through Api. The open* fields describe the current screen so that onCreate can
 * rebuild it after recreation.
 */
package local.versty.reader;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputType;
import android.text.Layout;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.format.FormatStyle;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Currency;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One activity whose content view is replaced for every screen; the page field is 0 on home, 1 on
 * details or a handoff, and 2 in the reader, and lifecycle, back and theme logic all branch on
 * that value.
 */
public final class MainActivity extends Activity {
    /**
     * Request code passed to startActivityForResult for provider sign-in; onActivityResult ignores
     * any result that carries a different code.
     */
    private static final int PROVIDER_LOGIN = 751;
    /**
     * Light palette used on every screen except the reader in night mode; the continue card and
     * primary buttons also use GREEN as their fill.
     */
    private static final int PAPER = Color.rgb(243, 239, 231), PANEL = Color.rgb(252, 248, 240), INK = Color.rgb(36, 42, 37), MUTED = Color.rgb(91, 98, 87), GREEN = Color.rgb(36, 70, 61), LINE = Color.rgb(214, 214, 201);
    /**
     * Night palette, chosen through readerInk, mutedColor and accentColor only while darkReader is
     * set; NIGHT_ACCENT also colours the progress line on the continue card.
     */
    private static final int NIGHT_PAPER = Color.rgb(25, 32, 30), NIGHT_PANEL = Color.rgb(36, 47, 43), NIGHT_INK = Color.rgb(236, 230, 217), NIGHT_MUTED = Color.rgb(185, 197, 185), NIGHT_ACCENT = Color.rgb(178, 220, 194), NIGHT_LINE = Color.rgb(70, 89, 79);

    /**
     * All network calls run on these two threads and never touch views directly; every result goes
     * back through ui. onDestroy shuts the pool down, and syncInBackground checks isShutdown
     * before queuing.
     */
    private final ExecutorService network = Executors.newFixedThreadPool(2);
    private final Handler ui = new Handler(Looper.getMainLooper());
    private final Api api = new Api();
    /**
     * Handoff codes already reported in this activity instance, so each code is reported at most
     * once; a failed report removes its code again, always on the main thread.
     */
    private final Set<String> reportedHandoffs = new HashSet<>();
    private ReadingState state;
    private LibrarySync librarySync;
    /**
     * Generation number of the current screen; screen() increments it, and load() drops any result
     * whose captured number no longer matches.
     */
    private int request;
    /**
     * restoring blocks position saving while a chapter's place is being restored; viewportRecorded
     * says whether recordedCharacter and recordedLineOffset hold the last place written for the
     * current chapter.
     */
    private boolean shelf, restoring, wasPaused, viewportRecorded, darkReader;
    private LinearLayout root, header, content, footer;
    private ScrollView scroll;
    private TextView bodyView;
    /**
     * These describe what to reopen after recreation and are written to the instance state bundle;
     * catalogQuery also keeps the search text across screen rebuilds.
     */
    private String openBookId, openHandoff, catalogQuery = "";
    /**
     * restoredY is -1 when no restored scroll position is held; otherwise it pairs with
     * restoredCharacter and restoredLineOffset so that an unmoved reader keeps the exact stored
     * place.
     */
    private int openChapter, openHandoffChapter, page, restoredY = -1, restoredCharacter, restoredLineOffset, recordedCharacter, recordedLineOffset;
    private Api.Book book;
    private Api.Chapter chapter;
    /**
     * Stored as fields so removeCallbacks and postDelayed always see the same Runnable instance; a
     * fresh method reference each time would never match a pending post.
     */
    private final Runnable savePlace = this::remember, syncChanges = this::syncInBackground;

    @Override
    protected void attachBaseContext(Context base) {
        // Copies the configuration and forces the Russian locale, so resources and every formatter
        // that reads the context use it whatever the device language is.
        Configuration config = new Configuration(base.getResources().getConfiguration());
        config.setLocale(Locale.forLanguageTag("ru"));
        super.attachBaseContext(base.createConfigurationContext(config));
    }

    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        // Order matters: LibrarySync needs the state, and Api must receive the stored session
        // before any screen starts loading.
        state = new ReadingState(this);
        librarySync = new LibrarySync(api, state);
        api.useReader(state.session());
        // After recreation, an open book takes precedence over an open handoff, and the home
        // screen is used only when neither was recorded.
        if (saved != null) {
            shelf = saved.getBoolean("shelf");
            catalogQuery = saved.getString("query", "");
            String savedBook = saved.getString("book"), savedHandoff = saved.getString("handoff");
            if (savedBook != null) openDetails(savedBook, saved.getInt("chapter"), savedHandoff, saved.getInt("handoffChapter"));
            else if (savedHandoff != null) openHandoff(savedHandoff);
            else showHome(shelf);
        } else if (!handleHandoffIntent(getIntent())) showHome(shelf);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // setIntent makes getIntent return the newest link; if the link is rejected, the current
        // screen simply stays as it is.
        super.onNewIntent(intent);
        setIntent(intent);
        handleHandoffIntent(intent);
    }

    private boolean validHandoff(String value) {
        // Accepts exactly 24 lowercase hexadecimal characters; uppercase input fails here, which
        // is why enterHandoffCode lowercases before checking.
        return value != null && value.matches("[0-9a-f]{24}");
    }

    private boolean handleHandoffIntent(Intent intent) {
        Uri data = intent == null ? null : intent.getData();
        if (data == null || !Intent.ACTION_VIEW.equals(intent.getAction()) || !"versty".equals(data.getScheme()) || !"continue".equals(data.getHost()) || data.getPathSegments().size() != 1) return false;
        String code = data.getPathSegments().get(0);
        if (!validHandoff(code)) return false;
        openHandoff(code);
        return true;
    }

    @Override
    protected void onSaveInstanceState(Bundle saved) {
        // Saves the latest scroll place first, because the reader screen is rebuilt from scratch
        // after recreation.
        remember();
        saved.putBoolean("shelf", shelf);
        saved.putString("query", catalogQuery);
        saved.putString("book", openBookId);
        saved.putInt("chapter", openChapter);
        saved.putString("handoff", openHandoff);
        saved.putInt("handoffChapter", openHandoffChapter);
        super.onSaveInstanceState(saved);
    }

    @Override
    protected void onPause() {
        // Saves the place, then cancels the pending debounced sync and runs it immediately, so
        // changes made just before leaving are not left waiting 650 ms.
        remember();
        wasPaused = true;
        ui.removeCallbacks(syncChanges);
        syncInBackground();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A home screen that has a session reloads to show changes made meanwhile; a reader
        // showing a chapter beyond the free ones reloads through openDetails, which reopens that
        // chapter only if it is still readable.
        if (wasPaused && page == 0 && state.session() != null) showHome(shelf);
        else if (wasPaused && page == 2 && chapter != null && book != null && chapter.number > book.freeChapters) openDetails(book.id, chapter.number, book.handoff, book.handoffChapter);
        wasPaused = false;
    }

    @Override
    protected void onDestroy() {
        // Drops any pending savePlace and syncChanges posts and interrupts running network work;
        // posts made later by still-running tasks are guarded by their isDestroyed checks.
        ui.removeCallbacksAndMessages(null);
        network.shutdownNow();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back goes from the reader to the reloaded book details, from details or a handoff to
        // home, and only from home leaves the activity.
        if (page == 2 && book != null) refreshDetails(book);
        else if (page != 0) showHome(shelf);
        else super.onBackPressed();
    }

    /**
     * Clears every open* field, so a recreation while home is showing comes back to home with the
     * same tab.
     */
    private void showHome(boolean openShelf) {
        hideKeyboard();
        shelf = openShelf;
        openBookId = null;
        openChapter = 0;
        openHandoff = null;
        openHandoffChapter = 0;
        page = 0;
        screen(getString(R.string.app_name), null, null);
        header.addView(action(getString(R.string.trial_code), false, this::enterHandoffCode));
        Api.Session session = state.session();
        // The header button reads as login or account depending on the session captured here, and
        // the same captured session is used for the refresh below.
        header.addView(action(getString(session == null ? R.string.reader_login : R.string.reader_account), false, this::showAccount));
        heading(getString(shelf ? R.string.shelf_title : R.string.catalog_title));
        showTabs();
        waiting();
        // A sync failure is ignored so the catalog still loads; only a failure of api.catalog()
        // reaches load's error screen and its retry.
        load(() -> {
            try {
                librarySync.refresh(session);
            } catch (Exception ignored) {
            }
            return api.catalog();
        }, this::displayCatalog, () -> showHome(openShelf));
    }

    /**
     * Background refresh with its errors dropped; the session is read on the main thread before
     * the work is queued.
     */
    private void syncInBackground() {
        Api.Session session = state.session();
        if (session != null && !network.isShutdown()) network.execute(() -> {
            try {
                librarySync.refresh(session);
            } catch (Exception ignored) {
            }
        });
    }

    /**
     * Debounce: each call restarts the 650 ms timer, so a burst of shelf toggles or saved places
     * produces a single sync.
     */
    private void scheduleSync() {
        ui.removeCallbacks(syncChanges);
        ui.postDelayed(syncChanges, 650);
    }

    /**
     * Without a session the account button falls through to the login dialog.
     */
    private void showAccount() {
        Api.Session session = state.session();
        if (session == null) {
            showLogin();
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
            .setTitle(R.string.reader_account)
            .setNegativeButton(R.string.cancel, null)
            .setNeutralButton(R.string.reader_sync_now, (dialog, which) -> accountAction(session, false))
            .setPositiveButton(R.string.reader_logout, (dialog, which) -> accountAction(session, true));
        LinearLayout form = dialogContent();
        form.addView(text(session.displayName, 16, INK, false, false));
        // The dialog is created before the extra buttons are added because their click handlers
        // need a reference to it to dismiss it.
        AlertDialog dialog = builder.setView(form).create();
        // Purchase history is offered only when the Api reports a purchase sandbox.
        if (api.hasPurchaseSandbox()) add(form, action(getString(R.string.purchase_restore), false, () -> { dialog.dismiss(); showPurchases(session); }), 12);
        addProviderActions(form, dialog, true);
        add(form, action(getString(R.string.reader_delete_account), false, () -> {
            dialog.dismiss();
            confirmDeleteAccount(session);
        }), 12);
        dialog.show();
    }

    private void confirmDeleteAccount(Api.Session session) {
        // Deletion runs on the network pool; local account data is cleared only if the same
        // session object is still active and the activity is still alive.
        new AlertDialog.Builder(this)
            .setTitle(R.string.reader_delete_account)
            .setMessage(R.string.reader_delete_note)
            .setNegativeButton(R.string.cancel, null)
            .setPositiveButton(R.string.reader_delete_confirm, (dialog, which) -> network.execute(() -> {
                try {
                    api.deleteAccount(session);
                    ui.post(() -> {
                        if (state.session() == session && !isDestroyed()) {
                            state.clearAccount(session);
                            api.useReader(null);
                            Toast.makeText(this, R.string.reader_deleted, Toast.LENGTH_SHORT).show();
                            showHome(shelf);
                        }
                    });
                } catch (Exception error) {
                    // A 401 response is reported as an expired session and anything else as a
                    // network error; local data is kept in both cases.
                    ui.post(() -> { if (!isDestroyed()) Toast.makeText(this, error instanceof Api.Failure && ((Api.Failure) error).status == 401 ? R.string.reader_expired : R.string.network_error, Toast.LENGTH_LONG).show(); });
                }
            }))
            .show();
    }

    /**
     * Shared padded column used by the account dialog.
     */
    private LinearLayout dialogContent() {
        LinearLayout content = column();
        content.setPadding(dp(22), dp(8), dp(22), dp(8));
        return content;
    }

    /**
     * link is true from the account dialog, where a provider is attached to the signed-in account,
     * and false from the login dialog, where it starts a new session.
     */
    private void addProviderActions(LinearLayout content, AlertDialog dialog, boolean link) {
        addProviderAction(content, dialog, link, "vk", "VK ID");
        addProviderAction(content, dialog, link, "yandex", "Yandex ID");
    }

    /**
     * The label comes from a formatted string resource, with the provider label inserted as its
     * argument.
     */
    private void addProviderAction(LinearLayout content, AlertDialog dialog, boolean link, String provider, String label) {
        add(content, action(getString(link ? R.string.social_link : R.string.social_sign_in, label), false, () -> {
            dialog.dismiss();
            // Starts the provider screen by class name inside this package; its answer arrives in
            // onActivityResult under PROVIDER_LOGIN.
            Intent intent = new Intent().setClassName(getPackageName(), "local.versty.reader.ProviderLoginActivity")
                .putExtra("provider", provider).putExtra("link", link);
            try { startActivityForResult(intent, PROVIDER_LOGIN); }
            catch (ActivityNotFoundException error) { Toast.makeText(this, R.string.social_unavailable, Toast.LENGTH_LONG).show(); }
        }), 8);
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Results with no data are ignored entirely, including cancellations that carry no
        // message.
        if (request != PROVIDER_LOGIN || data == null) return;
        if (result != RESULT_OK) {
            // On failure the child may pass a string resource id to show; 0 means there is nothing
            // to display.
            int message = data.getIntExtra("message", 0);
            if (message != 0) Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }
        String accountId = data.getStringExtra("accountId"), token = data.getStringExtra("token");
        Api.Session current = state.session();
        boolean link = data.getBooleanExtra("link", false);
        // Rejects a result without an account id or token, a link result when nobody is signed in
        // or the account differs from the current one, and a sign-in result while a session
        // already exists.
        if (accountId == null || token == null || link && (current == null || !accountId.equals(current.accountId)) || !link && current != null) return;
        Api.Session session = new Api.Session(accountId, data.getStringExtra("email"), token, data.getStringExtra("displayName"));
        // The state is stored first, then Api switches reader, then home reloads with the new
        // session.
        state.setSession(session);
        api.useReader(session);
        showHome(shelf);
        if (link) Toast.makeText(this, R.string.social_linked, Toast.LENGTH_SHORT).show();
    }

    /**
     * amountMinor is read with scale 2, so 12990 becomes 129.90, which is formatted in the pack's
     * currency using Russian number conventions.
     */
    private String packLabel(Api.Pack pack) {
        NumberFormat format = NumberFormat.getCurrencyInstance(Locale.forLanguageTag("ru"));
        format.setCurrency(Currency.getInstance(pack.currency));
        return getString(R.string.purchase_pack, pack.firstChapter, pack.lastChapter, format.format(BigDecimal.valueOf(pack.amountMinor, 2)));
    }

    private String orderStatus(Api.Order order) {
        // Any status other than paid or refunded, including unknown values, is shown as pending.
        return "paid".equals(order.status) ? getString(R.string.purchase_paid) : "refunded".equals(order.status) ? getString(R.string.purchase_refunded) : getString(R.string.purchase_pending);
    }

    private void startPackOrder(Api.Pack pack) {
        Api.Session session = state.session();
        if (session == null) { showLogin(); return; }
        // One request id is created for each confirmation dialog, before it is shown, and passed
        // to createOrder.
        String requestId = UUID.randomUUID().toString();
        new AlertDialog.Builder(this)
            .setTitle(R.string.purchase_test)
            .setMessage(packLabel(pack) + "\n" + getString(R.string.purchase_no_charge))
            .setNegativeButton(R.string.cancel, null)
            .setPositiveButton(R.string.purchase_create, (dialog, which) -> runPurchase(session, () -> api.createOrder(session, pack, requestId), order -> showOrder(session, order)))
            .show();
    }

    /**
     * Fetches the order history; an empty list shows a note, otherwise each row opens that order's
     * dialog.
     */
    private void showPurchases(Api.Session session) {
        runPurchase(session, () -> api.restorePurchases(session), items -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(R.string.purchase_history)
                .setNegativeButton(R.string.cancel, null);
            if (items.isEmpty()) builder.setMessage(R.string.purchase_history_empty);
            else {
                String[] labels = new String[items.size()];
                for (int i = 0; i < items.size(); i++) {
                    Api.Order order = items.get(i);
                    // Each row shows the book title on one line, then the pack range and price
                    // together with the order status.
                    labels[i] = order.pack.bookTitle + "\n" + packLabel(order.pack) + " · " + orderStatus(order);
                }
                builder.setItems(labels, (dialog, which) -> showOrder(session, items.get(which)));
            }
            builder.show();
        });
    }

    private void showOrder(Api.Session session, Api.Order order) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
            .setTitle(orderStatus(order))
            .setMessage(order.pack.bookTitle + "\n" + packLabel(order.pack) + "\n" + getString(R.string.purchase_order, order.id.substring(order.id.length() - 8)))
            .setNegativeButton(R.string.cancel, null);
        // A pending order offers simulated payment; a paid order offers opening the book or a
        // confirmed simulated refund; any other status offers only cancel.
        if ("pending".equals(order.status)) builder.setPositiveButton(R.string.purchase_simulate_pay, (dialog, which) ->
            runPurchase(session, () -> api.simulateOrderEvent(session, order, false), updated -> {
                Toast.makeText(this, orderStatus(updated), Toast.LENGTH_SHORT).show();
                // Reloading the book picks up the changed ownership of its packs.
                openDetails(order.pack.bookId, 0);
            }));
        else if ("paid".equals(order.status)) {
            builder.setPositiveButton(R.string.open_book, (dialog, which) -> openDetails(order.pack.bookId, 0));
            builder.setNeutralButton(R.string.purchase_simulate_refund, (dialog, which) ->
                new AlertDialog.Builder(this)
                    .setTitle(R.string.purchase_simulate_refund)
                    .setMessage(R.string.purchase_refund_note)
                    .setNegativeButton(R.string.cancel, null)
                    .setPositiveButton(R.string.purchase_confirm_refund, (confirm, ignored) ->
                        runPurchase(session, () -> api.simulateOrderEvent(session, order, true), updated -> {
                            Toast.makeText(this, orderStatus(updated), Toast.LENGTH_SHORT).show();
                            openDetails(order.pack.bookId, 0);
                        }))
                    .show());
        }
        builder.show();
    }

    /**
     * Unlike load, this is not tied to the screen counter; the result or error is dropped only
     * when the activity is gone or the session has changed, so a purchase outcome still shows
     * after navigating away.
     */
    private <T> void runPurchase(Api.Session session, Work<T> work, Result<T> result) {
        network.execute(() -> {
            try {
                T value = work.call();
                ui.post(() -> { if (!isDestroyed() && state.session() == session) result.show(value); });
            } catch (Exception error) {
                // A 401 response is shown as an expired session and any other failure as a generic
                // purchase error.
                ui.post(() -> { if (!isDestroyed() && state.session() == session) Toast.makeText(this, error instanceof Api.Failure && ((Api.Failure) error).status == 401 ? R.string.reader_expired : R.string.purchase_error, Toast.LENGTH_LONG).show(); });
            }
        });
    }

    private void showLogin() {
        LinearLayout form = column();
        form.setPadding(dp(22), dp(8), dp(22), dp(4));
        EditText email = new EditText(this);
        email.setSingleLine();
        // The class and variation flags are combined so the keyboard is suited to email entry.
        email.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_CLASS_TEXT);
        email.setHint(R.string.reader_email);
        form.addView(email);
        EditText password = new EditText(this);
        password.setSingleLine();
        password.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
        password.setHint(R.string.reader_password);
        form.addView(password);
        // The positive button gets a null listener here and a real one in the show listener, which
        // keeps the dialog open when the input is invalid or the request fails.
        AlertDialog dialog = new AlertDialog.Builder(this)
            .setTitle(R.string.reader_login)
            .setView(form)
            .setNegativeButton(R.string.cancel, null)
            .setPositiveButton(R.string.reader_login, null)
            .create();
        // Provider sign-in buttons are added under the email and password fields.
        addProviderActions(form, dialog, false);
        dialog.setOnShowListener(ignored -> {
            Button submit = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            submit.setOnClickListener(view -> {
                String address = email.getText().toString().trim(), secret = password.getText().toString();
                if (address.isEmpty() || secret.isEmpty()) {
                    password.setError(getString(R.string.reader_login_invalid));
                    return;
                }
                // Disabled until the request finishes, so repeated taps cannot start parallel
                // logins.
                submit.setEnabled(false);
                network.execute(() -> {
                    try {
                        Api.Session session = librarySync.login(address, secret);
                        ui.post(() -> {
                            // If the user has closed the dialog meanwhile, the outcome is
                            // discarded and no session is stored.
                            if (!dialog.isShowing() || isDestroyed()) return;
                            // The password text is cleared before the dialog closes.
                            password.setText("");
                            dialog.dismiss();
                            state.setSession(session);
                            api.useReader(session);
                            showHome(shelf);
                        });
                    } catch (Exception error) {
                        ui.post(() -> {
                            if (!dialog.isShowing() || isDestroyed()) return;
                            submit.setEnabled(true);
                            // Any Api failure below 500 counts as bad credentials; server errors
                            // and non-Api exceptions are shown as network problems.
                            int message = error instanceof Api.Failure && ((Api.Failure) error).status < 500
                                ? R.string.reader_login_invalid : R.string.network_error;
                            password.setError(getString(message));
                        });
                    }
                });
            });
        });
        dialog.show();
    }

    /**
     * Sign-out and manual sync share one path; the success branch applies only while the same
     * session is still active.
     */
    private void accountAction(Api.Session session, boolean signOut) {
        network.execute(() -> {
            try {
                if (signOut) librarySync.logout(session);
                else librarySync.refresh(session);
                ui.post(() -> {
                    if (state.session() != session || isDestroyed()) return;
                    if (signOut) {
                        state.setSession(null);
                        api.useReader(null);
                    } else Toast.makeText(this, R.string.reader_synced, Toast.LENGTH_SHORT).show();
                    showHome(shelf);
                });
            } catch (Exception error) {
                ui.post(() -> {
                    if (!isDestroyed()) Toast.makeText(this, error instanceof Api.Failure && ((Api.Failure) error).status == 401 ? R.string.reader_expired : R.string.network_error, Toast.LENGTH_LONG).show();
                });
            }
        });
    }

    /**
     * On the shelf, books are ordered by last reading time, newest first. In the catalog, a
     * continue card for the most recently read book with a saved chapter sits above a live search
     * field.
     */
    private void displayCatalog(List<Api.Book> books) {
        content.removeAllViews();
        heading(getString(shelf ? R.string.shelf_title : R.string.catalog_title));
        if (shelf) {
            List<Api.Book> sorted = new ArrayList<>(books);
            // Sorts a copy, so the list passed in keeps its order for any other use.
            sorted.sort(Comparator.comparingLong((Api.Book item) -> state.lastReadAt(item.id)).reversed());
            LinearLayout results = column();
            add(content, results, 0);
            renderBooks(sorted, results);
            return;
        }
        // Only books with a saved chapter above 0 qualify; if none do, no continue card is built.
        Api.Book recent = books.stream()
            .filter(item -> state.chapter(item.id) > 0)
            .max(Comparator.comparingLong(item -> state.lastReadAt(item.id)))
            .orElse(null);
        View continueButton = recent == null ? null : continueCard(recent);
        if (continueButton != null) {
            add(content, continueButton, 0);
            // The card's initial visibility follows a query restored from earlier, and it stays
            // hidden while any search text is present.
            continueButton.setVisibility(catalogQuery.trim().isEmpty() ? View.VISIBLE : View.GONE);
        }
        EditText search = new EditText(this);
        search.setSingleLine();
        search.setInputType(InputType.TYPE_CLASS_TEXT);
        search.setImeOptions(EditorInfo.IME_ACTION_SEARCH | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        search.setHint(R.string.catalog_search);
        // The text is set before the watcher is attached, so restoring the query does not trigger
        // an extra render; the first render happens explicitly below.
        search.setText(catalogQuery);
        search.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        search.setTextColor(INK);
        search.setHintTextColor(MUTED);
        search.setPadding(dp(14), 0, dp(14), 0);
        search.setMinHeight(dp(48));
        search.setBackground(shape(PANEL, LINE, 12));
        add(content, search, recent == null ? 0 : 12);
        LinearLayout results = column();
        add(content, results, 13);
        renderBooks(books, results);
        // Each keystroke stores the query, so it survives rebuilds and recreation, and re-renders
        // the whole result list from the full book list.
        search.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence value, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence value, int start, int before, int count) {
                catalogQuery = value.toString();
                if (continueButton != null) continueButton.setVisibility(catalogQuery.trim().isEmpty() ? View.VISIBLE : View.GONE);
                renderBooks(books, results);
            }
            @Override public void afterTextChanged(Editable value) {}
        });
        // Filtering is already live, so the search key only closes the keyboard and removes focus.
        search.setOnEditorActionListener((field, action, event) -> {
            if (action != EditorInfo.IME_ACTION_SEARCH) return false;
            hideKeyboard();
            search.clearFocus();
            return true;
        });
    }

    private LinearLayout continueCard(Api.Book item) {
        // A saved chapter beyond the book's chapter count produces the unavailable message instead
        // of a progress line.
        int place = state.chapter(item.id);
        LinearLayout card = column();
        card.setPadding(dp(15), dp(13), dp(15), dp(13));
        card.setBackground(touch(GREEN, Color.TRANSPARENT, 15));
        card.addView(text(getString(R.string.resume), 14, Color.WHITE, true, false));
        add(card, text(item.title, 21, Color.WHITE, true, true), 5);
        String progress = place <= item.chapterCount
            ? getString(R.string.shelf_progress, place, item.chapterCount)
            : getString(R.string.previous_chapter_unavailable, place);
        add(card, text(progress, 13, NIGHT_ACCENT, false, false), 5);
        card.setContentDescription(getString(R.string.resume) + ", " + item.title + ", " + progress);
        // Opens the book with its saved chapter, which openDetails opens directly if it is
        // readable.
        card.setOnClickListener(view -> openDetails(item.id, place));
        return card;
    }

    /**
     * Rebuilds the result cards from scratch. The shelf ignores the query and shows only shelved
     * books; the catalog keeps a book only when every search term appears in it.
     */
    private void renderBooks(List<Api.Book> books, LinearLayout results) {
        results.removeAllViews();
        String query = normalized(catalogQuery).trim();
        // An empty query yields no terms, and matches() returns true for an empty term array, so
        // every book is shown.
        String[] terms = query.isEmpty() ? new String[0] : query.split("\\s+");
        boolean matched = false;
        for (Api.Book item : books) {
            if (shelf ? !state.onShelf(item.id) : !matches(item, terms)) continue;
            matched = true;
            LinearLayout card = column();
            card.setPadding(dp(16), dp(16), dp(16), dp(14));
            card.setBackground(shape(PANEL, LINE, 18));
            LinearLayout row = horizontal();
            row.setGravity(Gravity.CENTER_VERTICAL);
            Cover cover = new Cover(this, item.id);
            row.addView(cover, new LinearLayout.LayoutParams(dp(86), dp(115)));
            LinearLayout details = column();
            details.setPadding(dp(15), 0, 0, 0);
            row.addView(details, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            details.addView(text(item.genre, 12, GREEN, true, false));
            add(details, text(item.title, 23, INK, true, true), 5);
            add(details, text(item.author, 13, MUTED, false, false), 5);
            add(details, text(getString(item.complete ? R.string.serial_complete : R.string.serial_ongoing), 12, MUTED, false, false), 5);
            card.addView(row);
            if (!shelf) {
                TextView description = text(item.description, 15, INK, false, false);
                description.setMaxLines(3);
                description.setEllipsize(TextUtils.TruncateAt.END);
                add(card, description, 12);
            }
            int place = state.chapter(item.id);
            // The shelf shows the saved chapter only when it lies within the book's chapter count;
            // the catalog always shows the plain open label and opens with chapter 0.
            String action = shelf && place > 0 && place <= item.chapterCount
                ? getString(R.string.reading_place, place)
                : getString(R.string.open_book);
            add(card, action(action, true, () -> openDetails(item.id, shelf ? place : 0)), 12);
            // The first card gets no top margin and later cards get 12 dp.
            add(results, card, results.getChildCount() == 0 ? 0 : 12);
        }
        // The empty message distinguishes an empty shelf, an empty catalog with no query, and a
        // query with no matches.
        if (!matched) add(results, text(getString(shelf ? R.string.empty_shelf : terms.length == 0 ? R.string.empty_catalog : R.string.catalog_no_matches), 16, MUTED, false, false), 10);
    }

    private static String normalized(String value) {
        // Lowercases with the root locale and folds ё into е, so searching for "еж" matches a
        // title written with "ёж" and the other way round.
        return value.toLowerCase(Locale.ROOT).replace('ё', 'е');
    }

    private static boolean matches(Api.Book item, String[] terms) {
        // Terms never contain whitespace, so a match can never span the space that joins two
        // fields.
        String haystack = normalized(item.title + " " + item.author + " " + item.genre);
        for (String term : terms) if (!haystack.contains(term)) return false;
        return true;
    }

    private void hideKeyboard() {
        View focused = getCurrentFocus();
        // Nothing is done when no view has focus.
        if (focused != null) getSystemService(InputMethodManager.class).hideSoftInputFromWindow(focused.getWindowToken(), 0);
    }

    private void openDetails(String id, int chapterNumber) {
        // Reuses the handoff code recorded for this book, if any, with handoff chapter 0.
        openDetails(id, chapterNumber, state.handoffFor(id), 0);
    }

    private void openDetails(String id, int chapterNumber, String handoff, int handoffChapterNumber) {
        hideKeyboard();
        // The open* fields are set before loading so that a recreation during the load reopens the
        // same request.
        openBookId = id; openChapter = chapterNumber; openHandoff = handoff; openHandoffChapter = handoffChapterNumber; page = 1;
        screen(getString(R.string.app_name), this::backHome, null);
        waiting();
        // A readable requested chapter opens straight in the reader; a missing or locked one shows
        // the details page. Retry repeats the identical call.
        load(() -> api.book(id, handoff, handoffChapterNumber), item -> {
            Api.Chapter open = item.chapter(chapterNumber);
            if (open != null && open.readable) openChapter(item, open);
            else showDetails(item);
        }, () -> openDetails(id, chapterNumber, handoff, handoffChapterNumber));
    }

    private void enterHandoffCode() {
        EditText code = new EditText(this);
        code.setSingleLine();
        code.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        code.setHint(R.string.trial_hint);
        LinearLayout panel = column();
        panel.setPadding(dp(22), 0, dp(22), 0);
        panel.addView(code);
        AlertDialog dialog = new AlertDialog.Builder(this)
            .setTitle(R.string.trial_title)
            .setView(panel)
            .setNegativeButton(R.string.cancel, null)
            .setPositiveButton(R.string.toc_go, null)
            .create();
        dialog.setOnShowListener(ignored -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
            // Trimmed and lowercased before validation, so a pasted code in uppercase still
            // passes.
            String value = code.getText().toString().trim().toLowerCase(Locale.ROOT);
            if (!validHandoff(value)) { code.setError(getString(R.string.trial_invalid)); return; }
            dialog.dismiss();
            openHandoff(value);
        }));
        dialog.show();
    }

    private void openHandoff(String code) {
        hideKeyboard();
        // openBookId stays null, which is how onCreate tells a handoff screen from a book screen
        // after recreation.
        openBookId = null; openChapter = 0; openHandoff = code; openHandoffChapter = 0; page = 1;
        screen(getString(R.string.app_name), this::backHome, null);
        waiting();
        load(() -> api.openHandoff(code), item -> {
            // Remembers which code opened this book so later openDetails calls can pass it on.
            state.recordHandoff(item.id, code);
            // Opens the chapter the handoff points at if it is readable; otherwise shows the
            // missing-trial message with no retry button.
            Api.Chapter open = item.chapter(item.handoffChapter);
            if (open != null && open.readable) openChapter(item, open);
            else {
                content.removeAllViews();
                add(content, text(getString(R.string.trial_missing), 16, MUTED, false, false), 10);
            }
        }, () -> openHandoff(code));
    }

    private void backHome() { showHome(shelf); }

    /**
     * Reloads the book from the server with its handoff rather than reusing the given item, so
     * lock and ownership changes show up.
     */
    private void refreshDetails(Api.Book item) {
        openDetails(item.id, 0, item.handoff, item.handoffChapter);
    }

    /**
     * Walks down from current-1, capped at chapterCount, and returns the nearest readable chapter
     * that has a saved position, otherwise the nearest readable one, otherwise the first readable.
     * Example: current 12 with 10 chapters starts at 10; if 10 is readable but unmarked and 8 is
     * marked, the result is 8.
     */
    private Api.Chapter earlierChapter(Api.Book item, int current) {
        Api.Chapter unmarked = null;
        for (int number = Math.min(current - 1, item.chapterCount); number > 0; number--) {
            Api.Chapter candidate = item.chapter(number);
            if (candidate == null || !candidate.readable) continue;
            if (state.hasPosition(item.id, candidate.id)) return candidate;
            if (unmarked == null) unmarked = candidate;
        }
        return unmarked != null ? unmarked : item.firstReadable();
    }

    private String serialInfo(Api.Book item) {
        String status = getString(item.complete ? R.string.serial_complete : R.string.serial_ongoing);
        // An empty or unparsable updatedAt shows only the status; the date must be an ISO-8601
        // instant, which is formatted in the device time zone.
        if (item.updatedAt.isEmpty()) return status;
        try {
            String date = DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM)
                .withLocale(Locale.forLanguageTag("ru"))
                .withZone(ZoneId.systemDefault())
                .format(Instant.parse(item.updatedAt));
            return status + " · " + getString(R.string.serial_updated, date);
        } catch (DateTimeParseException ignored) {
            return status;
        }
    }

    private void showDetails(Api.Book item) {
        // openChapter 0 records that no chapter is open, while the handoff fields are kept for
        // reloading.
        openBookId = item.id; openChapter = 0; openHandoff = item.handoff; openHandoffChapter = item.handoffChapter; page = 1;
        screen(getString(R.string.app_name), this::backHome, null);
        // Assigned after screen(), which clears book.
        book = item;
        LinearLayout headingRow = horizontal();
        headingRow.setGravity(Gravity.CENTER_VERTICAL);
        Cover cover = new Cover(this, item.id);
        headingRow.addView(cover, new LinearLayout.LayoutParams(dp(96), dp(131)));
        LinearLayout details = column();
        details.setPadding(dp(16), 0, 0, 0);
        headingRow.addView(details, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        details.addView(text(item.genre, 13, GREEN, true, false));
        add(details, text(item.title, 29, INK, true, true), 5);
        add(details, text(item.author, 14, MUTED, false, false), 7);
        add(content, headingRow, 4);
        add(content, text(item.description, 16, INK, false, false), 17);
        add(content, text(getString(R.string.chapter_count, item.chapterCount, item.freeChapters), 13, MUTED, false, false), 9);
        add(content, text(serialInfo(item), 13, MUTED, false, false), 5);
        int saved = state.chapter(item.id);
        Api.Chapter stored = item.chapter(saved);
        boolean hasStored = stored != null && stored.readable;
        // The saved chapter counts as unavailable when one was saved (above 0) but it is missing
        // or locked now.
        boolean unavailable = saved > 0 && !hasStored;
        if (unavailable) add(content, text(getString(R.string.previous_chapter_unavailable, saved), 14, MUTED, false, false), 9);
        // Resumes the saved chapter if readable; if it is unavailable, falls back to
        // earlierChapter; with nothing saved, offers the first readable chapter as a sample. A
        // null result means there is no readable chapter at all.
        Api.Chapter destination = hasStored ? stored : unavailable ? earlierChapter(item, saved) : item.firstReadable();
        if (destination == null) add(content, text(getString(R.string.no_sample), 15, MUTED, false, false), 14);
        else add(content, action(unavailable ? getString(R.string.resume_available, destination.number) : getString(hasStored ? R.string.resume : R.string.sample), true, () -> openChapter(item, destination)), 17);
        // Test-only books get a note instead of a shelf button.
        if (item.testOnly) add(content, text(getString(R.string.trial_reading), 14, MUTED, false, false), 9);
        else {
            TextView save = action(getString(state.onShelf(item.id) ? R.string.remove : R.string.save), false, null);
            save.setOnClickListener(view -> {
                // Reads the shelf state again on each tap instead of capturing it, so repeated
                // taps keep toggling correctly.
                boolean next = !state.onShelf(item.id);
                state.setOnShelf(item.id, next);
                // Shelf changes sync only for signed-in readers, through the debounce.
                if (state.session() != null) scheduleSync();
                save.setText(getString(next ? R.string.remove : R.string.save));
                save.announceForAccessibility(getString(next ? R.string.saved : R.string.save));
            });
            add(content, save, 7);
        }
        // Each pack shows its range, price and ownership; only packs not yet owned get a buy
        // button.
        for (Api.Pack pack : item.packs) {
            String status = getString(pack.owned ? R.string.purchase_paid : R.string.purchase_test);
            add(content, text(packLabel(pack) + " · " + status, 14, MUTED, false, false), 14);
            if (!pack.owned) add(content, action(getString(R.string.purchase_buy_pack), false, () -> startPackOrder(pack)), 6);
        }
        add(content, text(getString(R.string.toc), 25, INK, true, true), 24);
        showChapterList(item);
    }

    private void showChapterList(Api.Book item) {
        // The details column is taken out of the scroll view and becomes a non-clickable header of
        // the list, so details and chapters scroll as one list.
        scroll.removeView(content);
        root.removeView(scroll);
        // Bottom padding drops from 28 dp, since the list rows follow directly below.
        content.setPadding(dp(20), dp(10), dp(20), dp(9));
        ListView chapters = new ListView(this);
        chapters.setDivider(new ColorDrawable(LINE));
        chapters.setDividerHeight(dp(1));
        chapters.setFooterDividersEnabled(false);
        chapters.setCacheColorHint(Color.TRANSPARENT);
        chapters.addHeaderView(content, null, false);
        BaseAdapter adapter = new BaseAdapter() {
            @Override public int getCount() { return item.chapters.size(); }
            // With newest-first order, index 0 maps to the last element of item.chapters;
            // everything else in the adapter goes through this mapping.
            @Override public Api.Chapter getItem(int index) { return item.chapters.get(state.newestFirst() ? getCount() - 1 - index : index); }
            // The row id is the chapter number, which is stable across both orderings; the click
            // handler looks the chapter up by that id.
            @Override public long getItemId(int index) { return getItem(index).number; }
            @Override public boolean hasStableIds() { return true; }
            // Locked chapters stay visible but cannot be clicked, which is why areAllItemsEnabled
            // reports false.
            @Override public boolean isEnabled(int index) { return getItem(index).readable; }
            @Override public boolean areAllItemsEnabled() { return false; }
            @Override public View getView(int index, View reused, ViewGroup parent) {
                Api.Chapter current = getItem(index);
                // Reuses a recycled TextView when one is offered; every property that varies per
                // row is reset below.
                TextView row = reused instanceof TextView ? (TextView) reused : text("", 15, INK, false, false);
                String label = getString(R.string.chapter_number, current.number) + " · " + current.title;
                if (!current.readable) label += "\n" + getString(R.string.locked);
                row.setText(label);
                row.setTextColor(current.readable ? INK : MUTED);
                // Highlights the chapter saved as the reading place for this book.
                boolean selected = current.number == state.chapter(item.id);
                row.setBackgroundColor(selected ? 0xFFDDE8DF : Color.TRANSPARENT);
                row.setSelected(selected);
                row.setGravity(Gravity.CENTER_VERTICAL);
                row.setMinHeight(dp(50));
                row.setPadding(dp(20), dp(8), dp(20), dp(8));
                return row;
            }
        };
        chapters.setAdapter(adapter);
        chapters.setOnItemClickListener((parent, view, index, id) -> {
            Api.Chapter current = item.chapter((int) id);
            if (current != null && current.readable) openChapter(item, current);
        });
        root.addView(chapters, 1, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        TextView direction = action(getString(state.newestFirst() ? R.string.toc_newest : R.string.toc_earliest), false, null);
        direction.setOnClickListener(view -> {
            boolean newest = state.newestFirst();
            state.setNewestFirst(!newest);
            direction.setText(getString(!newest ? R.string.toc_newest : R.string.toc_earliest));
            adapter.notifyDataSetChanged();
            // Position 0 is the details header, so 1 jumps to the first chapter row in the new
            // order.
            chapters.setSelection(1);
        });
        addFooterPair(direction, action(getString(R.string.toc_jump), false, () -> jumpToChapter(item, chapters)));
    }

    private void jumpToChapter(Api.Book item, ListView chapters) {
        EditText input = new EditText(this);
        input.setSingleLine();
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        input.setImeOptions(EditorInfo.IME_ACTION_GO);
        input.setHint(getString(R.string.toc_range, item.chapterCount));
        LinearLayout form = column();
        form.setPadding(dp(22), 0, dp(22), 0);
        form.addView(input);
        // Hidden until a number fails lookup; the polite live region makes screen readers announce
        // it when it appears.
        TextView error = text(getString(R.string.toc_invalid, item.chapterCount), 13, 0xFF962B20, false, false);
        error.setVisibility(View.GONE);
        error.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        add(form, error, 4);
        AlertDialog dialog = new AlertDialog.Builder(this)
            .setTitle(R.string.toc_jump)
            .setView(form)
            .setNegativeButton(R.string.cancel, null)
            .setPositiveButton(R.string.toc_go, null)
            .create();
        dialog.setOnShowListener(ignored -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
            int number;
            // Non-numeric or empty input becomes 0 and goes through the same lookup and error path
            // as any other number.
            try { number = Integer.parseInt(input.getText().toString()); } catch (NumberFormatException notNumeric) { number = 0; }
            if (item.chapter(number) == null) { error.setVisibility(View.VISIBLE); return; }
            // Position 0 is the list header, so chapter positions start at 1.
            int position = state.newestFirst() ? item.chapterCount - number + 1 : number;
            dialog.dismiss();
            chapters.setSelection(position);
            Api.Chapter current = item.chapter(number);
            chapters.announceForAccessibility(getString(R.string.chapter_number, number) + " · " + current.title);
        }));
        input.setOnEditorActionListener((field, action, event) -> {
            if (action != EditorInfo.IME_ACTION_GO) return false;
            // The keyboard's Go key runs the same validation as the dialog button.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            return true;
        });
        dialog.show();
    }

    private void openChapter(Api.Book item, Api.Chapter requested) {
        // The frame is drawn first, so the header and status show while the body text loads; a
        // failed load retries through openDetails for the same chapter.
        readerFrame(item, requested);
        waiting();
        load(() -> api.body(item, requested), body -> displayChapter(item, requested, body), () -> openDetails(item.id, requested.number, item.handoff, item.handoffChapter));
    }

    private void readerFrame(Api.Book item, Api.Chapter requested) {
        openBookId = item.id;
        // Recorded so a recreation while in the reader reopens this chapter, together with its
        // handoff.
        openChapter = requested.number;
        openHandoff = item.handoff;
        openHandoffChapter = item.handoffChapter;
        page = 2;
        screen(getString(R.string.toc), () -> refreshDetails(item),
            getString(R.string.chapter_sequence, requested.number, item.chapterCount));
        // Assigned after screen(), which clears book and chapter.
        book = item;
    }

    private void displayChapter(Api.Book item, Api.Chapter requested, String body) {
        // Resetting viewportRecorded makes the first remember() in this chapter write its place
        // even if the numbers match the previous chapter's.
        content.removeAllViews(); viewportRecorded = false; chapter = requested;
        // The settings dialog receives the body already loaded, so applying new settings redraws
        // without refetching.
        TextView settings = action("Aa", false, () -> showReaderSettings(item, requested, body));
        settings.setContentDescription(getString(R.string.reader_settings));
        LinearLayout.LayoutParams settingsLayout = new LinearLayout.LayoutParams(dp(54), LinearLayout.LayoutParams.WRAP_CONTENT);
        settingsLayout.leftMargin = dp(10);
        header.addView(settings, settingsLayout);
        String number = getString(R.string.chapter_number, requested.number);
        if (item.testOnly) number += " · " + getString(R.string.trial_reading);
        add(content, text(number, 13, accentColor(), true, false), 7);
        TextView heading = text(requested.title, 31, readerInk(), true, true);
        markHeading(heading);
        add(content, heading, 7);
        // Body text size comes from the stored font size in sp.
        TextView reading = text(body, state.fontSize(), readerInk(), false, true);
        reading.setTextIsSelectable(true);
        reading.setLineSpacing(dp(5), 1.08f);
        reading.setBreakStrategy(Layout.BREAK_STRATEGY_HIGH_QUALITY);
        add(content, reading, 15);
        bodyView = reading;
        LinearLayout navigation = horizontal();
        // Buttons are shown only for readable neighbours; a locked next chapter gets a note, and a
        // missing next chapter gets an end-of-trial or to-be-continued note, depending on the
        // book.
        Api.Chapter previous = item.chapter(requested.number - 1), next = item.chapter(requested.number + 1);
        if (previous != null && previous.readable) navigation.addView(action(getString(R.string.previous), false, () -> openChapter(item, previous)));
        if (next != null && next.readable) navigation.addView(action(getString(R.string.next), true, () -> openChapter(item, next)));
        if (navigation.getChildCount() > 0) add(content, navigation, 20);
        if (next != null && !next.readable) add(content, text(getString(R.string.next_locked), 14, mutedColor(), false, false), 18);
        if (item.testOnly && next == null) add(content, text(getString(R.string.trial_end), 14, mutedColor(), false, false), 18);
        if (!item.testOnly && !item.complete && next == null) add(content, text(getString(R.string.serial_to_continue), 14, mutedColor(), false, false), 18);
        ScrollView reader = scroll;
        // Set before the scroll listener is attached, so scrolling caused by the restore is not
        // saved as a new place.
        restoring = true;
        reader.setOnScrollChangeListener((view, x, y, oldX, oldY) -> {
            if (restoring) return;
            // Debounce: the place is saved 120 ms after scrolling stops.
            ui.removeCallbacks(savePlace);
            ui.postDelayed(savePlace, 120);
        });
        // Restore the saved reading position once the body text has been laid out.
        reading.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Waits for a real layout with a positive height, then removes itself so the
                // restore runs only once.
                if (reading.getLayout() == null || bottom <= top) return;
                reading.removeOnLayoutChangeListener(this);
                reader.post(() -> {
                    // Aborts if a newer screen replaced this scroll view or body between the
                    // layout and the post.
                    if (reader != scroll || bodyView != reading) return;
                    Layout textLayout = reading.getLayout();
                    // A stored place is a character offset at the start of a line plus a pixel
                    // offset within that line; a negative offset with character 0 means the view
                    // was above the body, over the heading.
                    int character = state.character(item.id, requested.id), lineOffset = state.lineOffset(item.id, requested.id);
                    if (character == 0 && lineOffset < 0) {
                        // Example: character 0 with offset -40 scrolls to 40 px above the body's
                        // top, but never above 0.
                        reader.scrollTo(0, Math.max(0, reading.getTop() + lineOffset));
                    } else if (character > 0 || lineOffset > 0) {
                        // Clamps the character to the current text and the offset to the current
                        // line height, since a changed font size changes line geometry; for
                        // example, offset 30 on a 25 px line becomes 24.
                        int safeCharacter = Math.min(character, reading.length());
                        int line = textLayout.getLineForOffset(safeCharacter);
                        int lineHeight = textLayout.getLineBottom(line) - textLayout.getLineTop(line);
                        int safeOffset = Math.min(lineOffset, lineHeight - 1);
                        reader.scrollTo(0, reading.getTop() + textLayout.getLineTop(line) + safeOffset);
                    }
                    // Keeps the restored values and scroll Y so remember() repeats them exactly
                    // while the reader has not moved.
                    if (character > 0 || lineOffset > 0) {
                        restoredY = reader.getScrollY();
                        restoredCharacter = character;
                        restoredLineOffset = lineOffset;
                    }
                    restoring = false;
                    // Writes the place as soon as restoring ends, which also records a first visit
                    // with no stored place.
                    remember();
                    // The handoff is reported a frame after the restore, and only if the same
                    // chapter is still shown; onDestroy doesn't drop this callback.
                    if (item.handoff != null && requested.number == item.handoffChapter) reader.postOnAnimation(() -> {
                        if (reader == scroll && bodyView == reading && !isDestroyed()) reportHandoff(item.handoff, requested.number);
                    });
                });
            }
        });
    }

    private void reportHandoff(String code, int chapterNumber) {
        // Set.add returns false for a code already reported, so each code is reported at most once
        // per activity.
        if (!reportedHandoffs.add(code)) return;
        network.execute(() -> {
            try {
                api.recordHandoffResume(code, chapterNumber);
            } catch (Exception error) {
                // The code is removed on the main thread, where it was added, so a later open can
                // report it again.
                ui.post(() -> reportedHandoffs.remove(code));
            }
        });
    }

    private void remember() {
        if (restoring || book == null || chapter == null || bodyView == null || bodyView.getLayout() == null) return;
        // While still at the restored scroll position, keep the exact restored place.
        if (scroll.getScrollY() == restoredY) {
            recordViewport(restoredCharacter, restoredLineOffset);
            return;
        }
        // Once the reader has moved away from the restored position, it is no longer kept.
        restoredY = -1;
        Layout textLayout = bodyView.getLayout();
        // Clamped to the last pixel of the text so scrolling past the body still resolves to its
        // last line.
        int visibleY = Math.min(textLayout.getHeight() - 1, scroll.getScrollY() - bodyView.getTop());
        int line = textLayout.getLineForVertical(Math.max(0, visibleY));
        recordViewport(textLayout.getLineStart(line), visibleY - textLayout.getLineTop(line));
    }

    private void recordViewport(int character, int offset) {
        // Writes only when the place differs from the last one recorded for this chapter; a sync
        // is scheduled only when state.save returns true.
        if (!viewportRecorded || recordedCharacter != character || recordedLineOffset != offset) {
            viewportRecorded = true;
            recordedCharacter = character;
            recordedLineOffset = offset;
            if (state.save(book, chapter, character, offset)) scheduleSync();
        }
    }

    private void showReaderSettings(Api.Book item, Api.Chapter requested, String body) {
        // The dialog theme follows the reader's night setting, so the controls match the page
        // beneath.
        int theme = darkReader ? android.R.style.Theme_Material_Dialog_Alert
            : android.R.style.Theme_Material_Light_Dialog_Alert;
        ContextThemeWrapper materialThemedContext = new ContextThemeWrapper(this, theme);
        LinearLayout form = new LinearLayout(materialThemedContext);
        form.setOrientation(LinearLayout.VERTICAL);
        form.setPadding(dp(22), dp(8), dp(22), dp(6));
        TextView label = text(getString(R.string.reader_font), 15, readerInk(), true, false);
        form.addView(label);
        RadioGroup sizes = new RadioGroup(materialThemedContext);
        // Only these four sizes are offered; the stored size is pre-checked when it equals one of
        // them.
        for (int candidate : new int[]{17, 19, 23, 27}) {
            RadioButton option = new RadioButton(materialThemedContext);
            option.setId(View.generateViewId());
            option.setTag(candidate);
            option.setText(String.valueOf(candidate));
            option.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            option.setMinHeight(dp(42));
            sizes.addView(option);
            if (candidate == state.fontSize()) sizes.check(option.getId());
        }
        form.addView(sizes);
        Switch night = new Switch(materialThemedContext);
        night.setText(R.string.reader_night);
        night.setChecked(state.night());
        night.setMinHeight(dp(48));
        form.addView(night);
        new AlertDialog.Builder(this, theme)
            .setTitle(R.string.reader_settings)
            .setView(form)
            .setNegativeButton(R.string.cancel, null)
            .setPositiveButton(R.string.apply, (dialog, which) -> {
                RadioButton selected = sizes.findViewById(sizes.getCheckedRadioButtonId());
                // The tag carries the size as an Integer; readerFrame calls screen(), which reads
                // the new night setting into darkReader before the chapter is drawn again.
                state.setAppearance((Integer) selected.getTag(), night.isChecked());
                readerFrame(item, requested);
                displayChapter(item, requested, body);
            })
            .show();
    }

    /**
     * Callers must set page before calling this, because darkReader and the back label depend on
     * it. It saves the place on the old screen, cancels its pending save, invalidates outstanding
     * loads and rebuilds the root, header, scroll and content views.
     */
    private void screen(String title, Runnable onBack, String status) {
        remember();
        ui.removeCallbacks(savePlace);
        request++;
        restoring = false;
        bodyView = null;
        book = null;
        chapter = null;
        restoredY = -1;
        // Night colours apply only on the reader page; every other page always uses the light
        // palette.
        darkReader = page == 2 && state.night();
        int paper = darkReader ? NIGHT_PAPER : PAPER;
        getWindow().setStatusBarColor(paper);
        getWindow().setNavigationBarColor(paper);
        View decorView = getWindow().getDecorView();
        // The light-bar flags are cleared first and set again only for light pages, giving dark
        // system icons on light bars and light icons on the night page.
        int visibility = decorView.getSystemUiVisibility()
            & ~(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        if (!darkReader) visibility |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
        decorView.setSystemUiVisibility(visibility);
        root = column();
        root.setFocusableInTouchMode(true);
        root.setBackgroundColor(paper);
        setContentView(root);
        // Pads the root by the system bars and display cutout on Android 11 and later, and by the
        // legacy system window insets on older versions.
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                Insets safeArea = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
                view.setPadding(safeArea.left, safeArea.top, safeArea.right, safeArea.bottom);
                return insets;
            }
            view.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
            return insets;
        });
        root.requestApplyInsets();
        header = horizontal();
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setPadding(dp(20), 0, dp(20), 0);
        root.addView(header, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // Screens with a back action show a chevron before a smaller title, and the title itself
        // acts as the back button.
        TextView heading = text(onBack == null ? title : "‹  " + title, onBack == null ? 25 : 18, accentColor(), true, true);
        heading.setGravity(Gravity.CENTER_VERTICAL);
        heading.setMinHeight(dp(52));
        header.addView(heading, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        if (onBack != null) {
            heading.setContentDescription(getString(page == 2 ? R.string.toc : R.string.back));
            heading.setOnClickListener(view -> onBack.run());
        }
        if (status != null) header.addView(text(status, 13, mutedColor(), false, false));
        scroll = new ScrollView(this);
        // fillViewport stretches short content to the full height of the scroll area.
        scroll.setFillViewport(true);
        scroll.setVerticalScrollBarEnabled(false);
        root.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        content = column();
        content.setPadding(dp(20), dp(10), dp(20), dp(28));
        scroll.addView(content);
        // Created here but attached to the root only when addFooterPair runs, so screens without a
        // footer have none.
        footer = horizontal();
        footer.setPadding(dp(12), dp(5), dp(12), dp(5));
    }

    /**
     * Appends a one-pixel separator and the footer after the scroll area, with the two buttons
     * sharing the width equally and an 8 dp gap between them.
     */
    private void addFooterPair(TextView left, TextView right) {
        View separator = new View(this);
        separator.setBackgroundColor(LINE);
        root.addView(separator, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(1)));
        root.addView(footer);
        footer.addView(left, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        LinearLayout.LayoutParams rightLayout = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        rightLayout.leftMargin = dp(8);
        footer.addView(right, rightLayout);
    }

    private void showTabs() {
        // The active tab is drawn as a primary button and marked selected, and tapping either tab
        // reloads home.
        TextView catalog = action(getString(R.string.catalog), !shelf, () -> showHome(false));
        TextView savedShelf = action(getString(R.string.shelf), shelf, () -> showHome(true));
        catalog.setSelected(!shelf);
        savedShelf.setSelected(shelf);
        addFooterPair(catalog, savedShelf);
    }

    private int readerInk() { return darkReader ? NIGHT_INK : INK; }

    private int mutedColor() { return darkReader ? NIGHT_MUTED : MUTED; }

    private int accentColor() { return darkReader ? NIGHT_ACCENT : GREEN; }

    /**
     * Adds a 16 dp spacer view below the heading.
     */
    private void heading(String value) {
        TextView screenHeading = text(value, 32, INK, true, true);
        markHeading(screenHeading);
        content.addView(screenHeading, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        content.addView(new View(this), new LinearLayout.LayoutParams(1, dp(16)));
    }

    /**
     * The loading text stays until the result handler or the error branch clears content.
     */
    private void waiting() {
        add(content, text(getString(R.string.loading), 16, mutedColor(), false, false), 10);
    }

    private interface Work<T> { T call() throws Exception; }
    private interface Result<T> { void show(T value); }

    /**
     * Captures the current generation before queuing the work. Errors map 403 to unavailable and
     * 404 to missing, or to the trial message while a handoff is open; every other failure is a
     * network error, shown with a retry button.
     */
    private <T> void load(Work<T> work, Result<T> result, Runnable retry) {
        // Results from a screen that has since been replaced are dropped.
        int current = request;
        network.execute(() -> {
            try {
                T value = work.call();
                ui.post(() -> {
                    if (current == request && !isDestroyed()) result.show(value);
                });
            } catch (Exception error) {
                // The status is read on the worker thread, so only an int is carried into the
                // posted block.
                int status = error instanceof Api.Failure ? ((Api.Failure) error).status : 0;
                ui.post(() -> {
                    if (current != request || isDestroyed()) return;
                    content.removeAllViews();
                    int message = status == 403
                        ? R.string.unavailable
                        : status == 404
                        ? openHandoff == null ? R.string.missing : R.string.trial_missing
                        : R.string.network_error;
                    add(content, text(getString(message), 16, mutedColor(), false, false), 10);
                    add(content, action(getString(R.string.retry), false, retry), 12);
                });
            }
        });
    }

    private LinearLayout column() {
        LinearLayout value = new LinearLayout(this);
        value.setOrientation(LinearLayout.VERTICAL);
        return value;
    }

    private LinearLayout horizontal() {
        LinearLayout value = new LinearLayout(this);
        value.setOrientation(LinearLayout.HORIZONTAL);
        return value;
    }

    /**
     * Every child added this way fills the parent's width, with the given top margin converted
     * from dp.
     */
    private void add(LinearLayout parent, View child, int topDp) {
        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layout.topMargin = dp(topDp);
        parent.addView(child, layout);
    }

    private TextView text(String value, int sp, int color, boolean bold, boolean serif) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        view.setTextColor(color);
        view.setTypeface(Typeface.create(serif ? "serif" : "sans-serif", bold ? Typeface.BOLD : Typeface.NORMAL));
        // Font padding is turned off so the margins passed to add() set the visible spacing.
        view.setIncludeFontPadding(false);
        return view;
    }

    private void markHeading(TextView view) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) view.setAccessibilityHeading(true);
    }

    private TextView action(String value, boolean primary, Runnable onClick) {
        // Primary buttons use white text on green in the light palette; in night mode every button
        // uses the accent colour on the night panel.
        TextView button = text(value, 14, primary && !darkReader ? Color.WHITE : accentColor(), true, false);
        button.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                // Reports the TextView to accessibility services as a Button.
                info.setClassName(Button.class.getName());
            }
        });
        button.setGravity(Gravity.CENTER);
        button.setPadding(dp(11), dp(7), dp(11), dp(7));
        button.setMinHeight(dp(46));
        button.setBackground(touch(darkReader ? NIGHT_PANEL : primary ? GREEN : PANEL, darkReader ? NIGHT_LINE : primary ? GREEN : LINE, 12));
        if (onClick != null) button.setOnClickListener(view -> onClick.run());
        return button;
    }

    private GradientDrawable shape(int fill, int stroke, int radiusDp) {
        GradientDrawable value = new GradientDrawable();
        value.setColor(fill);
        value.setCornerRadius(dp(radiusDp));
        // A transparent stroke colour means no border at all.
        if (stroke != Color.TRANSPARENT) value.setStroke(dp(1), stroke);
        return value;
    }

    private RippleDrawable touch(int fill, int stroke, int radiusDp) {
        // The white mask keeps the ripple inside the rounded shape.
        return new RippleDrawable(ColorStateList.valueOf(0x224D8B73), shape(fill, stroke, radiusDp), shape(Color.WHITE, Color.TRANSPARENT, radiusDp));
    }

    private int dp(float value) {
        // Converts dp to pixels with the display density and rounds to the nearest pixel.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
