// Stand-in for the push SDK's core (the SDK is not served on any registry): the application context
// and the executor the SDK's background work runs on, set up by GrowthPush's initialize.
package core;

import android.content.Context;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class AppCore {
    private static final AppCore instance = new AppCore();

    private final ExecutorService executor = Executors.newCachedThreadPool();
    private volatile Context context;

    private AppCore() {
    }

    public static AppCore getInstance() {
        return instance;
    }

    /** Called by the SDK's initialize. */
    public void initialize(Context context) {
        this.context = context.getApplicationContext();
    }

    public Context getContext() {
        return context;
    }

    public Executor getExecutor() {
        return executor;
    }
}
