/*
 * Drives the main screen's web tabs under Robolectric. setUp registers a user, clears the server's
 * pending events and login point, and marks the update tutorial as seen, so a tab opens with
 * nothing over it. Each test then opens a tab through a footer button or a menu item, checks that
 * the page was loaded with the user's id and token, and asks the tab's WebViewClient whether
 * sample links stay in the WebView or leave as intents. Back is sent straight to the WebView's key
 * listener, and where it ends up differs by tab.
 */
package app.diary.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import jp.fentevia.curel.CurelApplication;
import jp.fentevia.curel.MainActivity;
import jp.fentevia.curel.R;
import jp.fentevia.curel.TestSupport;

/** The web tabs: each loads its page for the user and keeps or sends out links by its own rule. */
@RunWith(RobolectricTestRunner.class)
public class WebTabsTest {

    private Context context;
    /**
     * Registration answer; withUser reads userId and token from it, so it must hold both.
     */
    private JSONObject user;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        user = TestSupport.registerUser();
        // no event or login point dialog over the tabs, and no update tutorial
        while (!TestSupport.post(R.string.endpoint_event).isNull("eventId")) {
            continue;
        }
        TestSupport.post(R.string.endpoint_login_point);
        // commit() writes synchronously, so the value is stored before any test builds
        // MainActivity and reads it.
        context.getSharedPreferences(context.getString(R.string.shared_preference_name), Context.MODE_PRIVATE)
                .edit().putInt("updateTutorialVersion", CurelApplication.sVersion).commit();
    }

    /** The main screen on the tab of this footer button. */
    private static MainActivity openMain(int footerButton) {
        // setup() takes the activity through create, start and resume, so the footer buttons exist
        // before the click.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(footerButton).performClick();
        // Idling the main looper runs the fragment change the click posted, so contents() sees the
        // new tab.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Whatever fragment main_contents holds now; it changes after each tab or menu switch, so
     * callers read it again after each one.
     */
    private static Fragment contents(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.main_contents);
    }

    private static Fragment openMenu(MainActivity activity, int item) {
        // The shadow calls the activity's options-item handling directly, without opening a menu.
        shadowOf(activity).clickMenuItem(item);
        shadowOf(Looper.getMainLooper()).idle();
        return contents(activity);
    }

    private String withUser(int url) throws Exception {
        // For example, userId 7 and token "t" give the URL string followed by "?userId=7&token=t".
        return context.getString(url) + "?userId=" + user.getInt("userId") + "&token=" + user.getString("token");
    }

    /** Asserts the link goes out of the WebView with this action. */
    private static void assertSentOut(MainActivity activity, WebViewClient client, WebView webView, String url, String action) {
        // True means the WebView does not load the link itself; the intent checked next is the one
        // the client started in its place.
        assertTrue(client.shouldOverrideUrlLoading(webView, url));
        // getNextStartedActivity takes the oldest recorded intent, so each call checks exactly one
        // link, in the order they were sent.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(action, intent.getAction());
        assertEquals(url, intent.getDataString());
    }

    private static void pressBack(WebView webView) {
        // View has no public getter for its key listener, so it is read through the private
        // mListenerInfo and mOnKeyListener fields; this helper depends on those framework field
        // names.
        View.OnKeyListener listener = ReflectionHelpers.getField(ReflectionHelpers.getField(webView, "mListenerInfo"), "mOnKeyListener");
        // Only an up event is delivered, with no down before it.
        listener.onKey(webView, KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void curelInfoKeepsItsPagesAndSendsQuestionsCallsAndMailOut() throws Exception {
        MainActivity activity = openMain(R.id.btn_curel_info);
        WebView webView = contents(activity).getView().findViewById(R.id.web_view_curel_info);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        assertEquals(withUser(R.string.url_curel_info), shadowOf(webView).getLastLoadedUrl());

        String base = context.getString(R.string.url_curel_info);
        // The rule goes by path, not just host: "detail/" under the base stays inside while "q/"
        // under the same base is sent out.
        assertFalse(client.shouldOverrideUrlLoading(webView, base + "detail/"));
        assertSentOut(activity, client, webView, base + "q/", Intent.ACTION_VIEW);
        // A tel: link leaves as a dial intent and a mailto: link as a send-to intent.
        assertSentOut(activity, client, webView, "tel:0120000000", Intent.ACTION_DIAL);
        assertSentOut(activity, client, webView, "mailto:info@example.com", Intent.ACTION_SENDTO);
        TestSupport.assertNoAppToast(activity, client, webView, "market://details?id=com.example.app");

        pressBack(webView);
        // On this top-level tab, back finishes the whole activity.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void skinNavigationKeepsItsPagesAndBackReturnsToTheTab() throws Exception {
        MainActivity activity = openMain(R.id.btn_skin_weather);
        Fragment fragment = openMenu(activity, R.id.menu_skin_navigation);
        // Skin navigation uses the same WebView id as the Curel info tab.
        WebView webView = fragment.getView().findViewById(R.id.web_view_curel_info);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        assertEquals(withUser(R.string.url_skin_navigation), shadowOf(webView).getLastLoadedUrl());

        assertFalse(client.shouldOverrideUrlLoading(webView, context.getString(R.string.url_skin_navigation) + "detail/"));
        // The Curel info base URL, which stays inside its own tab, is sent out from here: each tab
        // keeps only pages under its own base.
        assertSentOut(activity, client, webView, context.getString(R.string.url_curel_info), Intent.ACTION_VIEW);
        TestSupport.assertNoAppToast(activity, client, webView, "market://details?id=com.example.app");

        pressBack(webView);
        // Back returns to SkinWeatherFragment, the tab whose menu opened this page, and the
        // activity stays alive.
        assertTrue(contents(activity) instanceof SkinWeatherFragment);
        assertFalse(activity.isFinishing());
    }

    /**
     * The four-argument onReceivedError used below is deprecated.
     */
    @SuppressWarnings("deprecation")
    @Test
    public void monthlyReportKeepsItsOwnPagesAndShowsRetryOnAFailedLoad() throws Exception {
        MainActivity activity = openMain(R.id.btn_skin_weather);
        View root = openMenu(activity, R.id.menu_monthly_report).getView();
        WebView webView = root.findViewById(R.id.web_view_monthly_report);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        String url = withUser(R.string.url_monthly_report);
        assertEquals(url, shadowOf(webView).getLastLoadedUrl());

        // A month path under the report URL stays in the WebView.
        assertFalse(client.shouldOverrideUrlLoading(webView, context.getString(R.string.url_monthly_report) + "2026/11/"));
        assertSentOut(activity, client, webView, "https://example.com/", Intent.ACTION_VIEW);
        TestSupport.assertNoAppToast(activity, client, webView, "market://details?id=com.example.app");

        // The error comes before onPageFinished, the order a WebView reports them in; the pane is
        // checked only after both.
        client.onReceivedError(webView, WebViewClient.ERROR_CONNECT, "offline", url);
        client.onPageFinished(webView, url);
        assertEquals(View.VISIBLE, root.findViewById(R.id.error_layout).getVisibility());
        assertEquals(View.GONE, webView.getVisibility());
        root.findViewById(R.id.btn_error_retry).performClick();
        // The shadow counts reload() calls; retry must cause exactly one.
        assertEquals(1, shadowOf(webView).getReloadInvocations());
    }
}
