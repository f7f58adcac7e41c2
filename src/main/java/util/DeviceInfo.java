/*
 * Reports device facts. The static ones come from Build, Locale and TimeZone. Advertising details
 * come from Google Play services, read inside a FutureTask that runs on AppCore's executor. The
 * caller gets the Future at once, and get() blocks until the executor has run the task.
 */
package util;

import android.os.Build;

import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import core.AppCore;

public final class DeviceInfo {
    public static Future<String> getAdvertisingIdAsync() {
        Callable<String> action = new Callable<String>() {
            @Override
            public String call() {
                try {
                    // Any Throwable makes the result null rather than an ExecutionException from
                    // get().
                    return AdvertisingIdClient.getAdvertisingIdInfo(AppCore.getInstance().getContext()).getId();
                } catch (Throwable e) {
                    return null;
                }
            }
        };
        FutureTask<String> future = new FutureTask<String>(action);

        // The task runs only when the executor schedules it, so get() on the calling thread waits
        // until then.
        AppCore.getInstance().getExecutor().execute(future);

        return future;
    }

    public static int getSdkVersion() {
        return Build.VERSION.SDK_INT;
    }

    public static String getLanguage() {
        // Returns a code such as "en", or null when there is no default locale.
        if (Locale.getDefault() == null) return null;

        return Locale.getDefault().getLanguage();
    }

    /**
     * Holds the negation of isLimitAdTrackingEnabled(). On failure the result is null, so unboxing
     * it straight to boolean throws NullPointerException.
     */
    public static Future<Boolean> getAdTrackingEnabledAsync() {
        Callable<Boolean> action = new Callable<Boolean>() {
            @Override
            public Boolean call() {
                try {
                    // Negated here; callers get the opposite of isLimitAdTrackingEnabled().
                    return !AdvertisingIdClient.getAdvertisingIdInfo(AppCore.getInstance().getContext()).isLimitAdTrackingEnabled();
                } catch (Throwable e) {
                    // Null also means failure here, so this is the null that can break unboxing.
                    return null;
                }
            }
        };
        FutureTask<Boolean> future = new FutureTask<Boolean>(action);

        AppCore.getInstance().getExecutor().execute(future);

        return future;
    }

    public static String getModel() {
        return Build.MODEL;
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getTimeZoneId() {
        if (Locale.getDefault() == null) return null;

        // Returns a zone id such as "UTC" or "America/New_York".
        return TimeZone.getDefault().getID();
    }
}
