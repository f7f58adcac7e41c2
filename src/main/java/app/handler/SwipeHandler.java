/*
 * Claims swipe-type SwipeMessage instances, returning true at once while the action reaches the
 * callback only after the images load.
 */
package app.handler;

import android.content.Context;

import message.Message;
import message.SwipeMessage;

public class SwipeHandler extends BaseHandler {
    public SwipeHandler(Context context) { super(context); }

    @Override
    public boolean handle(Message message, Callback callback) {
        if (message.getType() != Message.MessageType.swipe) {
            return false;
        }

        if (!(message instanceof SwipeMessage)) {
            return false;
        }

        showOverlay(message, callback);

        return true;
    }
}
