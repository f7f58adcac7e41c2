/*
 * Lets the user switch diary and care reminder pushes on or off. It reads the current codes from
 * the user-settings API, then shows the two switches and the complete menu item. Tapping complete
 * sends the new codes. After a successful save with the diary switch off, it cancels the local
 * reminder and closes. With the switch on, it builds a list of one or two dates, fetches the diary
 * detail for each date in turn, and uses whether diaries exist to choose the next reminder time.
 * The fields dates, responses and currentDateIndex hold that sequence's state; prepareDates resets
 * them and each result advances it.
 */
package jp.fentevia.curel;

import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.loader.content.Loader;

import app.data.AppUtils;
import app.diary.chart.ApiResult;

import analytics.Analytics;
import util.DiaryDateHelper;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * リマインダー設定のActivity
 */
public class ReminderSettingsActivity extends BaseLoadActivity {

	/**
	 * 表示可能状態フラグ
	 */
	private boolean loaded = false;

	/**
	 * メインコンテンツ
	 */
	private View mainContents = null;

	/**
	 * 日記スイッチ
	 */
	private SwitchCompat diarySwitch = null;
	/**
	 * ケアスイッチ
	 */
	private SwitchCompat careSwitch = null;

	/**
	 * 現在処理中のリクエストインデクス
	 */
	private int currentDateIndex = -1;
	/**
	 * 検索日付
	 */
	private final List<String> dates = new ArrayList<>();
	/**
	 * 日記詳細の取得結果
	 */
	private final List<JSONObject> responses = new ArrayList<>();

	/** {@inheritDoc} */
	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Hashtable<String, String> contentSource = new Hashtable<String, String>();
		Analytics.trackState(getString(R.string.tracking_setting_remind), contentSource);

		setContentView(R.layout.activity_reminder_settings);

		final Toolbar toolbar = findViewById(R.id.tool_bar);
		setSupportActionBar(toolbar);

		final ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}

		mainContents = findViewById(R.id.main_contents);
		diarySwitch = findViewById(R.id.diary);
		careSwitch = findViewById(R.id.care);

		// Called after the switches are found, because SettingsLoadTask sets their checked state.
		loadSettings();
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
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
			// Back closes the screen directly, so switch changes not sent through the complete
			// item are dropped.
			case KeyEvent.KEYCODE_BACK:
				finish();
				return true;
		}
		return super.onKeyDown(keyCode, event);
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

		// Complete stays hidden until the settings have loaded, so a save cannot send switch
		// states that were never read from the server.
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
				saveSettings();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * 設定を保存
	 */
	private void saveSettings() {
		HashMap<String, String> params = AppUtils.paramsWithUser(getApplicationContext());
		// "1" is sent when checked and "2" otherwise. SettingsLoadTask treats only 1 as on.
		params.put("remindDiaryPushEnableCode", this.diarySwitch.isChecked() ? "1" : "2");
		params.put("remindCarePushEnableCode", this.careSwitch.isChecked() ? "1" : "2");

		loadData(params, new SettingsUpdateTask());
	}

	/**
	 * 設定を読取
	 */
	private void loadSettings() {
		HashMap<String, String> params = AppUtils.paramsWithUser(getApplicationContext());

		loadData(params, new SettingsLoadTask());
	}

	/**
	 * 表示制御の更新
	 */
	private void updateViewVisibility() {
		mainContents.setVisibility(loaded ? View.VISIBLE : View.GONE);

		// invalidateOptionsMenu makes onPrepareOptionsMenu run again, which shows the complete
		// item now that loaded is true.
		invalidateOptionsMenu();
	}

	/**
	 * 設定更新タスク
	 */
	private class SettingsUpdateTask extends LoaderCallback {
		public SettingsUpdateTask() {
			super(getString(R.string.endpoint_user_setting_update), DisplayMode.Dialog);
		}

		@Override
		protected void onSuccess(Loader<ApiResult> loader, @Nullable JSONObject response, @Nullable JSONObject request) {
			// With the diary switch off, no diary details are fetched and the screen closes at
			// once. With it on, the screen stays open until onDiaryDetailResult finishes it.
			if (!diarySwitch.isChecked()) {
				// OFFの場合は、ここで処理終了
				DiaryDateHelper.cancelReminder();
				finish();
			} else {
				// ONの場合は、リマインダー日付登録に進むための日記詳細の処理
				prepareDates();
			}
		}
	}

	/**
	 * リマインダー設定読み込みタスク
	 */
	private class SettingsLoadTask extends LoaderCallback {
		public SettingsLoadTask() {
			super(getString(R.string.endpoint_user_setting), DisplayMode.InContents);
		}

		@Override
		protected void onSuccess(Loader<ApiResult> loader, @Nullable JSONObject response, @Nullable JSONObject request) throws JSONException {
			// isNull is checked before getInt, so a missing or null code leaves the switch
			// unchecked rather than throwing.
			diarySwitch.setChecked(!response.isNull("remindDiaryPushEnableCode") && response.getInt("remindDiaryPushEnableCode") == 1);
			careSwitch.setChecked(!response.isNull("remindCarePushEnableCode") && response.getInt("remindCarePushEnableCode") == 1);
			loaded = true;
			updateViewVisibility();
		}
	}

	/**
	 * 次のリマインダー日付候補を取得
	 */
	private void prepareDates() {
		// Resets the index and both lists so that a second save starts a fresh sequence.
		currentDateIndex = -1;

		dates.clear();
		responses.clear();

		final Calendar currentCal = Calendar.getInstance(TimeZone.getDefault());
		final Calendar halfDayStartCal = Calendar.getInstance(TimeZone.getDefault());
		final Calendar halfDayEndCal = Calendar.getInstance(TimeZone.getDefault());

		final long currentTime = currentCal.getTimeInMillis();

		// 現在時刻が当日の0:00から09:00以内かどうか確認
		DateFormat jpDateFormat = new SimpleDateFormat("yyyy/MM/dd", Locale.getDefault());
		String todayStr = jpDateFormat.format(currentCal.getTime());

		// clear() zeroes seconds and milliseconds before the set calls, so the window runs from
		// 00:00:00.000 to 09:00:00.000 today, both ends inclusive.
		halfDayStartCal.clear();
		halfDayEndCal.clear();
		halfDayStartCal.set(currentCal.get(Calendar.YEAR), currentCal.get(Calendar.MONTH), currentCal.get(Calendar.DAY_OF_MONTH), 0, 0);
		halfDayEndCal.set(currentCal.get(Calendar.YEAR), currentCal.get(Calendar.MONTH), currentCal.get(Calendar.DAY_OF_MONTH), 9, 0);

		// 派送対象日付
		final boolean isDeliveryHalfDayTime = (halfDayStartCal.getTimeInMillis() <= currentTime && currentTime <= halfDayEndCal.getTimeInMillis());
		// Example: at 08:30 dates becomes [yesterday, today] in yyyy/MM/dd form; at 09:30 it is
		// only [today].
		if (isDeliveryHalfDayTime) {
			// 前日
			Calendar calYesterday = Calendar.getInstance(TimeZone.getDefault());
			calYesterday.setTimeInMillis(currentTime);
			// add(Calendar.DATE, -1) rolls over month and year boundaries, so on the 1st of a
			// month it gives the last day of the previous month.
			calYesterday.add(Calendar.DATE, -1);
			String yesterdayStr = jpDateFormat.format(calYesterday.getTime());
			dates.add(yesterdayStr);
		}

		// 当日
		dates.add(todayStr);

		requestNextDiaryDetail();
	}

	/**
	 * 日記詳細を取得
	 */
	private void requestNextDiaryDetail() {
		// Stops once every date has been requested.
		if (currentDateIndex + 1 >= dates.size()) {
			return;
		}

		final HashMap<String, String> params = AppUtils.paramsWithUser(getApplicationContext());
		// The pre-increment means the first call uses index 0 and each later call uses the next
		// date.
		params.put("createDate", dates.get(++currentDateIndex));
		params.put("lastUpdateDateTime", "9999/12/31 23:59:59");

		loadData(params, new DiaryDetailTask());
	}

	/**
	 * 日記詳細を取得APIの処理結果
	 * @param response レスポンス
	 */
	private void onDiaryDetailResult(@Nullable JSONObject response) {
		// A null response comes from the error paths of DiaryDetailTask. The reminder is then
		// scheduled with the failure fallback, and the activity is not finished here.
		if (response == null) {
			scheduleReminder(true);

			return;
		}

		responses.add(response);

		// Requests run one at a time, each started only after the previous result, so responses
		// line up index by index with dates.
		if (responses.size() < dates.size()) {
			requestNextDiaryDetail();
		} else {
			scheduleReminder(false);

			finish();
		}
	}

	/**
	 * リマインダーの日時をスケジューリング
	 * @param isFailed 処理失敗した場合
	 */
	private void scheduleReminder(boolean isFailed) {
		final Calendar currentCal = Calendar.getInstance(TimeZone.getDefault());
		final Calendar remindCal = Calendar.getInstance(TimeZone.getDefault());

		// 当日の10:00を基準にする
		remindCal.clear();
		// After clear(), the base time is exactly 10:00:00.000 today, and each branch below adds
		// whole days to it.
		remindCal.set(currentCal.get(Calendar.YEAR), currentCal.get(Calendar.MONTH), currentCal.get(Calendar.DAY_OF_MONTH), 10, 0);

		try {
			boolean needAnotherDay;
			if (!isFailed) {
				switch (dates.size()) {
					case 1:	// 当日のみの場合
						// Today only: if today's diary exists, the reminder is two days later at
						// 10:00; otherwise needAnotherDay makes it tomorrow at 10:00.
						final JSONObject response = responses.get(0);
						if (!response.isNull("isExistsDiary") && response.getBoolean("isExistsDiary")) {
							// 日記データが存在する場合
							remindCal.add(Calendar.DATE, 2);
							needAnotherDay = false;
						} else {
							needAnotherDay = true;
						}
						break;

					case 2:	// 前日＋当日の場合
						final JSONObject response1 = responses.get(0);
						final JSONObject response2 = responses.get(1);

						final boolean existsYesterday = !response1.isNull("isExistsDiary") && response1.getBoolean("isExistsDiary");

						// Yesterday and today: if today's diary exists, the reminder is two days
						// later. If only yesterday's exists, it is tomorrow. If neither exists, it
						// is today at 10:00. This list is built only before 09:00, so that time is
						// still ahead.
						if (!response2.isNull("isExistsDiary") && response2.getBoolean("isExistsDiary")) {
							// 当日の日記データが存在する場合
							remindCal.add(Calendar.DATE, 2);
							needAnotherDay = false;
						} else {
							// 前日も当日も日記データがない場合は当日の10:00
							needAnotherDay = existsYesterday;
						}
						break;

					default:	// 未設定の場合
						remindCal.add(Calendar.DATE, 2);
						needAnotherDay = false;
						break;
				}
			} else {
				// After a failed fetch the reminder falls back to two days later at 10:00.
				remindCal.add(Calendar.DATE, 2);
				needAnotherDay = false;
			}

			if (needAnotherDay) {
				remindCal.add(Calendar.DATE, 1);
			}
		} catch (Exception e) {
			String tag = ReminderSettingsActivity.class.getName();
			Log.e(tag, e.getMessage(), e);

			// Any exception while reading the responses is logged and the same two-day fallback is
			// applied.
			remindCal.add(Calendar.DATE, 2);
		} finally {
			// In the finally block the reminder is always set, with whatever time remindCal holds.
			DiaryDateHelper.setReminder(remindCal.getTimeInMillis());
		}
	}

	/**
	 * 日記詳細取得APIのタスク
	 */
	private class DiaryDetailTask extends LoaderCallback {
		DiaryDetailTask() {
			super(getString(R.string.endpoint_diary_detail), DisplayMode.Dialog);
		}

		@Override
		protected void onSuccess(Loader<ApiResult> loader, @Nullable JSONObject response, @Nullable JSONObject request) {
			// A null response is handled the same way as a failure.
			onDiaryDetailResult(response);
		}

		@Override
		protected void showAppVersionError() {
			// The failure is reported to the date sequence first, then the base class shows its
			// error.
			onDiaryDetailResult(null);

			super.showAppVersionError();
		}

		@Override
		protected void showError(DisplayMode errorDisplayMode, String message, boolean isRetryableNetworkError) {
			// Same as above for general and network errors: the fallback reminder is scheduled
			// before the base error display runs.
			onDiaryDetailResult(null);

			super.showError(errorDisplayMode, message, isRetryableNetworkError);
		}
	}

}
