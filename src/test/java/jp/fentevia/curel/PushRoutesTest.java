/*
 * Robolectric tests of push routing. Each test builds a Bundle of string extras, hands it to
 * GrowthPush's receive, and checks which activity is started and, for web screens, the URL its
 * WebView loads. The extra's key picks the target: weatherfb, season_url, birthday_url, remind_url
 * or area_url. When a screen is in the foreground, a push carrying "message" goes through
 * AlertActivity's dialog first. lastStarted drains the application's started-activity queue, so
 * each call sees only the starts made since the previous call.
 */
package jp.fentevia.curel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.growthpush.GrowthPush;
import com.growthpush.view.AlertActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** A received push opens the screen CurelApplication's handler routes it to. */
@RunWith(RobolectricTestRunner.class)
public class PushRoutesTest {

    /**
     * This is the page URL several tests push, on the loopback address at port 18080.
     */
    private static final String PAGE = "http://127.0.0.1:18080/web/push/";

    private Application app;
    private JSONObject user;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // A new user is registered for every test; withUser reads its id and token.
        user = TestSupport.registerUser();
    }

    /** Delivers a push with these extras through the push SDK stand-in; returns the last screen started. */
    private Intent push(String... keyValues) {
        Bundle extras = new Bundle();
        // Extras are read as key/value pairs, and with an odd count the last key has no partner
        // and is skipped, because i + 1 must stay inside the array.
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            extras.putString(keyValues[i], keyValues[i + 1]);
        }
        GrowthPush.getInstance().receive(app, extras);
        return lastStarted();
    }

    /** The screen started, leaving out the launcher that the SDK's default callback also opens. */
    private Intent lastStarted() {
        // receive may post work, so the looper is drained before the queue is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent found = null;
        // Draining keeps only the last intent that does not target StartActivity; earlier ones are
        // discarded and the queue is left empty.
        for (Intent next = shadowOf(app).getNextStartedActivity(); next != null; next = shadowOf(app).getNextStartedActivity()) {
            if (!StartActivity.class.getName().equals(next.getComponent().getClassName())) {
                found = next;
            }
        }
        // Null when nothing but StartActivity was started.
        return found;
    }

    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        // Checking the target class before building means a wrong route fails here with both class
        // names, not somewhere inside setup.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static String loadedUrl(Activity activity) {
        // Robolectric's WebView shadow records the last URL passed to loadUrl.
        return shadowOf((WebView) activity.findViewById(R.id.web_view)).getLastLoadedUrl();
    }

    private String withUser(String url) throws Exception {
        // Example: for userId 5 and token "t", the result is url + "?userId=5&token=t".
        return url + "?userId=" + user.getInt("userId") + "&token=" + user.getString("token");
    }

    @Test
    public void weatherAlertOpensTheSkinWeatherTab() {
        // Setting up the alert screen is what launches MainActivity, so lastStarted is read after
        // open returns.
        WeatherAlertActivity alert = open(WeatherAlertActivity.class, push("weatherfb", "1"));
        Intent main = lastStarted();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // The tab is chosen by a DisplayType stored in the "values" bundle.
        assertEquals(MainActivity.DisplayType.SkinWeather, main.getBundleExtra("values").getSerializable("displayType"));
        assertTrue(alert.isFinishing());
    }

    @Test
    public void seasonPushOpensItsPageWithTheUser() throws Exception {
        assertEquals(withUser(PAGE), loadedUrl(open(SeasonPushWebActivity.class, push("season_url", PAGE))));
    }

    @Test
    public void birthdayPushOpensTheDiaryGraphWithTheSampleUrl() {
        // A birthday push opens no web screen of its own; MainActivity gets the URL unchanged,
        // with no user parameters.
        Intent main = push("birthday_url", PAGE);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        Bundle values = main.getBundleExtra("values");
        assertEquals(MainActivity.DisplayType.DiaryGraph, values.getSerializable("displayType"));
        assertEquals(PAGE, values.getString("birthdayUrl"));
    }

    @Test
    public void remindPushAddsTheUserOnlyForItsOwnHost() throws Exception {
        // A URL on the host the app takes as its own navigation address.
        String own = app.getString(R.string.url_skin_navigation) + "care/";
        Intent intent = push("remind_url", own);
        assertEquals(CareWebActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<CareWebActivity> care = Robolectric.buildActivity(CareWebActivity.class, intent).setup();
        assertEquals(withUser(own), loadedUrl(care.get()));
        // Stopping the care screen leaves nothing in the foreground, so the second push is routed
        // directly rather than through AlertActivity, as the foreground test below shows.
        care.pause().stop();
        // This is the same port under a different host name, so the URL must be loaded without the
        // user parameters.
        String other = "http://localhost:18080/web/care/";
        assertEquals(other, loadedUrl(open(CareWebActivity.class, push("remind_url", other))));
    }

    @Test
    public void areaPushOpensItsPageWithTheUser() throws Exception {
        assertEquals(withUser(PAGE), loadedUrl(open(AreaSegmentWebActivity.class, push("area_url", PAGE))));
    }

    @Test
    public void inTheForegroundTheDialogOpensThePushOnOkOnly() {
        // A resumed HelpActivity puts the app in the foreground; the following lastStarted call
        // clears whatever that setup started.
        Robolectric.buildActivity(HelpActivity.class).setup();
        lastStarted();

        // In the foreground, a push with a message opens AlertActivity instead of its target.
        AlertActivity cancelled = open(AlertActivity.class, push("message", "お知らせ", "season_url", PAGE));
        assertEquals("お知らせ", String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // The negative choice starts nothing and finishes the dialog screen.
        assertNull(lastStarted());
        assertTrue(cancelled.isFinishing());

        open(AlertActivity.class, push("message", "お知らせ", "season_url", PAGE));
        // The positive choice starts the screen that the season_url push would otherwise have
        // opened directly.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(SeasonPushWebActivity.class.getName(), lastStarted().getComponent().getClassName());
    }

    /** The push dialog's screen, counting the negative choices it is told of. */
    public static class CountingAlert extends AlertActivity {
        /**
         * Counted before delegating to the parent, so the test sees how many negative choices the
         * dialog reported.
         */
        int negatives;

        @Override
        public void onNegative(DialogInterface dialog) {
            negatives++;
            super.onNegative(dialog);
        }
    }

    @Test
    public void oneBackPressIsOneNegativeChoice() {
        CountingAlert alert = Robolectric.buildActivity(CountingAlert.class,
                new Intent(app, CountingAlert.class).putExtra("message", "お知らせ")).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // A down event followed by an up event make up a single back press; the test expects
        // exactly one negative call for the pair.
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(1, alert.negatives);
    }
}
