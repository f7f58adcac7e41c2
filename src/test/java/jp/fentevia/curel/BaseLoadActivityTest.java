/*
 * Runs BaseLoadActivity's loading paths against a JDK HttpServer on a free local port. Each test
 * sets the response status and body in volatile fields before loading. Host is a small subclass
 * that shows the error layout and records every successful response and request; its load can
 * start a second load from onSuccess. Tests then check preferences, the AlertDialog held by a
 * DialogFragment, the started intent, or the error pane's views to see which path ran. The paths
 * are success, a 403 token error, a 426 version error, no answer, and any other status.
 */
package jp.fentevia.curel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.loader.content.Loader;

import app.diary.chart.ApiResult;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** BaseLoadActivity's branches, against a local server that answers the status each test sets. */
@RunWith(RobolectricTestRunner.class)
public class BaseLoadActivityTest {

    /** A screen with the error pane, as the app's InContents screens have. */
    public static class Host extends BaseLoadActivity {
        /**
         * Filled only from onSuccess, in the order the answers arrive.
         */
        final List<JSONObject> answers = new ArrayList<>();
        final List<JSONObject> requests = new ArrayList<>();

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.error_layout);
        }

        void load(String url, DisplayMode mode, final boolean chain) {
            HashMap<String, String> params = new HashMap<>();
            // "n" is the number of answers when the call is made: 0 for the first load, and 1 for
            // the chained load, because onSuccess adds the answer before starting it.
            params.put("n", String.valueOf(answers.size()));
            loadData(params, new LoaderCallback(url, mode) {
                @Override
                protected void onSuccess(Loader<ApiResult> loader, JSONObject response, JSONObject request) {
                    answers.add(response);
                    requests.add(request);
                    if (chain) {
                        // The chained load passes false, so the chain stops after one more load.
                        load(url, DisplayMode.Dialog, false);
                    }
                }
            });
        }
    }

    private HttpServer server;
    /**
     * Volatile because the server's handler reads these on its own thread while tests write them
     * on the test thread.
     */
    private volatile int status = 200;
    private volatile String body = "{\"status\":\"success\",\"value\":1}";
    private String url;
    private Host host;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port; url reads it back from the bound address.
        startServer(0);
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/api";
        host = Robolectric.buildActivity(Host.class).setup().get();
    }

    @After
    public void tearDown() {
        // A delay of 0 stops the server without waiting for open exchanges.
        server.stop(0);
    }

    @Test
    public void successRunsOnSuccessAndAChainedLoad() {
        host.load(url, BaseLoadActivity.DisplayMode.InContents, true);
        TestSupport.waitFor(() -> host.answers.size() == 2);
        assertEquals(1, host.answers.get(0).optInt("value"));
        assertEquals("0", host.requests.get(0).optString("n"));
        assertEquals("1", host.requests.get(1).optString("n"));
    }

    @Test
    public void accessTokenErrorClearsPreferencesAndRestarts() {
        Context context = host.getApplicationContext();
        // userId is stored so the test can see the token error remove it.
        context.getSharedPreferences(context.getString(R.string.shared_preference_name), Context.MODE_PRIVATE)
                .edit().putInt("userId", 5).commit();
        status = 403;
        host.load(url, BaseLoadActivity.DisplayMode.InContents, false);
        AlertDialog dialog = waitForDialog();
        assertFalse(context.getSharedPreferences(context.getString(R.string.shared_preference_name), Context.MODE_PRIVATE)
                .contains("userId"));
        assertEquals(context.getString(R.string.err_msg_access_token_error), message(dialog));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Confirming the dialog starts StartActivity and finishes the host.
        assertEquals(StartActivity.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());
        assertTrue(host.isFinishing());
    }

    @Test
    public void appVersionErrorOpensTheStore() {
        status = 426;
        host.load(url, BaseLoadActivity.DisplayMode.Dialog, false);
        AlertDialog dialog = waitForDialog();
        assertEquals(host.getString(R.string.err_msg_app_version_error), message(dialog));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(host.getString(R.string.google_play_market), intent.getDataString());
        // A version error never reaches onSuccess.
        assertTrue(host.answers.isEmpty());
    }

    @Test
    public void appVersionErrorWithoutABodyStillOpensItsDialog() {
        status = 426;
        // An empty body makes the handler send no body at all.
        body = "";
        host.load(url, BaseLoadActivity.DisplayMode.Dialog, false);
        assertEquals(host.getString(R.string.err_msg_app_version_error), message(waitForDialog()));
    }

    @Test
    public void noAnswerShowsTheErrorPaneAndRetryLoadsAgain() throws Exception {
        // The server is stopped before the load, so the connection fails.
        server.stop(0);
        host.load(url, BaseLoadActivity.DisplayMode.InContents, false);
        View errorPane = host.findViewById(R.id.error_layout);
        TestSupport.waitFor(() -> errorPane.getVisibility() == View.VISIBLE);
        assertEquals(host.getString(R.string.err_msg_communication_failure),
                ((TextView) host.findViewById(R.id.text_error)).getText().toString());
        View retry = host.findViewById(R.id.btn_error_retry);
        assertEquals(View.VISIBLE, retry.getVisibility());

        // Restarting on the same port keeps url valid; the field now holds the new server, which
        // tearDown stops.
        startServer(server.getAddress().getPort());
        retry.performClick();
        TestSupport.waitFor(() -> host.answers.size() == 1);
        // A successful retry hides the error pane again.
        assertEquals(View.GONE, errorPane.getVisibility());
    }

    @Test
    public void otherStatusShowsTheSystemErrorWithoutRetry() {
        status = 500;
        host.load(url, BaseLoadActivity.DisplayMode.InContents, false);
        View errorPane = host.findViewById(R.id.error_layout);
        TestSupport.waitFor(() -> errorPane.getVisibility() == View.VISIBLE);
        assertEquals(host.getString(R.string.err_msg_system_error),
                ((TextView) host.findViewById(R.id.text_error)).getText().toString());
        // For this status the retry button stays hidden.
        assertEquals(View.GONE, host.findViewById(R.id.btn_error_retry).getVisibility());
    }

    private void startServer(int port) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // A length of -1 tells HttpServer there is no body; 0 would mean a chunked body of
            // unknown length.
            exchange.sendResponseHeaders(status, bytes.length > 0 ? bytes.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
    }

    private AlertDialog waitForDialog() {
        TestSupport.waitFor(() -> findDialog() != null);
        return findDialog();
    }

    /**
     * Returns the first DialogFragment whose dialog is an AlertDialog, or null while none is
     * shown, which is why waitForDialog polls it.
     */
    private AlertDialog findDialog() {
        for (Fragment fragment : host.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof DialogFragment && ((DialogFragment) fragment).getDialog() instanceof AlertDialog) {
                return (AlertDialog) ((DialogFragment) fragment).getDialog();
            }
        }
        return null;
    }

    private static String message(AlertDialog dialog) {
        // android.R.id.message is the AlertDialog's message view; the null check gives a clear
        // failure when the dialog has none.
        TextView text = dialog.findViewById(android.R.id.message);
        assertNotNull(text);
        return text.getText().toString();
    }
}
