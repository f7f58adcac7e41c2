/*
 * Shows the prefecture step of area selection. It fetches regions and their prefectures from an
 * API and flattens them into one list, where each region is a non-clickable header row followed by
 * its prefecture rows. Tapping a prefecture opens AreasActivity. onCreate reads the screen type
 * and current selections from the "values" bundle, builds the toolbar and list, then starts the
 * load, and the loader callback fills the adapter and reveals the content. The selections are not
 * changed here; they are put into the next screen's bundle together with the tapped Prefecture.
 */
package jp.fentevia.curel;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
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
import java.util.Hashtable;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 地域選択画面「都道府県」
 */
public class PrefecturesActivity extends BaseLoadActivity {

	/**
	 * 周辺地域の対象画面種別
	 */
	private WeatherAreaRegisterActivity.ScreenType displayType = null;
	/**
	 * 選択済み状態の地域
	 */
	private ArrayList<Attribute> selectedAreaDataList = new ArrayList<>();
	/**
	 * 選択中の地域
	 */
	private Attribute selectedArea = null;

	/**
	 * 都道府県リスト
	 */
	private ArrayList<Prefecture> prefectures = new ArrayList<>();
	/**
	 * アダプタ
	 */
	private PrefectureAdapter prefectureAdapter = null;

	/**
	 * 表示可能状態フラグ
	 */
	private boolean loaded = false;

	/**
	 * メインコンテンツ
	 */
	private View mainContents = null;

	/**
	 * 都道府県リスト
	 */
	private ListView prefectureList = null;

	/** {@inheritDoc} */
	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Hashtable<String, String> contentSource = new Hashtable<String, String>();
		Analytics.trackState(getString(R.string.tracking_weather_register_2), contentSource);

		setContentView(R.layout.activity_prefectures);

		Bundle bundle = getIntent().getBundleExtra("values");
		if (bundle != null) {
			displayType = (WeatherAreaRegisterActivity.ScreenType) bundle.getSerializable("displayType");

			// If the bundle has no list under this key, the empty default list is kept, so the
			// bundle built on click always carries a list.
			final ArrayList<Attribute> areaDataList = (ArrayList<Attribute>) bundle.getSerializable("keySelectedAreaDataList");
			selectedAreaDataList = areaDataList != null ? areaDataList : selectedAreaDataList;

			// May stay null; it is then passed on to AreasActivity as null.
			selectedArea = (Attribute) bundle.getSerializable("keySelectedArea");
		}

		setupToolbar();

		// Must run before loadPrefectures, because PrefecturesLoadTask.onSuccess writes into the
		// adapter created here.
		setupViews();

		loadPrefectures();
	}

	/** {@inheritDoc} */
	@Override
	protected void onPause() {
		super.onPause();

		Analytics.pauseLifecycle();
	}

	/** {@inheritDoc} */
	@Override
	public void onResume() {
		super.onResume();

		Analytics.resumeLifecycle(this);
	}

	/** {@inheritDoc} */
	@Override
	public boolean onOptionsItemSelected(@NonNull MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * すべての都道府県を取得
	 */
	private void loadPrefectures() {
		// The response is handled by PrefecturesLoadTask.onSuccess, which rebuilds the list from
		// it.
		loadData(AppUtils.baseParams(getApplicationContext()), new PrefecturesLoadTask());
	}

	/**
	 * ツールバーの設定
	 */
	private void setupToolbar() {
		final Toolbar toolbar = findViewById(R.id.tool_bar);
		setSupportActionBar(toolbar);

		final ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
	}

	/**
	 * 表示制御の更新
	 */
	private void updateContentVisibility() {
		// Only PrefecturesLoadTask.onSuccess calls this, after setting loaded, so the list area is
		// made visible only once a region list has arrived.
		mainContents.setVisibility(loaded ? View.VISIBLE : View.GONE);
	}

	/**
	 * Viewの設定
	 */
	private void setupViews() {
		mainContents = findViewById(R.id.main_contents);
		prefectureList = findViewById(R.id.listViewPrefectures);
		prefectureList.setOnItemClickListener(itemClickListener);
		// ArrayAdapter keeps the given list as its backing data, so clear and add in onSuccess
		// change the prefectures field itself. That is why prefectures.get(position) in the click
		// listener matches the row that was tapped.
		prefectureAdapter = new PrefectureAdapter(this, prefectures);
		prefectureList.setAdapter(prefectureAdapter);
	}

	/**
	 * 項目選択時の動作
	 */
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The list does not deliver clicks for rows that isEnabled rejects, so position here
			// always points at a prefecture row, not a region header.
			Intent intentArea = new Intent(getApplicationContext(), AreasActivity.class);
			Bundle bundle = new Bundle();
			bundle.putSerializable("displayType", displayType);
			bundle.putSerializable("keySelectedAreaDataList", selectedAreaDataList);
			bundle.putSerializable("keySelectedArea", selectedArea);
			bundle.putSerializable("keySelectedPrefecture", prefectures.get(position));
			intentArea.putExtra("values", bundle);
			startActivity(intentArea);
		}
	};

	/**
	 * 都道府県アダプタ
	 */
	private class PrefectureAdapter extends ArrayAdapter<Prefecture> {

		/**
		 * レイアウトID
		 */
		private final int layoutId;

		/**
		 * レイアウトインフレーター
		 */
		private final LayoutInflater inflater;

		public PrefectureAdapter(Context context, List<Prefecture> prefectures) {
			super(context, R.layout.list_row_prefectures, prefectures);

			layoutId = R.layout.list_row_prefectures;
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@NonNull
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;
			PrefectureRowHolder holder;

			final Prefecture prefecture = getItem(position);

			// A new row is inflated once and its three views are cached in a holder stored as the
			// view's tag. Recycled rows reuse that holder instead of looking the views up again.
			if (convertView == null) {
				view = inflater.inflate(layoutId, null);
				holder = new PrefectureRowHolder();
				holder.regionNameView = view.findViewById(R.id.region_name);
				holder.prefectureNameView = view.findViewById(R.id.prefecture_name);
				holder.arrowIcon = view.findViewById(R.id.icon_arrow);

				view.setTag(holder);
			} else {
				view = convertView;
				holder = (PrefectureRowHolder) view.getTag();
			}

			// Both branches set the visibility and text of all three views, because a recycled row
			// may last have shown the other kind of entry.
			if (!isEnabled(position)) {
				holder.regionNameView.setVisibility(View.VISIBLE);
				holder.regionNameView.setText(prefecture.getRegionName());
				holder.prefectureNameView.setVisibility(View.GONE);
				holder.prefectureNameView.setText("");
				holder.arrowIcon.setVisibility(View.GONE);
			} else {
				holder.regionNameView.setVisibility(View.GONE);
				holder.regionNameView.setText("");
				holder.prefectureNameView.setVisibility(View.VISIBLE);
				holder.prefectureNameView.setText(prefecture.getPrefectureName());
				holder.arrowIcon.setVisibility(View.VISIBLE);
			}

			return view;
		}

		@Override
		public boolean isEnabled(int position) {
			// Region entries are built in onSuccess without a call to setPrefectureName, so a null
			// name marks a header row.
			final Prefecture prefecture = getItem(position);

			return (prefecture.getPrefectureName() != null);
		}

		private class PrefectureRowHolder {
			/**
			 * 地域名
			 */
			private TextView regionNameView;
			/**
			 * 都道府県名
			 */
			private TextView prefectureNameView;
			/**
			 * 矢印アイコン
			 */
			private ImageView arrowIcon;
		}
	}

	//
	// Network
	//
	/**
	 * 都道府県取得APIのタスク
	 */
	private class PrefecturesLoadTask extends LoaderCallback {

		public PrefecturesLoadTask() {
			// Passes the prefecture endpoint and a display mode to the base callback, which
			// performs the request and calls onSuccess with the parsed JSON.
			super(getString(R.string.endpoint_prefecture), DisplayMode.InContents);
		}

		@Override
		protected void onSuccess(Loader<ApiResult> loader, @Nullable JSONObject response, @Nullable JSONObject request) throws JSONException {
			// Clearing first makes a repeated load replace the list instead of appending to it.
			prefectureAdapter.clear();

			JSONArray regions = response.getJSONArray("regions");
			if (regions != null) {
				// For a response with one region that has two prefectures, the adapter gets three
				// rows: the region header at position 0 and the two prefectures at 1 and 2. Each
				// prefecture also carries its region id and name.
				for (int i = 0; i < regions.length(); i++) {
					Prefecture prefecture = new Prefecture();
					int regionId = regions.getJSONObject(i).getInt("regionId");
					String regionName = regions.getJSONObject(i).getString("regionName");
					prefecture.setRegionId(regionId);
					prefecture.setRegionName(regionName);
					prefectureAdapter.add(prefecture);

					JSONArray prefectures = regions.getJSONObject(i).getJSONArray("prefectures");
					if (prefectures != null) {
						for (int j = 0; j < prefectures.length(); j++) {
							Prefecture pf = new Prefecture();
							pf.setRegionId(regionId);
							pf.setRegionName(regionName);
							int prefectureId = prefectures.getJSONObject(j).getInt("prefectureId");
							String prefectureName = prefectures.getJSONObject(j).getString("prefectureName");
							pf.setPrefectureId(prefectureId);
							pf.setPrefectureName(prefectureName);
							prefectureAdapter.add(pf);
						}
					}
				}

				// loaded is set only when the regions array was present, so without it the content
				// stays as it was.
				loaded = true;
				updateContentVisibility();
			}
		}
	}
}
