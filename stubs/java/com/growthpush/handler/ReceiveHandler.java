// Stand-in for the push SDK's receive handler (the SDK is not served on any registry): hands an
// opened push to its callback.
package com.growthpush.handler;

import android.content.Context;
import android.content.Intent;

public class ReceiveHandler {
    private final OpenCallback callback;

    public ReceiveHandler(OpenCallback callback) {
        this.callback = callback;
    }

    /** The push was opened (dialog OK or notification tap). */
    public void onOpen(Context context, Intent intent) {
        if (callback != null) {
            callback.onOpen(context, intent);
        }
    }
}
