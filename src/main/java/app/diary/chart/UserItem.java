/*
 * Immutable record of a user's item, identified by an established or an original item id, with
 * optional names.
 */
package app.diary.chart;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * ユーザ登録アイテム。共通アイテムIDか独自アイテムIDのどちらかを持つ。
 */
public class UserItem {
    @Nullable
    public final Integer establishedItemId;
    @Nullable
    public final Integer originalItemId;
    @Nullable
    public final String categoryName;
    @Nullable
    public final String brandName;
    @Nullable
    public final String seriesName;
    @Nullable
    public final String itemName;

    /**
     * Shortcut for an established item: the id is boxed, and the original id and every name are
     * null.
     */
    public UserItem(int establishedItemId) {
        this(establishedItemId, null, null, null, null, null);
    }

    public UserItem(@Nullable Integer establishedItemId, @Nullable Integer originalItemId, @Nullable String categoryName,
                    @Nullable String brandName, @Nullable String seriesName, @Nullable String itemName) {
        this.establishedItemId = establishedItemId;
        this.originalItemId = originalItemId;
        this.categoryName = categoryName;
        this.brandName = brandName;
        this.seriesName = seriesName;
        this.itemName = itemName;
    }

    @NonNull
    @Override
    public UserItem clone() {
        // Builds a new instance from the same field values without calling super.clone, so
        // Cloneable is not needed. Sharing the fields is enough because Integer and String are
        // immutable.
        return new UserItem(establishedItemId, originalItemId, categoryName, brandName, seriesName, itemName);
    }
}
