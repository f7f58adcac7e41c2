/*
 * Content item of type close; it holds only the fields that ContentItem reads.
 */
package message;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 閉じるボタン
 *
 */
public class CloseItem extends ContentItem {

    public CloseItem(JSONObject json) throws JSONException {
        super(json);
    }
}
