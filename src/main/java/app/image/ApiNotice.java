/*
 * Pairs a message with a uuid and can be rebuilt from JSON, either directly or from a Parcel that
 * carries that JSON as one string. The JSON constructor is lenient: each key is optional, and a
 * parse error part-way through keeps whatever was already set. Both fields start null until a
 * constructor or setter fills them.
 */
package app.image;

import android.os.Parcel;
import android.os.Parcelable;

import exception.JsonParseException;

import message.Message;

import util.JsonUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * uuidとメッセージ
 *
 */
public class ApiNotice {

    /**
     * メッセージ
     */
    private Message message;

    /**
     * uuid
     */
    private String uuid;

    /**
     * PARCELABLE CREATOR
     */
    public static final Parcelable.Creator<ApiNotice> CREATOR = new Parcelable.Creator<ApiNotice>() {

        @Override
        public ApiNotice createFromParcel(Parcel in) {
            JSONObject json = null;
            try {
                // The parcel must hold a single JSON string; a malformed string is rethrown as
                // JsonParseException with the original cause attached, so callers of
                // createFromParcel handle no checked exception.
                json = new JSONObject(in.readString());
            } catch (JSONException e) {
                throw new JsonParseException("Failed to parse JSON. " + e.getMessage(), e);
            }
            return new ApiNotice(json);
        }

        @Override
        public ApiNotice[] newArray(int size) {
            return new ApiNotice[size];
        }
    };

    /**
     * コンストラクタ
     */
    public ApiNotice() {
    }

    /**
     * コンストラクタ
     *
     * @param uuid    uuid
     * @param message メッセージ
     */
    public ApiNotice(String uuid, Message message) {
        this.setUuid(uuid);
        this.setMessage(message);
    }

    /**
     * コンストラクタ
     *
     * @param json JSON
     */
    public ApiNotice(JSONObject json) {
        try {
            // Each key is read only when JsonUtils.hasNonNull accepts it; otherwise its field
            // keeps the null default instead of throwing.
            if (JsonUtils.hasNonNull(json, "uuid")) {
                this.setUuid(json.getString("uuid"));
            }
            if (JsonUtils.hasNonNull(json, "message")) {
                // getJSONObject throws when "message" is not an object; the catch below then
                // leaves message null while a uuid read just before stays set.
                this.setMessage(Message.fromJson(json.getJSONObject("message")));
            }
        } catch (JSONException e) {
            // 解析できない場合は設定済みの項目のみ保持する
        }
    }

    /**
     * メッセージ取得
     *
     * @return メッセージ
     */
    public Message getMessage() {
        return message;
    }

    /**
     * uuid取得
     *
     * @return uuid
     */
    public String getUuid() {
        return uuid;
    }

    /**
     * メッセージ設定
     *
     * @param message メッセージ
     */
    public void setMessage(Message message) {
        this.message = message;
    }

    /**
     * uuid
     *
     * @param uuid uuid
     */
    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

}
