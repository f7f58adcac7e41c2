/*
 * Collects gender, birthday and product kinds into a UserInfo. In InitialRegister mode the
 * complete button fires the "userInfoView" handler from WeatherViewManager with that UserInfo. In
 * Setting mode the form stays hidden until SettingsLoadTask fills it from the server, and the
 * button sends the values through SettingsUpdateTask, which closes the screen on success. A
 * RESULT_OK coming back from a later screen is passed on to this screen's caller.
 */
package jp.fentevia.curel;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.loader.content.Loader;

import app.data.AppUtils;
import app.diary.chart.ApiResult;
import app.diary.chart.UserInfo;

import event.WeatherViewManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * プロフィール（性別・生年月日・使用中の製品）の登録画面。
 */
public class UserInfoActivity extends BaseLoadActivity {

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
	 * 性別 (選択位置 = 性別コード)
	 */
	private Spinner genderSpinner = null;
	/**
	 * 生年月日 (yyyy/MM/dd)
	 */
	private TextView birthdayText = null;
	/**
	 * 製品種別のチェックボックス (位置 + 1 = 製品種別コード)
	 */
	private final List<CheckBox> productChecks = new ArrayList<>();
	/**
	 * メインコンテンツ
	 */
	private View mainContents = null;

	/** {@inheritDoc} */
	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_user_info);

		Bundle values = getIntent().getBundleExtra("values");
		// Without a "values" bundle or a "displayType" in it, the screen stays in InitialRegister
		// mode.
		if (values != null && values.getSerializable("displayType") != null) {
			displayType = (DisplayType) values.getSerializable("displayType");
		}

		Toolbar toolbar = findViewById(R.id.tool_bar);
		toolbar.setTitle(R.string.reg_title_user_info);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// The views must exist before the load starts, because SettingsLoadTask writes into them.
		setupViews();

		if (displayType == DisplayType.Setting) {
			// Only SettingsLoadTask.onSuccess makes the form visible again.
			mainContents.setVisibility(View.GONE);
			loadData(AppUtils.paramsWithUser(getApplicationContext()), new SettingsLoadTask());
		}
	}

	/**
	 * 初回登録で次の画面が登録を終えたら、この画面も閉じる。
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any request code counts, so every OK result closes this screen as well.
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
	 * Viewの設定
	 */
	private void setupViews() {
		mainContents = findViewById(R.id.main_contents);
		genderSpinner = findViewById(R.id.spinner_gender);
		birthdayText = findViewById(R.id.text_birthday);
		birthdayText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showBirthdayPicker();
			}
		});

		ViewGroup productsLayout = findViewById(R.id.layout_products);
		// The boxes follow the string array's order, so reordering that array changes which
		// product code each box sends and restores.
		for (String kind : getResources().getStringArray(R.array.reg_product_kinds)) {
			CheckBox checkBox = new CheckBox(this);
			checkBox.setText(kind);
			productsLayout.addView(checkBox);
			productChecks.add(checkBox);
		}

		Button completeButton = findViewById(R.id.btn_complete);
		// The label reads "next" in first registration and "save" in settings.
		completeButton.setText(displayType == DisplayType.InitialRegister ? R.string.reg_btn_next : R.string.reg_btn_save);
		completeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UserInfo userInfo = getUserInfo();
				if (displayType == DisplayType.InitialRegister) {
					WeatherViewManager.get("userInfoView").fire(UserInfoActivity.this, userInfo);
				} else {
					saveSettings(userInfo);
				}
			}
		});
	}

	/**
	 * 生年月日の選択ダイアログを表示する
	 */
	private void showBirthdayPicker() {
		// With no birthday yet, the picker opens on 1 January 1990; Calendar months count from 0.
		int year = 1990;
		int month = 0;
		int day = 1;
		String birthday = birthdayText.getText().toString();
		if (birthday.length() > 0) {
			Calendar cal = Calendar.getInstance();
			cal.setTime(AppUtils.parseDate(birthday, "yyyy/MM/dd"));
			year = cal.get(Calendar.YEAR);
			month = cal.get(Calendar.MONTH);
			day = cal.get(Calendar.DAY_OF_MONTH);
		}
		new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
				// DatePicker months count from 0, so (1990, 0, 5) becomes "1990/01/05"; Locale.US
				// keeps the digits ASCII.
				birthdayText.setText(String.format(Locale.US, "%04d/%02d/%02d", year, month + 1, dayOfMonth));
			}
		}, year, month, day).show();
	}

	/**
	 * 入力内容
	 */
	private UserInfo getUserInfo() {
		// The codes are joined with commas, e.g. the first and third boxes checked give "1,3".
		StringBuilder codes = new StringBuilder();
		for (int i = 0; i < productChecks.size(); i++) {
			if (productChecks.get(i).isChecked()) {
				if (codes.length() > 0) {
					codes.append(',');
				}
				codes.append(i + 1);
			}
		}
		String birthday = birthdayText.getText().toString();
		// The spinner position is the gender code. An empty birthday or no checked box becomes
		// null.
		return new UserInfo(genderSpinner.getSelectedItemPosition(),
				birthday.length() > 0 ? birthday : null,
				codes.length() > 0 ? codes.toString() : null);
	}

	/**
	 * 設定を保存する
	 */
	private void saveSettings(UserInfo userInfo) {
		HashMap<String, String> params = AppUtils.paramsWithUser(getApplicationContext());
		params.put("genderCode", String.valueOf(userInfo.getGenderCode()));
		// Null values go to the server as empty strings.
		params.put("birthday", userInfo.getBirthday() != null ? userInfo.getBirthday() : "");
		params.put("useCurelProductKindCodes", userInfo.getUseCurelProductKindCodes() != null ? userInfo.getUseCurelProductKindCodes() : "");
		loadData(params, new SettingsUpdateTask());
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
			int genderCode = response.optInt("genderCode", 0);
			// A code outside the spinner's range leaves the current selection unchanged. A missing
			// code reads as 0.
			if (0 <= genderCode && genderCode < genderSpinner.getCount()) {
				genderSpinner.setSelection(genderCode);
			}
			// A JSON null birthday clears the field instead of showing "null".
			birthdayText.setText(response.isNull("birthday") ? "" : response.getString("birthday"));
			// A missing or empty value splits to [""], which matches no code, so every box is
			// unchecked; "2,3" checks the second and third boxes.
			List<String> codes = Arrays.asList(response.optString("useCurelProductKindCodes", "").split(","));
			for (int i = 0; i < productChecks.size(); i++) {
				productChecks.get(i).setChecked(codes.contains(String.valueOf(i + 1)));
			}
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
			// The screen closes without setting a result, unlike the registration path.
			finish();
		}
	}
}
