/*
 * Image item that also carries an optional url to open when tapped.
 */
package message;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 画像アイテム: タップでURLを開く
 *
 */
public class ImageItem extends ContentItem {

    /** 開くURL */
    private String url;

    public ImageItem(JSONObject json) throws JSONException {
        super(json);
        // url is null when the key is absent.
        this.url = json.optString("url", null);
    }

    public String getUrl() {
        return url;
    }
}
