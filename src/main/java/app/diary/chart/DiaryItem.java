package app.diary.chart;

import androidx.annotation.Nullable;

import java.io.Serializable;

/**
 * A diary item by its established and original item IDs; either may be null.
 */
public class DiaryItem implements Serializable {
    @Nullable
    public final Integer establishedItemId;
    @Nullable
    public final Integer originalItemId;

    public DiaryItem(@Nullable Integer establishedItemId, @Nullable Integer originalItemId) {
        this.establishedItemId = establishedItemId;
        this.originalItemId = originalItemId;
    }
}
