// Stand-in for the analytics SDK (not served on any registry): every call is only logged.
package analytics;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.Hashtable;

public final class Analytics {
    private static final String TAG = "Analytics";

    private Analytics() {
    }

    public static void init(Context context, boolean debug) {
        Log.d(TAG, "init debug=" + debug);
    }

    public static void track(String action, Hashtable<String, ?> data) {
        Log.d(TAG, "track " + action + " " + data);
    }

    public static void trackScreen(String screen, Hashtable<String, ?> data) {
        Log.d(TAG, "trackScreen " + screen + " " + data);
    }

    public static void trackState(String state, Hashtable<String, ?> data) {
        Log.d(TAG, "trackState " + state + " " + data);
    }

    public static void sendEvent(String event, Hashtable<String, ?> data) {
        Log.d(TAG, "sendEvent " + event + " " + data);
    }

    public static void pauseTracking() {
        Log.d(TAG, "pauseTracking");
    }

    public static void resumeTracking(Activity activity) {
        Log.d(TAG, "resumeTracking " + activity.getClass().getSimpleName());
    }

    public static void pauseLifecycle() {
        Log.d(TAG, "pauseLifecycle");
    }

    public static void resumeLifecycle(Activity activity) {
        Log.d(TAG, "resumeLifecycle " + activity.getClass().getSimpleName());
    }

    public static void collectLifecycleData(Activity activity) {
        Log.d(TAG, "collectLifecycleData " + activity.getClass().getSimpleName());
    }

    public static void pauseCollectingLifecycleData() {
        Log.d(TAG, "pauseCollectingLifecycleData");
    }
}
