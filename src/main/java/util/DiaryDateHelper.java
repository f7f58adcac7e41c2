package util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.Calendar;

import jp.fentevia.curel.CurelApplication;
import jp.fentevia.curel.R;
import jp.fentevia.curel.lib.AlarmReceiver;

/**
 * 日記リマインダーの日時管理。
 * The next reminder time is kept in the preferences under "remindDateTime"; AlarmReceiver fires at it.
 */
public final class DiaryDateHelper {

    private static final String KEY_REMIND_DATE_TIME = "remindDateTime";

    /**
     * リマインダーを指定日時に登録します。
     * @param timeInMillis 通知日時
     */
    public static void setReminder(long timeInMillis) {
        Context context = CurelApplication.getAppContext();
        getPreferences(context).edit().putLong(KEY_REMIND_DATE_TIME, timeInMillis).apply();
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.RTC_WAKEUP, timeInMillis, reminderIntent(context));
    }

    /**
     * リマインダーを解除します。
     */
    public static void cancelReminder() {
        Context context = CurelApplication.getAppContext();
        getPreferences(context).edit().remove(KEY_REMIND_DATE_TIME).apply();
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(reminderIntent(context));
    }

    /**
     * 記入日の更新: a reminder whose time has passed moves to the same time on the first day to
     * come, so the reminder repeats daily until it is cancelled.
     */
    public static void refresh() {
        Context context = CurelApplication.getAppContext();
        long remindTime = getPreferences(context).getLong(KEY_REMIND_DATE_TIME, 0);
        if (remindTime == 0) {
            return;
        }
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(remindTime);
        long now = System.currentTimeMillis();
        while (cal.getTimeInMillis() <= now) {
            cal.add(Calendar.DATE, 1);
        }
        setReminder(cal.getTimeInMillis());
    }

    private static PendingIntent reminderIntent(Context context) {
        Intent intent = new Intent(context, AlarmReceiver.class);
        return PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(context.getString(R.string.shared_preference_name), Context.MODE_PRIVATE);
    }
}
