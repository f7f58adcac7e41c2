/*
 * Lets the user pick one area within a prefecture and returns the edited list of selected areas to
 * WeatherAreaRegisterActivity. onCreate reads the display type, the already selected areas, the
 * area being edited and the prefecture from the "values" bundle. It then calls loadAreas, which
 * requests the area endpoint through BaseLoadActivity.loadData. AreaLoaderCallback fills the
 * adapter with one prefecture header row followed by the areas, and sets dataLoaded. That flag
 * makes the main contents and the complete menu item visible. Tapping an area swaps the edited
 * entry inside selectedAreas at its original position, and AreaAdapter draws check marks from
 * selectedAreas and selectedArea.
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.loader.content.Loader;

import app.data.AppUtils;
import app.diary.chart.ApiResult;
import app.diary.chart.Attribute;
import app.diary.chart.Prefecture;
import analytics.Analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 地域選択肢画面。
 */
public class AreasActivity extends BaseLoadActivity {
	// フィールド =====================================================================

	/** 地域登録画面の呼び出しタイプ（パラメータ） */
	private WeatherAreaRegisterActivity.ScreenType displayType = null;
	/** 選択済み地域リスト（パラメータ） */
	private ArrayList<Attribute> selectedAreas = new ArrayList<>();
	/** 現在選択されている地域（パラメータ） */
	private Attribute selectedArea = null;
	/** 選択された都道府県（パラメータ） */
	private Prefecture prefecture = null;
	/** 地域リスト */
	private ArrayList<Attribute> areaList = new ArrayList<>();
	/** リストアダプタ */
	private AreaAdapter adapter = null;
	/** データ読み込み済みフラグ */
	private boolean dataLoaded = false;

	// View へのインスタンス ========================================
	/** メインコンテンツ */
	private View mainContents = null;
	/** 地域リスト ビュー */
	private ListView listView = null;

	// 地域選択肢リスト アイテムクリックリスナ ===============================
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Swaps the edited entry for the tapped area. With selectedAreas [A(1), B(2)] and
			// selectedArea B: tapping C(3) removes B at index 1 and inserts C there, giving [A, C]
			// with selectedArea C. Tapping A removes B, finds A already present and restores B at
			// index 1, so nothing changes. The header row reports isEnabled false, so ListView
			// does not deliver its clicks here.
			Attribute area = (Attribute) parent.getAdapter().getItem(position);
			// With no selectedArea, or one not found in the list, the tapped area is appended at
			// the end.
			int index = selectedAreas.size(); // 選択済み地域リストの追加位置のデフォルト
			Attribute removedArea = null; // リストから削除された地域（再選択されたとき設定されて復活する）
			// 選択中の地域を選択済み地域リストから外す
			for (int i = 0; i < selectedAreas.size(); ++i) {
				if (selectedArea != null && selectedArea.getValueId() == selectedAreas.get(i).getValueId()) {
					removedArea = selectedAreas.get(i); // 解除対象地域の一時確保
					selectedAreas.remove(i); // 選択済み地域リストから削除
					index = i; // 追加位置を置き換える（選択解除された位置にして、挿入位置を固定する）
					break;
				}
			}
			boolean selectedAreaFlg = false; // 選択地域のリスト追加済みフラグ
			// 既に選択済みリストに存在すれば、追加済みフラグを立てる
			for (Attribute selectedArea : selectedAreas) {
				if (area.getValueId() == selectedArea.getValueId()) {
					selectedAreaFlg = true; // 追加済みフラグ
					break;
				}
			}
			// 未追加の地域だった場合、選択済みリストに追加する。そうでない場合はリストから削除された情報を復活する
			if (!selectedAreaFlg) {
				selectedAreas.add(index, area); // 選択解除された位置にして、挿入位置を固定する
				selectedArea = area; // 選択地域を保持しておく
			} else {
				// The tapped area is already selected and nothing was removed, so the list is
				// unchanged and no refresh is needed.
				if (removedArea == null) {
					return;
				}
				selectedAreas.add(index, removedArea);
				selectedArea = removedArea; // 選択地域を保持しておく
			}
			adapter.notifyDataSetChanged();
		}
	};

	// LoaderManager関連 ==============================================================

	/**
	 * 地域選択肢リスト読み込み用 LoaderCallback。
	 */
	private class AreaLoaderCallback extends BaseLoadActivity.LoaderCallback {
		public AreaLoaderCallback() {
			super(AreasActivity.this.getString(R.string.endpoint_area), DisplayMode.InContents);
		}

		@Override
		protected void onSuccess(Loader<ApiResult> loader, JSONObject data, JSONObject request) throws JSONException {
			// 地域リストを更新
			adapter.clear();
			// The header row gets only the prefecture as its type id and name. isEnabled treats
			// any row whose value name is null as a header.
			Attribute pref = new Attribute();
			int prefId = data.getInt("prefectureId");
			String prefName = data.getString("prefectureName");
			pref.setTypeId(prefId);
			pref.setTypeName(prefName);
			adapter.add(pref);
			JSONArray areas = data.getJSONArray("areas");
			for (int i = 0; i < areas.length(); ++i) {
				Attribute area = new Attribute();
				JSONObject areaJson = areas.getJSONObject(i);
				// Each area row also carries the prefecture id and name, together with its own
				// area id and name from the response.
				area.setTypeId(prefId);
				area.setTypeName(prefName);
				area.setValueId(areaJson.getInt("areaId"));
				area.setValueName(areaJson.getString("areaName"));
				adapter.add(area);
			}
			// Setting the flag before updateVisibility makes the contents visible and lets the
			// invalidated menu show "complete".
			dataLoaded = true;
			updateVisibility();
		}
	}

	// private メソッド =================================================================

	/**
	 * Toolbar を設定する。
	 */
	private void setupToolbar() {
		Toolbar toolbar = findViewById(R.id.tool_bar);
		setSupportActionBar(toolbar);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
	}

	/**
	 * 表示コンポーネントの表示を更新する。
	 * データが読み込まれていなければ、メインコンテンツを非表示にする。
	 */
	private void updateVisibility() {
		mainContents.setVisibility(dataLoaded ? View.VISIBLE : View.GONE);
		// invalidateOptionsMenu makes onPrepareOptionsMenu run again, so the complete item follows
		// dataLoaded.
		invalidateOptionsMenu();
	}

	/**
	 * View の設定を行う。
	 */
	private void setupViews() {
		mainContents = findViewById(R.id.main_contents);
		// ListView を構成する
		listView = findViewById(R.id.listViewAreas);
		listView.setOnItemClickListener(itemClickListener); // アイテムクリックリスナを設定する
		// The adapter operates on areaList, which AreaLoaderCallback fills.
		adapter = new AreaAdapter(this, areaList);
		listView.setAdapter(adapter);
	}

	/**
	 * 選択された都道府県の地域選択肢リストを読み込む。
	 */
	private void loadAreas() {
		HashMap<String, String> params = AppUtils.paramsWithUser(getApplicationContext());
		params.put("_url", getString(R.string.endpoint_area));
		// prefecture comes from the intent bundle read in onCreate; its id selects which
		// prefecture's areas are returned.
		params.put("prefectureId", String.valueOf(prefecture.getId()));
		loadData(params, new AreaLoaderCallback());
	}

	// public オーバーライドメソッド =====================================================================

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Analytics のトラッキング: アクティビティ ============================
		Hashtable<String, String> params = new Hashtable<>();
		Analytics.trackState(getString(R.string.tracking_weather_register_3), params);

		// コンテントビューの設定
		setContentView(R.layout.activity_areas);
		// Intent から値を取得する
		Bundle values = getIntent().getBundleExtra("values");
		if (values != null) {
			// 地域登録画面の呼び出しタイプ
			displayType = (WeatherAreaRegisterActivity.ScreenType) values.getSerializable("displayType");
			// 選択済み地域リスト
			ArrayList<Attribute> areaDataList = (ArrayList<Attribute>) values.getSerializable("keySelectedAreaDataList");
			// When no list is passed, the empty list created with the field is kept.
			selectedAreas = areaDataList == null ? selectedAreas : areaDataList;
			// 現在選択されている地域
			selectedArea = (Attribute) values.getSerializable("keySelectedArea");
			// 選択された都道府県
			prefecture = (Prefecture) values.getSerializable("keySelectedPrefecture");
		}
		// setupViews runs before loadAreas so that the adapter and mainContents exist when the
		// callback writes to them.
		setupToolbar();
		setupViews();
		loadAreas();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// オプションメニューの設定
		getMenuInflater().inflate(R.menu.menu_complete, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every handled case returns true; only the default case asks the superclass.
		boolean result = true;
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				break;
			case R.id.menu_complete:
				// The list is sent back only when an area is selected. If a register screen is
				// already in the task, CLEAR_TOP removes the activities above it, this one
				// included, and the screen receives "areaListData".
				if (this.selectedArea != null) { // 選択地域が存在すれば登録する
					// 「完了」ボタンが押された場合、地域登録画面に選択地域リストを設定して遷移する
					final Intent i = new Intent(this, WeatherAreaRegisterActivity.class);
					i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					final Bundle values = new Bundle();
					values.putSerializable("displayType", displayType); // 地域登録画面の呼び出しタイプ
					values.putSerializable("areaListData", selectedAreas); // 選択済み地域リスト
					i.putExtra("values", values);
					startActivity(i);
				} else {
					// 地域を選択していなければエラーメッセージを表示する
					AppUtils.showDialog(this, getString(R.string.err_msg_not_select_area));
				}
				break;
			default:
				result = super.onOptionsItemSelected(item);
				break;
		}
		return result;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// "Complete" stays hidden until the area list has loaded.
		menu.findItem(R.id.menu_complete).setVisible(dataLoaded);
		return true;
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 *     Activity　停止時の処理。
	 * </p>
	 */
	@Override
	protected void onPause() {
		super.onPause();
		Analytics.pauseTracking(); /* 利用状況を記録 */
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 *     Activity 再開時の処理。
	 * </p>
	 */
	@Override
	public void onResume() {
		super.onResume();
		Analytics.resumeTracking(this); /* 使用状況調査 タグ付け */
	}

	// 地域選択肢リストアダプタ =======================================================

	private class AreaAdapter extends ArrayAdapter<Attribute> {
		private final LayoutInflater inflater;
		private final int layoutId;

		private class ViewHolder {
			private TextView prefectureNameView;
			private TextView areaNameView;
			private ImageView checkIcon;
		}

		public AreaAdapter(Context context, List<Attribute> objects) {
			super(context, R.layout.list_row_areas, objects);
			this.layoutId = R.layout.list_row_areas;
			this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		@NonNull
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;

			final Attribute data = getItem(position);
			if (convertView == null) {
				// The row is inflated without a parent; the ViewHolder is stored as the tag so
				// recycled rows skip the findViewById calls.
				convertView = inflater.inflate(layoutId, null);
				holder = new ViewHolder();
				holder.prefectureNameView = convertView.findViewById(R.id.prefecture_name);
				holder.areaNameView = convertView.findViewById(R.id.area_name);
				holder.checkIcon = convertView.findViewById(R.id.icon_check);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Area rows show the area name: icon_check for the area being edited, icon_check_grey
			// for other selected areas, and no icon otherwise. Header rows show only the
			// prefecture name. Every path sets the icon's visibility because a recycled row keeps
			// its previous state.
			if (isEnabled(position)) {
				// 地域情報であれば、地域名を表示する
				holder.prefectureNameView.setVisibility(View.GONE);
				holder.prefectureNameView.setText("");
				holder.areaNameView.setVisibility(View.VISIBLE);
				holder.areaNameView.setText(data.getValueName());
				// 現在選択されている地域か
				if (selectedArea != null && data.getValueId() == selectedArea.getValueId()) {
					holder.checkIcon.setImageResource(R.drawable.icon_check);
					holder.checkIcon.setVisibility(View.VISIBLE);
					return convertView;
				}
				// 選択済みの地域か
				boolean selectedAreaFlg = false; // 選択地域のリスト追加済みフラグ（デフォルト：未追加）
				// 既に選択済みリストに存在すれば、追加済みフラグを立てる
				for (Attribute area : selectedAreas) {
					if (area.getValueId() == data.getValueId()) {
						selectedAreaFlg = true; // 追加済みフラグ
						break;
					}
				}
				if (selectedAreaFlg) {
					holder.checkIcon.setImageResource(R.drawable.icon_check_grey);
					holder.checkIcon.setVisibility(View.VISIBLE);
					return convertView;
				}
			} else {
				// 都道府県情報であれば、県名のみ表示する
				holder.prefectureNameView.setVisibility(View.VISIBLE);
				holder.prefectureNameView.setText(data.getTypeName());
				holder.areaNameView.setVisibility(View.GONE);
				holder.areaNameView.setText("");
			}
			holder.checkIcon.setVisibility(View.GONE);
			return convertView;
		}

		@Override
		public boolean isEnabled(int position) {
			// A non-null value name marks an area row; the prefecture header row has none, so it
			// is disabled.
			Attribute item = getItem(position);
			return item.getValueName() != null;
		}

	}

}
