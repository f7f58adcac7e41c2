// Stands in for MPAndroidChart 3.0.x (not served on Maven Central): keeps what the app gives it; draws only axis labels.
package com.github.mikephil.charting.listener;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

import com.github.mikephil.charting.charts.BarLineChartBase;
import com.github.mikephil.charting.utils.Utils;

/** Drags a bar/line chart's visible X range sideways and tells the chart's gesture listener. */
public class ChartTouchListener implements View.OnTouchListener {
    public enum ChartGesture {
        NONE, DRAG, X_ZOOM, Y_ZOOM, PINCH_ZOOM, ROTATE, SINGLE_TAP, DOUBLE_TAP, LONG_PRESS, FLING
    }

    protected ChartGesture mLastGesture = ChartGesture.NONE;
    protected final BarLineChartBase<?> mChart;
    private final float mDragTriggerDist = Utils.convertDpToPixel(3f);
    private float mStartX;
    private float mStartY;
    private float mStartLowestX;

    public ChartTouchListener(BarLineChartBase<?> chart) {
        this.mChart = chart;
    }

    /**
     * In this stub only drags and single taps are recognized: the other gestures are never set,
     * and the listener's scale, fling, long-press and double-tap callbacks never run.
     * MPAndroidChart's bar/line touch listener also detects pinch zoom, flings, double taps and
     * long presses.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        OnChartGestureListener l = mChart.getOnChartGestureListener();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mStartX = event.getX();
                mStartY = event.getY();
                mStartLowestX = mChart.getLowestVisibleX();
                mLastGesture = ChartGesture.NONE;
                if (l != null) l.onChartGestureStart(event, mLastGesture);
                break;
            case MotionEvent.ACTION_MOVE:
                float dX = event.getX() - mStartX;
                float dY = event.getY() - mStartY;
                if (mLastGesture != ChartGesture.DRAG && Math.abs(dX) < mDragTriggerDist) break;
                mLastGesture = ChartGesture.DRAG;
                ViewParent parent = v.getParent();
                if (parent != null) parent.requestDisallowInterceptTouchEvent(true);
                // dX pixels of the content width move the window by the same share of its range
                float width = mChart.getViewPortHandler().contentWidth();
                if (width > 0f) mChart.moveViewToX(mStartLowestX - dX / width * mChart.getVisibleXRange());
                if (l != null) l.onChartTranslate(event, dX, dY);
                break;
            case MotionEvent.ACTION_UP:
                if (mLastGesture == ChartGesture.NONE) {
                    mLastGesture = ChartGesture.SINGLE_TAP;
                    if (l != null) l.onChartSingleTapped(event);
                }
                if (l != null) l.onChartGestureEnd(event, mLastGesture);
                break;
            case MotionEvent.ACTION_CANCEL:
                if (l != null) l.onChartGestureEnd(event, mLastGesture);
                break;
        }
        return true;
    }
}
