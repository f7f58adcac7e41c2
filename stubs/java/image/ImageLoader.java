// Stand-in for the animated-PNG image library (not served on any registry): shows the image's
// default frame, without animation. "assets://<path>" is decoded from the app's assets.
package image;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;

public final class ImageLoader {
    private static final String TAG = "ImageLoader";
    private static final String ASSETS = "assets://";
    private static final ImageLoader instance = new ImageLoader();

    private Context context;

    /** plays: times to play, autoPlay: start at once, showLastFrame: stop on the last frame. */
    public static class DisplayOptions {
        public final int plays;
        public final boolean autoPlay;
        public final boolean showLastFrame;

        public DisplayOptions(int plays, boolean autoPlay, boolean showLastFrame) {
            this.plays = plays;
            this.autoPlay = autoPlay;
            this.showLastFrame = showLastFrame;
        }
    }

    private ImageLoader() {
    }

    public static ImageLoader getInstance() {
        return instance;
    }

    public void init(Context context) {
        this.context = context.getApplicationContext();
    }

    public void displayImage(String uri, ImageView imageView, DisplayOptions options) {
        Context ctx = context != null ? context : imageView.getContext();
        try (InputStream in = ctx.getAssets().open(uri.substring(ASSETS.length()))) {
            imageView.setImageBitmap(BitmapFactory.decodeStream(in));
        } catch (IOException e) {
            Log.w(TAG, "no asset " + uri, e);
        }
    }
}
