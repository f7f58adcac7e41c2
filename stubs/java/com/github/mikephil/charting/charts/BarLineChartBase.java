// Stands in for MPAndroidChart 3.0.x (not served on Maven Central): keeps what the app gives it; draws only axis labels.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;
import com.github.mikephil.charting.listener.ChartTouchListener;
import com.github.mikephil.charting.renderer.YAxisRenderer;
import com.github.mikephil.charting.utils.Transformer;

/**
 * Shows a window of the X axis: getVisibleXRange() wide (the axis range, within what setVisibleXRange
 * allows), its left edge set by moveViewToX and by dragging, always kept inside the axis.
 */
public abstract class BarLineChartBase<T extends ChartData<? extends IDataSet<? extends Entry>>> extends Chart<T> {
    protected YAxis mAxisLeft;
    protected YAxis mAxisRight;
    protected YAxisRenderer mAxisRendererLeft;
    protected YAxisRenderer mAxisRendererRight;
    protected Transformer mLeftAxisTransformer;
    protected Transformer mRightAxisTransformer;
    protected boolean mDoubleTapToZoomEnabled = true;
    private float mMinVisibleXRange = 0f;
    private float mMaxVisibleXRange = Float.MAX_VALUE;
    private final float[] mMaxVisibleYRange = { Float.MAX_VALUE, Float.MAX_VALUE };
    private float mViewLeft = 0f;

    public BarLineChartBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void init() {
        super.init();
        mAxisLeft = new YAxis(YAxis.AxisDependency.LEFT);
        mAxisRight = new YAxis(YAxis.AxisDependency.RIGHT);
        mLeftAxisTransformer = new Transformer(mViewPortHandler);
        mRightAxisTransformer = new Transformer(mViewPortHandler);
        mAxisRendererLeft = new YAxisRenderer(mViewPortHandler, mAxisLeft, mLeftAxisTransformer);
        mAxisRendererRight = new YAxisRenderer(mViewPortHandler, mAxisRight, mRightAxisTransformer);
        mChartTouchListener = new ChartTouchListener(this);
    }

    public YAxis getAxis(YAxis.AxisDependency axis) {
        return (axis == YAxis.AxisDependency.LEFT) ? mAxisLeft : mAxisRight;
    }

    @Override
    public void notifyDataSetChanged() {
        if (mData == null) {
            return;
        }
        mXAxis.calculate(mData.getXMin(), mData.getXMax());
        mAxisLeft.calculate(mData.getYMin(), mData.getYMax());
        mAxisRight.calculate(mData.getYMin(), mData.getYMax());
        mAxisRendererLeft.computeAxis(mAxisLeft.getAxisMinimum(), mAxisLeft.getAxisMaximum());
        mAxisRendererRight.computeAxis(mAxisRight.getAxisMinimum(), mAxisRight.getAxisMaximum());
        // the content leaves room for each axis' labels
        Paint paint = new Paint();
        float left = mAxisLeft.isEnabled() ? mAxisLeft.getRequiredWidthSpace(paint) : 0f;
        float right = mAxisRight.isEnabled() ? mAxisRight.getRequiredWidthSpace(paint) : 0f;
        // Only the widths of the y-axis labels are reserved here, with zero at top and bottom;
        // MPAndroidChart also reserves height for the x-axis labels, plus room for the legend and
        // extra offsets.
        mViewPortHandler.restrainViewPort(left, 0f, right, 0f);
        moveViewToX(mViewLeft);
    }

    public void setVisibleXRange(float minXRange, float maxXRange) {
        mMinVisibleXRange = minXRange;
        mMaxVisibleXRange = maxXRange;
        moveViewToX(mViewLeft);
    }

    public void setVisibleYRange(float minYRange, float maxYRange, YAxis.AxisDependency axis) {
        // This stub ignores minYRange; MPAndroidChart uses both arguments to set the smallest and
        // largest y zoom for the axis.
        mMaxVisibleYRange[axis.ordinal()] = maxYRange;
        invalidate();
    }

    /** Puts the left edge of the window at xValue, as far as the window stays inside the axis. */
    public void moveViewToX(float xValue) {
        mViewLeft = Math.max(mXAxis.getAxisMinimum(), Math.min(xValue, mXAxis.getAxisMaximum() - windowWidth()));
        invalidate();
    }

    public float getLowestVisibleX() {
        return Math.max(mXAxis.getAxisMinimum(), mViewLeft);
    }

    public float getHighestVisibleX() {
        return Math.min(mXAxis.getAxisMaximum(), getLowestVisibleX() + windowWidth());
    }

    public float getVisibleXRange() {
        return getHighestVisibleX() - getLowestVisibleX();
    }

    private float windowWidth() {
        float full = mXAxis.mAxisRange;
        return Math.min(full, Math.min(Math.max(full, mMinVisibleXRange), mMaxVisibleXRange));
    }

    public void setDoubleTapToZoomEnabled(boolean enabled) {
        mDoubleTapToZoomEnabled = enabled;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mData == null) {
            return;
        }
        prepareTransformer(mLeftAxisTransformer, mAxisLeft);
        prepareTransformer(mRightAxisTransformer, mAxisRight);
        mAxisRendererLeft.renderAxisLabels(canvas);
        mAxisRendererRight.renderAxisLabels(canvas);
    }

    private void prepareTransformer(Transformer transformer, YAxis axis) {
        float deltaY = Math.min(axis.mAxisRange, mMaxVisibleYRange[axis.getAxisDependency().ordinal()]);
        transformer.prepareMatrixValuePx(getLowestVisibleX(), getVisibleXRange(), deltaY, axis.getAxisMinimum());
    }
}
