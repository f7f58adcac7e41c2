package jp.fentevia.curel;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.loader.content.Loader;

import app.data.AppUtils;
import app.diary.chart.ApiResult;
import app.diary.chart.SkinConditions;

import event.WeatherViewManager;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 肌の状態（顔・からだ・頭皮の敏感さ）の登録画面。
 */
public class SkinConditionsActivity extends BaseLoadActivity {

	/**
	 * 画面の呼び出し元
	 */
	public enum DisplayType {
		/** 初回登録 */
		InitialRegister,
		/** 設定画面 */
		Setting
	}

	/**
	 * 画面の呼び出し元（パラメータ）
	 */
	private DisplayType displayType = DisplayType.InitialRegister;

	/**
	 * 顔・からだ・頭皮 (選択位置 = 敏感さのコード)
	 */
	private Spinner faceSpinner = null;
	private Spinner bodySpinner = null;
	private Spinner scalpSpinner = null;
	/**
	 * メインコンテンツ
	 */
	private View mainContents = null;

	/** {@inheritDoc} */
	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_skin_conditions);

		Bundle values = getIntent().getBundleExtra("values");
		if (values != null && values.getSerializable("displayType") != null) {
			displayType = (DisplayType) values.getSerializable("displayType");
		}

		Toolbar toolbar = findViewById(R.id.tool_bar);
		toolbar.setTitle(R.string.reg_title_skin_conditions);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		mainContents = findViewById(R.id.main_contents);
		faceSpinner = findViewById(R.id.spinner_face);
		bodySpinner = findViewById(R.id.spinner_body);
		scalpSpinner = findViewById(R.id.spinner_scalp);

		Button completeButton = findViewById(R.id.btn_complete);
		completeButton.setText(displayType == DisplayType.InitialRegister ? R.string.reg_btn_next : R.string.reg_btn_save);
		completeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SkinConditions skinConditions = new SkinConditions(faceSpinner.getSelectedItemPosition(),
						bodySpinner.getSelectedItemPosition(), scalpSpinner.getSelectedItemPosition());
				if (displayType == DisplayType.InitialRegister) {
					// 最後の手順: 登録フローがユーザを作成する
					WeatherViewManager.get("skinConditionsView").fire(SkinConditionsActivity.this, skinConditions);
				} else {
					saveSettings(skinConditions);
				}
			}
		});

		if (displayType == DisplayType.Setting) {
			mainContents.setVisibility(View.GONE);
			loadData(AppUtils.paramsWithUser(getApplicationContext()), new SettingsLoadTask());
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
	 * 設定を保存する
	 */
	private void saveSettings(SkinConditions skinConditions) {
		HashMap<String, String> params = AppUtils.paramsWithUser(getApplicationContext());
		params.put("faceSkinSensitiveCode", String.valueOf(skinConditions.getFaceSkinSensitiveCode()));
		params.put("bodySkinSensitiveCode", String.valueOf(skinConditions.getBodySkinSensitiveCode()));
		params.put("scalpSkinSensitiveCode", String.valueOf(skinConditions.getScalpSkinSensitiveCode()));
		loadData(params, new SettingsUpdateTask());
	}

	/**
	 * コードを選択位置に反映する（範囲外は未選択）
	 */
	private static void select(Spinner spinner, int code) {
		spinner.setSelection(0 <= code && code < spinner.getCount() ? code : 0);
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
			select(faceSpinner, response.optInt("faceSkinSensitiveCode", 0));
			select(bodySpinner, response.optInt("bodySkinSensitiveCode", 0));
			select(scalpSpinner, response.optInt("scalpSkinSensitiveCode", 0));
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
			finish();
		}
	}
}
