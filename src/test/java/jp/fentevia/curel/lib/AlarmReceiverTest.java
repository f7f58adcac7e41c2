/*
 * Sends the reminder alarm as a real broadcast to a dynamically registered AlarmReceiver and
 * checks that the receiver holds the broadcast with goAsync until its diary check has finished and
 * posted the notification.
 */
package jp.fentevia.curel.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import jp.fentevia.curel.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBroadcastPendingResult;

/** The reminder's alarm delivered as a broadcast. */
@RunWith(RobolectricTestRunner.class)
public class AlarmReceiverTest {

    @Test
    public void broadcastIsHeldUntilTheDiaryCheckEnds() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        // The diary check needs a registered user on the stub server.
        TestSupport.registerUser();
        AlarmReceiver receiver = new AlarmReceiver();
        context.registerReceiver(receiver, new IntentFilter("alarm"), Context.RECEIVER_NOT_EXPORTED);
        // Setting the package lets the not-exported receiver get the broadcast.
        context.sendBroadcast(new Intent("alarm").setPackage(context.getPackageName()));
        // Idling the main looper delivers the broadcast and runs onReceive.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(shadowOf(receiver).wentAsync());
        // The pending result completes its future only when the receiver calls finish().
        ShadowBroadcastPendingResult pending = Shadow.extract(shadowOf(receiver).getOriginalPendingResult());
        TestSupport.waitFor(() -> pending.getFuture().isDone());
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // By the time the broadcast is released, exactly one notification has been posted.
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
    }
}
