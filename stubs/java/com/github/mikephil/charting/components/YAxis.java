// Stands in for MPAndroidChart 3.0.x (not served on Maven Central): keeps what the app gives it; draws only axis labels.
package com.github.mikephil.charting.components;

import android.graphics.Paint;

public class YAxis extends AxisBase {
    public enum AxisDependency {
        LEFT, RIGHT
    }

    private final AxisDependency mAxisDependency;
    protected float mMinWidth = 0f;
    protected float mMaxWidth = Float.POSITIVE_INFINITY;
    protected boolean mDrawZeroLine = false;

    public YAxis(AxisDependency position) {
        mAxisDependency = position;
    }

    public AxisDependency getAxisDependency() {
        return mAxisDependency;
    }

    public void setMinWidth(float minWidth) {
        mMinWidth = minWidth;
    }

    public float getMinWidth() {
        return mMinWidth;
    }

    public void setMaxWidth(float maxWidth) {
        mMaxWidth = maxWidth;
    }

    public float getMaxWidth() {
        return mMaxWidth;
    }

    public void setDrawZeroLine(boolean drawZeroLine) {
        mDrawZeroLine = drawZeroLine;
    }

    /** Width of the longest label plus the offsets: the room the chart keeps beside its content. */
    public float getRequiredWidthSpace(Paint p) {
        p.setTextSize(mTextSize);
        return p.measureText(getLongestLabel()) + getXOffset() * 2f;
    }

    public float getRequiredHeightSpace(Paint p) {
        p.setTextSize(mTextSize);
        Paint.FontMetrics metrics = p.getFontMetrics();
        return metrics.descent - metrics.ascent + getYOffset() * 2f;
    }
}
