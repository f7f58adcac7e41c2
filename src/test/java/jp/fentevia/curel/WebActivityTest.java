/*
 * Starts each web page activity with a given URL or extras and checks it through the WebView's
 * shadow and WebViewClient. The helpers build the activity from a values bundle and read back the
 * URL it loaded, which for some screens is the page plus the registered user's userId and token.
 * The tests call the client's callbacks by hand to play out link taps, a failed load followed by a
 * retry, and key presses.
 */
package jp.fentevia.curel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.diary.chart.AnnounceEvent;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

/** The web page screens: the page each loads, which links stay, the error pane on a failed load, and Back. */
@RunWith(RobolectricTestRunner.class)
public class WebActivityTest {

    /**
     * The user registered in setUp; withUser reads its userId and token.
     */
    private JSONObject user;

    @Before
    public void setUp() throws Exception {
        user = TestSupport.registerUser();
    }

    /**
     * Builds a BaseLoadActivity subclass with the page passed as "url" inside the values bundle.
     */
    private static <T extends BaseLoadActivity> T open(Class<T> type, String url) {
        Bundle values = new Bundle();
        values.putString("url", url);
        Intent intent = new Intent().putExtra("values", values);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * With values null the intent has no extras at all, as HelpActivity needs none; returns the
     * URL the WebView loaded last.
     */
    private static String loaded(Class<? extends BaseLoadActivity> type, Bundle values) {
        Intent intent = values == null ? new Intent() : new Intent().putExtra("values", values);
        BaseLoadActivity activity = Robolectric.buildActivity(type, intent).setup().get();
        return shadowOf((WebView) activity.findViewById(R.id.web_view)).getLastLoadedUrl();
    }

    private String withUser(String url) throws Exception {
        return url + "?userId=" + user.getInt("userId") + "&token=" + user.getString("token");
    }

    @Test
    public void eventPresentAndHelpScreensLoadTheirPageWithTheUser() throws Exception {
        // Each screen takes its page from somewhere else: AnnounceEventActivity from the event's
        // URL, ApplyPresentActivity from dispurl, and HelpActivity from the url_help string; all
        // append the user.
        String page = "http://127.0.0.1:18080/web/event/";
        AnnounceEvent event = new AnnounceEvent();
        event.setEventId(1);
        event.setEventUrl(page);
        Bundle values = new Bundle();
        values.putSerializable("keyAnnounceEvent", event);
        assertEquals(withUser(page), loaded(AnnounceEventActivity.class, values));
        values = new Bundle();
        values.putSerializable("dispurl", page);
        assertEquals(withUser(page), loaded(ApplyPresentActivity.class, values));
        assertEquals(withUser(RuntimeEnvironment.getApplication().getString(R.string.url_help)), loaded(HelpActivity.class, null));
    }

    @Test
    public void pagesUnderSkinNavigationStayOthersGoToTheBrowser() {
        String base = "http://127.0.0.1:18080/web/skin_navigation/";
        AreaSegmentWebActivity activity = open(AreaSegmentWebActivity.class, base + "area/");
        WebView webView = activity.findViewById(R.id.web_view);
        WebViewClient client = shadowOf(webView).getWebViewClient();

        // A link under skin_navigation returns false, so the WebView loads it in place and no
        // activity starts.
        assertFalse(client.shouldOverrideUrlLoading(webView, base + "detail/"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Any other link returns true and goes to an ACTION_VIEW intent carrying the same URL.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://example.com/"));
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://example.com/", browser.getDataString());
    }

    @Test
    public void outsideLinkWithNoAppToOpenItShowsAToast() {
        // Both activity types must treat a link with no handling app the same way.
        for (Class<? extends BaseLoadActivity> type : Arrays.asList(CareWebActivity.class, AreaSegmentWebActivity.class)) {
            BaseLoadActivity activity = open(type, "http://127.0.0.1:18080/web/skin_navigation/care/");
            WebView webView = activity.findViewById(R.id.web_view);
            TestSupport.assertNoAppToast(activity, shadowOf(webView).getWebViewClient(), webView, "nosuchapp:page");
        }
    }

    /**
     * The int-code overload of onReceivedError is deprecated in the platform.
     */
    @SuppressWarnings("deprecation")
    @Test
    public void failedLoadShowsTheErrorPaneAndRetryReloads() {
        CareWebActivity activity = open(CareWebActivity.class, "http://127.0.0.1:18080/web/skin_navigation/care/");
        WebView webView = activity.findViewById(R.id.web_view);
        ShadowWebView shadow = shadowOf(webView);

        // The error arrives before onPageFinished; the pane is shown once the page finishes with
        // an error pending.
        shadow.getWebViewClient().onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "offline", shadow.getLastLoadedUrl());
        shadow.getWebViewClient().onPageFinished(webView, shadow.getLastLoadedUrl());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.error_layout).getVisibility());
        assertEquals(View.GONE, webView.getVisibility());

        // Retry asks the WebView to reload exactly once.
        activity.findViewById(R.id.btn_error_retry).performClick();
        assertEquals(1, shadow.getReloadInvocations());
        // the reloaded page arrives
        shadow.getWebViewClient().onPageStarted(webView, shadow.getLastLoadedUrl(), null);
        shadow.getWebViewClient().onPageFinished(webView, shadow.getLastLoadedUrl());
        assertEquals(View.GONE, activity.findViewById(R.id.error_layout).getVisibility());
        assertEquals(View.VISIBLE, webView.getVisibility());
    }

    @Test
    public void onlyBackReturnsToTheDiaryGraph() {
        SeasonPushWebActivity activity = open(SeasonPushWebActivity.class, "http://127.0.0.1:18080/web/season/");

        // A key other than Back neither finishes the screen nor starts another.
        activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertFalse(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Back finishes the screen and opens MainActivity on the diary graph.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
        Intent main = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals(MainActivity.DisplayType.DiaryGraph, main.getBundleExtra("values").getSerializable("displayType"));
    }
}
