// Stand-in for the push SDK's client (the SDK is not served on any registry): initialize, a local
// registration id, events, the receive handler, and receive() that delivers a push as the SDK
// would: a dialog (AlertActivity) in the foreground, else straight to the handler, as a tap on the
// notification would.
package i3;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.util.UUID;

import com.growthpush.view.AlertActivity;

import core.AppCore;
import lifecycle.ForegroundChecker;
import preference.PreferenceStore;

public class a_2 {
    private static final String TAG = "GrowthPush";
    private static final a_2 instance = new a_2();

    private String applicationId;
    private j3.c_2 handler;

    private a_2() {
    }

    public static a_2 r() {
        return instance;
    }

    /** initialize */
    public void v(Context context, String applicationId, String credentialId, k3.c_2 environment) {
        AppCore.getInstance().initialize(context);
        this.applicationId = applicationId;
        Log.d(TAG, "initialize " + applicationId + " " + environment);
    }

    /** requestRegistrationId: no push service here, the id is made on the device once. */
    public void z() {
        PreferenceStore store = PreferenceStore.getInstance();
        if (store.getString("registrationId") == null) {
            store.putString("registrationId", UUID.randomUUID().toString());
        }
        Log.d(TAG, "registrationId " + store.getString("registrationId"));
    }

    /** trackEvent */
    public void H(String event) {
        Log.d(TAG, "event " + event + " (" + applicationId + ")");
    }

    /** setReceiveHandler */
    public void C(j3.c_2 handler) {
        this.handler = handler;
    }

    /** A push arrived with these extras ("message" is its text). */
    public void receive(Context context, Bundle extras) {
        if (ForegroundChecker.isForeground()) {
            Intent intent = new Intent(context, AlertActivity.class);
            intent.putExtras(extras);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } else {
            open(context, extras);
        }
    }

    /** The push was opened: its extras go to the receive handler. */
    public void open(Context context, Bundle extras) {
        if (handler == null) {
            return;
        }
        Intent intent = new Intent();
        intent.putExtras(extras);
        handler.onOpen(context.getApplicationContext(), intent);
    }
}
