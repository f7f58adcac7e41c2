/*
 * When a broadcast arrives, asks the server whether a diary exists for yesterday, and if none
 * does, reminds the user. onReceive builds the request and starts DiaryCheckTask. Its
 * doInBackground posts to the diary-detail endpoint, and onPostExecute reads the status code and
 * the JSON body. With the app in the foreground the reminder is AlertDialogActivity, shown only
 * when the diary input screen is not current. In the background it is a notification that opens
 * InputDiaryActivity. Each receive also refreshes DiaryDateHelper.
 */
package jp.fentevia.curel.lib;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import app.diary.chart.ApiResult;
import app.diary.chart.StatusInfo;

import app.data.AppUtils;
import app.data.HttpRequester;

import lifecycle.ForegroundChecker;
import util.DiaryDateHelper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

import jp.fentevia.curel.AlertDialogActivity;
import jp.fentevia.curel.CurelApplication;
import jp.fentevia.curel.InputDiaryActivity;
import jp.fentevia.curel.R;

import org.json.JSONException;
import org.json.JSONObject;

public class AlarmReceiver extends BroadcastReceiver {

    /**
     * Default notification sound, set both on the channel (API 26+) and on the builder (older
     * versions).
     */
    private static final Uri ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
    /**
     * Vibration timings in milliseconds, alternating off and on and starting with a 500 ms wait,
     * as Android vibration patterns do.
     */
    private static final long[] vibrationPattern = {500, 500, 500, 500, 500};

    private void showDiaryNotification(Context context, String diaryDate) {
        String title = context.getString(R.string.app_name);
        String message = context.getString(R.string.notification_message);

        // The notification tap opens the diary input screen for diaryDate. Its extras sit in a
        // nested Bundle under "values", while the dialog path uses the key "data".
        Intent intent = new Intent(context, InputDiaryActivity.class);

        // 起動済みのアクティビティより上を閉じて、アクティビティを前面に表示する
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

        Bundle values = new Bundle();
        values.putString("diaryDate", diaryDate);
        values.putInt("prevActivityId", 9);
        intent.putExtra("values", values);

        // Request code 0 with FLAG_UPDATE_CURRENT means a new reminder replaces the extras of an
        // earlier pending intent. FLAG_ONE_SHOT lets it fire only once.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Notification Managerの取得
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Notification channels exist only from API 26. Registering the same id on every alarm
            // is allowed, and Android keeps the settings of a channel that already exists.
            NotificationManager notificationManager =
                    (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

            if (notificationManager != null) {

                // NotificationChannel
                String channelId = "remindDiary";
                String channelName = context.getString(R.string.app_name);
                int importance = NotificationManager.IMPORTANCE_HIGH;

                NotificationChannel notificationChannel
                        = new NotificationChannel(channelId, channelName, importance);
                notificationChannel.setDescription(message);
                notificationChannel.setSound(ringtoneUri, null);
                notificationChannel.setVibrationPattern(vibrationPattern);
                // VISIBILITY_SECRET keeps this channel's notifications off the lock screen.
                notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);

                notificationManager.createNotificationChannel(notificationChannel);
            }
        }

        // 通知の作成
        String channelId = "remindDiary";
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context, channelId)
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher))
                        .setContentTitle(title)
                        .setContentText(message)
                        .setTicker(message)
                        .setSound(ringtoneUri);

        mBuilder.setCategory(NotificationCompat.CATEGORY_SERVICE);
        mBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);

        mBuilder.setContentIntent(contentIntent);

        NotificationManagerCompat notificationManagerCompat
                = NotificationManagerCompat.from(context);

        // A fixed id, the app_name resource id, so a new reminder replaces the previous one
        // instead of stacking.
        notificationManagerCompat.notify(R.string.app_name, mBuilder.build());
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // 前日のカレンダー情報を作成
        Calendar currentTime = Calendar.getInstance();
        // Targets yesterday. On the first of a month, Calendar.add rolls back to the last day of
        // the previous month.
        currentTime.add(Calendar.DAY_OF_MONTH, -1);

        // Locale.ENGLISH keeps the digits and separators the same whatever the device locale is.
        String diaryDate = new SimpleDateFormat("yyyy/MM/dd", Locale.ENGLISH).format(currentTime.getTime());

        // 記入日に対応する日記データを取得するAPIを呼ぶ
        HashMap<String, String> params = AppUtils.paramsWithUser(context);

        // Adds the date to the map that AppUtils.paramsWithUser returns.
        params.put("createDate", diaryDate);
        params.put("lastUpdateDateTime", "9999/12/31 23:59:59");

        // 呼び出しタスク
        DiaryCheckTask task = new DiaryCheckTask(context, diaryDate, goAsync());
        // The request runs asynchronously, so onReceive returns, and DiaryDateHelper.refresh runs,
        // before the result arrives. goAsync keeps the broadcast, and so the process, alive until
        // onPostExecute finishes it.
        task.execute(params);

        // 記入日の文字列のリフレッシュ
        DiaryDateHelper.refresh();
    }

    /**
     * A non-static inner class, so onPostExecute can call showDiaryNotification on the receiver.
     */
    private class DiaryCheckTask extends AsyncTask<HashMap<String, String>, Void, ApiResult> {

        Context context;
        String diaryDate;
        PendingResult pendingResult;

        public DiaryCheckTask(Context context, String diaryDate, PendingResult pendingResult) {
            super();

            this.context = context;
            this.diaryDate = diaryDate;
            this.pendingResult = pendingResult;
        }


        @Override
        protected ApiResult doInBackground(HashMap<String, String> ... params) {
            // On an exception the error is set and data stays null, so onPostExecute must check
            // the error before reading data.
            ApiResult result = new ApiResult();
            StatusInfo data = null;
            HashMap<String, String> param = params[0];

            try {
                data = HttpRequester.sendPost(context.getString(R.string.endpoint_diary_detail), param);
            } catch (Exception e) {
                result.setError(e);
            }

            result.setData(data);

            return result;
        }

        @Override
        protected void onPostExecute(ApiResult result) {
            super.onPostExecute(result);
            // null when onReceive was called directly instead of through a broadcast.
            if (pendingResult != null) {
                pendingResult.finish();
            }

            // Network failures end silently, with no reminder.
            if (result.getError() != null) {
                // 通信エラーが発生
                return;
            }

            int code = result.getData().getCode();

            // A 403 or 426 response ends without a reminder and without parsing the body.
            if (code == 403) {
                // API警告判定
                return;
            }

            if (code == 426) {
                // 強制アップデート対象アプリ
                return;
            }

            String json = result.getData().getText();

            try {
                JSONObject response = new JSONObject(json);

                // A reminder needs both code 200 and isExistsDiary false. Any other code is parsed
                // and ignored. A missing key makes getBoolean throw, which the catch below
                // handles.
                if (code == 200 && !response.getBoolean("isExistsDiary")) {
                    // 日記の取得に成功した場合（記入日の日記がない）
                    if (ForegroundChecker.isForeground()) {
                        // フォアグラウンドにいる場合はダイアログを表示
                        CurelApplication application = (CurelApplication) context.getApplicationContext();
                        if (application != null) {
                            // 日記入力画面にいる場合は何もしない
                            if (!(application.getCurrentActivity() instanceof InputDiaryActivity)) {
                                Intent intent = new Intent(context, AlertDialogActivity.class);
                                // NEW_TASK is required here because the receiver's context is not
                                // an activity.
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                                Bundle params = new Bundle();
                                params.putString("diaryDate", diaryDate);
                                params.putInt("prevActivityId", 9);

                                intent.putExtra("data", params);
                                context.startActivity(intent);
                            }
                        }
                    } else {
                        // バックグラウンドにいる場合
                        showDiaryNotification(context, diaryDate);
                    }
                }
            } catch (JSONException e) {
                // Parse failures are only logged; no reminder is shown.
                e.printStackTrace();
            }
        }
    }
}
