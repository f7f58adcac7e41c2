/*
 * Resolves the manifest's launcher intent, loads the activity class named in it and builds it
 * through create, start and resume at the 360x740 dp xhdpi portrait size set by @Config. After
 * flushing the main looper, it draws the decor view's root into an ARGB_8888 bitmap of the same
 * pixel size and writes it as PNG.
 */
package jp.fentevia.curel;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * "Start the app by hand": resolves the LAUNCHER activity from the manifest, as a home screen would,
 * starts it and saves what the screen shows as target/screens/launched.png.
 * Not part of the normal test run: Launch runs it (README).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h740dp-port-xhdpi")
public class LaunchApp {

    @Test
    public void launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertNotNull("a LAUNCHER activity in the manifest", launch);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(cls, launch).setup().get();
        // Queued main-looper work runs before drawing, so posted updates appear in the picture.
        shadowOf(Looper.getMainLooper()).idle();
        File dir = new File("target/screens");
        // mkdirs returns false when the directory already exists; the result is ignored, and
        // opening the stream fails if the directory is missing.
        dir.mkdirs();
        File file = new File(dir, "launched.png");
        View root = activity.getWindow().getDecorView().getRootView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("The launched screen is saved at " + file.getAbsolutePath());
    }
}
