// Stand-in for the animated-PNG image library (not served on any registry): shows the image's
// default frame, without animation. "assets://<path>" is decoded from the app's assets; http(s)
// URIs are fetched on a background thread.
package image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ImageLoader {
    private static final String TAG = "ImageLoader";
    private static final String ASSETS = "assets://";
    private static final ImageLoader instance = new ImageLoader();

    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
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

    public void displayImage(final String uri, final ImageView imageView, DisplayOptions options) {
        if (uri.startsWith(ASSETS)) {
            Context ctx = context != null ? context : imageView.getContext();
            try (InputStream in = ctx.getAssets().open(uri.substring(ASSETS.length()))) {
                imageView.setImageBitmap(BitmapFactory.decodeStream(in));
            } catch (IOException e) {
                Log.w(TAG, "no asset " + uri, e);
            }
            return;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = fetch(uri);
                if (bitmap == null) {
                    return;
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        imageView.setImageBitmap(bitmap);
                    }
                });
            }
        });
    }

    private static Bitmap fetch(String uri) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(uri).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            try (InputStream in = conn.getInputStream()) {
                return BitmapFactory.decodeStream(in);
            }
        } catch (IOException e) {
            Log.w(TAG, "fetch failed " + uri, e);
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
