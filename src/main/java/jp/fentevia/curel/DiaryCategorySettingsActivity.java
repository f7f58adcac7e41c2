/*
 * Lets the user choose which diary categories are shown. On create it requests the current
 * settings from the item-settings endpoint with the user parameters. LoadCallback fills the list
 * with a blank separator row followed by one switch row per key in
 * PreferenceDefaults.enabledPreferenceKeys. It then reveals the list and the Complete menu item.
 * Flipping a switch updates its ToggleItem, and the adapter refuses to let every item be off.
 * Complete sends each labelled item's key and raw value to the update endpoint. SaveCallback then
 * gathers the switch states into a ToggleSet, returns it as "enable_items" with RESULT_OK, and
 * closes the screen.
 */
package jp.fentevia.curel;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.loader.content.Loader;

import analytics.Analytics;
import app.data.AppUtils;
import app.data.PreferenceDefaults;
import app.diary.chart.ApiResult;
import app.diary.chart.ToggleItem;
import app.diary.chart.ToggleSet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DiaryCategorySettingsActivity extends BaseLoadActivity {

    /**
     * リスト表示を行っているか
     * (項目の読み込みが終わっていればリストを表示するので、その判定用）
     */
    private boolean itemsLoaded = false;
    /**
     * リスト表示用アダプタ
     */
    private ItemAdapter adapter = null;
    /**
     * リスト用項目データ
     */
    private ArrayList<ToggleItem> items = new ArrayList<ToggleItem>();
    /**
     * リストビュー
     */
    private ListView listView = null;

    /**
     * リスト設定を行う
     */
    private void setupListView() {
        listView = findViewById(R.id.listViewDiaryCategory);
        // The adapter is built on the items list, so adapter.clear and adapter.add in LoadCallback
        // change that same list.
        adapter = new ItemAdapter(this, items);
        listView.setAdapter(adapter);
    }

    /**
     * 初期設定を読み込み
     */
    private void loadSettings() {
        // Sends the user parameters to the endpoint that LoadCallback names. The reply arrives in
        // LoadCallback.onSuccess.
        loadData(AppUtils.paramsWithUser(getApplicationContext()), new LoadCallback());
    }

    /**
     * 設定の変更を記録
     */
    private void saveSettings() {
        // Starts from the user parameters and adds one entry per item, with the key mapped to the
        // raw value. Items with a null label are left out.
        HashMap<String, String> params = AppUtils.paramsWithUser(getApplicationContext());
        for (int i = 0; i < adapter.getCount(); i++) {
            ToggleItem item = adapter.getItem(i);
            if (item.getLabel() != null) {
                params.put(item.getKey(), item.getRawValue());
            }
        }
        // SaveCallback uses Dialog mode, unlike the in-contents mode used for the first load.
        loadData(params, new SaveCallback());
    }

    /**
     * ツールバーセットアップ
     */
    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    private void updateListVisibility() {
        // invalidateOptionsMenu makes onPrepareOptionsMenu run again, so the Complete item appears
        // together with the list.
        listView.setVisibility(itemsLoaded ? View.VISIBLE : View.GONE);
        invalidateOptionsMenu();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Hashtable<String, String> params = new Hashtable<String, String>();
        Analytics.trackState(getString(R.string.tracking_change_item), params);

        setContentView(R.layout.activity_diary_category_settings);

        // セットアップ
        setupToolbar();
        setupListView();

        // 設定値を読み込み
        loadSettings();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_complete, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Complete stays hidden until the settings have loaded, so saving cannot send parameters
        // before the items exist.
        menu.findItem(R.id.menu_complete).setVisible(itemsLoaded);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // Finishing without setResult gives the caller RESULT_CANCELED, so unsaved switch
            // changes are dropped.
            finish();
            return true;
        } else if (id == R.id.menu_complete) {
            saveSettings();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * リスト表示用アダプタ
     */
    private class ItemAdapter extends ArrayAdapter<ToggleItem> {
        private final int layoutResId;
        private final LayoutInflater inflater;

        private class ViewHolder {
            TextView spaceView;
            TextView nameView;
            SwitchCompat switchView;
        }

        /**
         * ONの項目数 (全項目がOFFになることを許さない)
         */
        private int checkedCount() {
            // Counts every item whose isEnabled() is true. The switch listener calls this after
            // each change to enforce that at least one item stays on.
            int count = 0;
            for (int i = 0; i < getCount(); i++) {
                if (getItem(i).isEnabled()) {
                    count++;
                }
            }
            return count;
        }

        private ItemAdapter(Context context, List<ToggleItem> items) {
            super(context, R.layout.list_row_diary_category, items);
            this.layoutResId = R.layout.list_row_diary_category;
            this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            final ToggleItem item = getItem(position);
            ViewHolder holder;
            if (convertView == null) {
                // The row is inflated without a parent and reused later through the ViewHolder
                // stored in its tag.
                convertView = inflater.inflate(layoutResId, null);
                holder = new ViewHolder();
                holder.spaceView = convertView.findViewById(R.id.space);
                holder.nameView = convertView.findViewById(R.id.diary_category_name);
                holder.switchView = convertView.findViewById(R.id.diary_category_show_switch);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // The listener is attached before setChecked further down. So when binding a row
            // changes the switch state, that change also passes through item.setEnabled; the
            // count is taken from the items, not from the bound rows.
            holder.switchView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // The item is updated first and then the total is checked. If the total
                    // reaches 0, both the switch and the item are set back. Example: with two
                    // items on, turning one off leaves a count of 1 and is kept. Turning the last
                    // one off gives 0, so the switch is set back on. That call re-enters this
                    // listener with isChecked true, which sets the item enabled again and counts
                    // 1, so nothing else is reverted.
                    item.setEnabled(isChecked);
                    // 0はNG -> 項目を戻して判定を終了
                    if (checkedCount() == 0) {
                        buttonView.setChecked(!isChecked);
                        item.setEnabled(!isChecked);
                    }
                }
            });

            // A row whose item has no key (the leading separator) shows only the spacer, with no
            // name and no switch.
            if (!isEnabled(position)) {
                holder.spaceView.setVisibility(View.VISIBLE);
                holder.nameView.setVisibility(View.GONE);
                holder.switchView.setVisibility(View.GONE);
            } else {
                holder.spaceView.setVisibility(View.GONE);
                holder.nameView.setVisibility(View.VISIBLE);
                holder.nameView.setText(item.getLabel());
                holder.switchView.setVisibility(View.VISIBLE);
                holder.switchView.setChecked(item.isEnabled());
            }

            return convertView;
        }

        @Override
        public boolean isEnabled(int position) {
            ToggleItem item = getItem(position);
            // Keyless items report false here. ListView uses this to treat the row as not
            // clickable, and getView uses it to pick the spacer layout.
            return item != null && item.getKey() != null;
        }
    }

    private class LoadCallback extends LoaderCallback {
        private LoadCallback() {
            // InContents is the display mode this load passes, in contrast to SaveCallback's
            // Dialog mode.
            super(getString(R.string.endpoint_diary_item_settings), DisplayMode.InContents);
        }

        @Override
        protected void onSuccess(Loader<ApiResult> loader, JSONObject data, JSONObject request) throws JSONException {
            // 既存データを削除
            adapter.clear();

            // 先頭はセパレータ
            adapter.add(new ToggleItem());

            // 入力項目追加
            for (String key : PreferenceDefaults.enabledPreferenceKeys) {
                ToggleItem item = new ToggleItem();
                item.setKey(key);
                // If the reply lacks a key, getString throws JSONException out of onSuccess.
                // itemsLoaded is then never set, so the list and the Complete item stay hidden.
                item.setRawValue(data.getString(key));
                adapter.add(item);
            }

            // Set only after every row has been added, so the list becomes visible in one step.
            itemsLoaded = true;

            // リスト表示を更新
            updateListVisibility();
        }
    }

    private class SaveCallback extends LoaderCallback {
        private SaveCallback() {
            super(getString(R.string.endpoint_diary_item_settings_update), DisplayMode.Dialog);
        }

        @Override
        protected void onSuccess(Loader<ApiResult> loader, JSONObject data, JSONObject request) {
            // 画面に表示されている項目からToggleSetオブジェクト作成
            ToggleSet set = new ToggleSet();
            // Each item's switch state is mapped by key onto the matching ToggleSet setter. Keys
            // that are not listed, including the separator's null key, are skipped.
            for (int i = 0; i < adapter.getCount(); i++) {
                ToggleItem item = adapter.getItem(i);
                String key = item.getKey();
                boolean enabled = item.isEnabled();
                if ("physiologyEnabled".equals(key)) {
                    set.setPhysiologyEnabled(enabled);
                } else if ("stressEnabled".equals(key)) {
                    set.setStressEnabled(enabled);
                } else if ("alcoholEnabled".equals(key)) {
                    set.setAlcoholEnabled(enabled);
                } else if ("sleepEnabled".equals(key)) {
                    set.setSleepEnabled(enabled);
                } else if ("defecationEnabled".equals(key)) {
                    set.setDefecationEnabled(enabled);
                } else if ("sportsEnabled".equals(key)) {
                    set.setSportsEnabled(enabled);
                } else if ("eatEnabled".equals(key)) {
                    set.setEatEnabled(enabled);
                } else if ("skinStateEnabled".equals(key)) {
                    set.setSkinStateEnabled(enabled);
                } else if ("skincareEnabled".equals(key)) {
                    set.setSkincareEnabled(enabled);
                } else if ("cosmeEnabled".equals(key)) {
                    set.setCosmeEnabled(enabled);
                } else if ("bodyConditionEnabled".equals(key)) {
                    set.setBodyConditionEnabled(enabled);
                } else if ("sweatEnabled".equals(key)) {
                    set.setSweatEnabled(enabled);
                }
            }
            Intent intent = new Intent();
            intent.putExtra("enable_items", set);
            // The result is set before finish so the caller receives "enable_items" together with
            // RESULT_OK.
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Analytics.collectLifecycleData(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with collectLifecycleData in onResume, so analytics only collects lifecycle data
        // while this screen is in the foreground.
        Analytics.pauseCollectingLifecycleData();
    }
}
