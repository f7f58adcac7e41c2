// Stands in for MPAndroidChart 3.0.x (not served on Maven Central): keeps what the app gives it; draws only axis labels.
package com.github.mikephil.charting.utils;

import android.graphics.RectF;

/** Maps values to pixels of the content rect for the window of values the chart shows. */
public class Transformer {
    protected ViewPortHandler mViewPortHandler;
    private float mXChartMin = 0f;
    private float mDeltaX = 1f;
    private float mDeltaY = 1f;
    private float mYChartMin = 0f;

    public Transformer(ViewPortHandler viewPortHandler) {
        this.mViewPortHandler = viewPortHandler;
    }

    /** The values at the content's left and bottom edges, and the spans shown across and up it. */
    public void prepareMatrixValuePx(float xChartMin, float deltaX, float deltaY, float yChartMin) {
        mXChartMin = xChartMin;
        mDeltaX = deltaX > 0f ? deltaX : 1f;
        mDeltaY = deltaY > 0f ? deltaY : 1f;
        mYChartMin = yChartMin;
    }

    /** Turns (x, y) value pairs into pixels, in place. */
    public void pointValuesToPixel(float[] pts) {
        RectF content = mViewPortHandler.getContentRect();
        for (int i = 0; i + 1 < pts.length; i += 2) {
            pts[i] = content.left + (pts[i] - mXChartMin) / mDeltaX * content.width();
            pts[i + 1] = content.bottom - (pts[i + 1] - mYChartMin) / mDeltaY * content.height();
        }
    }
}
