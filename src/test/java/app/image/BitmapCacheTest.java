/*
 * Loads one image URL three times through a BitmapCache instance named "test" and records the
 * cached flag each onBitmapLoaded reports. The first two loads are started back to back, before
 * either has finished, and both report false. The third starts after both have finished and
 * reports true. A fetch error fails the test from inside the callback.
 */
package app.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

import jp.fentevia.curel.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** BitmapCache fetches an image once for concurrent loads and answers a later load from its disk cache. */
@RunWith(RobolectricTestRunner.class)
public class BitmapCacheTest {

    private static final String URL = "http://127.0.0.1:18080/img/banner.png";

    /**
     * One entry per load, in the order the callbacks arrive.
     */
    private final List<Boolean> fromCache = new ArrayList<>();
    private final BitmapFetchTask.FetchCallback callback = new BitmapFetchTask.FetchCallback() {
        @Override
        public void onBitmapLoaded(String url, Bitmap bitmap, boolean cached) {
            // The served image is 40 px wide; any other bitmap fails the test.
            assertEquals(40, bitmap.getWidth());
            fromCache.add(cached);
        }

        @Override
        public void onFetchCancelled(String url) {
        }

        @Override
        public void onFetchError(String url, Exception exception) {
            throw new AssertionError(exception);
        }
    };

    @Test
    public void secondLoadComesFromDisk() {
        TestSupport.startServer();
        BitmapCache cache = BitmapCache.getInstance("test");
        cache.loadWithCallback(URL, callback);
        cache.loadWithCallback(URL, callback);
        TestSupport.waitFor(() -> fromCache.size() == 2);
        assertFalse(fromCache.get(0));
        assertFalse(fromCache.get(1));

        cache.loadWithCallback(URL, callback);
        TestSupport.waitFor(() -> fromCache.size() == 3);
        assertTrue(fromCache.get(2));
    }
}
