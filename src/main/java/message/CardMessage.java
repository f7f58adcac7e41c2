/*
 * Card message built from JSON, with an optional top image and a list of content items created by
 * ContentItem.listFromJson.
 */
package message;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * トップ画像とコンテンツのメッセージ
 *
 */
public class CardMessage extends Message {

    /** トップ画像 */
    private Picture topImage;

    /** コンテンツ */
    private ArrayList<ContentItem> contents;

    public CardMessage(JSONObject json) throws JSONException {
        super(json);
        // topImage stays null when the key is absent or explicitly JSON null.
        if (json.has("topImage") && !json.isNull("topImage")) {
            this.topImage = new Picture(json.getJSONObject("topImage"));
        }
        // Missing contents give an empty list, never null.
        this.contents = ContentItem.listFromJson(json.optJSONArray("contents"));
    }

    public Picture getTopImage() {
        return topImage;
    }

    public List<ContentItem> getContents() {
        return contents;
    }
}
