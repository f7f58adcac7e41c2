/*
 * Message of type plain that carries only the type parsed by Message.
 */
package message;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * テキストのみのメッセージ
 *
 */
public class PlainMessage extends Message {

    public PlainMessage(JSONObject json) throws JSONException {
        super(json);
    }
}
