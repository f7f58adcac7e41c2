/*
 * Claims messages whose type is card and that are CardMessage instances, returning true at once
 * while the action arrives only after the images load.
 */
package app.handler;

import android.content.Context;

import message.CardMessage;
import message.Message;

public class CardHandler extends BaseHandler {
    public CardHandler(Context context) { super(context); }

    @Override
    public boolean handle(Message message, Callback callback) {
        if (message.getType() != Message.MessageType.card) {
            return false;
        }

        if (!(message instanceof CardMessage)) {
            return false;
        }

        showOverlay(message, callback);

        return true;
    }
}
