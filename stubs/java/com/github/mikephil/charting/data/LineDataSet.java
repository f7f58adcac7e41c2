// Stands in for MPAndroidChart 3.0.x (not served on Maven Central): keeps what the app gives it; draws only axis labels.
package com.github.mikephil.charting.data;

import java.util.List;

public class LineDataSet extends DataSet<Entry> {
    private boolean mDrawCircleHole = true;
    private int mCircleColor;
    private float mCircleRadius = 8f;
    private float mLineWidth = 2.5f;

    public LineDataSet(List<Entry> yVals, String label) {
        super(yVals, label);
    }

    public void setDrawCircleHole(boolean enabled) {
        mDrawCircleHole = enabled;
    }

    public void setCircleColor(int color) {
        mCircleColor = color;
    }

    public void setCircleRadius(float radius) {
        mCircleRadius = radius;
    }

    public void setLineWidth(float width) {
        mLineWidth = width;
    }
}
