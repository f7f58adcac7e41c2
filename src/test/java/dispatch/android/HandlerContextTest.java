/*
 * Checks HandlerContext, a coroutine dispatcher over an Android Handler, from Java. A block
 * dispatched to a context over a HandlerThread's looper runs on that looper, and dispatch is
 * reported as needed. A context over the main looper also reports dispatch as needed, while its
 * immediate variant does not when called from the main thread the test runs on. toString returns
 * the name given, with ".immediate" added for the variant.
 */
package dispatch.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import kotlin.coroutines.EmptyCoroutineContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** HandlerContext runs dispatched blocks on its handler's looper; its immediate variant skips the post there. */
@RunWith(RobolectricTestRunner.class)
public class HandlerContextTest {

    @Test
    public void dispatchedBlockRunsOnTheHandlersLooper() throws Exception {
        HandlerThread thread = new HandlerThread("worker");
        thread.start();
        HandlerContext context = new HandlerContext(new Handler(thread.getLooper()), "worker");
        AtomicReference<Looper> ranOn = new AtomicReference<>();
        CountDownLatch done = new CountDownLatch(1);

        assertTrue(context.isDispatchNeeded(EmptyCoroutineContext.INSTANCE));
        context.dispatch(EmptyCoroutineContext.INSTANCE, () -> {
            ranOn.set(Looper.myLooper());
            done.countDown();
        });
        // The worker's own looper runs the block, so the test thread waits on the latch, for at
        // most five seconds.
        assertTrue(done.await(5, TimeUnit.SECONDS));
        assertSame(thread.getLooper(), ranOn.get());
        // quitSafely lets messages already posted finish before the worker's looper stops.
        thread.quitSafely();

        HandlerContext main = new HandlerContext(new Handler(Looper.getMainLooper()), "main");
        assertTrue(main.isDispatchNeeded(EmptyCoroutineContext.INSTANCE));
        // The test runs on the main looper, so the immediate variant needs no post.
        assertFalse(main.getImmediate().isDispatchNeeded(EmptyCoroutineContext.INSTANCE));
        assertEquals("main", main.toString());
        assertEquals("main.immediate", main.getImmediate().toString());
    }
}
