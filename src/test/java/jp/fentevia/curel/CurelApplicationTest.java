/*
 * Checks the app's launch path: the Robolectric application must be the very object
 * CurelApplication.getInstance returns, and the package manager must resolve a launcher intent
 * naming StartActivity. After the server is started, building StartActivity from that intent must
 * leave it registered as the application's current activity.
 */
package jp.fentevia.curel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app starts: CurelApplication's onCreate runs whole and the launcher opens the first screen. */
@RunWith(RobolectricTestRunner.class)
public class CurelApplicationTest {

    @Test
    public void launcherOpensStartActivityTrackedByTheLifecycleCallbacks() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        assertSame(context, CurelApplication.getInstance());
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertNotNull(launch);
        assertEquals(StartActivity.class.getName(), launch.getComponent().getClassName());

        // Started before setup(), because setup() runs the activity's create, start and resume in
        // one call and the check follows straight after.
        TestSupport.startServer();
        Activity activity = Robolectric.buildActivity(StartActivity.class, launch).setup().get();
        assertSame(activity, CurelApplication.getInstance().getCurrentActivity());
    }
}
