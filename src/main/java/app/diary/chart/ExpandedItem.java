/*
 * Immutable display item: every field is set once in the constructor and none may be null. The
 * type field tells which of the two item kinds itemId belongs to, using ITEM_TYPE_ESTABLISHED or
 * ITEM_TYPE_ORIGINAL.
 */
package app.diary.chart;

import androidx.annotation.NonNull;

/**
 * 表示用のアイテム。共通アイテムはマスタから、独自アイテムはユーザの入力から名前を持つ。
 */
public class ExpandedItem {
    public static final int ITEM_TYPE_ESTABLISHED = 1;
    public static final int ITEM_TYPE_ORIGINAL = 2;

    public final int itemId;
    public final int type;
    @NonNull
    public final String categoryName;
    @NonNull
    public final String brandName;
    @NonNull
    public final String seriesName;
    @NonNull
    public final String itemName;
    @NonNull
    public final String itemUrl;

    /**
     * type is stored as given; the constructor does not check that it is one of the two constants.
     */
    public ExpandedItem(int itemId, int type, @NonNull String categoryName, @NonNull String brandName,
                        @NonNull String seriesName, @NonNull String itemName, @NonNull String itemUrl) {
        this.itemId = itemId;
        this.type = type;
        this.categoryName = categoryName;
        this.brandName = brandName;
        this.seriesName = seriesName;
        this.itemName = itemName;
        this.itemUrl = itemUrl;
    }
}
