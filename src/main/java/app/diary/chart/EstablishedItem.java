/*
 * Immutable item read from one JSON object and tied to a brand and a category by their ids, all
 * six keys being required.
 */
package app.diary.chart;

import androidx.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

public class EstablishedItem {
    public final int establishedItemId;
    public final int brandId;
    public final int categoryId;
    @NonNull
    public final String itemName;
    @NonNull
    public final String itemUrl;
    public final boolean deleteFlag;

    public EstablishedItem(@NonNull JSONObject json) throws JSONException {
        // The id comes from the key "established_itemId" with its underscore, so a payload that
        // sends "establishedItemId" instead makes this line throw JSONException.
        this.establishedItemId = json.getInt("established_itemId");
        this.brandId = json.getInt("brandId");
        this.categoryId = json.getInt("categoryId");
        this.itemName = json.getString("itemName");
        this.itemUrl = json.getString("itemUrl");
        this.deleteFlag = json.getBoolean("deleteFlag");
    }
}
