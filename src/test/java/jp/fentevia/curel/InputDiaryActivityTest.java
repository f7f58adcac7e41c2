/*
 * Drives InputDiaryActivity, and the item screens it opens, under Robolectric against the server
 * that TestSupport talks to. Results are read back through TestSupport.post and the Item and Part
 * singletons. Each test works for the user setUp registers, and the tests use different past days.
 * Navigation is followed by hand: a click only records a started intent, nextStarted or
 * waitForStarted pops it and checks its class, and the test then builds that activity itself or
 * feeds the intent back with newIntent. Helpers at the end find a body-part page, tap a part found
 * by hit-testing, and read the latest message dialog.
 */
package jp.fentevia.curel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.data.AppUtils;
import app.diary.chart.Category;
import app.diary.chart.EstablishedItem;
import app.diary.chart.ToggleSet;
import app.diary.ui.MessageDialogFragment;
import app.diary.ui.PartInputFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import jp.fentevia.curel.beans.DiaryDetailData;
import jp.fentevia.curel.lib.items.Item;
import jp.fentevia.curel.lib.parts.BlockView;
import jp.fentevia.curel.lib.parts.Part;
import jp.fentevia.curel.lib.parts.PartSpec;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Writing the diary of a day: codes, memo, a body part, cosmetics items, saved to the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class InputDiaryActivityTest {

    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        TestSupport.registerUser();
    }

    @Test
    public void writesTheDiaryOfADayAndShowsItAgain() throws Exception {
        String date = daysAgo(1);
        // open() returns only once diary_contents is visible, so the rows clicked below exist. The
        // controller is kept so later returns can be delivered with newIntent.
        ActivityController<InputDiaryActivity> controller = open(date);
        InputDiaryActivity diary = controller.get();

        // 肌の調子 2、ストレス (2行目) 4、メモ
        diary.findViewById(R.id.skin_condition_row).findViewById(R.id.btn_code_2).performClick();
        ViewGroup rows = diary.findViewById(R.id.diary_item_rows);
        // The default item settings show 12 rows; changedItemSettingsRebuildTheRows shows the same
        // container dropping to 2.
        assertEquals(12, rows.getChildCount());
        rows.getChildAt(1).findViewById(R.id.btn_code_4).performClick();
        ((EditText) diary.findViewById(R.id.skin_memo)).setText("乾燥");

        // 顔の画像の上の部位をタップ
        String part = tapAPart(blockView(diary, Part.BLOCK_HEAD));
        // The Part singleton keeps one value per part key, and the single tap sets the tapped part
        // to 1; the stored diary reads this back further down.
        assertEquals(1, Part.getInstance().getData().getInt(part));

        // 共通アイテム: 追加 -> 化粧水 -> 1件目 -> 完了
        diary.findViewById(R.id.btn_add_item).performClick();
        // Each tap only records its next screen as an intent; nextStarted pops it and the test
        // builds the screen, so type list, item list and diary run one after another instead of
        // stacked.
        ItemTypeActivity type = Robolectric.buildActivity(ItemTypeActivity.class, nextStarted(ItemTypeActivity.class)).setup().get();
        ((ListView) type.findViewById(R.id.item_type_list)).performItemClick(null, 0, 0);
        ItemListActivity list = Robolectric.buildActivity(ItemListActivity.class, nextStarted(ItemListActivity.class)).setup().get();
        ((ListView) list.findViewById(R.id.item_list)).performItemClick(null, 0, 0);
        list.findViewById(R.id.btn_item_done).performClick();
        // The item list's done button starts InputDiaryActivity again. waitForStarted polls until
        // that intent is recorded, and newIntent hands it to the diary that is already open.
        controller.newIntent(waitForStarted(InputDiaryActivity.class));
        // This view is looked up once and reused after the second return, so the item count grows
        // in place on the same screen.
        ViewGroup items = diary.findViewById(R.id.diary_item_list);
        assertEquals(1, items.getChildCount());

        // その他のアイテム: 追加 -> その他 -> 入力 -> 登録
        diary.findViewById(R.id.btn_add_item).performClick();
        type = Robolectric.buildActivity(ItemTypeActivity.class, nextStarted(ItemTypeActivity.class)).setup().get();
        ListView types = type.findViewById(R.id.item_type_list);
        // The last position of the type list is the one that leads to OtherItemActivity, as the
        // following nextStarted check requires.
        types.performItemClick(null, types.getCount() - 1, 0);
        OtherItemActivity other = Robolectric.buildActivity(OtherItemActivity.class, nextStarted(OtherItemActivity.class)).setup().get();
        other.findViewById(R.id.other_item_category_01).performClick();
        ((EditText) other.findViewById(R.id.brand_name)).setText("手作りブランド");
        ((EditText) other.findViewById(R.id.item_name)).setText("ハンドクリーム");
        // done_item returns straight to the diary, while continue_item, in the thirty-character
        // test, leads to ItemTypeActivity instead.
        other.findViewById(R.id.done_item).performClick();
        controller.newIntent(waitForStarted(InputDiaryActivity.class));
        assertEquals(2, items.getChildCount());

        // 保存: MainActivity へ戻り、付与されたポイントが残る
        diary.findViewById(R.id.btn_save).performClick();
        // Saving ends on MainActivity; the point pattern left in shared preferences must then be
        // non-zero.
        waitForStarted(MainActivity.class);
        assertTrue(context.getSharedPreferences(context.getString(R.string.shared_preference_name), Context.MODE_PRIVATE)
                .getInt("pntGetPattern", 0) != 0);

        // 別の日のアイテム登録の後も、その他のアイテムは名前を保つ
        TestSupport.post(R.string.endpoint_diary_item_create,
                "user_items[0][established_itemId]", "1", "user_items[0][original_itemId]", "");
        // Reads the stored diary of that date after the extra item create above, so the other
        // item's brand name is checked after that later registration.
        JSONObject stored = TestSupport.post(R.string.endpoint_diary_detail, "createDate", date, "lastUpdateDateTime", "");
        assertEquals(2, stored.getInt("skinConditionCode"));
        assertEquals(4, stored.getInt("stressCode"));
        assertEquals("乾燥", stored.getString("skinMemo"));
        // camel(part) names the stored field of the tapped part, and it holds the 1 set by the
        // single tap.
        assertEquals(1, stored.getInt(camel(part)));
        assertEquals(2, stored.getJSONArray("diaryItems").length());
        // Index 1 is the second item added, the other item, so the stored items keep the order in
        // which they were added.
        assertEquals("手作りブランド", stored.getJSONArray("diaryItems").getJSONObject(1).getString("brandName"));

        // 開き直すと保存した内容が表示される
        InputDiaryActivity again = open(date).get();
        assertTrue(again.findViewById(R.id.skin_condition_row).findViewById(R.id.btn_code_2).isSelected());
        assertEquals("乾燥", ((EditText) again.findViewById(R.id.skin_memo)).getText().toString());
        assertEquals(2, ((ViewGroup) again.findViewById(R.id.diary_item_list)).getChildCount());
    }

    @Test
    public void removingAUsedItemLeavesItOutOfTheSavedDiary() throws Exception {
        String date = daysAgo(2);
        // Creates user items from master items 1 and 2, and a diary for the date that uses both,
        // so the screen opens with two item rows without going through the pickers.
        TestSupport.post(R.string.endpoint_diary_item_create,
                "user_items[0][established_itemId]", "1", "user_items[0][original_itemId]", "",
                "user_items[1][established_itemId]", "2", "user_items[1][original_itemId]", "");
        TestSupport.post(R.string.endpoint_diary_update, "createDate", date,
                "diary_items[0][established_itemId]", "1", "diary_items[0][original_itemId]", "",
                "diary_items[1][established_itemId]", "2", "diary_items[1][original_itemId]", "");

        InputDiaryActivity diary = open(date).get();
        ViewGroup items = diary.findViewById(R.id.diary_item_list);
        assertEquals(2, items.getChildCount());
        // Removing row 0 drops master item 1, so only item 2 may remain in the stored diary after
        // the save.
        items.getChildAt(0).findViewById(R.id.btn_remove_item).performClick();
        assertEquals(1, items.getChildCount());
        diary.findViewById(R.id.btn_save).performClick();
        waitForStarted(MainActivity.class);

        JSONObject stored = TestSupport.post(R.string.endpoint_diary_detail, "createDate", date, "lastUpdateDateTime", "");
        assertEquals(1, stored.getJSONArray("diaryItems").length());
        assertEquals(2, stored.getJSONArray("diaryItems").getJSONObject(0).getInt("established_itemId"));
    }

    @Test
    public void changedItemSettingsRebuildTheRows() {
        InputDiaryActivity diary = open(daysAgo(3)).get();
        diary.findViewById(R.id.btn_change_items).performClick();
        // The settings screen is never built: its result is injected into the diary with
        // receiveResult, together with the intent that nextStarted popped.
        Intent settings = nextStarted(DiaryCategorySettingsActivity.class);

        // Only sleep and sweat are enabled in the set sent back as enable_items, which yields
        // exactly two rows.
        ToggleSet set = new ToggleSet();
        set.setSleepEnabled(true);
        set.setSweatEnabled(true);
        shadowOf(diary).receiveResult(settings, Activity.RESULT_OK, new Intent().putExtra("enable_items", set));
        ViewGroup rows = diary.findViewById(R.id.diary_item_rows);
        assertEquals(2, rows.getChildCount());
        // The second of the two rows carries the title v_input_diary_item_title_12.
        assertEquals(context.getString(R.string.v_input_diary_item_title_12),
                ((TextView) rows.getChildAt(1).findViewById(R.id.diary_item_title)).getText().toString());
    }

    @Test
    public void otherItemNeedsABrandOfAtMostThirtyCharacters() {
        // OtherItemActivity is started directly with itemListMode 1, without the diary or the type
        // list in front of it.
        Intent intent = new Intent(context, OtherItemActivity.class).putExtra("itemListMode", 1);
        OtherItemActivity other = Robolectric.buildActivity(OtherItemActivity.class, intent).setup().get();
        // The staged count is recorded first, so the checks compare against it instead of assuming
        // the shared list is empty.
        int staged = Item.getInstance().getStagedUserItems().size();
        other.findViewById(R.id.other_item_category_02).performClick();
        // With a category picked and the brand left empty, continuing shows input_brand_name.
        other.findViewById(R.id.continue_item).performClick();
        assertEquals(context.getString(R.string.input_brand_name), lastDialogMessage(other));

        EditText brand = other.findViewById(R.id.brand_name);
        // 31 characters, one over the limit: the max_input_length message for brand and 30
        // appears, and nothing is staged.
        brand.setText("1234567890123456789012345678901");
        other.findViewById(R.id.continue_item).performClick();
        assertEquals(context.getString(R.string.max_input_length, context.getString(R.string.brand), 30), lastDialogMessage(other));
        assertEquals(staged, Item.getInstance().getStagedUserItems().size());

        // Exactly 30 characters is accepted: one item is staged and continue_item moves on to
        // ItemTypeActivity, which nextStarted checks.
        brand.setText("123456789012345678901234567890");
        other.findViewById(R.id.continue_item).performClick();
        assertEquals(staged + 1, Item.getInstance().getStagedUserItems().size());
        nextStarted(ItemTypeActivity.class);
    }

    @Test
    public void itemListStagesCheckedItemsUpToTwenty() throws Exception {
        // 化粧水 (カテゴリ1) の3件を持つマスタと、共通アイテム1を含む20件の一時領域
        JSONObject master = new JSONObject()
                .put("establishedCategories", new JSONArray().put(new JSONObject("{categoryId:1, brandId:1, categoryName:'化粧水', categoryUrl:'', deleteFlag:false}")))
                .put("establishedItems", new JSONArray()
                        .put(new JSONObject("{established_itemId:1, brandId:1, categoryId:1, itemName:'A', itemUrl:'', deleteFlag:false}"))
                        .put(new JSONObject("{established_itemId:2, brandId:1, categoryId:1, itemName:'B', itemUrl:'', deleteFlag:false}"))
                        .put(new JSONObject("{established_itemId:3, brandId:1, categoryId:1, itemName:'C', itemUrl:'', deleteFlag:false}")));
        // Master data is built by hand, with one category 1 holding items 1, 2 and 3, and handed
        // to the Item singleton through a DiaryDetailData.
        DiaryDetailData data = new DiaryDetailData();
        data.setEstablishedCategories(Collections.singletonList(new Category(master.getJSONArray("establishedCategories").getJSONObject(0))));
        List<EstablishedItem> masterItems = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            masterItems.add(new EstablishedItem(master.getJSONArray("establishedItems").getJSONObject(i)));
        }
        data.setEstablishedItems(masterItems);
        Item item = Item.getInstance();
        item.setApiData(data);
        // Clears the staged list, then fills it to 20 with master item 1 and ids 102 to 120. None
        // of those ids is in this master, so only row 0 starts checked.
        item.getStagedUserItems().clear();
        for (int id = 1; id <= 20; id++) {
            item.addStagedUserItemFromEstablishedItemId(id == 1 ? 1 : 100 + id);
        }

        Intent intent = new Intent(context, ItemListActivity.class).putExtra("itemListMode", 1).putExtra("categoryId", 1);
        ItemListActivity list = Robolectric.buildActivity(ItemListActivity.class, intent).setup().get();
        ListView rows = list.findViewById(R.id.item_list);
        // Only the three master items of category 1 are listed.
        assertEquals(3, rows.getCount());
        assertTrue(rows.isItemChecked(0));

        // チェックを外すと一時領域から消え、空いた1件だけ追加できる
        rows.performItemClick(null, 0, 0);
        // Unchecking item 1 unstages it and drops the count to 19.
        assertFalse(item.hasStagedUserItemFromEstablishedItemId(1));
        // Item 2 takes the freed slot, bringing the count back to 20.
        rows.performItemClick(null, 1, 1);
        assertTrue(item.hasStagedUserItemFromEstablishedItemId(2));
        // Item 3 would be the 21st, so it is refused: it is not staged, its row stays unchecked
        // and err_msg_over_max_user_items is shown.
        rows.performItemClick(null, 2, 2);
        assertFalse(item.hasStagedUserItemFromEstablishedItemId(3));
        assertFalse(rows.isItemChecked(2));
        assertEquals(context.getString(R.string.err_msg_over_max_user_items), lastDialogMessage(list));
        // The refused click leaves the count at 20.
        assertEquals(20, item.getStagedUserItems().size());
    }

    @Test
    public void alertOkOpensTheDiaryOfThatDate() {
        Bundle data = new Bundle();
        data.putString("diaryDate", "2026/12/01");
        data.putInt("prevActivityId", 9);
        Intent intent = new Intent(context, AlertDialogActivity.class).putExtra("data", data);
        AlertDialogActivity alert = Robolectric.buildActivity(AlertDialogActivity.class, intent).setup().get();
        // OK passes the date from the data bundle on as diaryDate in a values bundle for
        // InputDiaryActivity and finishes the alert.
        alert.findViewById(R.id.btn_alert_ok).performClick();

        Intent diary = nextStarted(InputDiaryActivity.class);
        assertEquals("2026/12/01", diary.getBundleExtra("values").getString("diaryDate"));
        assertTrue(alert.isFinishing());
    }

    /**
     * Builds InputDiaryActivity with a values bundle holding the date and prevActivityId 16. These
     * are the same bundle keys the MainActivity and alert tests check on the intents they start.
     */
    private ActivityController<InputDiaryActivity> open(String date) {
        Bundle values = new Bundle();
        values.putString("diaryDate", date);
        values.putInt("prevActivityId", 16);
        Intent intent = new Intent(context, InputDiaryActivity.class).putExtra("values", values);
        ActivityController<InputDiaryActivity> controller = Robolectric.buildActivity(InputDiaryActivity.class, intent).setup();
        View contents = controller.get().findViewById(R.id.diary_contents);
        // contents is captured before the wait, so the lambda polls a single view; its visibility
        // changes only after setup() has returned.
        TestSupport.waitFor(() -> contents.getVisibility() == View.VISIBLE);
        return controller;
    }

    /**
     * Searches every fragment held by the activity's manager for the PartInputFragment whose block
     * argument matches, and returns its BlockView. The test fails if no page for that block is
     * attached.
     */
    private static BlockView blockView(InputDiaryActivity diary, int block) {
        for (Fragment fragment : diary.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof PartInputFragment && fragment.getArguments().getInt("block") == block) {
                return fragment.getView().findViewById(R.id.block);
            }
        }
        throw new AssertionError("no page " + block);
    }

    /** Taps the first point of the shown image that lies on a part, and returns that part's key. */
    private static String tapAPart(BlockView view) {
        // The bitmap only serves as a target for one draw and is then discarded; the scan starts
        // after the view has drawn once.
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
        // Scans every second pixel row by row, so the hit found is the topmost, then leftmost,
        // part point on that grid.
        for (int y = 0; y < view.getHeight(); y += 2) {
            for (int x = 0; x < view.getWidth(); x += 2) {
                PartSpec part = view.findPartAt(x, y);
                if (part != null) {
                    long now = SystemClock.uptimeMillis();
                    // A DOWN and an UP at the same point and time make one tap, and the key of the
                    // part hit there is returned.
                    view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
                    view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
                    return part.key;
                }
            }
        }
        throw new AssertionError("no part on the image");
    }

    /** part_front_scalp -> partFrontScalp, the key of the diary detail answer. */
    private static String camel(String key) {
        // The first five characters of the key are dropped, and each underscore-separated word
        // that remains is appended with its first letter upper-cased after the fixed prefix.
        StringBuilder sb = new StringBuilder("part");
        for (String word : key.substring(5).split("_")) {
            sb.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return sb.toString();
    }

    private static String daysAgo(int days) {
        // The long literal makes the product long; as an int, days times 86,400,000 would overflow
        // from 25 days on. For example, 3 days is 259,200,000 ms. The result is formatted as
        // yyyy/MM/dd.
        return AppUtils.formatDate(new Date(System.currentTimeMillis() - days * 86_400_000L), "yyyy/MM/dd");
    }

    private Intent waitForStarted(Class<? extends Activity> type) {
        // Polls until the application has recorded a started activity; peek leaves the intent
        // queued, so nextStarted can still pop and check it.
        TestSupport.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        return nextStarted(type);
    }

    private Intent nextStarted(Class<?> type) {
        // getNextStartedActivity removes the intent it returns, so each start is checked once, and
        // calls must follow the order in which the screens were started.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("nothing started, expected " + type.getSimpleName(), intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static String lastDialogMessage(BaseLoadActivity activity) {
        // Idles the main looper so that a dialog shown through a fragment transaction is attached
        // before the fragments are read.
        shadowOf(Looper.getMainLooper()).idle();
        String message = null;
        // The loop keeps overwriting the message, so when several MessageDialogFragments are
        // present, the last one in the manager's list wins.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof MessageDialogFragment) {
                message = fragment.getArguments().getString("message");
            }
        }
        assertFalse("no dialog", message == null);
        return message;
    }
}
