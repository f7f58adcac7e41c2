/*
 * Sets up the app process. It starts Adobe Analytics, stores the singleton instance, initialises
 * the GrowthPush SDK and requests a registration id, installs a handler that routes opened
 * notifications to screens, registers a ForegroundChecker to track the current activity, and
 * initialises ImageLoader. The open handler checks the notification extras in a fixed order
 * (weather alert, season URL, birthday URL, reminder URL, area URL), and only the first one that
 * matches starts a screen. Each target activity is started from the application context with
 * FLAG_ACTIVITY_NEW_TASK.
 */
package jp.fentevia.curel;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.multidex.MultiDexApplication;

import com.growthpush.Environment;
import com.growthpush.GrowthPush;
import com.growthpush.handler.OpenCallback;
import com.growthpush.handler.ReceiveHandler;

import analytics.Analytics;
import image.ImageLoader;
import lifecycle.ForegroundChecker;

public class CurelApplication extends MultiDexApplication {

    /**
     * Assigned in onCreate. Before that, getInstance returns null and getAppContext has no
     * instance to use.
     */
    private static CurelApplication instance;

    /**
     * Created and registered in onCreate. getCurrentActivity delegates to it, so it relies on
     * onCreate having already run.
     */
    private ForegroundChecker activityLifecycleCallbacks;

    public static CurelApplication getInstance() {
        return instance;
    }

    public Activity getCurrentActivity() {
        return activityLifecycleCallbacks.getCurrentActivity();
    }

    public static int sVersion = 1;

    /**
     * 肌グラフの期間 (0: 週間, 1: 月間, 2: 年間)
     */
    public static int selectedGraphRange = 1;

    public static Context getAppContext() {
        return instance.getApplicationContext();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Adobe Analyticsの環境選択
        Analytics.init(this, Boolean.valueOf(getString(R.string.adobe_analytics_init_param)));

        // The instance is only set after Analytics.init, so code running inside that call still
        // sees getInstance as null.
        instance = this;

        // SDK Initialize
        GrowthPush.getInstance().initialize(
                getApplicationContext(),
                getString(R.string.application_id),
                getString(R.string.credential_id),
                Environment.production);
        // A registration id is requested only after initialize has received the application id and
        // credential.
        GrowthPush.getInstance().requestRegistrationId();

        // プッシュ通知リスナーを受信ハンドラにわたす.
        final OpenCallback pushNotificationListener = new OpenCallback() {
            @Override
            public void onOpen(Context context, Intent intent) {
                super.onOpen(context, intent);
                // Every notification open is tracked as an event, even when it carries no extras
                // to route.
                GrowthPush.getInstance().trackEvent("Launch via push notification");

                // Without extras, no screen is started beyond whatever the SDK opens by default.
                if (intent.getExtras() == null) {
                    return;
                }

                // 天気アラート
                String weatherAlert = intent.getExtras().getString("weatherfb");
                // Only the exact string "1" counts as a weather alert, and this check comes before
                // all the URL keys.
                if (weatherAlert != null && weatherAlert.equals("1")) {
                    Intent i = new Intent(getApplicationContext(), WeatherAlertActivity.class);
                    // FLAG_ACTIVITY_NEW_TASK is needed because the start comes from the
                    // application context, not from an Activity.
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(i);
                    return;
                }

                // 季節用リマインド
                String seasonUrl = intent.getExtras().getString("season_url");
                // Null and empty values both fall through to the next key.
                if (seasonUrl != null && !seasonUrl.equals("")) {
                    Intent i = new Intent(getApplicationContext(), SeasonPushWebActivity.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    Bundle bundle = new Bundle();
                    bundle.putString("url", seasonUrl);
                    i.putExtra("values", bundle);
                    startActivity(i);
                    return;
                }

                // お誕生日
                String urlBirthday = intent.getExtras().getString("birthday_url");
                if (urlBirthday != null && !urlBirthday.equals("")) {
                    Intent i = new Intent(getApplicationContext(), MainActivity.class);
                    // CLEAR_TOP puts any existing MainActivity on top of the task. The birthday
                    // URL travels in the same "values" bundle as displayType for MainActivity to
                    // read.
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

                    Bundle bundle = new Bundle();
                    bundle.putSerializable("displayType", MainActivity.DisplayType.DiaryGraph);
                    bundle.putString("birthdayUrl", urlBirthday);
                    i.putExtra("values", bundle);

                    startActivity(i);
                    return;
                }

                // 継続リマインド
                String url = intent.getExtras().getString("remind_url");
                if (url != null && !url.equals("")) {
                    // The bundle has the "values"/"url" shape that CareWebActivity.onCreate reads,
                    // so the reminder page opens there.
                    Intent i = new Intent(getApplicationContext(), CareWebActivity.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    Bundle bundle = new Bundle();
                    bundle.putString("url", url);
                    i.putExtra("values", bundle);
                    startActivity(i);
                    return;
                }

                // エリアセグメント
                url = intent.getExtras().getString("area_url");
                if (url != null && !url.equals("")) {
                    Intent i = new Intent(getApplicationContext(), AreaSegmentWebActivity.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    Bundle bundle = new Bundle();
                    bundle.putString("url", url);
                    i.putExtra("values", bundle);
                    startActivity(i);
                }

            }
        };

        // プッシュ通知の初期化
        ReceiveHandler pushHandler = new ReceiveHandler(pushNotificationListener);
        // Notification opens reach pushNotificationListener only after this handler is set.
        GrowthPush.getInstance().setReceiveHandler(pushHandler);

        activityLifecycleCallbacks = new ForegroundChecker();

        // From here on every activity lifecycle event passes through the checker, which is what
        // lets getCurrentActivity work.
        registerActivityLifecycleCallbacks(activityLifecycleCallbacks);

        ImageLoader.getInstance().init(getApplicationContext());
    }

}
