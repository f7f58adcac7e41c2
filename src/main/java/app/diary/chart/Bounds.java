package app.diary.chart;

import androidx.annotation.Nullable;

import java.io.Serializable;

/**
 * Immutable pair; either end may be null.
 */
public class Bounds implements Serializable {
    @Nullable
    public final Integer low;
    @Nullable
    public final Integer high;

    public Bounds(@Nullable Integer low, @Nullable Integer high) {
        this.low = low;
        this.high = high;
    }
}
