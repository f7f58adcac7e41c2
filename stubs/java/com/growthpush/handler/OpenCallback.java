// Stand-in for the push SDK's notification callback (the SDK is not served on any registry):
// onOpen(context, intent) runs when a received push is opened; by default it opens the app's launcher.
package com.growthpush.handler;

import android.content.Context;
import android.content.Intent;

public class OpenCallback {

    public void onOpen(Context context, Intent intent) {
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (launch == null) {
            return;
        }
        launch.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        context.startActivity(launch);
    }
}
