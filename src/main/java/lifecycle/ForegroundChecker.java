package lifecycle;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Tracks the app's activities: the current (last resumed) one, and whether any is started.
 * CurelApplication registers one instance; isForeground() reads what it records.
 */
public class ForegroundChecker implements Application.ActivityLifecycleCallbacks {
    /** The instance last created (the one CurelApplication registers). */
    private static volatile ForegroundChecker instance;

    private int startedCount = 0;
    private Activity currentActivity;

    public ForegroundChecker() {
        instance = this;
    }

    public static boolean isForeground() {
        ForegroundChecker checker = instance;
        return checker != null && checker.startedCount > 0;
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        startedCount++;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        currentActivity = activity;
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
        startedCount--;
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        if (currentActivity == activity) {
            currentActivity = null;
        }
    }
}
