/*
 * Refreshes DiaryDateHelper on each broadcast, the same refresh that AlarmReceiver runs on every
 * alarm.
 */
package jp.fentevia.curel.lib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import util.DiaryDateHelper;

public class DateChangeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        DiaryDateHelper.refresh();
    }
}
