package jp.fentevia.curel;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.loader.content.Loader;

import app.data.AppUtils;
import app.diary.chart.ApiResult;
import app.diary.chart.EstablishedItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jp.fentevia.curel.lib.items.Item;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 共通アイテム一覧画面
 * カテゴリのアイテムをチェックして一時領域に追加・削除し、完了でサーバに登録して日記入力へ戻る。
 */
public class ItemListActivity extends BaseLoadActivity {

    /**
     * キー: 表示するカテゴリID
     */
    public static final String KEY_CATEGORY_ID = "categoryId";

    /**
     * 日記アイテム作成 API のコールバック
     */
    private class DiaryItemCreateCallback extends LoaderCallback {

        DiaryItemCreateCallback() {
            super(getString(R.string.endpoint_diary_item_create), DisplayMode.Dialog);
        }

        @Override
        protected void onSuccess(Loader<ApiResult> loader, JSONObject response, JSONObject request) throws JSONException {
            // OtherItemActivityと同じく、採番されたIDを反映してから一時領域を作り直す
            item.updateUserItemsFromStagedUserItems(response.getJSONArray("user_items"));
            item.initStagedUserItems();

            if (itemListMode == Item.ITEM_LIST_MODE_NEW) {
                item.updateStagedDiaryItemsFromStagedUserItems();
                Intent intent = new Intent(ItemListActivity.this, InputDiaryActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
            }
            finish();
        }
    }

    private final Item item = Item.getInstance();

    private int itemListMode = Item.ITEM_LIST_MODE_NEW;

    private final List<EstablishedItem> items = new ArrayList<>();

    private ListView listView = null;

    /**
     * チェック状態を一時領域に合わせる
     */
    private void refreshChecks() {
        for (int i = 0; i < items.size(); i++) {
            listView.setItemChecked(i, item.hasStagedUserItemFromEstablishedItemId(items.get(i).establishedItemId));
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        itemListMode = getIntent().getIntExtra(Item.KEY_ITEM_LIST_MODE, Item.ITEM_LIST_MODE_NEW);

        setContentView(R.layout.activity_item_list);
        setSupportActionBar(findViewById(R.id.tool_bar));
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.diary_item_list_title);
        }

        items.addAll(item.getEnabledEstablishedItemsFromCategoryId(getIntent().getIntExtra(KEY_CATEGORY_ID, -1)));
        List<String> names = new ArrayList<>();
        for (EstablishedItem establishedItem : items) {
            names.add(establishedItem.itemName);
        }

        listView = findViewById(R.id.item_list);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, names));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                int establishedItemId = items.get(position).establishedItemId;
                if (!listView.isItemChecked(position)) {
                    item.removeStagedUserItemFromEstablishedItemId(establishedItemId);
                } else if (item.getStagedUserItems().size() + 1 > Item.MAX_USER_ITEM_SIZE) {
                    // 上限を超える場合はチェックを戻す
                    listView.setItemChecked(position, false);
                    AppUtils.showDialog(ItemListActivity.this, getString(R.string.err_msg_over_max_user_items));
                } else {
                    item.addStagedUserItemFromEstablishedItemId(establishedItemId);
                }
            }
        });
        refreshChecks();

        findViewById(R.id.btn_item_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HashMap<String, String> params = AppUtils.paramsWithUser(getApplicationContext());
                params.putAll(item.getDiaryItemCreateApiParamsFromStagedUserItems());
                loadData(params, new DiaryItemCreateCallback());
            }
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // OtherItemActivityから戻った時は一時領域が変わっている
        refreshChecks();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
