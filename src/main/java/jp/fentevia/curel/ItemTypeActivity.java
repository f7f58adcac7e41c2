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

import app.diary.chart.Category;

import java.util.ArrayList;
import java.util.List;

import jp.fentevia.curel.lib.items.Item;

/**
 * アイテムの種類選択画面
 * 共通アイテムのカテゴリを選ぶとアイテム一覧へ、「その他」を選ぶと独自アイテムの入力へ進む。
 */
public class ItemTypeActivity extends BaseLoadActivity {

    /**
     * 前画面から渡されるitemListMode
     */
    private int itemListMode = Item.ITEM_LIST_MODE_NEW;

    /**
     * 表示中のカテゴリ (末尾の「その他」は含まない)
     */
    private final List<Category> categories = new ArrayList<>();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        itemListMode = getIntent().getIntExtra(Item.KEY_ITEM_LIST_MODE, Item.ITEM_LIST_MODE_NEW);

        setContentView(R.layout.activity_item_type);
        setSupportActionBar(findViewById(R.id.tool_bar));
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.diary_item_type_title);
        }

        // 有効なカテゴリ + その他
        categories.addAll(Item.getInstance().getEnabledEstablishedCategories());
        List<String> names = new ArrayList<>();
        for (Category category : categories) {
            names.add(category.categoryName);
        }
        names.add(getString(R.string.diary_item_type_other));

        ListView listView = findViewById(R.id.item_type_list);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent;
                if (position < categories.size()) {
                    // カテゴリのアイテム一覧
                    intent = new Intent(ItemTypeActivity.this, ItemListActivity.class);
                    intent.putExtra(ItemListActivity.KEY_CATEGORY_ID, categories.get(position).categoryId);
                } else {
                    // その他 (独自アイテム)
                    intent = new Intent(ItemTypeActivity.this, OtherItemActivity.class);
                }
                intent.putExtra(Item.KEY_ITEM_LIST_MODE, itemListMode);
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // OtherItemActivityの「続けて追加」から戻る
        itemListMode = intent.getIntExtra(Item.KEY_ITEM_LIST_MODE, itemListMode);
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
