/*
 * Lets the user build an ordered list of areas, then either fires it to the registration flow
 * (initial registration) or saves it to the user setting endpoint. The list lives in areas, which
 * SelectedAreaAdapter displays directly. PrefecturesActivity is opened with a copy of it, and the
 * edited list comes back in the intent's areaListData, read by readAreaList from onCreate or
 * onNewIntent. Outside initial registration, when no list arrives, SettingsLoadTask fills areas
 * from the server. The save flow runs through SettingsUpdateTask, which returns to MainActivity's
 * skin weather tab when that was the caller.
 */
package jp.fentevia.curel;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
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

import event.WeatherViewManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 地域登録画面。登録する地域の一覧を表示し、都道府県・地域の選択画面から地域を追加・変更する。
 */
public class WeatherAreaRegisterActivity extends BaseLoadActivity {

	/**
	 * 画面の呼び出し元
	 */
	public enum ScreenType {
		/** 初回登録 */
		InitialRegister,
		/** 設定画面 */
		Setting,
		/** 肌天気画面 */
		SkinWeather
	}

	/**
	 * 画面の呼び出し元（パラメータ）
	 */
	private ScreenType displayType = ScreenType.InitialRegister;
	/**
	 * 登録する地域リスト
	 */
	private final ArrayList<Attribute> areas = new ArrayList<>();
	/**
	 * リストアダプタ
	 */
	private SelectedAreaAdapter adapter = null;
	/**
	 * メインコンテンツ
	 */
	private View mainContents = null;

	/** {@inheritDoc} */
	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_weather_area_register);

		// Without a displayType extra the field keeps its InitialRegister default.
		Bundle values = getIntent().getBundleExtra("values");
		if (values != null && values.getSerializable("displayType") != null) {
			displayType = (ScreenType) values.getSerializable("displayType");
		}

		// setupViews must run before readAreaList, because readAreaList calls
		// adapter.notifyDataSetChanged and adapter is created here.
		setupToolbar();
		setupViews();

		if (displayType == ScreenType.InitialRegister) {
			// 最初のイベントの前に登録フローを待ち受けさせる
			RegistrationFlow.getInstance();
		}
		// A list passed in the intent wins over the server copy; in initial registration nothing
		// is loaded and the list starts empty.
		if (!readAreaList(getIntent()) && displayType != ScreenType.InitialRegister) {
			loadSettings();
		}
	}

	/**
	 * 地域選択画面の「完了」(CLEAR_TOP) で選択済み地域リストを受け取る。
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replaces the stored intent so later getIntent calls see the latest values rather than
		// the launch ones.
		setIntent(intent);
		readAreaList(intent);
	}

	/**
	 * 初回登録で次の画面が登録を終えたら、この画面も閉じる。
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any other result code, including a cancel, leaves this screen open so the user can edit
		// the list again.
		if (resultCode == RESULT_OK) {
			setResult(RESULT_OK);
			finish();
		}
	}

	/** {@inheritDoc} */
	@Override
	public boolean onOptionsItemSelected(@NonNull MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Intent の選択済み地域リスト (areaListData) を表示する。
	 * @return リストがあった場合 true
	 */
	private boolean readAreaList(Intent intent) {
		Bundle values = intent.getBundleExtra("values");
		// Returns false when the extra is missing, so callers can fall back to loading from the
		// server.
		if (values == null || values.getSerializable("areaListData") == null) {
			return false;
		}
		List<Attribute> areaList = AppUtils.castTo(values.getSerializable("areaListData"));
		// The received list replaces the current one entirely rather than merging with it.
		areas.clear();
		areas.addAll(areaList);
		adapter.notifyDataSetChanged();
		return true;
	}

	/**
	 * ツールバーの設定
	 */
	private void setupToolbar() {
		Toolbar toolbar = findViewById(R.id.tool_bar);
		toolbar.setTitle(R.string.reg_title_weather_area);
		setSupportActionBar(toolbar);
		ActionBar actionBar = getSupportActionBar();
		// getSupportActionBar is non-null here because the toolbar was just installed as the
		// action bar.
		actionBar.setDisplayHomeAsUpEnabled(true);
	}

	/**
	 * Viewの設定
	 */
	private void setupViews() {
		mainContents = findViewById(R.id.main_contents);

		ListView listView = findViewById(R.id.listViewSelectedAreas);
		// ArrayAdapter keeps a reference to the areas list itself, so every change to areas must
		// be followed by notifyDataSetChanged to reach the screen.
		adapter = new SelectedAreaAdapter(this, areas);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// 選択した地域を別の地域に変更する
				openPrefectures(areas.get(position));
			}
		});

		findViewById(R.id.btn_add_area).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openPrefectures(null);
			}
		});

		Button completeButton = findViewById(R.id.btn_complete);
		completeButton.setText(displayType == ScreenType.InitialRegister ? R.string.reg_btn_next : R.string.reg_btn_save);
		completeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (displayType == ScreenType.InitialRegister) {
					// A copy is fired, so later edits to areas do not change the list the flow
					// received.
					WeatherViewManager.get("weatherView").fire(WeatherAreaRegisterActivity.this, new ArrayList<>(areas));
				} else {
					saveSettings();
				}
			}
		});
	}

	/**
	 * 都道府県選択画面を開く
	 * @param selectedArea 変更する地域（追加の場合は null）
	 */
	private void openPrefectures(@Nullable Attribute selectedArea) {
		Intent intent = new Intent(this, PrefecturesActivity.class);
		Bundle bundle = new Bundle();
		bundle.putSerializable("displayType", displayType);
		// The list is copied, but the Attribute objects inside it are shared.
		bundle.putSerializable("keySelectedAreaDataList", new ArrayList<>(areas));
		// A null value means a new area is being added rather than an existing one changed.
		bundle.putSerializable("keySelectedArea", selectedArea);
		intent.putExtra("values", bundle);
		startActivity(intent);
	}

	/**
	 * 登録済みの地域を読み込む
	 */
	private void loadSettings() {
		// The list stays hidden until SettingsLoadTask's onSuccess makes it visible again.
		mainContents.setVisibility(View.GONE);
		loadData(AppUtils.paramsWithUser(getApplicationContext()), new SettingsLoadTask());
	}

	/**
	 * 地域を保存する
	 */
	private void saveSettings() {
		HashMap<String, String> params = AppUtils.paramsWithUser(getApplicationContext());
		for (int i = 0; i < areas.size(); i++) {
			// Keys are numbered from 1 and list order becomes the sort order; for example, two
			// areas give areaId1, areaSortNo1=1, areaId2 and areaSortNo2=2. An empty list sends
			// only the user parameters.
			params.put("areaId" + (i + 1), String.valueOf(areas.get(i).getValueId()));
			params.put("areaSortNo" + (i + 1), String.valueOf(i + 1));
		}
		loadData(params, new SettingsUpdateTask());
	}

	/**
	 * 登録地域リストのアダプタ
	 */
	private static class SelectedAreaAdapter extends ArrayAdapter<Attribute> {

		SelectedAreaAdapter(Context context, List<Attribute> areas) {
			super(context, android.R.layout.simple_list_item_1, areas);
		}

		@NonNull
		@Override
		public View getView(int position, View convertView, @NonNull ViewGroup parent) {
			TextView view = (TextView) super.getView(position, convertView, parent);
			Attribute area = getItem(position);
			// When the type name is null, only the value name is shown; otherwise both are joined
			// with a space.
			view.setText(area.getTypeName() != null ? area.getTypeName() + " " + area.getValueName() : area.getValueName());
			return view;
		}
	}

	/**
	 * ユーザ設定読み込みタスク
	 */
	private class SettingsLoadTask extends LoaderCallback {
		SettingsLoadTask() {
			super(getString(R.string.endpoint_user_setting), DisplayMode.InContents);
		}

		@Override
		protected void onSuccess(Loader<ApiResult> loader, JSONObject response, JSONObject request) throws JSONException {
			// The list is cleared even when the response has no areas array, which leaves it
			// empty; a missing areaId or areaName throws JSONException.
			areas.clear();
			JSONArray areaList = response.optJSONArray("areas");
			if (areaList != null) {
				for (int i = 0; i < areaList.length(); i++) {
					Attribute area = new Attribute();
					area.setValueId(areaList.getJSONObject(i).getInt("areaId"));
					area.setValueName(areaList.getJSONObject(i).getString("areaName"));
					areas.add(area);
				}
			}
			adapter.notifyDataSetChanged();
			mainContents.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * ユーザ設定更新タスク
	 */
	private class SettingsUpdateTask extends LoaderCallback {
		SettingsUpdateTask() {
			super(getString(R.string.endpoint_user_setting_update), DisplayMode.Dialog);
		}

		@Override
		protected void onSuccess(Loader<ApiResult> loader, JSONObject response, JSONObject request) {
			// Every other caller simply returns to whatever screen opened this one.
			if (displayType == ScreenType.SkinWeather) {
				// 肌天気画面に戻って天気を読み直す
				Intent intent = new Intent(WeatherAreaRegisterActivity.this, MainActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				Bundle values = new Bundle();
				values.putSerializable("displayType", MainActivity.DisplayType.SkinWeather);
				intent.putExtra("values", values);
				startActivity(intent);
			}
			finish();
		}
	}
}
