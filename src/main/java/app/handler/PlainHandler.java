/*
 * Claims plain-type PlainMessage instances and hands the callback its action straight away, with
 * no image loading, so the message screen can open at once; other messages return false.
 */
package app.handler;

import android.content.Context;

import message.Message;
import message.PlainMessage;

public class PlainHandler extends BaseHandler {
    public PlainHandler(Context context) { super(context); }

    @Override
    public boolean handle(Message message, Callback callback) {
        if (message.getType() != Message.MessageType.plain) {
            return false;
        }

        if (!(message instanceof PlainMessage)) {
            return false;
        }

        callback.accept(new ResultCallback.Action() {
            @Override
            public void run() {
                startMessageActivity(message);
            }
        });
        return true;
    }
}
