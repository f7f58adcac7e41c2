/*
 * Runs one form POST on a background thread and, when a cache key is set, pairs it with a cached
 * copy of the last successful reply. Each load reads the cached text into the result's message,
 * sends its update-key value as a request parameter, posts, and rewrites the cache only for a 200
 * reply with status "success" and a new update value. The lifecycle overrides keep the last
 * result, so a restarted loader shows it at once and loads again only when nothing is held or
 * content changed.
 */
package app.data;

import android.content.Context;
import android.util.Log;

import androidx.loader.content.AsyncTaskLoader;

import app.diary.chart.ApiResult;
import app.diary.chart.StatusInfo;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiLoader extends AsyncTaskLoader<ApiResult> {
    private String url;
    private HashMap<String, String> params;
    private ApiResult lastResult = null;

    private String cacheKey = "";
    private String updateKey = "";

    /**
     * Kept across loads; if a cache read fails, the value from the previous read is sent again,
     * starting as "".
     */
    private String lastUpdateValue = "";

    public ApiLoader(Context context, String url, HashMap<String, String> params) {
        super(context);
        this.url = url;
        this.params = params;
    }

    public ApiLoader(Context context, String url, HashMap<String, String> params, String cacheKey, String updateKey) {
        super(context);
        this.url = url;
        this.params = params;
        this.cacheKey = cacheKey;
        this.updateKey = updateKey;
    }

    private void saveResponseIfChanged(StatusInfo result) {
        if ("".equals(cacheKey)) {
            return;
        }

        try {
            JSONObject json = new JSONObject(result.getText());

            if (result.getCode() == HttpURLConnection.HTTP_OK && json.getString("status").equals("success")) {
                // An unchanged update value leaves the cached file as it is. A reply without the
                // update key, or a body that is not JSON, throws JSONException, which is only
                // logged, so nothing is written and no error reaches the result.
                if (!lastUpdateValue.equals(json.getString(updateKey))) {
                    CacheStore.writeCacheText(getContext(), cacheKey, result.getText());
                }
            }
        } catch (JSONException e) {
            Log.e(ApiResult.class.getName(), "JSONの解析に失敗しました。", e);
        } catch (IOException e) {
            Log.i(ApiResult.class.getName(), "キャッシュデータの取得に失敗しました。", e);
        }
    }

    private void loadCachedResponse(ApiResult result) {
        if ("".equals(cacheKey)) {
            return;
        }

        try {
            String last = CacheStore.readCacheText(getContext(), cacheKey);
            result.setMessage(last);
            JSONObject jsonResult = new JSONObject(last);
            lastUpdateValue = jsonResult.getString(updateKey);
        } catch (JSONException e) {
            Log.e(ApiResult.class.getName(), "JSONの解析に失敗しました。", e);
        } catch (IOException e) {
            Log.i(ApiResult.class.getName(), "キャッシュデータの取得に失敗しました。", e);
        }

        // This changes the map passed to the constructor, so the caller's own map also gains the
        // update-key entry.
        params.put(updateKey, lastUpdateValue);
    }

    @Override
    public void deliverResult(ApiResult data) {
        if (isReset()) {
            return;
        }

        lastResult = data;

        if (isStarted()) {
            super.deliverResult(data);
        }
    }

    @Override
    public ApiResult loadInBackground() {
        ApiResult result = new ApiResult();

        StatusInfo response = null;

        try {
            loadCachedResponse(result);
            Log.d(getClass().getName(), "Request: " + url);
            response = HttpRequester.sendPost(url, params);
            Log.d(getClass().getName(), "Response: " + response.getText());
            saveResponseIfChanged(response);
        } catch (Exception e) {
            result.setError(e);
        }

        result.setData(response);

        return result;
    }

    @Override
    public void onCanceled(ApiResult data) {
        super.onCanceled(data);
    }

    @Override
    protected void onReset() {
        super.onReset();

        onStopLoading();
        lastResult = null;
    }

    @Override
    protected void onStartLoading() {
        if (lastResult != null) {
            deliverResult(lastResult);
        }

        if (takeContentChanged() || lastResult == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }
}
