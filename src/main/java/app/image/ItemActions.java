/*
 * Single shared object that keeps the in-memory bitmap cache and performs the tap action of
 * message items. Only image items act: their URL is opened in a viewing app, and every other item
 * type returns at once.
 */
package app.image;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import core.AppCore;

import message.ContentItem;
import message.ImageItem;
import message.SwipeMessage;

/**
 * アイテムの動作と画像キャッシュ
 *
 */
public class ItemActions {

    private static final ItemActions instance = new ItemActions();

    /** BitmapLoaderが読み込んだ画像 (キーはURL) */
    private final BitmapMemoryCache bitmapCache = new BitmapMemoryCache();

    private ItemActions() {
    }

    public static ItemActions getInstance() {
        return instance;
    }

    public BitmapMemoryCache getBitmapCache() {
        return bitmapCache;
    }

    /**
     * 画像アイテムはURLを開く。閉じるアイテムは何もしない (閉じるのは呼び出し側)
     */
    public void perform(ContentItem item, SwipeMessage message) {
        if (item.getType() != ContentItem.ItemType.image) {
            return;
        }
        // The cast is safe because the type check above lets only image items through; a null or
        // empty URL does nothing.
        String url = ((ImageItem) item).getUrl();
        if (url == null || url.isEmpty()) {
            return;
        }
        Context context = AppCore.getInstance().getContext();
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // The context comes from AppCore and may not be an Activity, and starting an activity from
        // a non-Activity context needs FLAG_ACTIVITY_NEW_TASK.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
