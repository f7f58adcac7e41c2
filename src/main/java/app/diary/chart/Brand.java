/*
 * Immutable brand read from one JSON object; the constructor throws JSONException when brandId,
 * brandName or deleteFlag is absent or cannot be converted.
 */
package app.diary.chart;

import androidx.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

public class Brand {
    public final int brandId;
    @NonNull
    public final String brandName;
    public final boolean deleteFlag;

    public Brand(@NonNull JSONObject json) throws JSONException {
        this.brandId = json.getInt("brandId");
        this.brandName = json.getString("brandName");
        this.deleteFlag = json.getBoolean("deleteFlag");
    }
}
