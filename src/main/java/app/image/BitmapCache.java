/*
 * Shares one image loader per namespace and merges concurrent requests for the same URL into one
 * BitmapFetchTask. A URL's entry in the callbacks map marks a fetch in flight and collects the
 * waiting FetchCallbacks. The task reports back to this object, which passes the result on to the
 * waiters and drops the entry, so the next load starts a new fetch. Public instance methods
 * synchronize on the instance, so registration and passing on results never interleave.
 */
package app.image;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.data.CacheStore;
import app.image.BitmapFetchTask.FetchCallback;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.fentevia.curel.CurelApplication;

public class BitmapCache implements FetchCallback {
    /**
     * One instance per namespace, created on first request and never removed.
     */
    private static final Map<String, BitmapCache> instances = new HashMap<>();
    /**
     * A present key means a fetch is running; its list may be empty when load was called without a
     * callback.
     */
    private final Map<String, List<FetchCallback>> callbacks = new HashMap<>();
    private final String cacheNamespace;

    /**
     * The path is deleted on the thread pool, and clearCallback then runs in onPostExecute even
     * when deletion threw, because the error is only logged.
     */
    private static synchronized void deleteCache(@NonNull String path, @Nullable final ClearCallback clearCallback) {
        new AsyncTask<String, Void, Void>() {
            @Override
            protected void onPostExecute(Void result) {
                if (clearCallback != null) {
                    clearCallback.onCleared();
                }
            }

            @Override
            protected Void doInBackground(String... paths) {
                try {
                    CacheStore.clearCache(CurelApplication.getAppContext(), paths[0]);
                    return null;
                } catch (Exception e) {
                    Log.e(getClass().getName(), e.getMessage(), e);
                    return null;
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, path);
    }

    private BitmapCache(@NonNull String namespace) {
        this.cacheNamespace = namespace;
    }

    // cache key is the namespace followed by the MD5 hex digest of the URL
    private String buildCacheKey(String url) throws UnsupportedEncodingException, NoSuchAlgorithmException {
        byte[] bytes = url.getBytes("UTF-8");
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        bytes = md5.digest(bytes);
        // BigInteger(1, ...) reads the 16 digest bytes as a positive number, and %032x pads it
        // back to 32 hex digits so leading zero bytes are kept.
        return this.cacheNamespace + "/" + String.format("%032x", new BigInteger(1, bytes));
    }

    @NonNull
    public static synchronized BitmapCache getInstance(@NonNull String namespace) {
        if (!instances.containsKey(namespace)) {
            instances.put(namespace, new BitmapCache(namespace));
        }
        return instances.get(namespace);
    }

    @Override
    public synchronized void onBitmapLoaded(@NonNull String url, @NonNull Bitmap bitmap, @NonNull boolean fromCache) {
        // Removing the entry after notifying lets a later load for this URL start a new fetch.
        if (this.callbacks.containsKey(url)) {
            for (FetchCallback callback : this.callbacks.get(url)) {
                callback.onBitmapLoaded(url, bitmap, fromCache);
            }
            this.callbacks.remove(url);
        }
    }

    @Override
    public synchronized void onFetchError(@NonNull String url, @NonNull Exception exception) {
        if (this.callbacks.containsKey(url)) {
            for (FetchCallback callback : this.callbacks.get(url)) {
                callback.onFetchError(url, exception);
            }
            this.callbacks.remove(url);
        }
    }

    @Override
    public synchronized void onFetchCancelled(@NonNull String url) {
        if (this.callbacks.containsKey(url)) {
            for (FetchCallback callback : this.callbacks.get(url)) {
                callback.onFetchCancelled(url);
            }
            this.callbacks.remove(url);
        }
    }

    public synchronized void clearCache(@NonNull ClearCallback clearCallback) {
        // The trailing slash matches the key prefix that buildCacheKey produces.
        deleteCache(this.cacheNamespace + "/", clearCallback);
    }

    public synchronized void load(@NonNull String url) {
        // A fetch started this way still writes the decoded image to the cache store.
        loadWithCallback(url, null);
    }

    public synchronized void loadWithCallback(@NonNull String url, @Nullable FetchCallback fetchCallback) {
        try {
            // For example, two calls for one URL before it finishes start one task, and both
            // callbacks end up in its list.
            boolean fetchRunning = this.callbacks.containsKey(url);
            if (!fetchRunning) {
                this.callbacks.put(url, new ArrayList<>());
            }
            if (fetchCallback != null) {
                this.callbacks.get(url).add(fetchCallback);
            }
            if (!fetchRunning) {
                new BitmapFetchTask(url, this, buildCacheKey(url)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        } catch (Exception e) {
            Log.e(getClass().getName(), e.getMessage(), e);
            if (this.callbacks.containsKey(url)) {
                for (FetchCallback callback : this.callbacks.get(url)) {
                    callback.onFetchError(url, e);
                }
                this.callbacks.remove(url);
            }
        }
    }

    /**
     * Dropping a callback does not cancel the fetch; the entry stays, so later loads still join
     * it.
     */
    public synchronized void removeCallback(@NonNull String url, @NonNull FetchCallback fetchCallback) {
        if (this.callbacks.containsKey(url)) {
            this.callbacks.get(url).remove(fetchCallback);
        }
    }

    public interface ClearCallback {
        void onCleared();
    }
}
