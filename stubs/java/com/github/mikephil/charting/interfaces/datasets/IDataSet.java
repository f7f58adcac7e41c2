// Stands in for MPAndroidChart 3.0.x (not served on Maven Central): keeps what the app gives it; draws only axis labels.
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.Entry;

public interface IDataSet<T extends Entry> {
    String getLabel();

    int getEntryCount();

    T getEntryForIndex(int index);

    boolean addEntry(T e);

    void clear();

    void setDrawValues(boolean enabled);
}
