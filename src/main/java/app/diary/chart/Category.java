/*
 * Immutable category read from one JSON object and linked to its brand only through the brandId
 * number.
 */
package app.diary.chart;

import androidx.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

public class Category {
    public final int categoryId;
    public final int brandId;
    @NonNull
    public final String categoryName;
    @NonNull
    public final String categoryUrl;
    public final boolean deleteFlag;

    /**
     * Every key is read at construction, so a single absent or unconvertible key throws
     * JSONException and no half-built category exists.
     */
    public Category(@NonNull JSONObject json) throws JSONException {
        this.categoryId = json.getInt("categoryId");
        this.brandId = json.getInt("brandId");
        this.categoryName = json.getString("categoryName");
        this.categoryUrl = json.getString("categoryUrl");
        this.deleteFlag = json.getBoolean("deleteFlag");
    }
}
