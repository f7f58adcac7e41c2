/*
 * Loads one image in the background, first from the app's cache store and then over HTTP, and
 * delivers the outcome on the main thread. doInBackground returns a FetchResult holding either a
 * bitmap with a fromCache flag or an exception. onPostExecute passes it to the callback's
 * onBitmapLoaded or onFetchError, and onCancelled sends onFetchCancelled instead. A bitmap fetched
 * from the network is written to the cache under the same key it was looked up by.
 */
package app.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.data.CacheStore;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import jp.fentevia.curel.CurelApplication;

public class BitmapFetchTask extends AsyncTask<Void, Void, FetchResult> {
    @NonNull
    private final String url;
    @NonNull
    private final FetchCallback callback;
    @Nullable
    private final String cacheKey;

    @Override
    protected FetchResult doInBackground(Void... voids) {
        try {
            Bitmap bitmap;
            if (this.cacheKey != null) {
                Log.i(getClass().getName(), "Fetch cache => Key: " + this.cacheKey);
                try {
                    bitmap = CacheStore.readCacheBitmap(CurelApplication.getAppContext(), this.cacheKey);
                    // A null result, like the read error caught below, counts as a cache miss and
                    // falls through to the network.
                    if (bitmap != null) {
                        Log.i(getClass().getName(), "Cache found => Url:" + this.url + ", Key:" + this.cacheKey);
                        return new FetchResult(this.url, bitmap, true);
                    }
                } catch (IOException e) {
                    Log.i(getClass().getName(), e.getMessage(), e);
                }
            }
            bitmap = null;
            HttpURLConnection httpURLConnection = null;
            String contentType;
            try {
                httpURLConnection = (HttpURLConnection) new URL(this.url).openConnection();
                httpURLConnection.setRequestMethod("GET");
                // Connect and read each time out after 30000 ms, which is 30 seconds.
                httpURLConnection.setConnectTimeout(30000);
                httpURLConnection.setReadTimeout(30000);
                Log.i(getClass().getName(), "Fetch start => Url: " + this.url);
                httpURLConnection.connect();
                int responseCode = httpURLConnection.getResponseCode();
                // The Content-Type is kept to choose the cache compression format below.
                contentType = httpURLConnection.getHeaderField("Content-Type");
                Log.i(getClass().getName(), "Fetch completed => Code: " + responseCode + ", Content-Type: " + contentType);
                // Any other status leaves bitmap null, which yields the error result at the end.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    InputStream inputStream = httpURLConnection.getInputStream();
                    try {
                        // decodeStream yields null for data it cannot decode, which also ends in
                        // the error result.
                        bitmap = BitmapFactory.decodeStream(inputStream);
                    } catch (Throwable th) {
                        // The stream is closed on a decode failure too, with any close error
                        // attached as suppressed.
                        if (inputStream != null) {
                            try {
                                inputStream.close();
                            } catch (Throwable suppressed) {
                                th.addSuppressed(suppressed);
                            }
                        }
                        throw th;
                    }
                    if (inputStream != null) {
                        inputStream.close();
                    }
                }
            } catch (Throwable th) {
                // Any failure disconnects before rethrowing to the outer catch, which turns
                // exceptions into an error result.
                if (httpURLConnection != null) {
                    httpURLConnection.disconnect();
                }
                throw th;
            }
            httpURLConnection.disconnect();
            if (bitmap != null) {
                if (this.cacheKey != null) {
                    try {
                        // PNG is used only for an exact "image/png" type; for example "image/gif",
                        // a PNG type with parameters, or a missing header all give JPEG.
                        Bitmap.CompressFormat compressFormat = "image/png".equals(contentType) ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
                        CacheStore.writeCacheBitmap(CurelApplication.getAppContext(), this.cacheKey, bitmap, compressFormat);
                        Log.i(getClass().getName(), "Put cache => Url:" + this.url + ", Key:" + this.cacheKey);
                    } catch (Exception e) {
                        // A failed cache write is only logged, and the decoded bitmap is still
                        // returned.
                        Log.i(getClass().getName(), e.getMessage(), e);
                    }
                }
                return new FetchResult(this.url, bitmap, false);
            }
            // Reached when the status was not 200 or decoding gave null.
            return new FetchResult(this.url, new Exception("画像の取得に失敗しました。"));
        } catch (Exception e) {
            Log.e(getClass().getName(), e.getMessage(), e);
            return new FetchResult(this.url, e);
        }
    }

    @Override
    protected void onPostExecute(FetchResult fetchResult) {
        if (fetchResult.exception == null) {
            this.callback.onBitmapLoaded(fetchResult.url, fetchResult.bitmap, fetchResult.fromCache);
        } else {
            this.callback.onFetchError(fetchResult.url, fetchResult.exception);
        }
    }

    @Override
    protected void onCancelled() {
        Log.i(getClass().getName(), "Cancelled => Url: " + this.url);
        this.callback.onFetchCancelled(this.url);
    }

    public BitmapFetchTask(@NonNull String url, @NonNull FetchCallback callback, @NonNull String cacheKey) {
        this.url = url;
        this.callback = callback;
        this.cacheKey = cacheKey;
    }

    public interface FetchCallback {
        void onBitmapLoaded(@NonNull String url, @NonNull Bitmap bitmap, @NonNull boolean fromCache);

        void onFetchCancelled(@NonNull String url);

        void onFetchError(@NonNull String url, @NonNull Exception exception);
    }
}
