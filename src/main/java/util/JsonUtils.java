/*
 * Returns true only when json is non-null and name is present with a value other than JSON null.
 */
package util;

import org.json.JSONObject;

public final class JsonUtils {

    public static boolean hasNonNull(JSONObject json, String name) {
        return json != null && json.has(name) && !json.isNull(name);
    }
}
