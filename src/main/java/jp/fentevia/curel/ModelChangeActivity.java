/*
 * Runs the device-change flow. A menu screen, an old-device issue screen and a new-device scan
 * screen take turns in the R.id.contents container, and each fragment callback either swaps the
 * fragment or starts an API request through loadData. On the old device, the create request
 * returns a code and its issue time, and its handler shows the issue screen with that code and an
 * expiry one day later. On the new device, the exec request sends the scanned code. On success,
 * the returned user id and token replace the stored ones, the graph cache is cleared, and a
 * user-setting request saves delivery settings before MainActivity opens.
 */
package jp.fentevia.curel;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.loader.content.Loader;

import app.data.AppUtils;
import app.data.CacheStore;
import app.diary.chart.ApiResult;
import app.diary.ui.MessageDialogFragment;
import app.diary.ui.ModelChangeMenuFragment;
import app.diary.ui.ModelChangeOrgIssueFragment;
import app.diary.ui.ModelChangeScanFragment;

import analytics.Analytics;
import preference.PreferenceStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 機種変更画面Activity
 */
public class ModelChangeActivity extends BaseLoadActivity implements ModelChangeMenuFragment.ModelChangeMenuListener, ModelChangeOrgIssueFragment.ModelChangeOrgIssueListener, ModelChangeScanFragment.ModelChangeScanListener
{
    /**
     * Values of the "start_fragment" intent extra that pick the first screen. FRAGMENT_ORG shows
     * no fragment at first; it starts the code request, and the issue screen appears when that
     * request succeeds.
     */
    public enum StartFragment
    {
        FRAGMENT_MENU,      // メニュー画面
        FRAGMENT_ORG,
        FRAGMENT_NEW        // スキャン画面
    }

    /**
     * 機種変更コード発行API HttpResponseHandler
     */
    private class DeviceChangeCreateHandler extends BaseLoadActivity.LoaderCallback {

        public DeviceChangeCreateHandler() {
            super(getString(R.string.endpoint_device_change_create), BaseLoadActivity.DisplayMode.Dialog);
        }

        @Override
        protected void onSuccess(Loader<ApiResult> loader, JSONObject response, JSONObject request) throws JSONException {
            // getString throws JSONException when a key is absent, so a response without the code
            // or its time leaves onSuccess before any screen change.
            final String deviceChangeCode = response.getString("deviceChangeCode");
            String createDatetime = response.getString("createDatetime");
            // 発行時間
            final String displayCreateDatetime = AppUtils.reformatDate(createDatetime, "yyyy/MM/dd HH:mm:ss", "yyyy年MM月dd日 HH時mm分");

            // Stays empty if createDatetime does not parse, so the issue screen then receives an
            // empty expiry string.
            String expirationDateTime = "";
            Date createDate;
            try {
                // 発行後1日
                createDate = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault()).parse(createDatetime);
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(createDate);
                // The expiry is one calendar day after issue. Calendar rolls the month over, so
                // 23:50 on the last day of a month becomes 23:50 on the first day of the next.
                calendar.add(Calendar.DAY_OF_MONTH, 1);
                expirationDateTime = AppUtils.formatDate(calendar.getTime(), "yyyy年MM月dd日 HH時mm分");
            } catch (ParseException e) {
                e.printStackTrace();
            }

            // 有効期限時間
            final String finalExpirationDateTime = expirationDateTime;
            // Posting defers the fragment swap until the current callback has returned, so the
            // transaction runs as a separate message on this thread's looper.
            new Handler().post(new Runnable() {

                @Override
                public void run() {
                    // フラグメント呼出
                    Fragment fragment = new ModelChangeOrgIssueFragment();
                    Bundle bundle = new Bundle();
                    // The code travels under the key "values", next to the two display-formatted
                    // times.
                    bundle.putString("values", deviceChangeCode);
                    bundle.putString("createDatetime", displayCreateDatetime);
                    bundle.putString("expirationDateTime", finalExpirationDateTime);
                    fragment.setArguments(bundle);
                    getSupportFragmentManager().beginTransaction().replace(R.id.contents, fragment).commit();
                }
            });
        }
    }

    /**
     * 機種変更実行 API HttpResponseHandler
     */
    private class DeviceChangeExecHandler extends BaseLoadActivity.LoaderCallback {

        public DeviceChangeExecHandler() {
            super(getString(R.string.endpoint_device_change_exec), BaseLoadActivity.DisplayMode.Dialog);
        }

        @Override
        protected void onSuccess(Loader<ApiResult> loader, JSONObject response, JSONObject request) throws JSONException {
            // isNull is also true for an absent key, so a response lacking either userId or token
            // falls to the dialog branch, which closes the screen.
            if (!response.isNull("userId") && !response.isNull("token")) {
                int userId = response.getInt("userId");
                String token = response.getString("token");
                // makeUserDt is read before anything is written, so if it is missing the
                // JSONException stops the handler with nothing saved.
                String makeUserDt = response.getString("makeUserDt");
                PreferenceStore preferences = PreferenceStore.getInstance();
                preferences.putString("UserID", String.valueOf(userId));

                // SharedPreferencesにユーザIDとToken保存する
                SharedPreferences settings = getSharedPreferences(getString(R.string.shared_preference_name), Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                editor.putInt("userId", userId);
                editor.putString("token", token);
                editor.putBoolean("terms.agree", false);
                editor.putBoolean("userIdSend", true);
                editor.putString("makeUserDt", makeUserDt);
                editor.putString("launchDate", "");
                editor.apply();
                try {
                    // Drops cached "graph" data from before the switch. A failed clear is only
                    // logged and the flow continues.
                    CacheStore.clearCache(ModelChangeActivity.this, "graph");
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // ユーザー設定を更新
                HashMap<String, String> params = AppUtils.paramsWithUser(getApplicationContext());
                loadData(params, new UserSettingHandler());
            } else {
                // A reply without a user id or token shows a message and closes the activity once
                // it is confirmed, without setting a result.
                AppUtils.showConfirmDialog(ModelChangeActivity.this, getString(R.string.v_model_change_new_label_03), null, new MessageDialogFragment.ConfirmListener() {

                    @Override
                    public void onConfirmed(DialogFragment dialog) {
                        ModelChangeActivity.this.finish();
                    }
                });
            }
        }
    }

    /**
     * ユーザ設定情報取得 API HttpResponseHandler
     */
    private class UserSettingHandler extends BaseLoadActivity.LoaderCallback {

        public UserSettingHandler() {
            super(getString(R.string.endpoint_user_setting), BaseLoadActivity.DisplayMode.Dialog);
        }

        @Override
        protected void onSuccess(Loader<ApiResult> loader, JSONObject response, JSONObject request) throws JSONException {
            // お天気フィード配信可の設定を保存
            PreferenceStore.getInstance().putString("weatherFbEnableCode", String.valueOf(response.getInt("weatherFbEnableCode")));
            // 季節プッシュ配信可否設定を保存
            PreferenceStore.getInstance().putString("SeasonPushEnableCode", String.valueOf(response.getInt("seasonPushEnableCode")));
            // 配信エリアIDをプリファレンスに保存する
            JSONArray areas = response.getJSONArray("areas");
            if (areas != null) {
                // Only the first area's id is kept; an empty array leaves any stored AreaID
                // unchanged.
                if(areas.length() > 0) {
                    JSONObject area = (JSONObject)areas.get(0);
                    PreferenceStore.getInstance().putString("AreaID", String.valueOf(area.getInt("areaId")));
                }
            }

            // メイン画面へ
            Intent intent = new Intent(ModelChangeActivity.this, MainActivity.class);
            // CLEAR_TOP brings back an existing MainActivity and removes the screens above it.
            // RESULT_OK reports the completed change to the caller.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            setResult(RESULT_OK);
            ModelChangeActivity.this.finish();
        }
    }

    @Override
    public void onScanCodeRequested() {
        // The scan screen gets an empty argument bundle.
        Fragment fragment = new ModelChangeScanFragment();
        Bundle bundle = new Bundle();
        fragment.setArguments(bundle);
        getSupportFragmentManager().beginTransaction().replace(R.id.contents, fragment).commit();
    }

    @Override
    public void onIssueCodeRequested() {
        // 旧端末で機種変更コードを発行
        requestDeviceChangeCreate();
    }

    @Override
    public void onScanCancelled() {
        // メニュー画面へ
        getSupportFragmentManager().beginTransaction().replace(R.id.contents, new ModelChangeMenuFragment()).commit();
    }

    @Override
    public void onCodeConfirmed(String deviceChangeCode) {
        // 新端末で機種変更を行う
        requestDeviceChangeExec(deviceChangeCode);
    }

    /**
     * Builds a send intent with the app name as subject and the mail template filled with time
     * first, then code. The QR image is attached when it could be saved. If no app can take the
     * intent, a toast is shown instead.
     */
    @Override
    public void onSendMail(String deviceChangeCode, String createDateTime, Bitmap qrBitmap) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        // setType alone would clear the mailto data, so both are set together.
        intent.setDataAndType(Uri.parse("mailto:"), "image/jpg");
        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
        String text = String.format(getString(R.string.model_change_mail_text), createDateTime, deviceChangeCode);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        // A null Uri means the image was not written, and the mail goes out without an attachment.
        Uri uri = saveQrImage(qrBitmap);
        if (uri != null) {
            intent.putExtra(Intent.EXTRA_STREAM, uri);
        }
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(ModelChangeActivity.this, getString(R.string.toast_msg_not_found_activity), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_model_change_menu);
        // ツールバー設定
        setupToolbar();
        // When the activity is recreated, as on rotation, the restored fragment stays shown and no
        // new code is requested.
        if (getSupportFragmentManager().findFragmentById(R.id.contents) != null) {
            return;
        }
        // 起動時フラグメントを取得
        StartFragment startFragment = (StartFragment)getIntent().getSerializableExtra("start_fragment");
        // 起動時フラグメント指定なしの場合
        if (startFragment == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.contents, new ModelChangeMenuFragment()).commit();
            return;
        }
        // A missing extra was handled above like FRAGMENT_MENU. Each value reaches exactly one
        // case.
        switch (startFragment) {
            case FRAGMENT_MENU:
                getSupportFragmentManager().beginTransaction().replace(R.id.contents, new ModelChangeMenuFragment()).commit();
                break;
            case FRAGMENT_NEW:
                // 新端末で機種変更担当の場合、スキャンフラグメントへ遷移
                getSupportFragmentManager().beginTransaction().replace(R.id.contents, new ModelChangeScanFragment()).commit();
                break;
            case FRAGMENT_ORG:
                // 旧端末で機種変更

        	    // 旧端末で機種変更コードを発行
        	    requestDeviceChangeCreate();
                break;
        }
    }

    /**
     * The up arrow enabled in setupToolbar arrives here as android.R.id.home and closes the
     * screen.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId()) {
            case android.R.id.home : {
                this.finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Analytics tracking is paused and resumed together with the activity.
     */
    @Override
    protected void onPause() {
        super.onPause();
        Analytics.pauseTracking();
    }

    @Override
    public void onResume() {
        super.onResume();
        Analytics.resumeTracking(this);
    }

    /**
     * ツールバーセットアップ
     */
    private void setupToolbar() {
        setSupportActionBar(findViewById(R.id.tool_bar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * 旧端末で機種変更コードを発行
     */
    private void requestDeviceChangeCreate() {
        // Sends only the user parameters; the issued code comes back to DeviceChangeCreateHandler.
        HashMap<String, String> params = AppUtils.paramsWithUser(this);
        loadData(params, new DeviceChangeCreateHandler());
    }

    /**
     * 新端末で機種変更を行う
     */
    private void requestDeviceChangeExec(String deviceChangeCode) {
        HashMap<String, String> params = AppUtils.paramsWithUser(this);
        // The code from the scan screen is added to the user parameters under deviceChangeCode.
        params.put("deviceChangeCode", deviceChangeCode);
        loadData(params, new DeviceChangeExecHandler());
    }

    /**
     * Writes the bitmap as a quality-100 JPEG to files/docs/qr/QR.jpg, replacing the previous
     * file, and returns a FileProvider content Uri for it. getUriForFile throws
     * IllegalArgumentException when the authority or path is not configured for the provider; that
     * exception and any write failure are caught and give null.
     */
    private Uri saveQrImage(Bitmap qrBitmap) {
        File savePath = new File(getFilesDir().getPath() + "/docs/qr");
        // exists is tested first because mkdirs returns false for a folder that already exists,
        // which would otherwise be treated as a failure.
        if (!savePath.exists() && !savePath.mkdirs()) return null;
        String strFileName = savePath.getAbsolutePath() + '/' + "QR.jpg";
        try {
            FileOutputStream fos = new FileOutputStream(strFileName);
            qrBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();
            fos.close();
            File imageFile = new File(strFileName);
            return FileProvider.getUriForFile(this, "jp.fentevia.curel.fileprovider", imageFile);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
