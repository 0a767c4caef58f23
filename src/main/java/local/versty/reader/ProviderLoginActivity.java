/*
 * Signs the reader in through VK ID or Yandex ID, or links that provider to the signed-in account,
 * and reports the outcome as the activity result. onCreate reads the provider and the link flag
 * from the launching intent and refuses at once when that provider is switched off in
 * BuildSettings. Otherwise it shows a loading text, and a background thread asks Api.startSocial
 * for a request with a state, gets a code from the provider's SDK for that state, and hands both
 * to Api.finishSocial. Only the final setResult and finish run back on the main thread.
 */
package local.versty.reader;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import com.vk.id.VKID;
import com.yandex.authsdk.YandexAuthSdk;

import org.json.JSONObject;

/**
 * Signs in through VK ID or Yandex ID, or links the provider to the current account, and answers
 * MainActivity with the session or with the message to show.
 */
public final class ProviderLoginActivity extends Activity {
    private final Handler ui = new Handler(Looper.getMainLooper());

    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        String provider = getIntent().getStringExtra("provider");
        boolean link = getIntent().getBooleanExtra("link", false);
        // The link flag is echoed in every result, so the caller can tell a link answer from a
        // sign-in answer.
        Intent result = new Intent().putExtra("link", link);
        boolean vk = "vk".equals(provider);
        // Any provider other than "vk", including a missing extra, is handled as Yandex.
        if (vk ? !BuildSettings.VK_ENABLED : !BuildSettings.YANDEX_ENABLED) {
            setResult(RESULT_CANCELED, result.putExtra("message", R.string.social_unavailable));
            finish();
            return;
        }
        TextView loading = new TextView(this);
        loading.setText(R.string.loading);
        setContentView(loading);
        Api api = new Api();
        // The current session is read here on the UI thread and passed to both calls, so the
        // server can link the provider to it when asked.
        Api.Session current = new ReadingState(this).session();
        new Thread(() -> {
            int code = RESULT_CANCELED;
            try {
                JSONObject request = api.startSocial(provider, current);
                String state = request.getString("state");
                request.put("code", vk ? VKID.authorize(state) : YandexAuthSdk.authorize(state));
                Api.Session session = api.finishSocial(request, current);
                result.putExtra("accountId", session.accountId).putExtra("token", session.token)
                    .putExtra("email", session.email).putExtra("displayName", session.displayName);
                code = RESULT_OK;
            } catch (Exception error) {
                // Only an Api.Failure with status 401 maps to reader_expired; any other failure,
                // including SDK errors and JSON errors, maps to network_error.
                result.putExtra("message", error instanceof Api.Failure && ((Api.Failure) error).status == 401 ? R.string.reader_expired : R.string.network_error);
            }
            // The result code is copied into an effectively final local so the posted lambda can
            // capture it.
            int answer = code;
            // setResult and finish are posted to the main looper because this block runs on the
            // worker thread.
            ui.post(() -> {
                setResult(answer, result);
                finish();
            });
        }).start();
    }
}
