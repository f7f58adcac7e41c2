// Stands in for MPAndroidChart 3.0.x (not served on Maven Central): keeps what the app gives it; draws only axis labels.
package com.github.mikephil.charting.renderer;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.Utils;
import com.github.mikephil.charting.utils.ViewPortHandler;

public class YAxisRenderer {
    protected ViewPortHandler mViewPortHandler;
    protected Transformer mTrans;
    protected YAxis mYAxis;
    protected Paint mAxisLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public YAxisRenderer(ViewPortHandler viewPortHandler, YAxis yAxis, Transformer trans) {
        this.mViewPortHandler = viewPortHandler;
        this.mYAxis = yAxis;
        this.mTrans = trans;
    }

    /** Fills the axis entries: a tick every granularity step (five steps without granularity) from min to max. */
    public void computeAxis(float min, float max) {
        float step = mYAxis.isGranularityEnabled() ? mYAxis.getGranularity() : (max - min) / 5f;
        if (!(step > 0f)) {
            mYAxis.mEntries = new float[] { min };
            mYAxis.mEntryCount = 1;
            return;
        }
        float first = (float) Math.ceil(min / step) * step;
        int count = Math.max(0, (int) Math.floor((max - first) / step + 1e-4) + 1);
        mYAxis.mEntries = new float[count];
        for (int i = 0; i < count; i++) {
            mYAxis.mEntries[i] = first + i * step;
        }
        mYAxis.mEntryCount = count;
    }

    /** Draws the labels beside the content: the left axis right-aligned before it, the right one after it. */
    public void renderAxisLabels(Canvas c) {
        if (!mYAxis.isEnabled()) {
            return;
        }
        float[] positions = new float[mYAxis.mEntryCount * 2];
        for (int i = 0; i < mYAxis.mEntryCount; i++) {
            positions[i * 2 + 1] = mYAxis.mEntries[i];
        }
        mTrans.pointValuesToPixel(positions);
        mAxisLabelPaint.setTextSize(mYAxis.getTextSize());
        mAxisLabelPaint.setColor(mYAxis.getTextColor());
        float xPos;
        if (mYAxis.getAxisDependency() == YAxis.AxisDependency.LEFT) {
            mAxisLabelPaint.setTextAlign(Paint.Align.RIGHT);
            xPos = mViewPortHandler.offsetLeft() - mYAxis.getXOffset();
        } else {
            mAxisLabelPaint.setTextAlign(Paint.Align.LEFT);
            xPos = mViewPortHandler.contentRight() + mYAxis.getXOffset();
        }
        drawYLabels(c, xPos, positions, Utils.calcTextHeight(mAxisLabelPaint, "A") / 2.5f + mYAxis.getYOffset());
    }

    protected void drawYLabels(Canvas c, float fixedPosition, float[] positions, float offset) {
        for (int i = 0; i < mYAxis.mEntryCount; i++) {
            c.drawText(mYAxis.getFormattedLabel(i), fixedPosition, positions[i * 2 + 1] + offset, mAxisLabelPaint);
        }
    }
}
