/*
 * Runs MainActivity under Robolectric against the test server. Before each test, setUp registers a
 * user, posts to the event endpoint until none is left, takes the day's login point and stores the
 * current version as the tutorial already seen. The tests tap footer buttons and menu items and
 * compare the fragment in main_contents, follow started intents through the shadow activity, and
 * read point data from the server and from shared preferences. idle() flushes the main looper
 * after each tap, so fragment transactions and dialogs take effect before the assertions.
 */
package jp.fentevia.curel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import app.data.AppUtils;
import app.diary.chart.RangeSetting;
import app.diary.ui.CurelInfoFragment;
import app.diary.ui.DiaryGraphFragment;
import app.diary.ui.GetSampleDialog;
import app.diary.ui.LoginPointDialogFragment;
import app.diary.ui.MonthlyReportFragment;
import app.diary.ui.PointCardFragment;
import app.diary.ui.PointRewardDialogFragment;
import app.diary.ui.SettingsFragment;
import app.diary.ui.SkinDiaryTopFragment;
import app.diary.ui.SkinNavigationFragment;
import app.diary.ui.SkinWeatherFragment;
import app.diary.ui.TutorialDialogFragment;

import java.util.Date;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The main screen: its footer tabs, menu, birthday sample dialog, update tutorial and points. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private Context context;

    @Before
    public void setUp() throws Exception {
        TestSupport.registerUser();
        context = RuntimeEnvironment.getApplication();
        // the user has seen the events and got the day's login point, so the chart tab opens nothing
        while (!TestSupport.post(R.string.endpoint_event).isNull("eventId")) {
            continue;
        }
        TestSupport.post(R.string.endpoint_login_point);
        // the update tutorial of this version was seen
        prefs().edit().putInt("updateTutorialVersion", CurelApplication.sVersion).commit();
    }

    /**
     * The app's shared preferences under the shared_preference_name string; the tests write
     * updateTutorialVersion, pntGetPattern, currentLevel and pointHistories here.
     */
    private SharedPreferences prefs() {
        return context.getSharedPreferences(context.getString(R.string.shared_preference_name), Context.MODE_PRIVATE);
    }

    private static Fragment contents(MainActivity activity) {
        // The fragment now in main_contents, which each footer tab and menu item replaces.
        return activity.getSupportFragmentManager().findFragmentById(R.id.main_contents);
    }

    private static void idle() {
        // Runs every task queued on the main looper, so committed fragment transactions and shown
        // dialogs settle.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void tap(MainActivity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    @Test
    public void footerTabsOpenTheirScreens() {
        // Built without extras, the activity opens on DiaryGraphFragment with the calendar hidden.
        // Only the calendar tab shows the calendar, and the next tab hides it again.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(contents(activity) instanceof DiaryGraphFragment);
        View calendar = activity.findViewById(R.id.calendarView);
        assertEquals(View.GONE, calendar.getVisibility());

        tap(activity, R.id.btn_calendar);
        assertTrue(contents(activity) instanceof SkinDiaryTopFragment);
        assertEquals(View.VISIBLE, calendar.getVisibility());
        tap(activity, R.id.btn_skin_weather);
        assertTrue(contents(activity) instanceof SkinWeatherFragment);
        assertEquals(View.GONE, calendar.getVisibility());
        tap(activity, R.id.btn_curel_info);
        assertTrue(contents(activity) instanceof CurelInfoFragment);
        tap(activity, R.id.btn_skin_chart);
        assertTrue(contents(activity) instanceof DiaryGraphFragment);
    }

    @Test
    public void diaryInputOpensTheDiaryOfTheSelectedDate() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        tap(activity, R.id.btn_calendar);
        // The date set here is passed on as diaryDate in the values bundle of the started diary.
        activity.setSelectedDate("2026/11/03");
        tap(activity, R.id.btn_diary_input);

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(InputDiaryActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("2026/11/03", intent.getBundleExtra("values").getString("diaryDate"));
        // the footer keeps the calendar tab, so the diary tab can be tapped again
        assertTrue(contents(activity) instanceof SkinDiaryTopFragment);
        // The tab stays on the calendar, so a second tap starts the diary input again.
        tap(activity, R.id.btn_diary_input);
        assertNotNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void menuOpensItsScreensAndBackReturnsToTheTab() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        tap(activity, R.id.btn_skin_weather);

        // Parallel arrays: the menu item at index i must put the fragment class at the same index
        // into main_contents.
        int[] items = {R.id.menu_settings, R.id.menu_point_card, R.id.menu_monthly_report, R.id.menu_skin_navigation};
        Class<?>[] screens = {SettingsFragment.class, PointCardFragment.class, MonthlyReportFragment.class,
                SkinNavigationFragment.class};
        for (int i = 0; i < items.length; i++) {
            assertTrue(shadowOf(activity).clickMenuItem(items[i]));
            idle();
            assertEquals(screens[i], contents(activity).getClass());
        }
        // One back press skips all four menu screens, returns to the tab open before the menu and
        // does not finish the activity.
        activity.handleBackPress();
        assertTrue(contents(activity) instanceof SkinWeatherFragment);
        assertFalse(activity.isFinishing());

        // The JAN scan item starts an activity instead of swapping a fragment; with a tab showing,
        // the next back press finishes MainActivity.
        shadowOf(activity).clickMenuItem(R.id.menu_scan_jan_code);
        assertEquals(ScanJanCodeActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.handleBackPress();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void birthdayUrlShowsTheSampleDialogWhoseCloseOnlyCloses() {
        Bundle values = new Bundle();
        // displayType chooses the first tab, and birthdayUrl makes the get_sample_dialog appear on
        // start.
        values.putSerializable("displayType", MainActivity.DisplayType.SkinWeather);
        values.putString("birthdayUrl", "http://127.0.0.1/web/birthday/");
        Intent start = new Intent(context, MainActivity.class).putExtra("values", values);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, start).setup();
        MainActivity activity = controller.get();
        assertTrue(contents(activity) instanceof SkinWeatherFragment);

        GetSampleDialog dialog = (GetSampleDialog) activity.getSupportFragmentManager().findFragmentByTag("get_sample_dialog");
        dialog.getDialog().findViewById(R.id.btn_close).performClick();
        idle();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("get_sample_dialog"));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // a CLEAR_TOP launch brings it again; its get button opens the sample page
        controller.newIntent(start);
        idle();
        dialog = (GetSampleDialog) activity.getSupportFragmentManager().findFragmentByTag("get_sample_dialog");
        dialog.getDialog().findViewById(R.id.btn_get_sample).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(GetSampleWebActivity.class.getName(), intent.getComponent().getClassName());
        // The URL arrives unchanged under url inside a values bundle.
        assertEquals("http://127.0.0.1/web/birthday/", intent.getBundleExtra("values").getString("url"));
    }

    @Test
    public void updateTutorialShowsOncePerVersion() {
        // Removing the stored version makes the tutorial due; the second activity showing none
        // proves that closing the first one recorded it.
        prefs().edit().remove("updateTutorialVersion").commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        DialogFragment tutorial = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("update_tutorial");
        assertTrue(tutorial instanceof TutorialDialogFragment);
        TextView subTitle = tutorial.getDialog().findViewById(R.id.text_sub_title);
        assertEquals(context.getString(R.string.v_update_tutorial_sub_title_1), subTitle.getText().toString());
        tutorial.getDialog().findViewById(R.id.btn_close).performClick();
        idle();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("update_tutorial"));

        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        assertNull(again.getSupportFragmentManager().findFragmentByTag("update_tutorial"));
    }

    @Test
    public void startShowsEventAndLoginPointAndReturnFromTheDiaryShowsItsReward() throws Exception {
        // a user who has neither seen the event nor logged in today
        TestSupport.registerUser();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // The login point dialog appears only after a server answer, so it is polled for; by then
        // AnnounceEventActivity has been started for the unseen event.
        TestSupport.waitFor(() -> !TestSupport.shown(activity, LoginPointDialogFragment.class).isEmpty());
        assertEquals(AnnounceEventActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // the diary screen stores the points its save granted and comes back to the chart
        prefs().edit().putInt("pntGetPattern", 1).putInt("currentLevel", 1).putString("directApplicationUrl", "").commit();
        // Pausing and stopping, then newIntent with CLEAR_TOP followed by restart and resume,
        // replays the return from the diary after the preference values above were written.
        controller.pause().stop();
        Bundle values = new Bundle();
        values.putSerializable("displayType", MainActivity.DisplayType.DiaryGraph);
        controller.newIntent(new Intent(context, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .putExtra("values", values));
        controller.restart().resume();
        TestSupport.waitFor(() -> !TestSupport.shown(activity, PointRewardDialogFragment.class).isEmpty());

        // The check button of the reward dialog switches main_contents to PointCardFragment.
        TestSupport.shown(activity, PointRewardDialogFragment.class).get(0).getDialog()
                .findViewById(R.id.btn_check_point).performClick();
        idle();
        assertTrue(contents(activity) instanceof PointCardFragment);
    }

    @Test
    public void pointCardShowsTheServersPointsAndHistory() throws Exception {
        // today's diary grants points beside the login point: one day header over both grants
        TestSupport.post(R.string.endpoint_diary_update, "createDate",
                AppUtils.formatDate(new Date(), "yyyy/MM/dd"), "skinConditionCode", "1");
        // The server's point summary is read first and used as the expected values, so the test
        // fixes no point total or level.
        JSONObject points = TestSupport.post(R.string.endpoint_point);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.selectPointCard();
        idle();

        TextView nowPoint = activity.findViewById(R.id.now_point);
        // now_point is filled in only after the point data arrives, so it is polled until it is
        // non-empty.
        TestSupport.waitFor(() -> nowPoint.getText().length() > 0);
        assertEquals(String.valueOf(points.getInt("totalPoint")), nowPoint.getText().toString());
        assertEquals("STAGE " + points.getInt("currentLevel"),
                ((TextView) activity.findViewById(R.id.now_stage)).getText().toString());

        activity.findViewById(R.id.btn_present1).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(PointHistoryActivity.class.getName(), intent.getComponent().getClassName());
        PointHistoryActivity history = Robolectric.buildActivity(PointHistoryActivity.class, intent).setup().get();
        ListView list = history.findViewById(R.id.listViewPointHistories);
        // Three rows: a day header, then the diary grant at position 1 and the login grant at
        // position 2.
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("お肌日記登録", rowText(list, 1, R.id.grant_type));
        assertEquals("ログイン", rowText(list, 2, R.id.grant_type));
    }

    @Test
    public void pointHistoryShowsADateItCannotReadAsItIs() {
        // A cached history whose grantDate uses dashes; the history screen is built without
        // extras.
        prefs().edit().putString("pointHistories",
                "{pointHistories: [{grantDate: '2024-01-05', grantType: 1, userPoint: 5}]}").commit();
        PointHistoryActivity history = Robolectric.buildActivity(PointHistoryActivity.class).setup().get();
        ListView list = history.findViewById(R.id.listViewPointHistories);
        // Row 0 is the date header, which shows the date text as stored; row 1 is the grant, shown
        // as +5pt.
        assertEquals("2024-01-05", rowText(list, 0, R.id.grant_date));
        assertEquals("+5pt", rowText(list, 1, R.id.grant_point));
    }

    private static String rowText(ListView list, int position, int id) {
        // Asks the adapter for a fresh row view and reads one TextView from it, so rows are
        // checked without the ListView laying them out.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    @Test
    public void pointDialogsOfAPatternOutsideOneToFourShowThePlainLayoutAndClose() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        // Both dialogs receive the same setting, with minValue 5, maxValue 1 and an empty unit.
        RangeSetting setting = new RangeSetting();
        setting.setMinValue(5);
        setting.setMaxValue(1);
        setting.setUnit("");
        // The tag point is reused; each dialog is closed and detached before the next one is
        // shown.
        for (DialogFragment dialog : new DialogFragment[] {
                LoginPointDialogFragment.newInstance(setting, null), PointRewardDialogFragment.newInstance(setting, null)}) {
            dialog.show(activity.getSupportFragmentManager(), "point");
            idle();
            assertNotNull(dialog.getDialog().findViewById(R.id.btn_check_point));
            dialog.getDialog().findViewById(R.id.btn_close).performClick();
            idle();
            assertFalse(dialog.isAdded());
        }
    }
}
