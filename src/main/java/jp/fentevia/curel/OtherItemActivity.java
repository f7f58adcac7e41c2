/*
 * Form screen for entering a user item by hand. The user picks one of ten category checkboxes or
 * types a category, then gives brand, series and item name, and the entry is staged in the shared
 * Item instance. "Continue" stages the entry and returns to ItemTypeActivity to pick more. "Done"
 * stages it and sends every staged item to the diary-item create API, whose handler updates Item
 * and opens the next screen according to itemListMode. stagedItemId remembers this screen's last
 * staged entry across recreation, so a repeated press replaces that entry instead of adding a
 * duplicate.
 */
package jp.fentevia.curel;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.loader.content.Loader;

import app.data.AppUtils;
import app.diary.chart.ApiResult;
import app.diary.chart.UserItem;

import analytics.Analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

import jp.fentevia.curel.lib.items.Item;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OtherItemActivity extends BaseLoadActivity {

    /**
     * 日記アイテム作成 API HttpResponseHandler
     */
    private class DiaryItemCreateHandler extends LoaderCallback {

        DiaryItemCreateHandler() {
            super(getString(R.string.endpoint_diary_item_create), BaseLoadActivity.DisplayMode.Dialog);
        }

        @Override
        protected void onSuccess(Loader<ApiResult> loader, JSONObject response, JSONObject request) throws JSONException {
            // The user items are updated from the staged ones using the returned user_items array,
            // then staging is reset, before the next screen is chosen.
            JSONArray userItemsParam = response.getJSONArray("user_items");
            item.updateUserItemsFromStagedUserItems(userItemsParam);
            item.initStagedUserItems();

            Intent intent;

            // Mode 1 also copies the staged items into the diary's staged items and returns to
            // InputDiaryActivity; any other mode goes to ItemListActivity. CLEAR_TOP with
            // SINGLE_TOP reuses an existing instance of the target and drops the screens above it.
            if (itemListMode == 1) {
                item.updateStagedDiaryItemsFromStagedUserItems();
                intent = new Intent(OtherItemActivity.this, InputDiaryActivity.class);
            } else {
                intent = new Intent(OtherItemActivity.this, ItemListActivity.class);
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            OtherItemActivity.this.finish();
        }
    }

    /**
     * Instance from Item.getInstance holding staged and saved user items. It is set in onCreate
     * and nulled in onDestroy.
     */
    private Item item;

    /**
     * Checkbox ids in display order. Each box's tag text is returned as the category it stands
     * for.
     */
    private final int[] categoryIds = {
            R.id.other_item_category_01, R.id.other_item_category_02, R.id.other_item_category_03,
            R.id.other_item_category_04, R.id.other_item_category_05, R.id.other_item_category_06,
            R.id.other_item_category_07, R.id.other_item_category_08, R.id.other_item_category_09,
            R.id.other_item_category_10
    };

    /**
     * 前画面から渡されるitemListModeをセットする
     */
    private int itemListMode = -1;

    /**
     * Id of the entry this screen last staged. The checks below treat only negative ids as a
     * staged entry, so the initial 0 never matches.
     */
    private int stagedItemId = 0;

    private final List<CheckBox> categoryCheckBoxes = new ArrayList<>();

    private View rootView = null;

    private EditText otherCategoryInput = null;

    private EditText brandNameInput = null;

    private EditText seriesNameInput = null;

    private EditText itemNameInput = null;

    /**
     * カテゴリ選択チェックボックスから選択されたカテゴリ文字列を取得 カテゴリ選択チェックボックスでの選択が優先されるため、 カテゴリ選択チェックボックスからの返却値が空文字列の場合のみ、その他カテゴリの入力値を返却する
     */
    @NonNull
    private String getSelectedCategory() {
        // The first checked box wins, and click handling keeps at most one checked. With none
        // checked, the trimmed free-text category is returned, which may be empty.
        for (CheckBox cb : categoryCheckBoxes) {
            if (cb.isChecked()) {
                return cb.getTag().toString();
            }
        }
        return otherCategoryInput.getText().toString().trim();
    }

    /**
     * Item.stagedUserItemsがいっぱいの場合はtrue を返却
     */
    private boolean isStagedItemsFull() {
        // The limit is 20 staged items. With 19 staged, 20 > 20 is false and one more is allowed;
        // with 20 staged, staging is refused, unless one of them is this screen's own entry,
        // which stageUserItem replaces.
        boolean replaces = stagedItemId < 0 && item.hasStagedUserItemFromOriginalItemId(stagedItemId);
        return item.getStagedUserItems().size() + (replaces ? 0 : 1) > 20;
    }

    /**
     * ユーザアイテムをItem.stagedUserItemsにキューイング同じユーザアイテムが登録されている場合、エディット対象は最新のもので更新
     */
    private void stageUserItem() {
        // Removing the earlier copy first means pressing Continue or Done twice updates one entry
        // instead of adding two.
        if (stagedItemId < 0 && item.hasStagedUserItemFromOriginalItemId(stagedItemId)) {
            item.removeStagedUserItemFromOriginalItemId(stagedItemId);
        }

        // A new id is taken on every press, so the next press finds and replaces this new entry.
        stagedItemId = Item.generateInternalNegativeId();

        // Trimmed values are used, the same ones validateInput checked.
        final UserItem addingUserItem = new UserItem(null, stagedItemId, getSelectedCategory(), brandNameInput.getText().toString().trim(),
                seriesNameInput.getText().toString().trim(), itemNameInput.getText().toString().trim()
        );
        item.addStagedUserItem(addingUserItem);
    }

    private void clearFocus() {
        // Hides the keyboard and moves focus to the root view after a checkbox tap; nothing
        // happens when no view has focus.
        final View focusedView = this.getCurrentFocus();
        if (focusedView != null) {
            AppUtils.hideKeyboard(this, focusedView);
            rootView.requestFocus();
        }
    }

    private void submitStagedUserItems() {
        HashMap<String, String> params = AppUtils.paramsWithUser(getApplicationContext());
        // Parameters are built from all staged entries, so entries staged earlier with Continue
        // are sent together with this one.
        params.putAll(item.getDiaryItemCreateApiParamsFromStagedUserItems());
        loadData(params, new DiaryItemCreateHandler());
    }

    /**
     * フォーム画面入力値バリデーション
     *
     * @return 入力に不備がある場合は対応するエラーメッセージ 問題がなければ空文字列
     */
    @NonNull
    private String validateInput() {
        // Checks run in order and return the first failure's message. The category and brand are
        // required, while series and item name may be empty. Lengths are measured after trim, so a
        // 31-character brand fails but 30 characters with trailing spaces pass.
        if ("".equals(getSelectedCategory())) {
            return getString(R.string.input_category);
        }
        if (otherCategoryInput.getText().toString().trim().length() > 30) {
            return getString(R.string.max_input_length, getString(R.string.other_category), 30);
        }
        if ("".equals(brandNameInput.getText().toString().trim())) {
            return getString(R.string.input_brand_name);
        }
        if (brandNameInput.getText().toString().trim().length() > 30) {
            return getString(R.string.max_input_length, getString(R.string.brand), 30);
        }
        if (seriesNameInput.getText().toString().trim().length() > 30) {
            return getString(R.string.max_input_length, getString(R.string.series), 30);
        }
        if (itemNameInput.getText().toString().trim().length() > 30) {
            return getString(R.string.max_input_length, getString(R.string.item_name), 30);
        }
        return "";
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // -1 marks a missing extra; without it, the screen closes before any view is set up.
        itemListMode = getIntent().getIntExtra("itemListMode", -1);
        if (itemListMode == -1) {
            finish();
            return;
        }

        // 計測送信
        final Hashtable<String, String> data = new Hashtable<>();
        Analytics.trackScreen(getString(R.string.tracking_cosme_sham), data);

        setContentView(R.layout.activity_other_item);

        setSupportActionBar(findViewById(R.id.tool_bar));

        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Restoring the id lets a press after recreation still replace this screen's staged entry.
        if (savedInstanceState != null && savedInstanceState.containsKey("id")) {
            stagedItemId = savedInstanceState.getInt("id", stagedItemId);
        }

        item = Item.getInstance();

        for (final int categoryId : categoryIds) {
            final CheckBox cb = findViewById(categoryId);
            cb.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // Choosing a box empties the free-text category, then checks only the tapped
                    // box. Tapping a box that is already checked therefore leaves it checked,
                    // because the click's toggle is overridden.
                    otherCategoryInput.setText("");
                    for (CheckBox cb : categoryCheckBoxes) {
                        cb.setChecked(cb.equals(view));
                    }
                    clearFocus();
                }
            });
            categoryCheckBoxes.add(cb);
        }

        rootView = findViewById(R.id.root);

        otherCategoryInput = findViewById(R.id.other_category);

        brandNameInput = findViewById(R.id.brand_name);

        seriesNameInput = findViewById(R.id.series_name);

        itemNameInput = findViewById(R.id.item_name);

        otherCategoryInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable editable) {
                // Empty text, including the clear done by a checkbox tap, changes nothing. Any
                // typed text unchecks all boxes so that the free-text category takes over.
                if ("".equals(editable.toString())) {
                    return;
                }
                for (CheckBox cb : categoryCheckBoxes) {
                    cb.setChecked(false);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence sequence, int start, int before, int count) {
            }
        });

        findViewById(R.id.continue_item).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The limit is checked before validation, so a full list is reported even when the
                // input is also invalid.
                if (isStagedItemsFull()) {
                    AppUtils.showDialog(OtherItemActivity.this, getString(R.string.err_msg_over_max_user_items));
                    return;
                }

                final String message = validateInput();
                if (!"".equals(message)) {
                    AppUtils.showDialog(OtherItemActivity.this, message);
                    return;
                }

                stageUserItem();

                // Returns to ItemTypeActivity with the same itemListMode; CLEAR_TOP with
                // SINGLE_TOP reuses an instance already in the task and finishes what sits above
                // it.
                final Intent intent = new Intent(OtherItemActivity.this, ItemTypeActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.putExtra("itemListMode", itemListMode);
                startActivity(intent);
            }
        });

        findViewById(R.id.done_item).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Same checks and staging as Continue, but the whole staged list is then
                // submitted; navigation happens only in the API success handler.
                if (isStagedItemsFull()) {
                    AppUtils.showDialog(OtherItemActivity.this, getString(R.string.err_msg_over_max_user_items));
                    return;
                }

                final String message = validateInput();
                if (!"".equals(message)) {
                    AppUtils.showDialog(OtherItemActivity.this, message);
                    return;
                }

                stageUserItem();

                submitStagedUserItems();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the view and item references; onCreate fetches them again when the screen is
        // rebuilt.
        item = null;
        categoryCheckBoxes.clear();
        rootView = null;
        otherCategoryInput = null;
        brandNameInput = null;
        seriesNameInput = null;
        itemNameInput = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Analytics.pauseTracking();
    }

    @Override
    public void onResume() {
        super.onResume();
        Analytics.resumeTracking(this);
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the staged id that onCreate restores.
        outState.putInt("id", stagedItemId);
    }
}
