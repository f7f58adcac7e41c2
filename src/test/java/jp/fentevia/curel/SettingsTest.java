/*
 * Drives the reminder, feedback and diary category settings screens under Robolectric and checks
 * their effect in two places: the alarms scheduled with AlarmManager, and the settings the stub
 * server stored, read back with TestSupport.post. Each settings test waits for the screen's
 * background load to show its contents, changes switches, then taps menu_complete, which saves and
 * finishes the activity. The alarm tests call AlarmReceiver.onReceive directly; whether an app
 * activity is running decides between a notification and the alert dialog. The last test maps each
 * settings button in MainActivity to the screen and displayType it starts.
 */
package jp.fentevia.curel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.widget.SwitchCompat;

import app.diary.chart.ToggleSet;

import java.util.Calendar;

import jp.fentevia.curel.lib.AlarmReceiver;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/** The settings screens (reminder, notices, diary categories) and the reminder's alarm, with the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * The Robolectric application, fetched again for each test in setUp.
     */
    private Application context;

    /**
     * Registers a new user before every test, which also starts the stub server, so later posts
     * carry that user's userId and token.
     */
    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        TestSupport.registerUser();
    }

    @Test
    public void reminderOnIsScheduledForTheNextMorningThatMayMissADiary() throws Exception {
        // setup() runs the activity through create, start and resume, which starts its load of the
        // current settings.
        ReminderSettingsActivity activity = Robolectric.buildActivity(ReminderSettingsActivity.class).setup().get();
        View contents = activity.findViewById(R.id.main_contents);
        // The contents become visible only after the settings have loaded, so reading the switch
        // any earlier would test the layout's default.
        TestSupport.waitFor(() -> contents.getVisibility() == View.VISIBLE);
        // A newly registered user has the diary reminder switched on.
        assertTrue(((SwitchCompat) activity.findViewById(R.id.diary)).isChecked());

        // Leaving the switch on and saving must schedule the alarm and store the setting.
        shadowOf(activity).clickMenuItem(R.id.menu_complete);
        TestSupport.waitFor(activity::isFinishing);

        // 日記がない: 9時までなら当日の10時 (前日分), それ以降は翌日の10時 (当日分)
        Calendar expected = Calendar.getInstance();
        // The boundary is strict: at 08:59 morning is true and the alarm is today at 10:00, but at
        // 09:00 it is false and the alarm is tomorrow at 10:00.
        boolean morning = expected.get(Calendar.HOUR_OF_DAY) < 9;
        // Seconds and milliseconds are zeroed as well, because triggerAtTime is compared exactly.
        expected.set(Calendar.HOUR_OF_DAY, 10);
        expected.set(Calendar.MINUTE, 0);
        expected.set(Calendar.SECOND, 0);
        expected.set(Calendar.MILLISECOND, 0);
        if (!morning) {
            expected.add(Calendar.DATE, 1);
        }
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
        assertNotNull(alarm);
        assertEquals(expected.getTimeInMillis(), alarm.triggerAtTime);
        // The server stores the reminder switch as a code, and the on state is 1.
        assertEquals(1, TestSupport.post(R.string.endpoint_user_setting).getInt("remindDiaryPushEnableCode"));
    }

    @Test
    public void reminderOffCancelsTheAlarm() throws Exception {
        // Stores a reminder one minute ahead, so an alarm exists that switching off must cancel.
        util.DiaryDateHelper.setReminder(System.currentTimeMillis() + 60_000);
        ReminderSettingsActivity activity = Robolectric.buildActivity(ReminderSettingsActivity.class).setup().get();
        View contents = activity.findViewById(R.id.main_contents);
        TestSupport.waitFor(() -> contents.getVisibility() == View.VISIBLE);

        ((SwitchCompat) activity.findViewById(R.id.diary)).setChecked(false);
        shadowOf(activity).clickMenuItem(R.id.menu_complete);
        TestSupport.waitFor(activity::isFinishing);

        // Saving with the switch off leaves no alarm scheduled.
        assertNull(alarms().getNextScheduledAlarm());
        // The off state is stored as code 2.
        assertEquals(2, TestSupport.post(R.string.endpoint_user_setting).getInt("remindDiaryPushEnableCode"));
    }

    @Test
    public void alarmInTheBackgroundPostsTheDiaryNotificationAndRepeatsNextDay() {
        // The reminder time is one second in the past, so the alarm is firing now.
        long remindTime = System.currentTimeMillis() - 1000;
        util.DiaryDateHelper.setReminder(remindTime);
        // No activity of the app is running, which is the background case that posts a
        // notification.
        new AlarmReceiver().onReceive(context, new Intent(context, AlarmReceiver.class));

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is posted from background work, hence the wait.
        TestSupport.waitFor(() -> shadowOf(manager).getAllNotifications().size() == 1);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals(context.getString(R.string.notification_message), shadowOf(notification).getContentText().toString());
        Intent opened = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(InputDiaryActivity.class.getName(), opened.getComponent().getClassName());
        // The notification opens the diary entry for yesterday, in the same yyyy/MM/dd form that
        // yesterday() builds.
        assertEquals(yesterday(), opened.getBundleExtra("values").getString("diaryDate"));
        // The next alarm is the stored reminder time plus exactly one day, not the current time
        // plus one day.
        assertEquals(remindTime + AlarmManager.INTERVAL_DAY, alarms().getNextScheduledAlarm().triggerAtTime);
    }

    @Test
    public void alarmInTheForegroundOpensTheAlertDialog() {
        // A running app activity makes this the foreground case.
        Robolectric.buildActivity(FeedbackSettingsActivity.class).setup();
        new AlarmReceiver().onReceive(context, new Intent(context, AlarmReceiver.class));

        // peekNextStartedActivity leaves the intent in the queue, so getNextStartedActivity below
        // can still take it.
        TestSupport.waitFor(() -> shadowOf(context).peekNextStartedActivity() != null
                && AlertDialogActivity.class.getName().equals(shadowOf(context).peekNextStartedActivity().getComponent().getClassName()));
        Intent alert = shadowOf(context).getNextStartedActivity();
        assertEquals(yesterday(), alert.getBundleExtra("data").getString("diaryDate"));
        // In the foreground the dialog takes the place of the notification.
        assertTrue(shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().isEmpty());
    }

    @Test
    public void feedbackSettingLoadsAndSavesItsOwnSwitch() throws Exception {
        Intent intent = new Intent(context, FeedbackSettingsActivity.class);
        Bundle values = new Bundle();
        // The displayType picks which feedback setting the screen shows and saves: here rough
        // skin.
        values.putSerializable("displayType", FeedbackSettingsActivity.DisplayType.RoughSkin);
        intent.putExtra("values", values);
        FeedbackSettingsActivity activity = Robolectric.buildActivity(FeedbackSettingsActivity.class, intent).setup().get();
        SwitchCompat feedback = activity.findViewById(R.id.feedback_switch);
        // Waits until the loaded setting has turned the switch on.
        TestSupport.waitFor(feedback::isChecked);

        feedback.setChecked(false);
        shadowOf(activity).clickMenuItem(R.id.menu_complete);
        TestSupport.waitFor(activity::isFinishing);

        JSONObject stored = TestSupport.post(R.string.endpoint_user_setting);
        // Only the rough skin code changes to off (2); the weather code stays at 1, so the screen
        // writes its own field alone.
        assertEquals(2, stored.getInt("roughSkinFbEnableCode"));
        assertEquals(1, stored.getInt("weatherFbEnableCode"));
    }

    @Test
    public void categorySettingsKeepTheLastSwitchOnAndSave() throws Exception {
        DiaryCategorySettingsActivity activity = Robolectric.buildActivity(DiaryCategorySettingsActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.listViewDiaryCategory);
        TestSupport.waitFor(() -> list.getVisibility() == View.VISIBLE);

        // 行ごとに新しく作った View で切り替える (行 0 は区切り)
        int last = list.getAdapter().getCount() - 1;
        for (int i = 1; i <= last; i++) {
            // A null convertView makes the adapter build a new row view, so each click goes
            // through the adapter's own handling of that row.
            SwitchCompat row = list.getAdapter().getView(i, null, list).findViewById(R.id.diary_category_show_switch);
            row.performClick();
            // Every switch starts on; clicking turns each row off except the last, which stays on
            // because at least one category must remain shown.
            assertEquals(i == last, row.isChecked());
        }

        shadowOf(activity).clickMenuItem(R.id.menu_complete);
        TestSupport.waitFor(activity::isFinishing);
        // The activity also returns the chosen categories to its caller as a ToggleSet under
        // enable_items.
        ToggleSet result = (ToggleSet) shadowOf(activity).getResultIntent().getSerializableExtra("enable_items");
        assertTrue(result.isSweatEnabled());
        assertFalse(result.isPhysiologyEnabled());
        JSONObject stored = TestSupport.post(R.string.endpoint_diary_item_settings);
        // The server stores the flags as the strings "true" and "false".
        assertEquals("true", stored.getString("sweatEnabled"));
        assertEquals("false", stored.getString("stressEnabled"));
    }

    @Test
    public void settingsButtonsOpenTheirScreens() {
        // Stores the app's current version under updateTutorialVersion before MainActivity starts.
        context.getSharedPreferences(context.getString(R.string.shared_preference_name), Context.MODE_PRIVATE).edit()
                .putInt("updateTutorialVersion", CurelApplication.sVersion).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.menu_settings);
        // Idles the main looper so the settings screen opened from the menu is in place.
        shadowOf(Looper.getMainLooper()).idle();
        // Drains every activity started so far, so that each getNextStartedActivity in the loop
        // returns only the one that button started.
        while (shadowOf(context).getNextStartedActivity() != null) {
        }

        // buttons, screens and types are parallel arrays read with the same index; three buttons
        // open FeedbackSettingsActivity and differ only in displayType.
        int[] buttons = {R.id.btn_settings_user_info, R.id.btn_settings_skin_condition, R.id.btn_settings_weather,
                R.id.btn_settings_reminder, R.id.btn_settings_fb_advice, R.id.btn_settings_fb_rough_skin,
                R.id.btn_settings_data_inheriting, R.id.btn_settings_help, R.id.btn_settings_season_push};
        Class<?>[] screens = {UserInfoActivity.class, SkinConditionsActivity.class, WeatherAreaRegisterActivity.class,
                ReminderSettingsActivity.class, FeedbackSettingsActivity.class, FeedbackSettingsActivity.class,
                ModelChangeActivity.class, HelpActivity.class, FeedbackSettingsActivity.class};
        Object[] types = {UserInfoActivity.DisplayType.Setting, SkinConditionsActivity.DisplayType.Setting,
                WeatherAreaRegisterActivity.ScreenType.Setting, null, FeedbackSettingsActivity.DisplayType.Advice,
                FeedbackSettingsActivity.DisplayType.RoughSkin, null, null, FeedbackSettingsActivity.DisplayType.SeasonPush};
        for (int i = 0; i < buttons.length; i++) {
            main.findViewById(buttons[i]).performClick();
            Intent intent = shadowOf(context).getNextStartedActivity();
            assertEquals(screens[i].getName(), intent.getComponent().getClassName());
            Bundle values = intent.getBundleExtra("values");
            // A null entry in types means the intent carries no displayType, with or without a
            // values bundle.
            assertEquals(types[i], values == null ? null : values.getSerializable("displayType"));
        }
    }

    /**
     * Robolectric's view of the alarm service, queried for the next scheduled alarm.
     */
    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
    }

    /**
     * Yesterday's date in the default locale, formatted as yyyy/MM/dd like the diaryDate extras.
     */
    private static String yesterday() {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DATE, -1);
        return new java.text.SimpleDateFormat("yyyy/MM/dd", java.util.Locale.getDefault()).format(cal.getTime());
    }
}
