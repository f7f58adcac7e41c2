/*
 * Holds one shared store of item data loaded from diary detail data. It keeps the API lists of
 * brands, categories, common items, user items and diary items, ID-keyed lookups of display-ready
 * ExpandedItem built from them, and editable staged copies of the user and diary item lists.
 * setApiData replaces the API lists and rebuilds the lookups; initStagedUserItems and
 * initStagedDiaryItems then seed the staging lists, which callers edit through the add, remove and
 * set methods. The staged lists become form-style request parameters, and
 * updateUserItemsFromStagedUserItems later swaps temporary negative original IDs for the IDs the
 * server returns and rebuilds the lookups. Most methods synchronize on the single instance.
 */
package jp.fentevia.curel.lib.items;

import android.util.Log;
import android.util.SparseArray;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.diary.chart.DiaryItem;
import app.diary.chart.Brand;
import app.diary.chart.Category;
import app.diary.chart.EstablishedItem;
import app.diary.chart.ExpandedItem;
import app.diary.chart.UserItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import jp.fentevia.curel.beans.DiaryDetailData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * アイテムクラス
 */
public class Item {
    // キー: アイテムのモード
    public final static String KEY_ITEM_LIST_MODE = "itemListMode";

    // 値: アイテムフラグメントのモード(新規登録)
    public static final int ITEM_LIST_MODE_NEW = 1;

    // 値: アイテムフラグメントのモード(編集)
    public static final int ITEM_LIST_MODE_EDIT = 2;

    // ユーザが登録できるアイテムの最大登録数
    public static final int MAX_USER_ITEM_SIZE = 20;

    // インターフェース用のマイナスID
    private static int mInternalNegativeId = 0;

    // シングルトンインスタンス
    private static Item mInstance = null;

    // 共通アイテムブランドマスタデータ (API用)
    private final List<Brand> establishedBrands = new ArrayList<>();

    // 共通アイテムカテゴリマスタデータ (API用)
    private final List<Category> establishedCategories = new ArrayList<>();

    // 共通アイテムマスタデータ (API用)
    private final List<EstablishedItem> establishedItems = new ArrayList<>();

    // ユーザ登録アイテムマスタデータ (API用)
    private final List<UserItem> userItems = new ArrayList<>();

    // ダイアリー登録アイテムデータ (API用)
    private final List<UserItem> diaryItems = new ArrayList<>();

    // 一時領域: ユーザ登録アイテムデータ
    private final List<UserItem> stagedUserItems = new ArrayList<>();

    // 一時領域: ダイアリー登録アイテムデータ
    private final List<DiaryItem> stagedDiaryItems = new ArrayList<>();

    // 共通アイテムのマスタデータ (キー: 共通アイテムID, 値: ExpandedItem)
    private final SparseArray<ExpandedItem> establishedItemMasterData = new SparseArray<>();

    // ユーザ登録アイテム/ダイアリー登録アイテムのマスタデータ (キー: 独自アイテムID, 値: ExpandedItem)
    private final SparseArray<ExpandedItem> originalItemMasterData = new SparseArray<>();

    /**
     * Private so that the only instance comes from getInstance.
     */
    private Item() {
    }

    /**
     * Empties only the five API lists. The ExpandedItem lookups and the staged lists are left as
     * they are, so setApiData must refill the lists before the lookups are rebuilt.
     */
    private synchronized void clearApiData() {
        establishedBrands.clear();
        establishedCategories.clear();
        establishedItems.clear();
        userItems.clear();
        diaryItems.clear();
    }

    /**
     * インターフェース用のマイナスのIDを生成する。
     */
    public synchronized static int generateInternalNegativeId() {
        // Pre-decrements a static counter that starts at 0, so the first call returns -1, the next
        // -2, and so on. The counter is never reset, and the lock here is on the class rather than
        // the instance.
        return --mInternalNegativeId;
    }

    /**
     * 共通ブランドのブランドIDを指定して、共通ブランドを取得する。
     *
     * @throws IllegalArgumentException (共通ブランドが見つからない)
     */
    private synchronized Brand getEstablishedBrand(int establishedBrandId) {
        // Linear search that returns the first brand with a matching ID and throws rather than
        // returning null, so callers never get a null brand.
        Brand iBrand = null;

        for (Brand brand : establishedBrands) {
            if (brand.brandId == establishedBrandId) {
                iBrand = brand;
                break;
            }
        }

        if (null == iBrand) {
            throw new IllegalArgumentException("既成ブランドが見つかりませんでした。ID: " + establishedBrandId);
        }

        return iBrand;
    }

    /**
     * 共通アイテムのアイテムIDを指定して、共通アイテムを取得する。
     *
     * @throws IllegalArgumentException (共通アイテムが見つからない)
     */
    private synchronized EstablishedItem getEstablishedItem(int establishedItemId) {
        // Same first-match linear search as for brands, applied to the common items; an ID that is
        // not loaded throws.
        EstablishedItem iItem = null;

        for (EstablishedItem establishedItem : establishedItems) {
            if (establishedItem.establishedItemId == establishedItemId) {
                iItem = establishedItem;
                break;
            }
        }

        if (null == iItem) {
            throw new IllegalArgumentException("既成アイテムが見つかりませんでした。ID: " + establishedItemId);
        }

        return iItem;
    }

    /**
     * UserItem型からExpandedItem型を取得する。
     *
     * @param userItem ユーザアイテム。
     * @throws IllegalArgumentException (UserItemデータが壊れている)
     */
    private synchronized ExpandedItem getExpandedItemFromItem(UserItem userItem) {
        // Resolves one UserItem into display fields. A common item ID takes priority over an
        // original ID, so an item with establishedItemId 10 and originalItemId 20 becomes type
        // ESTABLISHED with ID 10. Any of the three lookups below can throw if the master lists
        // lack the referenced common item, category or brand.
        Integer establishedItemId = userItem.establishedItemId;
        Integer originalItemId = userItem.originalItemId;

        // 共通アイテムIDが存在しない＋独自アイテムIDが存在しない場合は例外発生
        if (null == establishedItemId && null == userItem.originalItemId) {
            throw new IllegalArgumentException("データが不正です。");
        }

        // 共通アイテムIDが存在するなら、共通アイテムタイプ
        int iType = (null != establishedItemId) ? ExpandedItem.ITEM_TYPE_ESTABLISHED : ExpandedItem.ITEM_TYPE_ORIGINAL;
        // アイテムIDは、共通アイテムIDを優先する。
        int iItemId = (null != establishedItemId) ? establishedItemId : originalItemId;

        // Common items take their names and URL from the master lists. Their series name is always
        // empty, because the common item data carries no series.
        if (iType == ExpandedItem.ITEM_TYPE_ESTABLISHED) {
            EstablishedItem establishedItem = getEstablishedItem(iItemId);
            Category category = getEstablishedCategory(establishedItem.categoryId);
            Brand brand = getEstablishedBrand(establishedItem.brandId);

            String categoryName = category.categoryName;
            String brandName = brand.brandName;
            String seriesName = "";
            String itemName = establishedItem.itemName;
            String itemUrl = establishedItem.itemUrl;

            return new ExpandedItem(iItemId, iType, categoryName, brandName, seriesName, itemName, itemUrl);
        } else {
            // Original items keep their own names, with null turned into an empty string. They
            // never have a URL.
            String categoryName = (null != userItem.categoryName) ? userItem.categoryName : "";
            String brandName = (null != userItem.brandName) ? userItem.brandName : "";
            String seriesName = (null != userItem.seriesName) ? userItem.seriesName : "";
            String itemName = (null != userItem.itemName) ? userItem.itemName : "";

            return new ExpandedItem(iItemId, iType, categoryName, brandName, seriesName, itemName, "");
        }
    }

    /**
     * インスタンスを取得する。
     */
    @NonNull
    public synchronized static Item getInstance() {
        // Created on first use and never discarded, so data loaded by setApiData persists until it
        // is next replaced.
        if (null == mInstance) {
            mInstance = new Item();
        }

        return mInstance;
    }

    /**
     * マスタデータを再生成する。
     */
    private synchronized void maintenanceMasterData() {
        // 参照したいデータは、diaryItems/userItemsなので、このデータを参照するための配列
        List<List<UserItem>> iUserItemList = new ArrayList<>();
        // diaryItems are processed before userItems, so when both hold the same ID the entry built
        // from userItems overwrites the diary one.
        iUserItemList.add(diaryItems);
        iUserItemList.add(userItems);

        for (List<UserItem> userItemList : iUserItemList) {
            for (UserItem userItem : userItemList) {
                try {
                    ExpandedItem expandedItem = getExpandedItemFromItem(userItem);

                    // The key follows the same priority as getExpandedItemFromItem: the common ID
                    // if present, otherwise the original ID. Entries are only added or overwritten
                    // here and never removed, so IDs from earlier loads still resolve.
                    if (null != userItem.establishedItemId) {
                        establishedItemMasterData.put(userItem.establishedItemId, expandedItem);
                    } else if (null != userItem.originalItemId) {
                        originalItemMasterData.put(userItem.originalItemId, expandedItem);
                    }
                } catch (IllegalArgumentException e) {
                    // A broken or unresolvable item is logged and skipped, so one bad entry does
                    // not stop the rest of the lookups from being built.
                    Log.e(getClass().getName(), e.getMessage(), e);
                }
            }
        }
    }

    /**
     * UserItemを一時領域に追加する。
     *
     * @param userItem UserItemデータ
     */
    public synchronized void addStagedUserItem(UserItem userItem) {
        stagedUserItems.add(userItem);
    }

    /**
     * 共通アイテムIDのみを持つUserItemを一時領域に追加する。
     */
    public synchronized void addStagedUserItemFromEstablishedItemId(int establishedItemId) {
        // 共通アイテムIDのみ
        stagedUserItems.add(new UserItem(establishedItemId));
    }

    /**
     * 一時領域のダイアリー登録アイテムをクリアする。
     */
    public synchronized void clearStagedDiaryItems() {
        stagedDiaryItems.clear();
    }

    /**
     * 一時領域OK時のAPIを発行するパラメータのリストを生成する。 (ダイアリー登録用)
     * <p>
     * 一時領域のダイアリー登録アイテムが更新された場合のリクエストの構造。
     * <p>
     * {"diary_items}
     * [0][established_itemId]: 10
     * [0][original_itemId]: 20
     * [1][established_itemId]: 20
     * [1][original_itemId]: 10
     * [2][established_itemId]: 30
     * [2][original_itemId]: 30
     * ...}
     *
     * @return パラメータリスト
     */
    public synchronized Map<String, String> getDiaryCreateApiParamsFromStagedDiaryItems() {
        Map<String, String> params = new HashMap<>();

        // Keys are indexed by list position, e.g. entry 0 gives
        // "diary_items[0][established_itemId]"; a null ID becomes an empty string.
        for (int i = 0; i < stagedDiaryItems.size(); i++) {
            DiaryItem diaryItem = stagedDiaryItems.get(i);

            // ダイアリー登録アイテムの配列(共通アイテムID)
            String key1 = String.format(Locale.US, "%s[%d][%s]", "diary_items", i, "established_itemId");
            // The value must be a string; a missing ID is sent as an empty value rather than being
            // left out, so every index has both keys.
            params.put(key1, (null != diaryItem.establishedItemId) ? String.valueOf(diaryItem.establishedItemId) : "");

            // ダイアリー登録アイテムの配列(独自アイテムID)
            String key2 = String.format(Locale.US, "%s[%d][%s]", "diary_items", i, "original_itemId");
            params.put(key2, (null != diaryItem.originalItemId) ? String.valueOf(diaryItem.originalItemId) : "");
        }

        return params;
    }

    /**
     * 一時領域OK時のAPIを発行するパラメータのリストを生成する。 (ユーザ登録アイテム用)
     * <p>
     * 一時領域のユーザ登録アイテムが更新された場合のリクエストの構造。
     * <p>
     * {"user_items}
     * [0][established_itemId]: 10
     * [0][original_itemId]: 20
     * [0][categoryName]: category1
     * [0][brandName]: brand1
     * [0][seriesName]: series1
     * [0][itemName]: item1
     * [1][established_itemId]: 20
     * [1][original_itemId]: 10
     * [1][categoryName]: category1
     * [1][brandName]: brand2
     * [1][seriesName]: series2
     * [1][itemName]: item2
     * [2][established_itemId]: 30
     * [2][original_itemId]: 30
     * [2][categoryName]: category1
     * [2][brandName]: brand3
     * [2][seriesName]: series3
     * [2][itemName]: item3
     * ...}
     *
     * @return パラメータリスト
     */
    public synchronized Map<String, String> getDiaryItemCreateApiParamsFromStagedUserItems() {
        // Uses the same indexed key scheme for six fields per staged user item. The response to
        // this request is later matched back by index in updateUserItemsFromStagedUserItems, so
        // the order of stagedUserItems must not change in between.
        Map<String, String> params = new HashMap<>();

        for (int i = 0; i < stagedUserItems.size(); i++) {
            UserItem userItem = stagedUserItems.get(i);

            // ユーザ登録アイテムの配列(共通アイテムID)
            String key1 = String.format(Locale.US, "%s[%d][%s]", "user_items", i, "established_itemId");
            params.put(key1, (null != userItem.establishedItemId) ? String.valueOf(userItem.establishedItemId) : "");

            // ユーザ登録アイテムの配列(独自アイテムID)
            String key2 = String.format(Locale.US, "%s[%d][%s]", "user_items", i, "original_itemId");
            if (null == userItem.originalItemId) {
                params.put(key2, "");
            } else {
                // Any temporary negative ID is sent as "-1", so -1 and -5 both reach the server as
                // "-1", which marks the item as new. A null original ID is sent as an empty
                // string.
                params.put(key2, (userItem.originalItemId < 0) ? "-1" : String.valueOf(userItem.originalItemId));
            }

            // ユーザ登録アイテムの配列(カテゴリ名)
            String key3 = String.format(Locale.US, "%s[%d][%s]", "user_items", i, "categoryName");
            params.put(key3, (null != userItem.categoryName) ? userItem.categoryName : "");

            // ユーザ登録アイテムの配列(ブランド名)
            String key4 = String.format(Locale.US, "%s[%d][%s]", "user_items", i, "brandName");
            params.put(key4, (null != userItem.brandName) ? userItem.brandName : "");

            // ユーザ登録アイテムの配列(シリーズ名)
            String key5 = String.format(Locale.US, "%s[%d][%s]", "user_items", i, "seriesName");
            params.put(key5, (null != userItem.seriesName) ? userItem.seriesName : "");

            // ユーザ登録アイテムの配列(アイテム名)
            String key6 = String.format(Locale.US, "%s[%d][%s]", "user_items", i, "itemName");
            params.put(key6, (null != userItem.itemName) ? userItem.itemName : "");
        }

        return params;
    }

    /**
     * 共通カテゴリから有効なカテゴリを取得する。
     */
    @NonNull
    public List<Category> getEnabledEstablishedCategories() {
        // Builds a fresh list on every call, in master order, holding the same Category objects.
        // It is empty if nothing has been loaded yet.
        List<Category> ret = new ArrayList<>();

        // 削除されていないカテゴリ＝有効なカテゴリ
        for (Category category : establishedCategories) {
            if (!category.deleteFlag) {
                ret.add(category);
            }
        }

        return ret;
    }

    /**
     * 指定したカテゴリIDに紐づく有効な共通アイテムを取得する。
     *
     * @param categoryId カテゴリID
     */
    @NonNull
    public List<EstablishedItem> getEnabledEstablishedItemsFromCategoryId(int categoryId) {
        // Filters on two conditions, not deleted and in the given category, so an unknown category
        // ID simply yields an empty list.
        List<EstablishedItem> enabledMaterialItems = new ArrayList<>();

        for (EstablishedItem iItem : establishedItems) {
            if (!iItem.deleteFlag && iItem.categoryId == categoryId) {
                enabledMaterialItems.add(iItem);
            }
        }

        return enabledMaterialItems;
    }

    /**
     * 既成カテゴリIDからカテゴリを取得する。
     *
     * @throws IllegalArgumentException (カテゴリが見つからない)
     */
    public synchronized Category getEstablishedCategory(int categoryId) {
        // Public lookup with the same first-match, throw-if-missing rule as the private brand and
        // item lookups.
        Category iCategory = null;

        for (Category category : establishedCategories) {
            if (category.categoryId == categoryId) {
                iCategory = category;
                break;
            }
        }

        if (null == iCategory) {
            throw new IllegalArgumentException("既成カテゴリが見つかりませんでした。ID: " + categoryId);
        }

        return iCategory;
    }

    /**
     * 一時領域ダイアリー登録アイテムからExpandedItemを取得する。
     * <p>
     * マスタデータから作成する。
     */
    public synchronized List<ExpandedItem> getExpandedItemsFromStagedDiaryItems() {
        // Reads only the prebuilt lookups and never the master lists, so a staged item resolves
        // only if it was present in diaryItems or userItems at the last rebuild. Output order
        // follows the staged list.
        List<ExpandedItem> iList = new ArrayList<>();

        for (DiaryItem diaryItem : stagedDiaryItems) {
            try {
                // When both IDs are set only the established ID is looked up. IDs with no
                // master entry are skipped silently, so the result can be shorter than the staged
                // list.
                if (null != diaryItem.establishedItemId) {
                    // 共通アイテムID
                    if (establishedItemMasterData.indexOfKey(diaryItem.establishedItemId) >= 0) {
                        ExpandedItem iExpandedItem = establishedItemMasterData.get(diaryItem.establishedItemId);

                        iList.add(iExpandedItem);
                    }
                } else if (null != diaryItem.originalItemId) {
                    // 独自アイテムID
                    if (originalItemMasterData.indexOfKey(diaryItem.originalItemId) >= 0) {
                        ExpandedItem iExpandedItem = originalItemMasterData.get(diaryItem.originalItemId);

                        iList.add(iExpandedItem);
                    }
                }
            } catch (IllegalArgumentException e) {
                Log.e(getClass().getName(), e.getMessage(), e);
            }
        }

        return iList;
    }

    /**
     * ユーザアイテムからExpandedItemを取得する。
     * <p>
     * マスタデータから作成する。
     */
    public synchronized List<ExpandedItem> getExpandedItemsFromUserItem() {
        // Works like the staged diary version but walks the saved userItems. An item saved with a
        // server-assigned ID resolves only after updateUserItemsFromStagedUserItems has rebuilt
        // the lookups.
        List<ExpandedItem> iList = new ArrayList<>();

        for (UserItem userItem : userItems) {
            try {
                if (null != userItem.establishedItemId) {
                    // 共通アイテムID
                    if (establishedItemMasterData.indexOfKey(userItem.establishedItemId) >= 0) {
                        ExpandedItem iExpandedItem = establishedItemMasterData.get(userItem.establishedItemId);

                        iList.add(iExpandedItem);
                    }
                } else if (null != userItem.originalItemId) {
                    // 独自アイテムID
                    if (originalItemMasterData.indexOfKey(userItem.originalItemId) >= 0) {
                        ExpandedItem iExpandedItem = originalItemMasterData.get(userItem.originalItemId);

                        iList.add(iExpandedItem);
                    }
                }
            } catch (IllegalArgumentException e) {
                Log.e(getClass().getName(), e.getMessage(), e);
            }
        }

        return iList;
    }

    /**
     * 一時領域にあるダイアリー登録アイテムを取得する。
     *
     * @return 一時領域にあるダイアリー登録アイテム
     */
    public synchronized List<DiaryItem> getStagedDiaryItems() {
        // Returns the internal list itself, not a copy, so changes made through it alter the
        // staged diary items directly.
        return stagedDiaryItems;
    }

    /**
     * 一時領域にあるユーザアイテムを取得する。
     *
     * @return 一時領域にあるUserItem型
     */
    public synchronized List<UserItem> getStagedUserItems() {
        // Also returns the live staged list rather than a copy.
        return stagedUserItems;
    }

    /**
     * 一時領域に共通アイテムIDを持つUserItem型が存在するか判定する。
     *
     * @return 結果
     */
    public synchronized boolean hasStagedUserItemFromEstablishedItemId(int establishedItemId) {
        boolean ret = false;

        for (UserItem userItem : stagedUserItems) {
            // 同じ共通アイテムIDがあれば、管理対象(保持中)扱いにする
            if (null != userItem.establishedItemId && userItem.establishedItemId == establishedItemId) {
                ret = true;
                break;
            }
        }

        return ret;
    }

    /**
     * 一時領域に独自アイテムIDを持つUserItem型が存在するか判定する。
     *
     * @return 結果
     */
    @Nullable
    public synchronized boolean hasStagedUserItemFromOriginalItemId(int originalItemId) {
        boolean ret = false;

        for (UserItem userItem : stagedUserItems) {
            // 同じ独自アイテムIDがあれば、管理対象(保持中)扱いにする
            if (null != userItem.originalItemId && userItem.originalItemId == originalItemId) {
                ret = true;
                break;
            }
        }

        return ret;
    }

    /**
     * 一時領域のダイアリー登録アイテムを初期化する。
     * <p>
     * ダイアリーデータ(API)の紐付きダイアリー登録アイテム(diaryItems)から作成。
     */
    public synchronized void initStagedDiaryItems() {
        // Builds new DiaryItem objects holding only the two IDs, so the staged list is independent
        // of the diaryItems entries.
        stagedDiaryItems.clear();

        for (UserItem diaryItem : diaryItems) {
            stagedDiaryItems.add(new DiaryItem(diaryItem.establishedItemId, diaryItem.originalItemId));
        }
    }

    /**
     * 一時領域のユーザ登録アイテムを初期化する。
     * <p>
     * ダイアリーデータ(API)の紐付きユーザ登録アイテム(UserItem)から作成。
     */
    public synchronized void initStagedUserItems() {
        stagedUserItems.clear();

        // Unlike the diary stage, this shares the UserItem objects with userItems, so editing a
        // staged object's fields also changes the saved one.
        stagedUserItems.addAll(userItems);
    }

    /**
     * 一時領域にある共通アイテムID指定のUserItem型を削除する。
     * <p>
     * 存在しなければ何もしない。
     *
     * @param establishedItemId 共通アイテムID
     */
    public synchronized void removeStagedUserItemFromEstablishedItemId(int establishedItemId) {
        // Only the first matching entry is removed; any duplicates with the same ID stay staged.
        UserItem removeTarget = null;

        for (UserItem userItem : stagedUserItems) {
            if (null != userItem.establishedItemId && userItem.establishedItemId == establishedItemId) {
                removeTarget = userItem;
                break;
            }
        }

        if (null != removeTarget) {
            stagedUserItems.remove(removeTarget);
        }
    }

    /**
     * 一時領域にある独自アイテムID指定のUserItem型を削除する。
     * <p>
     * 存在しなければ何もしない。
     *
     * @param originalItemId 独自アイテムID
     */
    public synchronized void removeStagedUserItemFromOriginalItemId(int originalItemId) {
        // Same first-match removal, keyed on the original ID; temporary negative IDs can be
        // matched here too.
        UserItem removeTarget = null;

        for (UserItem userItem : stagedUserItems) {
            if (null != userItem.originalItemId && userItem.originalItemId == originalItemId) {
                removeTarget = userItem;
                break;
            }
        }

        if (null != removeTarget) {
            stagedUserItems.remove(removeTarget);
        }
    }

    /**
     * APIから取得した情報からAPIデータを更新する。
     *
     * @param diaryDetailData ダイアリーデータ
     */
    public synchronized void setApiData(DiaryDetailData diaryDetailData) {
        // Every list is cleared first, so a null list in diaryDetailData leaves that list empty
        // rather than keeping old contents.
        clearApiData();

        if (null != diaryDetailData.getEstablishedBrands()) {
            establishedBrands.addAll(diaryDetailData.getEstablishedBrands());
        }
        if (null != diaryDetailData.getEstablishedCategories()) {
            establishedCategories.addAll(diaryDetailData.getEstablishedCategories());
        }
        if (null != diaryDetailData.getEstablishedItems()) {
            establishedItems.addAll(diaryDetailData.getEstablishedItems());
        }
        if (null != diaryDetailData.getUserItems()) {
            userItems.addAll(diaryDetailData.getUserItems());
        }
        if (null != diaryDetailData.getDiaryItems()) {
            diaryItems.addAll(diaryDetailData.getDiaryItems());
        }

        // マスタデータを再生成
        maintenanceMasterData();
    }

    /**
     * ExpandedItemリストから一時領域のUserItem型を更新する。
     * <p>
     * 一時領域のアイテムリストを書き換える。
     *
     * @param listItems ExpandedItem型の一時領域のリスト
     */
    public synchronized void setStagedUserItemFromExpandedItems(List<ExpandedItem> listItems) {
        // 一時領域UserItem作成
        List<UserItem> stagedUserItems = new ArrayList<>();
        // The local list shadows the field, and the field is replaced only after every element has
        // been built, so an exception partway through leaves the stage unchanged.
        for (ExpandedItem expandedItem : listItems) {
            // Common items keep only their ID, with the names set to null because they are
            // resolved from master data. Original items carry their ID and all four names.
            UserItem stagedUserItem = new UserItem(
                    // 共通アイテムIDをセット
                    (expandedItem.type == ExpandedItem.ITEM_TYPE_ESTABLISHED) ? expandedItem.itemId : null,
                    // 独自アイテムIDをセット
                    (expandedItem.type == ExpandedItem.ITEM_TYPE_ORIGINAL) ? expandedItem.itemId : null,
                    // カテゴリ名
                    (expandedItem.type == ExpandedItem.ITEM_TYPE_ORIGINAL) ? expandedItem.categoryName : null,
                    // ブランド名
                    (expandedItem.type == ExpandedItem.ITEM_TYPE_ORIGINAL) ? expandedItem.brandName : null,
                    // シリーズ名
                    (expandedItem.type == ExpandedItem.ITEM_TYPE_ORIGINAL) ? expandedItem.seriesName : null,
                    // アイテム名
                    (expandedItem.type == ExpandedItem.ITEM_TYPE_ORIGINAL) ? expandedItem.itemName : null);

            stagedUserItems.add(stagedUserItem);
        }

        // 保持アイテムを初期化
        this.stagedUserItems.clear();
        // Copies references from the local list into the field, so the field object that
        // getStagedUserItems handed out stays the same list.
        this.stagedUserItems.addAll(stagedUserItems);
    }

    /**
     * 一時領域のダイアリー登録アイテムを更新する。
     * <p>
     * 一時領域のアイテムリストを書き換える。
     *
     * @param diaryItems 一時領域ダイアリー登録アイテム
     */
    public synchronized void updateStagedDiaryItems(List<DiaryItem> diaryItems) {
        // Copies the elements, so later changes to the caller's list do not reach the stage,
        // though the DiaryItem objects are shared.
        stagedDiaryItems.clear();
        // Because clear runs first, passing in the list returned by getStagedDiaryItems would
        // leave the stage empty.
        stagedDiaryItems.addAll(diaryItems);
    }

    /**
     * 一時領域のユーザ登録アイテムから一時領域のダイアリー登録アイテムを更新する。
     * <p>
     * 一時領域のアイテムリストを書き換える。
     */
    public synchronized void updateStagedDiaryItemsFromStagedUserItems() {
        List<DiaryItem> list = new ArrayList<>();

        for (UserItem userItem : stagedUserItems) {
            // Only the two IDs carry over, and the order of the staged user items is kept.
            DiaryItem diaryItem = new DiaryItem(userItem.establishedItemId, userItem.originalItemId);

            list.add(diaryItem);
        }

        // Goes through updateStagedDiaryItems so the replacement follows the same clear-then-add
        // path.
        updateStagedDiaryItems(list);
    }

    /**
     * 一時領域のユーザ登録アイテムからユーザ登録アイテムを更新する。
     * <p>
     * 一時領域のアイテムの独自アイテムIDが新規登録されている場合は、このタイミングで採番されている値と紐づけさせるようにしている。
     *
     * @param array JSON配列
     */
    public synchronized void updateUserItemsFromStagedUserItems(@NonNull JSONArray array) throws JSONException {
        // The server array and the staged list are paired by index, so both must have the same
        // length and order as the request built from stagedUserItems.
        int serverDataSize = array.length();
        int localDataSize = stagedUserItems.size();

        // データの整合性を確認
        if (serverDataSize != localDataSize) {
            // The check is made before anything is changed, so a mismatch throws and leaves
            // userItems untouched.
            throw new IllegalArgumentException(String.format(
                    Locale.getDefault(),
                    "JSON配列と内部で保持しているリストで要素の数が異なっています。JSON配列の要素数: %d, 内部ユーザアイテムリストの要素数: %d",
                    serverDataSize, localDataSize));
        }

        List<UserItem> iList = new ArrayList<>();

        // 新しくアイテムリストを作成する (参照渡しを避けるためのクローン, JSON配列から新しく生成もあり)
        for (int i = 0; i < serverDataSize; i++) {
            // This throws JSONException if an element is not an object. Because the exception
            // comes before userItems is cleared, a bad element leaves the saved list unchanged.
            JSONObject iJsonObject = array.getJSONObject(i);
            UserItem userItem = stagedUserItems.get(i);
            UserItem clone;

            // マイナス値は仮のID
            if (null != userItem.originalItemId && userItem.originalItemId < 0) {
                // Only items with a temporary negative ID take their ID from the server. For
                // example, a staged item with original ID -2 and response {"original_itemId": 57}
                // becomes original ID 57 with its names kept. A JSON null or missing key gives a
                // null ID.
                Integer establishedItemId = userItem.establishedItemId;

                // 次の独自アイテムID
                Integer originalItemId;
                if (!iJsonObject.isNull("original_itemId")) {
                    originalItemId = iJsonObject.getInt("original_itemId");
                } else {
                    originalItemId = null;
                }

                String categoryName = userItem.categoryName;
                String brandName = userItem.brandName;
                String seriesName = userItem.seriesName;
                String itemName = userItem.itemName;

                clone = new UserItem(establishedItemId, originalItemId, categoryName, brandName, seriesName, itemName);
            } else {
                // Items that already have a real ID are cloned, so the saved list no longer shares
                // objects with the staged list. The staged list itself still holds the negative
                // IDs.
                clone = userItem.clone();
            }

            iList.add(clone);
        }

        // 保持リスト更新
        userItems.clear();
        // userItems is replaced in a single step after the loop, and the lookups are then rebuilt
        // so the new server IDs resolve.
        userItems.addAll(iList);

        // マスタデータを再生成
        maintenanceMasterData();
    }
}
