/*
 * Prefetches every picture a card or swipe message will show into a shared in-memory bitmap cache,
 * then reports to a callback. load picks a loader by message type; the loader gathers URLs,
 * rewrites each to a density-specific file name and writes that name back into the message, so the
 * message's URL equals the key the bitmap is cached under. One background task downloads the URLs
 * in order and calls onSuccess or onFailure on the main thread. Other message types start no
 * download and trigger no callback.
 */
package app.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.text.TextUtils;

import message.CardMessage;
import message.CloseItem;
import message.ContentItem;
import message.ImageItem;
import message.Message;
import message.SwipeMessage;
import message.Picture;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 画像事前読み込みクラス
 *
 */
public class BitmapLoader {

    /** アイテム */
    private Message item;

    /** リスナー */
    private Callback listener;

    /** 密度スケーリング */
    private float density;

    /**
     * コンストラクタ
     *
     */
    public BitmapLoader(Message item, float density, Callback listener) {
        this.item = item;
        this.listener = listener;
        this.density = density;
    }

    /**
     * スケーリングURL変換
     *
     */
    private String toDensityUrl(String url) {
        // Rounds density up: 1.0 keeps the URL unchanged, while 1.5 and 2.0 both give 2 and 2.625
        // gives 3; zero or negative density also returns the URL as is.
        int scale = (int) Math.ceil(density);
        if (scale <= 1) {
            return url;
        }
        String[] parts = url.split("/");
        // 最後のドットで名前と拡張子に分ける (拡張子が無ければ名前の末尾に付ける)
        String[] nameParts = parts[parts.length - 1].split("\\.(?=[^.]*$)");
        String scaledName = nameParts.length < 2 ? String.format("%s@%dx", nameParts[0], scale) : String.format("%s@%dx.%s", nameParts[0], scale, nameParts[1]);
        return String.format("%s/%s", TextUtils.join("/", Arrays.copyOf(parts, parts.length - 1)), scaledName);
    }

    /**
     * 各コンテンツ画像のURL一覧
     *
     */
    private List<String> collectImageUrls(List<ContentItem> items) {
        // Only image and close items carry pictures here; each URL is rewritten in place and
        // returned in content order, and every other item type is skipped.
        List<String> urls = new ArrayList<>();
        for (ContentItem item : items) {
            switch (item.getType()) {
                case image:
                    ImageItem image = (ImageItem) item;
                    String url = toDensityUrl(image.getPicture().getUrl());
                    urls.add(url);
                    image.getPicture().setUrl(url);
                    break;
                case close:
                    CloseItem close = (CloseItem) item;
                    url = toDensityUrl(close.getPicture().getUrl());
                    urls.add(url);
                    close.getPicture().setUrl(url);
                    break;
                default:
                    break;
            }
        }
        return urls;
    }

    /**
     * カードの画像をロードする
     *
     * @param card CardMessage
     */
    private void loadCardImages(CardMessage card) {
        List<String> urls = new ArrayList<>();

        // トップ画像
        if (card.getTopImage() != null && card.getTopImage().getUrl() != null) {
            String url = toDensityUrl(card.getTopImage().getUrl());
            urls.add(url);
            card.getTopImage().setUrl(url);
        }

        // 各コンテンツ画像
        urls.addAll(collectImageUrls(card.getContents()));

        // 実行
        new ImageDownloadTask(listener).execute(urls.toArray(new String[0]));
    }

    /**
     * スワイプの画像をロードする
     *
     * @param swipe Swipe
     */
    private void loadSwipeImages(SwipeMessage swipe) {
        List<String> urls = new ArrayList<>();

        // トップ画像
        for (Picture pic : swipe.getPictures()) {
            String url = toDensityUrl(pic.getUrl());
            urls.add(url);
            pic.setUrl(url);
        }

        // 各コンテンツ画像
        urls.addAll(collectImageUrls(swipe.getItems()));

        // 実行
        new ImageDownloadTask(listener).execute(urls.toArray(new String[0]));
    }

    /**
     * ロード
     */
    public void load() {
        // The casts rely on getType: a card type must be a CardMessage and a swipe type a
        // SwipeMessage.
        switch (item.getType()) {
            case card:
                loadCardImages((CardMessage) item);
                break;
            case swipe:
                loadSwipeImages((SwipeMessage) item);
                break;
            default:
                break;
        }
    }

    /**
     * 非同期タスク実行クラス
     *
     */
    private static class ImageDownloadTask extends AsyncTask<String, Integer, Boolean> {

        /** リスナー */
        private Callback listener;

        /**
         * コンストラクタ
         *
         * @param listener リスナー
         */
        public ImageDownloadTask(Callback listener) {
            // Held by the static task so it can report back after the download finishes.
            this.listener = listener;
        }

        @Override
        protected Boolean doInBackground(String... urls) {
            // URLs are fetched one at a time on the background thread, so a long list delays the
            // callback by the sum of every request.
            for (String urlString : urls) {
                // 画像をダウンロード
                HttpURLConnection conn = null;
                try {
                    URL url = new URL(urlString);
                    conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestMethod("GET");
                    // Ten-second limits for connecting and for reading; a timeout surfaces as an
                    // exception and ends the whole batch as a failure.
                    conn.setConnectTimeout(10000);
                    conn.setReadTimeout(10000);
                    conn.connect();

                    int status = conn.getResponseCode();
                    // Accepts only statuses 200 to 299: a 304 or 404 skips just that URL without
                    // caching it, the finally block still disconnects, and the batch can still end
                    // in onSuccess with that image absent.
                    if (status < HttpURLConnection.HTTP_OK || status >= HttpURLConnection.HTTP_MULT_CHOICE) {
                        continue;
                    }

                    // 画像をキャッシュ
                    Bitmap image = BitmapFactory.decodeStream(conn.getInputStream());
                    // Cached under the rewritten URL string, the same value now stored in the
                    // message's picture.
                    ItemActions.getInstance().getBitmapCache().put(urlString, image);
                } catch (Exception e) {
                    // The remaining URLs are abandoned; onPostExecute reports the failure.
                    return false;
                } finally {
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
            }
            // Reached only when no exception occurred, even if some URLs were skipped for their
            // status.
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Both success and failure are delivered on the main thread.
            if (result) {
                listener.onSuccess();
            } else {
                listener.onFailure();
            }
        }
    }

    /**
     * ロードリスナーインターフェース
     *
     */
    public interface Callback {

        /**
         * 成功
         */
        void onSuccess();

        /**
         * 失敗
         */
        void onFailure();
    }

}
