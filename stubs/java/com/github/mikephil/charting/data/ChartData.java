// Stands in for MPAndroidChart 3.0.x (not served on Maven Central): keeps what the app gives it; draws only axis labels.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.IDataSet;

import java.util.ArrayList;
import java.util.List;

public class ChartData<T extends IDataSet<? extends Entry>> {
    protected List<T> mDataSets;

    public ChartData() {
        mDataSets = new ArrayList<>();
    }

    public ChartData(List<T> sets) {
        mDataSets = sets;
    }

    public void addDataSet(T d) {
        if (d != null) {
            mDataSets.add(d);
        }
    }

    public T getDataSetByIndex(int index) {
        return (index < 0 || index >= mDataSets.size()) ? null : mDataSets.get(index);
    }

    public int getDataSetCount() {
        return mDataSets.size();
    }

    public List<T> getDataSets() {
        return mDataSets;
    }

    public void setDrawValues(boolean enabled) {
        for (T set : mDataSets) {
            set.setDrawValues(enabled);
        }
    }

    public float getXMin() {
        return bound(true, false);
    }

    public float getXMax() {
        return bound(true, true);
    }

    public float getYMin() {
        return bound(false, false);
    }

    public float getYMax() {
        return bound(false, true);
    }

    /** Smallest or largest x or y of all entries; 0 without entries. */
    private float bound(boolean x, boolean max) {
        float result = Float.NaN;
        for (T set : mDataSets) {
            for (int i = 0; i < set.getEntryCount(); i++) {
                Entry e = set.getEntryForIndex(i);
                float v = x ? e.getX() : e.getY();
                if (Float.isNaN(result) || (max ? v > result : v < result)) {
                    result = v;
                }
            }
        }
        // Without entries this stub gives 0; MPAndroidChart gives -Float.MAX_VALUE for the maxima
        // and Float.MAX_VALUE for the minima.
        return Float.isNaN(result) ? 0f : result;
    }
}
