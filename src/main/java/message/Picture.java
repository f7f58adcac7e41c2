/*
 * Holds an image URL; getData looks up the bitmap cached under that URL and encodes it as PNG
 * again on every call.
 */
package message;

import android.graphics.Bitmap;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.Serializable;

import app.image.ItemActions;

/**
 * 画像: URLと、BitmapLoaderがそのURLで読み込んだ画像データ
 *
 */
public class Picture implements Serializable {

    private String url;

    public Picture(JSONObject json) throws JSONException {
        // The url key is required; getString throws JSONException when it is missing.
        this.url = json.getString("url");
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * 読み込み済みの画像データ (PNG)。未読み込みなら null
     */
    public byte[] getData() {
        // The cache is keyed by the current url, so setUrl changes which entry is found.
        Bitmap bitmap = ItemActions.getInstance().getBitmapCache().get(url);
        if (bitmap == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument of 100 has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }
}
