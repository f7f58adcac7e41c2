/*
 * Shows one month of the skin diary as a calendar plus a day-detail panel, loading each month
 * through the hosting MainActivity. Every month change (the initial date, the prev and next
 * buttons) goes through requestDiaryMonth, which parks the target day in pendingDate and asks the
 * activity to load that month. onDiaryListLoaded then rebuilds diaryMap and the toggle settings,
 * promotes pendingDate to selectedDate and calls updateView. updateView redraws the header, the
 * arrows and the calendar decorations, and hands the selected day's record to the child
 * DiaryOneDayFragment. Dates travel as yyyy/MM/dd strings throughout.
 */
package app.diary.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import analytics.Analytics;
import app.data.AppUtils;
import app.diary.chart.DailyRecord;
import app.diary.chart.ToggleSet;
import app.diary.decorator.DiaryDotDecorator;
import app.diary.decorator.DisabledDayDecorator;
import app.diary.decorator.TodayDecorator;
import app.diary.decorator.WeekendDecorator;

import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;
import com.prolificinteractive.materialcalendarview.OnDateSelectedListener;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;

import jp.fentevia.curel.BaseLoadActivity;
import jp.fentevia.curel.MainActivity;
import jp.fentevia.curel.R;
import jp.fentevia.curel.lib.MaterialCalendarViewEx;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SkinDiaryTopFragment extends BaseFragment implements MainActivity.DiaryListListener {
	private TextView yearMonthView;
	private ImageButton prevButton;
	private ImageButton nextButton;
	private MaterialCalendarViewEx calendarView;
	/**
	 * Day in focus, as yyyy/MM/dd; its first seven characters also pick the month to load and the
	 * header text.
	 */
	private String selectedDate = null;
	/**
	 * Stays false until the first month arrives, so updateView hides the root instead of drawing
	 * from an empty diaryMap.
	 */
	private boolean loaded = false;
	/**
	 * Records of the last loaded month, keyed by targetDate; it is cleared on every load, so it
	 * holds only one month.
	 */
	private Map<String, DailyRecord> diaryMap = new HashMap<>();
	private ToggleSet conditionSettings = new ToggleSet();
	/**
	 * Date asked for by the latest request; it becomes selectedDate only once that month's data
	 * has loaded, so the header and calendar move only after the records arrive.
	 */
	private String pendingDate = null;

	private View rootView = null;
	private TodayDecorator todayDecorator = null;
	private DisabledDayDecorator disabledDecorator = null;

	private DiaryOneDayFragment oneDayFragment = null;

	/**
	 * Passes the initial day in the arguments under diaryDate; if the value is null, onViewCreated
	 * falls back to today.
	 */
	public static SkinDiaryTopFragment newInstance(String strDate) {
		SkinDiaryTopFragment fragment = new SkinDiaryTopFragment();
		Bundle args = new Bundle();
		args.putString("diaryDate", strDate);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	@Nullable
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.contents_skin_diary_top, container, false);
		return rootView;
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		Bundle args = getArguments();
		if(args != null)
			selectedDate = args.getString("diaryDate");
		// Today in yyyy/MM/dd when no date argument came in.
		if(selectedDate == null)
			selectedDate = formatDate(new Date());
		initViews();

		requestDiaryMonth(selectedDate, BaseLoadActivity.DisplayMode.InContents);

	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Hashtable<String, String> data = new Hashtable<>();
		Analytics.track(getString(R.string.tracking_diary_top), data);
	}

	private String formatDate(Date date) {
		return AppUtils.formatDate(date, "yyyy/MM/dd");
	}
	/**
	 * Cuts yyyy/MM/dd down to yyyy/MM, the month key passed to the loader; the string needs at
	 * least seven characters.
	 */
	private String toYearMonth(String date) {
		return date.substring(0, 7);
	}

	private View.OnClickListener prevClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			showPrevMonth();
		}
	};
	private View.OnClickListener nextClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			showNextMonth();
		}
	};

	/**
	 * Loads the month after the one holding selectedDate; for a day in December the year rolls
	 * over to the next January.
	 */
	private void showNextMonth() {
		String year = selectedDate.substring(0, 4);
		String month = selectedDate.substring(5, 7);
		Calendar calendar = Calendar.getInstance();
		// Calendar months count from zero, hence the minus one; the day is fixed to 1, so the
		// requested date is always the first of the new month.
		calendar.set(Integer.parseInt(year), Integer.parseInt(month) - 1, 1);
		calendar.add(Calendar.MONTH, 1);
		requestDiaryMonth(formatDate(calendar.getTime()), BaseLoadActivity.DisplayMode.Dialog);
	}
	/**
	 * Same as showNextMonth but one month back; a day in January steps back to December of the
	 * year before.
	 */
	private void showPrevMonth() {
		String year = selectedDate.substring(0, 4);
		String month = selectedDate.substring(5, 7);
		Calendar calendar = Calendar.getInstance();
		calendar.set(Integer.parseInt(year), Integer.parseInt(month) - 1, 1);
		calendar.add(Calendar.MONTH, -1);
		requestDiaryMonth(formatDate(calendar.getTime()), BaseLoadActivity.DisplayMode.Dialog);
	}

	private void initViews() {
		yearMonthView = rootView.findViewById(R.id.text_year_month);
		prevButton = rootView.findViewById(R.id.btn_prev);
		nextButton = rootView.findViewById(R.id.btn_next);
		prevButton.setOnClickListener(prevClickListener);
		nextButton.setOnClickListener(nextClickListener);
		initCalendar();

		// A new DiaryOneDayFragment is swapped into diary_one_day_area each time the view is
		// built; updateView later feeds it the selected day's record.
		oneDayFragment = new DiaryOneDayFragment();
		getChildFragmentManager().beginTransaction()
				.replace(R.id.diary_one_day_area, oneDayFragment)
				.commit();
	}

	private void initCalendar() {
		// Looked up among the activity's views, not in rootView, so the calendar belongs to the
		// hosting layout.
		calendarView = getActivity().findViewById(R.id.calendarView);
		// デコレーター設定
		todayDecorator = new TodayDecorator(getActivity());
		disabledDecorator = new DisabledDayDecorator(getActivity());

		// The selection color is fully transparent (alpha 0), so days marked selected for having a
		// diary show no highlight, only their dot decorators; multiple selection lets every such
		// day be marked at once.
		calendarView.setSelectionColor(0x00FFFFFF);
		calendarView.setSelectionMode(MaterialCalendarView.SELECTION_MODE_MULTIPLE);
		calendarView.setDateTextAppearance(R.style.TextAppearance_CalenderSelectDefault);
		// The upper bound is the last day of next month: take today, add one month, then set the
		// day to that month's actual maximum (28 to 31). The lower bound is parsed from a string
		// resource.
		Calendar maxPossibleCal = CalendarDay.today().getCalendar();
		maxPossibleCal.add(Calendar.MONTH, 1);
		maxPossibleCal.set(Calendar.DAY_OF_MONTH, maxPossibleCal.getActualMaximum(Calendar.DAY_OF_MONTH));
		calendarView.state().edit()
				.setMinimumDate(AppUtils.parseDate(getString(R.string.calender_minimum_date), "yyyy/MM/dd"))
				.setMaximumDate(maxPossibleCal)
				.commit();
		calendarView.setOnDateChangedListener(dateChangeListener);
	}

	/**
	 * CalendarDay months count from zero, so one is added when building the yyyy/MM/dd string.
	 */
	private OnDateSelectedListener dateChangeListener = new OnDateSelectedListener() {
		@Override
		public void onDateSelected(@NonNull MaterialCalendarView widget, @NonNull CalendarDay date, boolean selected) {
			String dateString = date.getYear()
					+ "/" + String.format(Locale.getDefault(), "%02d", date.getMonth() + 1)
					+ "/" + String.format(Locale.getDefault(), "%02d", date.getDay());
			// Only a day in the displayed month changes selectedDate and redraws; the check
			// compares the month field alone. Either way the activity receives the current
			// selectedDate, which stays unchanged for a day outside the month.
			if (calendarView.getCurrentDate().getMonth() == date.getMonth()) {
				selectedDate = dateString;
				updateView();
			}
			final MainActivity activity = getMainActivity();
			if(activity != null) {
				activity.setSelectedDate(selectedDate);
			}
		}
	};

	private MainActivity getMainActivity() {
		return (MainActivity)getActivity();
	}

	/**
	 * Records the target day, then asks MainActivity to load its month; the data comes back
	 * through onDiaryListLoaded, which reads pendingDate.
	 */
	private void requestDiaryMonth(String date, BaseLoadActivity.DisplayMode displayMode) {
		pendingDate = date;
		getMainActivity().loadDiaryList(toYearMonth(date), displayMode);
	}


	private Date parseDate(String date) {
		return AppUtils.parseDate(date, "yyyy/MM/dd");
	}

	/**
	 * Rebuilds the month state from the loader's JSON. Each diaries entry becomes a DailyRecord
	 * keyed by targetDate, and a repeated date keeps the last entry. Twelve enabled flags are then
	 * copied into conditionSettings. A missing required key throws JSONException before
	 * selectedDate or loaded change, which leaves diaryMap partly filled.
	 */
	@Override
	public void onDiaryListLoaded(JSONObject json, BaseLoadActivity.DisplayMode mode) throws JSONException {
		JSONArray jsonArray = json.getJSONArray("diaries");

		diaryMap.clear();
		for(int i = 0; i < jsonArray.length(); i++)
		{
			JSONObject jsonObject = jsonArray.getJSONObject(i);
			DailyRecord diary = parseDiary(jsonObject);
			diaryMap.put(diary.getTargetDate(), diary);
		}

		conditionSettings.setPhysiologyEnabled(json.getBoolean("physiologyEnabled"));
		conditionSettings.setStressEnabled(json.getBoolean("stressEnabled"));
		conditionSettings.setAlcoholEnabled(json.getBoolean("alcoholEnabled"));
		conditionSettings.setSleepEnabled(json.getBoolean("sleepEnabled"));
		conditionSettings.setDefecationEnabled(json.getBoolean("defecationEnabled"));
		conditionSettings.setSportsEnabled(json.getBoolean("sportsEnabled"));
		conditionSettings.setEatEnabled(json.getBoolean("eatEnabled"));
		conditionSettings.setSkinStateEnabled(json.getBoolean("skinStateEnabled"));
		conditionSettings.setSkincareEnabled(json.getBoolean("skincareEnabled"));
		conditionSettings.setCosmeEnabled(json.getBoolean("cosmeEnabled"));
		conditionSettings.setBodyConditionEnabled(json.getBoolean("bodyConditionEnabled"));
		conditionSettings.setSweatEnabled(json.getBoolean("sweatEnabled"));

		// The requested date becomes current only now, once its month's records are in diaryMap,
		// and the activity is kept in sync with it.
		selectedDate = pendingDate;
		final MainActivity activity = getMainActivity();
		if(activity != null) {
			activity.setSelectedDate(selectedDate);
		}
		loaded = true;
		updateView();
	}

	/**
	 * Redraws from selectedDate and diaryMap. Decorators and selection are cleared and then
	 * rebuilt, so a day that no longer has a diary loses its dot. Only records with isExistsDiary
	 * get a dot and a (transparent) selection.
	 */
	private void updateView() {
		if(!loaded) {
			rootView.setVisibility(View.GONE);
		} else {
			rootView.setVisibility(View.VISIBLE);
			Date date = parseDate(selectedDate);
			// The header shows characters 0 to 3 and 5 to 6 of selectedDate, the year and the
			// month, joined by " / ".
			yearMonthView.setText(selectedDate.substring(0, 4) + " / " + selectedDate.substring(5, 7));
			calendarView.setCurrentDate(date);
			// At the calendar's minimum or maximum month the arrows turn INVISIBLE rather than
			// GONE, so the header keeps its layout.
			if (calendarView.canGoBack()) {
				prevButton.setVisibility(View.VISIBLE);
			} else {
				prevButton.setVisibility(View.INVISIBLE);
			}
			if (calendarView.canGoForward()) {
				nextButton.setVisibility(View.VISIBLE);
			} else {
				nextButton.setVisibility(View.INVISIBLE);
			}
			calendarView.removeDecorators();
			calendarView.clearSelection();

			for (Map.Entry<String, DailyRecord> entry : diaryMap.entrySet()) {
				Date diaryDate = parseDate(entry.getKey());
				DailyRecord diary = entry.getValue();
				if (diary.isExistsDiary()) {
					DiaryDotDecorator decorator = new DiaryDotDecorator(getActivity(), diary.getSkinConditionCode());
					decorator.setDate(diaryDate);
					calendarView.addDecorator(decorator);
					calendarView.setDateSelected(diaryDate, true);
				}
			}
			// todayDecorator is pointed at the selected day, not at the current date.
			todayDecorator.setDate(date);
			calendarView.addDecorator(todayDecorator);
			// A new WeekendDecorator is added on each pass because removeDecorators dropped the
			// previous one; invalidateDecorators then applies the whole set.
			calendarView.addDecorator(new WeekendDecorator(getActivity()));
			calendarView.invalidateDecorators();

			// This is null when the selected day has no entry in the loaded month, and it is
			// passed on as is, together with the toggle settings.
			final DailyRecord record = diaryMap.get(selectedDate);
			oneDayFragment.setDiaryData(record, conditionSettings);
		}
	}

	/**
	 * Builds one DailyRecord from a diaries entry. targetDate, isFutureDate and isExistsDiary are
	 * required, and getString or getBoolean throws if they are absent. Every other key is copied
	 * only when it is present and non-null (isNull is true for both cases), so skipped fields keep
	 * DailyRecord's defaults.
	 */
	private DailyRecord parseDiary(JSONObject jsonObject) throws JSONException {
		DailyRecord diary = new DailyRecord();
		// 日時情報の設定
		diary.setTargetDate(jsonObject.getString("targetDate"));
		diary.setFutureDate(jsonObject.getBoolean("isFutureDate"));
		diary.setExistsDiary(jsonObject.getBoolean("isExistsDiary"));

		if (!jsonObject.isNull("diaryId"))
			diary.setDiaryId(jsonObject.getInt("diaryId"));
		if (!jsonObject.isNull("createDate"))
			diary.setCreateDate(jsonObject.getString("createDate"));

		// 肌調子記録の設定
		if (!jsonObject.isNull("skinConditionCode"))
			diary.setSkinConditionCode(jsonObject.getInt("skinConditionCode"));
		if (!jsonObject.isNull("physiologyCode"))
			diary.setPhysiologyCode(jsonObject.getInt("physiologyCode"));
		if (!jsonObject.isNull("stressCode"))
			diary.setStressCode(jsonObject.getInt("stressCode"));
		if (!jsonObject.isNull("alcoholCode"))
			diary.setAlcoholCode(jsonObject.getInt("alcoholCode"));
		if (!jsonObject.isNull("sleepCode"))
			diary.setSleepCode(jsonObject.getInt("sleepCode"));
		if (!jsonObject.isNull("defecationCode"))
			diary.setDefecationCode(jsonObject.getInt("defecationCode"));
		if (!jsonObject.isNull("sportsCode"))
			diary.setSportsCode(jsonObject.getInt("sportsCode"));
		if (!jsonObject.isNull("eatCode"))
			diary.setEatCode(jsonObject.getInt("eatCode"));
		if (!jsonObject.isNull("skinStateCode"))
			diary.setSkinStateCode(jsonObject.getInt("skinStateCode"));
		if (!jsonObject.isNull("skincareCode"))
			diary.setSkincareCode(jsonObject.getInt("skincareCode"));
		if (!jsonObject.isNull("cosmeCode"))
			diary.setCosmeCode(jsonObject.getInt("cosmeCode"));
		if (!jsonObject.isNull("bodyConditionCode"))
			diary.setBodyConditionCode(jsonObject.getInt("bodyConditionCode"));
		if (!jsonObject.isNull("sweatCode"))
			diary.setSweatCode(jsonObject.getInt("sweatCode"));

		// Only the memo gets an explicit fallback: an empty string when it is absent or null.
		if (!jsonObject.isNull("skinMemo"))
			diary.setSkinMemo(jsonObject.getString("skinMemo"));
		else
			diary.setSkinMemo("");

		// 天気記録の設定
		if (!jsonObject.isNull("areaId"))
			diary.setAreaId(jsonObject.getInt("areaId"));
		if (!jsonObject.isNull("areaName"))
			diary.setAreaName(jsonObject.getString("areaName"));
		if (!jsonObject.isNull("weatherCode"))
			diary.setWeatherCode(jsonObject.getInt("weatherCode"));
		if (!jsonObject.isNull("maxDegrees"))
			diary.setMaxDegrees(jsonObject.getInt("maxDegrees"));
		if (!jsonObject.isNull("minDegrees"))
			diary.setMinDegrees(jsonObject.getInt("minDegrees"));
		if (!jsonObject.isNull("humidity"))
			diary.setHumidity(jsonObject.getInt("humidity"));
		if (!jsonObject.isNull("rainyPercent"))
			diary.setRainyPercent(jsonObject.getInt("rainyPercent"));
		if (!jsonObject.isNull("uvCode"))
			diary.setUvCode(jsonObject.getInt("uvCode"));
		if (!jsonObject.isNull("roughSkinCode"))
			diary.setRoughSkinCode(jsonObject.getInt("roughSkinCode"));
		if (!jsonObject.isNull("pollenCode"))
			diary.setPollenCode(jsonObject.getInt("pollenCode"));

		return diary;
	}
}
