// Stand-in for the push SDK's receive handler (the SDK is not served on any registry): hands an
// opened push to its callback.
package j3;

import android.content.Context;
import android.content.Intent;

public class c_2 {
    private final j3.b_2.a_2 callback;

    public c_2(j3.b_2.a_2 callback) {
        this.callback = callback;
    }

    /** The push was opened (dialog OK or notification tap). */
    public void onOpen(Context context, Intent intent) {
        if (callback != null) {
            callback.a(context, intent);
        }
    }
}
