// Stands in for MPAndroidChart 3.0.x (not served on Maven Central): keeps what the app gives it; draws only axis labels.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.PieData;

public class PieChart extends Chart<PieData> {
    private boolean mUsePercentValues = false;
    private boolean mDrawHole = true;
    private int mHoleColor;
    private float mHoleRadiusPercent = 50f;
    private int mTransparentCircleColor;
    private boolean mDrawCenterText = true;
    private float mRotationAngle = 270f;
    private boolean mRotateEnabled = true;
    private boolean mDrawEntryLabels = true;

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void notifyDataSetChanged() {
        // This stub only redraws; MPAndroidChart also recomputes the slice angles, the legend and
        // the offsets from the data.
        invalidate();
    }

    public void setUsePercentValues(boolean enabled) {
        mUsePercentValues = enabled;
    }

    public void setDrawHoleEnabled(boolean enabled) {
        mDrawHole = enabled;
    }

    public void setHoleColor(int color) {
        mHoleColor = color;
    }

    public void setHoleRadius(float percent) {
        mHoleRadiusPercent = percent;
    }

    public void setTransparentCircleColor(int color) {
        mTransparentCircleColor = color;
    }

    public void setDrawCenterText(boolean enabled) {
        mDrawCenterText = enabled;
    }

    public void setRotationAngle(float angle) {
        mRotationAngle = angle;
    }

    public void setRotationEnabled(boolean enabled) {
        mRotateEnabled = enabled;
    }

    public void setDrawEntryLabels(boolean enabled) {
        mDrawEntryLabels = enabled;
    }
}
