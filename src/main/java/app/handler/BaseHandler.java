/*
 * Shared code for message handlers: showOverlay loads a message's images and, only on success,
 * passes the callback an action that opens MessageActivity for that message.
 */
package app.handler;

import android.content.Context;
import android.content.Intent;

import app.image.BitmapLoader;
import message.Message;

import banner.MessageActivity;

public abstract class BaseHandler implements ActionHandler {
    protected Context context;

    public BaseHandler(Context context) { this.context = context; }

    protected void showOverlay(Message message, Callback callback) {

        // Each call keeps its own action, so overlapping loads each open their own message.
        final ResultCallback.Action openAction = new ResultCallback.Action() {
            @Override
            public void run() {
                startMessageActivity(message);
            }
        };

        BitmapLoader bitmapLoader = new BitmapLoader(message, context.getResources().getDisplayMetrics().density, new BitmapLoader.Callback() {
            @Override
            public void onSuccess() {
                callback.accept(openAction);
            }

            @Override
            public void onFailure() {

            }
        });
        bitmapLoader.load();
    }

    protected void startMessageActivity(Message message) {
        Intent intent = new Intent(context, MessageActivity.class);
        intent.putExtra("message", message);
        // FLAG_ACTIVITY_NEW_TASK is needed because the stored context may not be an Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
