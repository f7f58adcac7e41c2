/*
 * Immutable rectangle stored as a corner plus a size, convertible to the edge-based RectF.
 */
package geometry;

import android.graphics.RectF;

/**
 * A rectangle given by its top-left corner and its size.
 */
public class BlockBounds {

    public final float left;

    public final float top;

    public final float width;

    public final float height;

    public BlockBounds(float left, float top, float width, float height) {
        this.left = left;
        this.top = top;
        this.width = width;
        this.height = height;
    }

    public RectF toRectF() {
        // RectF takes edges, so right and bottom are corner plus size: left 10 and width 30 give
        // right 40.
        return new RectF(left, top, left + width, top + height);
    }

}
