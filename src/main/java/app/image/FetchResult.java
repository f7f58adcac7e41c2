/*
 * Carries one fetch outcome from the background work of BitmapFetchTask to onPostExecute, which
 * reads these fields directly to choose the callback.
 */
package app.image;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Exactly one of bitmap and exception is non-null. fromCache is always false for errors.
 */
class FetchResult {
    @Nullable
    final Bitmap bitmap;
    @NonNull
    final boolean fromCache;
    @NonNull
    final String url;
    @Nullable
    final Exception exception;

    FetchResult(@NonNull String url, @NonNull Exception exception) {
        this.url = url;
        this.bitmap = null;
        this.fromCache = false;
        this.exception = exception;
    }

    FetchResult(@NonNull String url, @NonNull Bitmap bitmap, @NonNull boolean fromCache) {
        this.url = url;
        this.bitmap = bitmap;
        this.fromCache = fromCache;
        // A null exception here is the test onPostExecute uses for success, so this result reaches
        // onBitmapLoaded with its fromCache flag.
        this.exception = null;
    }
}
