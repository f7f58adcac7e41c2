package jp.fentevia.curel;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.loader.content.Loader;

import app.data.AppUtils;
import app.diary.chart.ApiResult;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * お知らせ（肌アドバイス・肌荒れ注意報・季節のお知らせ）の受信設定のActivity
 */
public class FeedbackSettingsActivity extends BaseLoadActivity {

	/**
	 * 設定するお知らせの種別
	 */
	public enum DisplayType {
		/** 肌アドバイス (weatherFbEnableCode) */
		Advice,
		/** 肌荒れ注意報 (roughSkinFbEnableCode) */
		RoughSkin,
		/** 季節のお知らせ (seasonPushEnableCode) */
		SeasonPush
	}

	/**
	 * お知らせの種別（パラメータ）
	 */
	private DisplayType displayType = DisplayType.Advice;
	/**
	 * 設定のキー
	 */
	private String settingKey = null;

	/**
	 * 表示可能状態フラグ
	 */
	private boolean loaded = false;
	/**
	 * メインコンテンツ
	 */
	private View mainContents = null;
	/**
	 * 受信スイッチ
	 */
	private SwitchCompat feedbackSwitch = null;

	/** {@inheritDoc} */
	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_feedback_settings);

		Bundle values = getIntent().getBundleExtra("values");
		if (values != null && values.getSerializable("displayType") != null) {
			displayType = (DisplayType) values.getSerializable("displayType");
		}

		final Toolbar toolbar = findViewById(R.id.tool_bar);
		switch (displayType) {
			case RoughSkin:
				settingKey = "roughSkinFbEnableCode";
				toolbar.setTitle(R.string.reg_title_feedback_rough_skin);
				break;
			case SeasonPush:
				settingKey = "seasonPushEnableCode";
				toolbar.setTitle(R.string.reg_title_feedback_season_push);
				break;
			default:
				settingKey = "weatherFbEnableCode";
				toolbar.setTitle(R.string.reg_title_feedback_advice);
				break;
		}
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		mainContents = findViewById(R.id.main_contents);
		feedbackSwitch = findViewById(R.id.feedback_switch);

		loadData(AppUtils.paramsWithUser(getApplicationContext()), new SettingsLoadTask());
	}

	/** {@inheritDoc} */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_complete, menu);
		return super.onCreateOptionsMenu(menu);
	}

	/** {@inheritDoc} */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		menu.findItem(R.id.menu_complete).setVisible(loaded);
		return true;
	}

	/** {@inheritDoc} */
	@Override
	public boolean onOptionsItemSelected(@NonNull MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				return true;

			case R.id.menu_complete:
				HashMap<String, String> params = AppUtils.paramsWithUser(getApplicationContext());
				params.put(settingKey, feedbackSwitch.isChecked() ? "1" : "2");
				loadData(params, new SettingsUpdateTask());
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * 設定読み込みタスク
	 */
	private class SettingsLoadTask extends LoaderCallback {
		SettingsLoadTask() {
			super(getString(R.string.endpoint_user_setting), DisplayMode.InContents);
		}

		@Override
		protected void onSuccess(Loader<ApiResult> loader, JSONObject response, JSONObject request) throws JSONException {
			feedbackSwitch.setChecked(!response.isNull(settingKey) && response.getInt(settingKey) == 1);
			loaded = true;
			mainContents.setVisibility(View.VISIBLE);
			invalidateOptionsMenu();
		}
	}

	/**
	 * 設定更新タスク
	 */
	private class SettingsUpdateTask extends LoaderCallback {
		SettingsUpdateTask() {
			super(getString(R.string.endpoint_user_setting_update), DisplayMode.Dialog);
		}

		@Override
		protected void onSuccess(Loader<ApiResult> loader, JSONObject response, JSONObject request) {
			finish();
		}
	}
}
