/*
 * Checks the Item singleton's staged user items from creation to saving: a new item with a
 * temporary negative id goes out as -1, the server's answer must have one entry per staged item
 * and replaces the id, and the diary parameters then carry the server's number. A second test
 * checks that request keys and values keep Latin digits under an Arabic locale.
 */
package jp.fentevia.curel.lib.items;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import app.diary.chart.ExpandedItem;
import app.diary.chart.UserItem;

import java.util.List;

import jp.fentevia.curel.beans.DiaryDetailData;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Staging of user items: temporary negative ids go out as -1 and are replaced by the server's numbers. */
@RunWith(RobolectricTestRunner.class)
public class ItemTest {

    @Test
    public void temporaryIdIsReplacedByTheServersNumber() throws Exception {
        // Item is a shared instance, so each test resets its data and its staged user items first.
        Item item = Item.getInstance();
        item.setApiData(new DiaryDetailData());
        item.initStagedUserItems();
        int temporary = Item.generateInternalNegativeId();
        item.addStagedUserItem(new UserItem(null, temporary, "化粧水", "手作り", "", "ミスト"));
        // A temporary negative id is sent as "-1" in the request.
        assertEquals("-1", item.getDiaryItemCreateApiParamsFromStagedUserItems().get("user_items[0][original_itemId]"));

        // 件数が合わない応答は受け付けない
        try {
            // An empty answer for one staged item is refused.
            item.updateUserItemsFromStagedUserItems(new JSONArray());
            fail();
        } catch (IllegalArgumentException expected) {
        }

        // The answer's original_itemId 7 replaces the temporary id of the item in the same
        // position.
        item.updateUserItemsFromStagedUserItems(new JSONArray("[{original_itemId: 7}]"));
        item.initStagedUserItems();
        assertTrue(item.hasStagedUserItemFromOriginalItemId(7));
        // The diary items are rebuilt from the updated user items, keeping the brand name.
        item.updateStagedDiaryItemsFromStagedUserItems();
        List<ExpandedItem> shown = item.getExpandedItemsFromStagedDiaryItems();
        assertEquals(7, shown.get(0).itemId);
        assertEquals("手作り", shown.get(0).brandName);
        assertEquals("7", item.getDiaryCreateApiParamsFromStagedDiaryItems().get("diary_items[0][original_itemId]"));
    }

    @Test
    @Config(qualifiers = "ar")
    public void requestKeysKeepLatinDigitsInAnyLocale() {
        Item item = Item.getInstance();
        item.setApiData(new DiaryDetailData());
        item.initStagedUserItems();
        item.addStagedUserItemFromEstablishedItemId(3);
        item.updateStagedDiaryItemsFromStagedUserItems();
        assertEquals("3", item.getDiaryItemCreateApiParamsFromStagedUserItems().get("user_items[0][established_itemId]"));
        assertEquals("3", item.getDiaryCreateApiParamsFromStagedDiaryItems().get("diary_items[0][established_itemId]"));
    }
}
