package jp.fentevia.curel.lib.parts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import geometry.BlockSize;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** BlockView's hit test: the paths follow the image's fit, so a point on the image finds its part. */
@RunWith(RobolectricTestRunner.class)
public class BlockViewTest {

    private BlockView show(int block, int width, int height) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BlockView view = new BlockView(activity, null);
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        view.setResource(Part.blocks[block].fullImage);
        view.setBlock(Part.blocks[block]);
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.setInitViewPortSize(new BlockSize(width, height));
        view.draw(new Canvas(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)));
        return view;
    }

    @Test
    public void findsThePartUnderAPointOfTheImage() {
        // The face image (1024x848) shown at its own size: image pixels are view pixels.
        BlockView face = show(Part.BLOCK_HEAD, 1024, 848);
        assertEquals("part_forehead", face.findPartAt(512, 240).key);
        assertEquals("part_nose", face.findPartAt(512, 514).key);
        assertNull(face.findPartAt(20, 20));

        // The back (1024x1504) in a 512x752 port: computeFitSize gives 256x376, centred at (128, 188),
        // so the hip at (512, 900) is drawn at (256, 413) and the back at (512, 480) at (256, 308).
        BlockView back = show(Part.BLOCK_BACK, 512, 752);
        assertEquals("part_hip", back.findPartAt(256, 413).key);
        assertEquals("part_back", back.findPartAt(256, 308).key);
        assertNull(back.findPartAt(256, 450));
    }

    @Test
    public void aNewBlockIsHitWhereItsPartsAreDrawn() {
        // front and back share the image size, so the back's view takes the front block as it is
        BlockView view = show(Part.BLOCK_BACK, 1024, 1504);
        view.setBlock(Part.blocks[Part.BLOCK_FRONT]);
        view.draw(new Canvas(Bitmap.createBitmap(1024, 1504, Bitmap.Config.ARGB_8888)));
        assertEquals("part_chest", view.findPartAt(512, 480).key);
    }

    @Test
    public void aDragBeforeTheBlockIsSetMovesTheImage() {
        BlockView face = new BlockView(Robolectric.buildActivity(Activity.class).setup().get(), null);
        face.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        face.setResource(Part.blocks[Part.BLOCK_HEAD].fullImage);
        face.measure(View.MeasureSpec.makeMeasureSpec(1024, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(848, View.MeasureSpec.EXACTLY));
        face.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
        face.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 200, 100, 0));

        face.setBlock(Part.blocks[Part.BLOCK_HEAD]);
        face.draw(new Canvas(Bitmap.createBitmap(1024, 848, Bitmap.Config.ARGB_8888)));
        assertEquals("part_nose", face.findPartAt(612, 514).key);
    }
}
