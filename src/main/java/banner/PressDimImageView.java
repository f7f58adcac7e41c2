/*
 * An ImageView that darkens while pressed. On touch down it overlays black at alpha 128 using
 * SRC_ATOP, so only the image's opaque pixels darken; on release or cancel the overlay is cleared.
 * Other touch actions change nothing.
 */
package banner;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

@SuppressLint("AppCompatCustomView")
public class PressDimImageView extends ImageView {

    public PressDimImageView(Context context) {
        super(context);

        this.setOnTouchListener(new OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                ImageView image = (ImageView) v;

                if (v == null) {
                    return false;
                }

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        image.setColorFilter(Color.argb(128, 0, 0, 0), PorterDuff.Mode.SRC_ATOP);
                        break;
                    }
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL: {
                        // If the drawable is missing on release or cancel, clearing and redrawing
                        // are skipped.
                        if (image.getDrawable() == null) {
                            return false;
                        }

                        image.clearColorFilter();
                        break;
                    }
                    default:
                        return false;
                }

                image.invalidate();
                // Every event returns false, which leaves the touch to the view's own handling, so
                // click listeners set on it still fire.
                return false;
            }
        });
    }
}
