/*
 * Swipe message: page width, height and background, the page pictures, and the items below them.
 * The width and height keys are required, while background, pictures and items fall back to a
 * default or empty list when absent.
 */
package message;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * スワイプメッセージ: 横にめくる画像(pictures)と、その下のアイテム(items)
 *
 */
public class SwipeMessage extends Message {

    /** ページ領域の幅 (dp) */
    private int width;

    /** ページ領域の高さ (dp) */
    private int height;

    /** 背景色 (ARGB) */
    private int background;

    /** ページの画像 */
    private ArrayList<Picture> pictures = new ArrayList<>();

    /** アイテム */
    private ArrayList<ContentItem> items;

    public SwipeMessage(JSONObject json) throws JSONException {
        super(json);
        this.width = json.getInt("width");
        this.height = json.getInt("height");
        // The cast keeps the low 32 bits, so a long above Integer.MAX_VALUE such as the default
        // 0x99000000 becomes a negative int with the same ARGB bits.
        this.background = (int) json.optLong("background", 0x99000000L);
        JSONArray array = json.optJSONArray("pictures");
        // Missing pictures leave the list empty.
        for (int i = 0; array != null && i < array.length(); i++) {
            pictures.add(new Picture(array.getJSONObject(i)));
        }
        // Items are built by the same type dispatch as card contents, and a missing array gives an
        // empty list.
        this.items = ContentItem.listFromJson(json.optJSONArray("items"));
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /**
     * 全画面の土台の背景色
     */
    public int getBackground() {
        return background;
    }

    public List<Picture> getPictures() {
        return pictures;
    }

    public List<ContentItem> getItems() {
        return items;
    }
}
