/*
 * Drives MainActivity through the Screen helpers against the test server to check account flows.
 * These are email sign-in with empty and wrong credentials, claiming a handoff opened before
 * sign-in, and sync. They also cover account deletion after confirmation, sign-out with a valid
 * and an expired token, and VK ID sign-in and Yandex ID linking. Provider flows are completed by
 * hand, because the launched ProviderLoginActivity is only recorded and not run.
 */
package local.versty.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

public class AccountTest extends Screen {
    @Test
    public void emailSignInRefusesEmptyFieldsAndAWrongPasswordThenClaimsHandoffs() throws Exception {
        // A handoff to chapter 2 is opened while signed out; after sign-in the server library
        // lists that book on the shelf, showing the handoff was claimed.
        String code = SERVER.issueHandoff("pismo-izdaleka", 2);
        launch(new Intent(Intent.ACTION_VIEW, Uri.parse("versty://continue/" + code)));
        see("Ответ она писала");
        // Two backs leave the reader and the details for the home screen.
        activity.onBackPressed();
        activity.onBackPressed();
        click("Войти");
        // Confirming with both fields empty gives the same refusal as wrong credentials.
        confirm();
        see("Неверная почта или пароль.");
        field("Эл. почта").setText("anna@versty.local");
        field("Пароль").setText("sem-vyorst");
        // Clearing the error left by the first attempt makes the next check depend on the message
        // the wrong password brings.
        field("Пароль").setError(null);
        confirm();
        see("Неверная почта или пароль.");
        field("Пароль").setText("sem-verst");
        confirm();
        see("Аккаунт");
        // The server is queried directly, so the check does not depend on what the screen shows.
        JSONArray library = new Api().library(state().session());
        assertEquals("pismo-izdaleka", library.getJSONObject(0).getString("bookId"));
        assertTrue(library.getJSONObject(0).getBoolean("onShelf"));
    }

    @Test
    public void accountSyncsDeletesAfterConfirmingAndSignsOut() throws Exception {
        signIn();
        launch();
        click("Аккаунт");
        see("Анна Полевая");
        click("Синхронизировать");
        toast("Синхронизировано");
        click("Аккаунт");
        click("Удалить аккаунт");
        see("Аккаунт, полка и покупки будут удалены с сервера.");
        confirm();
        toast("Аккаунт удалён");
        see("Войти");
        assertNull(state().session());
        // After the reset the same credentials sign in again, letting the test go on to the
        // sign-out path.
        SERVER.reset();
        signIn();
        // Recreating the activity makes it read the newly stored session.
        controller.recreate();
        activity = controller.get();
        click("Аккаунт");
        click("Выйти");
        see("Войти");
        assertNull(state().session());
        assertTrue(SERVER.requests().contains("POST /reader/logout"));
    }

    @Test
    public void anExpiredTokenShowsTheExpiredSessionTextAndStillSignsOut() {
        // The server refuses the token "expired", which yields the 401 and its expired-session
        // toast, yet sign-out still clears the local session.
        state().setSession(new Api.Session("reader-anna", "anna@versty.local", "expired", "Анна Полевая"));
        launch();
        click("Аккаунт");
        click("Синхронизировать");
        toast("Сеанс истёк, войдите снова.");
        click("Аккаунт");
        click("Выйти");
        see("Войти");
        assertNull(state().session());
    }

    /** Runs the provider sign-in that MainActivity started and hands its result back. */
    private void providerSignIn() {
        // The provider activity is only recorded by Robolectric, so the helper builds it from the
        // recorded intent and sets it up.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        ActivityController<ProviderLoginActivity> provider = Robolectric.buildActivity(ProviderLoginActivity.class, started.intent).setup();
        // The provider activity finishes only after its worker thread posts back, so the helper
        // waits for that.
        until(() -> provider.get().isFinishing());
        // Delivers the provider's code and intent as MainActivity's onActivityResult would receive
        // them.
        shadowOf(activity).receiveResult(started.intent, shadowOf(provider.get()).getResultCode(), shadowOf(provider.get()).getResultIntent());
    }

    @Test
    public void vkIdSignsIn() {
        launch();
        click("Войти");
        click("Войти через VK ID");
        providerSignIn();
        see("Аккаунт");
        assertEquals("Михаил Озёрный", state().session().displayName);
    }

    @Test
    public void yandexIdLinksToTheCurrentAccount() throws Exception {
        Api.Session session = signIn();
        launch();
        click("Аккаунт");
        click("Привязать Yandex ID");
        providerSignIn();
        toast("Вход привязан к аккаунту");
        // Linking keeps the signed-in account instead of switching to the provider's own account.
        assertEquals(session.accountId, state().session().accountId);
    }
}
