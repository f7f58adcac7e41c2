// Stand-in for the push SDK's client (the SDK is not served on any registry): initialize, a local
// registration id, events, the receive handler, and receive() that delivers a push as the SDK
// would: a dialog (AlertActivity) in the foreground, else straight to the handler, as a tap on the
// notification would.
package com.growthpush;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.util.UUID;

import com.growthpush.handler.ReceiveHandler;
import com.growthpush.view.AlertActivity;

import core.AppCore;
import lifecycle.ForegroundChecker;
import preference.PreferenceStore;

public class GrowthPush {
    private static final String TAG = "GrowthPush";
    private static final GrowthPush instance = new GrowthPush();

    private String applicationId;
    private ReceiveHandler handler;

    private GrowthPush() {
    }

    public static GrowthPush getInstance() {
        return instance;
    }

    public void initialize(Context context, String applicationId, String credentialId, Environment environment) {
        AppCore.getInstance().initialize(context);
        this.applicationId = applicationId;
        Log.d(TAG, "initialize " + applicationId + " " + environment);
    }

    /** No push service here: the registration id is made on the device once. */
    public void requestRegistrationId() {
        PreferenceStore store = PreferenceStore.getInstance();
        if (store.getString("registrationId") == null) {
            store.putString("registrationId", UUID.randomUUID().toString());
        }
        Log.d(TAG, "registrationId " + store.getString("registrationId"));
    }

    public void trackEvent(String event) {
        Log.d(TAG, "event " + event + " (" + applicationId + ")");
    }

    public void setReceiveHandler(ReceiveHandler handler) {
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
