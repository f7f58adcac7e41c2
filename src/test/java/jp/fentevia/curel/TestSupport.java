package jp.fentevia.curel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.data.AppUtils;
import app.data.HttpRequester;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import server.StubServer;

/** Shared test helpers: the server stand-in, waiting for background loads, a registered user. */
public final class TestSupport {

    private TestSupport() {
    }

    /** Starts the server stand-in in this JVM (once) on the port the app's strings name. */
    public static void startServer() {
        StubServer.get();
    }

    /** Waits in real time (up to 10 s) for the condition, idling the main looper meanwhile. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.nanoTime() + 10_000_000_000L;
        while (System.nanoTime() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        assertTrue("timed out waiting", condition.getAsBoolean());
    }

    /** Asserts that a link no installed app opens stays on the screen and says so in a toast. */
    public static void assertNoAppToast(Activity activity, WebViewClient client, WebView webView, String url) {
        shadowOf(activity.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(webView, url));
        assertEquals(activity.getString(R.string.toast_msg_not_found_activity), ShadowToast.getTextOfLatestToast());
        shadowOf(activity.getApplication()).checkActivities(false);
    }

    /** The fragments of the given type that the activity's FragmentManager holds now. */
    public static <T> List<T> shown(FragmentActivity activity, Class<T> type) {
        List<T> shown = new ArrayList<>();
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                shown.add(type.cast(f));
            }
        }
        return shown;
    }

    /**
     * Creates a user on the stand-in through endpoint_user_create with the given extra parameters
     * (key, value pairs) and stores its userId and token where the app keeps them.
     */
    public static JSONObject registerUser(String... keyValues) throws Exception {
        startServer();
        Context context = RuntimeEnvironment.getApplication();
        HashMap<String, String> params = AppUtils.baseParams(context);
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            params.put(keyValues[i], keyValues[i + 1]);
        }
        JSONObject user = new JSONObject(
                HttpRequester.sendPost(context.getString(R.string.endpoint_user_create), params).getText());
        context.getSharedPreferences(context.getString(R.string.shared_preference_name), Context.MODE_PRIVATE)
                .edit()
                .putInt("userId", user.getInt("userId"))
                .putString("token", user.getString("token"))
                .putString("makeUserDt", AppUtils.formatDate(new java.util.Date(), "yyyy/MM/dd"))
                .commit();
        return user;
    }

    /** Posts params (plus the stored user) to an endpoint string of the app and returns the JSON answer. */
    public static JSONObject post(int endpoint, String... keyValues) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        HashMap<String, String> params = AppUtils.paramsWithUser(context);
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            params.put(keyValues[i], keyValues[i + 1]);
        }
        return new JSONObject(HttpRequester.sendPost(context.getString(endpoint), params).getText());
    }
}
