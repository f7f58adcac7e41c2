/*
 * Base class of in-app messages: fromJson chooses the subclass from the type string, and each
 * subclass constructor calls this one, which stores that same string as a MessageType.
 */
package message;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

/**
 * アプリ内メッセージ
 *
 */
public abstract class Message implements Serializable {

    /**
     * メッセージ種別
     */
    public enum MessageType {
        plain,
        card,
        swipe
    }

    /** 種別 */
    private MessageType type;

    protected Message(JSONObject json) throws JSONException {
        // Type strings must match the lowercase constant names exactly.
        this.type = MessageType.valueOf(json.getString("type"));
    }

    /**
     * JSONから種別に応じたメッセージを生成する
     *
     * @param json JSON
     * @return メッセージ
     */
    public static Message fromJson(JSONObject json) throws JSONException {
        String type = json.getString("type");
        switch (type) {
            case "plain":
                return new PlainMessage(json);
            case "card":
                return new CardMessage(json);
            case "swipe":
                return new SwipeMessage(json);
            default:
                // Unknown types are reported as JSONException, the exception callers of fromJson
                // already handle.
                throw new JSONException("Unknown message type: " + type);
        }
    }

    public MessageType getType() {
        return type;
    }
}
