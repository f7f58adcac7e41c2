/*
 * Base class for message items: the constructor reads the required type, width, height and
 * picture, throwing JSONException if any is missing, while listFromJson picks ImageItem or
 * CloseItem by each entry's type string.
 */
package message;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * メッセージのアイテム (大きさは dp)
 *
 */
public abstract class ContentItem implements Serializable {

    /**
     * アイテム種別
     */
    public enum ItemType {
        image,
        close
    }

    private ItemType type;
    private int width;
    private int height;
    private Picture picture;

    protected ContentItem(JSONObject json) throws JSONException {
        // valueOf throws IllegalArgumentException for names outside the enum; listFromJson rejects
        // such types before this point.
        this.type = ItemType.valueOf(json.getString("type"));
        this.width = json.getInt("width");
        this.height = json.getInt("height");
        this.picture = new Picture(json.getJSONObject("picture"));
    }

    /**
     * JSON配列からアイテム一覧を生成する
     */
    static ArrayList<ContentItem> listFromJson(JSONArray array) throws JSONException {
        ArrayList<ContentItem> items = new ArrayList<>();
        // A null array yields an empty list.
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject json = array.getJSONObject(i);
            String type = json.getString("type");
            switch (type) {
                case "image":
                    items.add(new ImageItem(json));
                    break;
                case "close":
                    items.add(new CloseItem(json));
                    break;
                default:
                    // One unknown entry fails the whole list rather than being skipped.
                    throw new JSONException("Unknown item type: " + type);
            }
        }
        return items;
    }

    public ItemType getType() {
        return type;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public Picture getPicture() {
        return picture;
    }
}
