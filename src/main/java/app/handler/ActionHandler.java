/*
 * A handler accepts or declines a message and passes an action to its callback.
 */
package app.handler;

import message.Message;

public interface ActionHandler {
    public interface Callback {
        public void accept(ResultCallback.Action action);
    }
    public boolean handle(Message message, Callback callback);
}
