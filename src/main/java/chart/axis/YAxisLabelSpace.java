/*
 * Sizes a Y axis from its own formatted labels. Both getRequired*Space methods first set the
 * paint's text size to the axis text size, then scan every entry through
 * CustomYAxisRenderer.measureLabel and keep the largest height or width. They then add twice the
 * matching offset, and the width is clamped to the configured minimum and maximum.
 */
package chart.axis;

import android.graphics.Paint;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.utils.FSize;
import com.github.mikephil.charting.utils.Utils;

import chart.renderer.CustomYAxisRenderer;

public class YAxisLabelSpace extends YAxis {

    public YAxisLabelSpace(AxisDependency position) {
        super(position);
    }

    /**
     * A label is counted only when measureLabel returns true. With no entries, or none counted,
     * the result is 0.
     */
    protected float getMaxLabelHeight(Paint paint) {
        FSize fSize = new FSize();
        float height = 0.0F;

        for(int i = 0; i < this.mEntries.length; ++i) {
            String label = this.getFormattedLabel(i);
            if (CustomYAxisRenderer.measureLabel(label, paint, fSize)) {
                if (height < fSize.height) {
                    height = fSize.height;
                }
            }
        }

        return height;
    }

    protected float getMaxLabelWidth(Paint paint) {
        FSize fSize = new FSize();
        float width = 0.0F;

        for(int i = 0; i < this.mEntries.length; ++i) {
            String label = this.getFormattedLabel(i);
            if (CustomYAxisRenderer.measureLabel(label, paint, fSize)) {
                if (width < fSize.width) {
                    width = fSize.width;
                }
            }
        }

        return width;
    }

    @Override
    public float getRequiredHeightSpace(Paint paint) {
        // The text size must be set before measuring, or the labels are sized with whatever size
        // the paint last held.
        paint.setTextSize(this.mTextSize);
        float labelHeight = this.getMaxLabelHeight(paint);
        // The offset is added above and below, so a 10 px label with a Y offset of 5 needs 10 + 5
        // * 2 = 20.
        return labelHeight + this.getYOffset() * 2.0F;
    }

    /**
     * Widest label plus offsets, clamped to the configured min and max width (in dp).
     */
    @Override
    public float getRequiredWidthSpace(Paint paint) {
        paint.setTextSize(this.mTextSize);
        float width = this.getMaxLabelWidth(paint) + this.getXOffset() * 2.0F;
        float minWidth = this.getMinWidth();
        float maxWidth = this.getMaxWidth();
        // Zero or negative limits are left unconverted; the return line treats a non-positive
        // maximum as no upper bound.
        if (minWidth > 0.0F) {
            minWidth = Utils.convertDpToPixel(minWidth);
        }

        if (maxWidth > 0.0F && maxWidth != Float.POSITIVE_INFINITY) {
            maxWidth = Utils.convertDpToPixel(maxWidth);
        }

        // For example, width 120 with minWidth 40 and maxWidth 100 gives max(40, min(120, 100)) =
        // 100. When the minimum exceeds the maximum, the minimum wins.
        return Math.max(minWidth, Math.min(width, maxWidth > 0.0F ? maxWidth : width));
    }
}
