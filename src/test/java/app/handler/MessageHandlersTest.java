/*
 * Feeds in-app messages, built from JSON, to SwipeHandler, PlainHandler and CardHandler and
 * watches the actions they pass to a shared callback. handle returns false and adds nothing for a
 * type that is not the handler's own; for its own type it returns true, and an action arrives once
 * any images are preloaded. Running an action starts MessageActivity carrying that message, and
 * the swipe test builds that activity and clicks its image item. Two smaller tests check that
 * BitmapLoader reports a failed download on the main thread and that PressDimImageView drops its
 * press dimming after release.
 */
package app.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

import app.image.ApiNotice;
import app.image.BitmapLoader;
import app.image.ItemActions;

import banner.MessageActivity;
import banner.PressDimImageView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import jp.fentevia.curel.TestSupport;

import message.Message;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** In-app messages as the push SDK's core hands them in: each handler takes its own type and opens MessageActivity. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xhdpi")
public class MessageHandlersTest {

    /**
     * Both point at the local server that TestSupport.startServer starts; tests whose messages
     * hold no pictures do not start it.
     */
    private static final String IMG = "http://127.0.0.1:18080/img/";
    private static final String OPEN_URL = "http://127.0.0.1:18080/web/campaign/";

    /**
     * Actions in the order the callback received them; tests index into it, so that order is part
     * of what they check.
     */
    private final List<ResultCallback.Action> actions = new ArrayList<>();
    private final ActionHandler.Callback callback = new ActionHandler.Callback() {
        @Override
        public void accept(ResultCallback.Action action) {
            actions.add(action);
        }
    };

    private static Message message(String json) throws Exception {
        // The message JSON is wrapped under "message" beside a uuid, the shape ApiNotice parses.
        return new ApiNotice(new JSONObject("{\"uuid\":\"u1\",\"message\":" + json + "}")).getMessage();
    }

    private static String item(String type, String name, String extra) {
        // Every item is 100 by 40 with picture IMG + name + ".png"; extra is spliced in as more
        // fields, so it must be empty or start with a comma.
        return "{\"type\":\"" + type + "\",\"width\":100,\"height\":40,\"picture\":{\"url\":\"" + IMG + name + ".png\"}" + extra + "}";
    }

    @Test
    public void swipeMessageIsPreloadedAndShownWithTwoPagesAndAWorkingImageItem() throws Exception {
        TestSupport.startServer();
        Application app = RuntimeEnvironment.getApplication();
        Message swipe = message("{\"id\":\"s1\",\"type\":\"swipe\",\"width\":300,\"height\":200,"
                + "\"pictures\":[{\"url\":\"" + IMG + "p1.png\"},{\"url\":\"" + IMG + "p2.png\"}],"
                + "\"items\":[" + item("image", "btn", ",\"url\":\"" + OPEN_URL + "\"") + "," + item("close", "close", "") + "]}");

        // handle returns at once, but the action comes only after the preload, hence the wait.
        assertTrue(new SwipeHandler(app).handle(swipe, callback));
        TestSupport.waitFor(() -> !actions.isEmpty());
        // density 2: the @2x images are in the cache under the URLs the message now holds
        assertNotNull(ItemActions.getInstance().getBitmapCache().get(IMG + "p2@2x.png"));
        assertNotNull(ItemActions.getInstance().getBitmapCache().get(IMG + "btn@2x.png"));

        // The first action starts MessageActivity through the application, where the shadow
        // records the intent.
        actions.get(0).run();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MessageActivity.class.getName(), started.getComponent().getClassName());
        // Built from the started intent, so the activity receives the message extra.
        MessageActivity activity = Robolectric.buildActivity(MessageActivity.class, started).setup().get();
        View root = activity.findViewById(android.R.id.content);
        List<View> views = new ArrayList<>();
        collect(root, views);
        ViewPager pager = null;
        PressDimImageView imageButton = null;
        for (View v : views) {
            if (v instanceof ViewPager) {
                pager = (ViewPager) v;
            } else if (v instanceof PressDimImageView && !inPager(v)) {
                imageButton = (PressDimImageView) v;
            }
        }
        // One page per entry in "pictures".
        assertEquals(2, pager.getAdapter().getCount());

        imageButton.performClick();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(OPEN_URL, opened.getDataString());
        // Opening the item's URL also finishes the message screen.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void plainAndCardHandlersTakeOnlyTheirTypeAndEachLoadOpensItsOwnMessage() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // These carry no pictures, so they need no server.
        Message plain = message("{\"id\":\"p1\",\"type\":\"plain\"}");
        Message card1 = message("{\"id\":\"c1\",\"type\":\"card\",\"contents\":[]}");
        Message card2 = message("{\"id\":\"c2\",\"type\":\"card\",\"contents\":[]}");

        // A handler given another type returns false and adds no action, as the empty list
        // confirms.
        assertFalse(new PlainHandler(app).handle(card1, callback));
        assertFalse(new CardHandler(app).handle(plain, callback));
        assertTrue(actions.isEmpty());

        assertTrue(new PlainHandler(app).handle(plain, callback));
        // Plain's action is already added when handle returns, with no wait.
        assertEquals(1, actions.size());
        // a second card before the first one's load ends
        CardHandler cards = new CardHandler(app);
        assertTrue(cards.handle(card1, callback));
        assertTrue(cards.handle(card2, callback));
        TestSupport.waitFor(() -> actions.size() == 3);
        Message[] messages = {plain, card1, card2};
        // Actions are expected in the order plain, card1, card2; assertSame needs the very object
        // in the extra, not an equal copy.
        for (int i = 0; i < 3; i++) {
            actions.get(i).run();
            Intent started = shadowOf(app).getNextStartedActivity();
            assertEquals(MessageActivity.class.getName(), started.getComponent().getClassName());
            assertSame(messages[i], started.getSerializableExtra("message"));
        }
    }

    @Test
    public void imageNamedWithoutExtensionLoadsItsScaledImage() throws Exception {
        TestSupport.startServer();
        Message card = message("{\"id\":\"c3\",\"type\":\"card\",\"contents\":[{\"type\":\"image\",\"width\":100,\"height\":40,"
                + "\"picture\":{\"url\":\"" + IMG + "plain\"}}]}");
        assertTrue(new CardHandler(RuntimeEnvironment.getApplication()).handle(card, callback));
        TestSupport.waitFor(() -> !actions.isEmpty());
        // With no extension in the URL, the suffix goes at the end: "plain" becomes "plain@2x".
        assertNotNull(ItemActions.getInstance().getBitmapCache().get(IMG + "plain@2x"));
    }

    @Test
    public void failedPreloadIsReportedOnTheMainThread() throws Exception {
        // nothing listens on port 1: the download fails
        Message card = message("{\"id\":\"c4\",\"type\":\"card\",\"contents\":[{\"type\":\"image\",\"width\":100,\"height\":40,"
                + "\"picture\":{\"url\":\"http://127.0.0.1:1/a.png\"}}]}");
        // A concurrent list, so a write from whichever thread runs the callback is seen by the
        // waiting test.
        List<Boolean> onMain = new CopyOnWriteArrayList<>();
        new BitmapLoader(card, 2, new BitmapLoader.Callback() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onFailure() {
                // Records whether the failure callback runs on the main looper; onSuccess is left
                // empty because failure is expected.
                onMain.add(Looper.myLooper() == Looper.getMainLooper());
            }
        }).load();
        TestSupport.waitFor(() -> !onMain.isEmpty());
        assertTrue(onMain.get(0));
    }

    @Test
    public void releasedImageIsNotDimmedWhenItsImageChanges() {
        PressDimImageView view = new PressDimImageView(RuntimeEnvironment.getApplication());
        view.setImageDrawable(new ColorDrawable(Color.RED));
        // A full press: down, then up.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        ColorDrawable next = new ColorDrawable(Color.BLUE);
        view.setImageDrawable(next);
        // The drawable set after the release must have no colour filter, so no dimming carries
        // over from the press.
        assertNull(next.getColorFilter());
    }

    /**
     * Depth first, each parent before its children.
     */
    private static void collect(View view, List<View> out) {
        out.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    private static boolean inPager(View view) {
        // The walk ends at the first parent that is not a View, such as the view root, or at null.
        for (Object p = view.getParent(); p instanceof View; p = ((View) p).getParent()) {
            if (p instanceof ViewPager) {
                return true;
            }
        }
        return false;
    }
}
