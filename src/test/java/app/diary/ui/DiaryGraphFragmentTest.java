package app.diary.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static jp.fentevia.curel.TestSupport.shown;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import app.data.AppUtils;
import app.diary.chart.DiaryChartModel;

import com.github.mikephil.charting.data.LineDataSet;
import com.google.android.material.tabs.TabLayout;

import java.util.Calendar;
import java.util.List;

import jp.fentevia.curel.CurelApplication;
import jp.fentevia.curel.MainActivity;
import jp.fentevia.curel.R;
import jp.fentevia.curel.TestSupport;
import jp.fentevia.curel.lib.com.github.mikephil.charting.charts.OurCombinedChart;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The skin chart tab: summary and average pagers on the server stand-in's diaries. */
@RunWith(RobolectricTestRunner.class)
public class DiaryGraphFragmentTest {

    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() {
        // the chart's model and the kept range are static: each test starts from none and weekly
        DiaryChartModel.reset();
        CurelApplication.selectedGraphRange = 0;
        Context context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences(context.getString(R.string.shared_preference_name), Context.MODE_PRIVATE)
                .edit().putInt("updateTutorialVersion", CurelApplication.sVersion).commit();
    }

    private static String day(int offset) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, offset);
        return AppUtils.formatDate(c.getTime(), "yyyy/MM/dd");
    }

    /** A user with diaries 9 days ago (very good skin), yesterday (good) and today (bad): two weeks of chart. */
    private void openChart() throws Exception {
        TestSupport.registerUser();
        TestSupport.post(R.string.endpoint_diary_update, "createDate", day(-9), "skinConditionCode", "1", "stressCode", "1");
        TestSupport.post(R.string.endpoint_diary_update, "createDate", day(-1), "skinConditionCode", "2", "stressCode", "2");
        TestSupport.post(R.string.endpoint_diary_update, "createDate", day(0), "skinConditionCode", "4", "stressCode", "4");
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        TestSupport.waitFor(() -> activity.getDiaryData() != null && summary() != null);
    }

    private Fragment page(int pagerId, int position) {
        ViewPager pager = activity.findViewById(pagerId);
        if (pager == null || pager.getAdapter() == null || pager.getAdapter().getCount() <= position) {
            return null;
        }
        return (Fragment) pager.getAdapter().instantiateItem(pager, position);
    }

    private SkinSummaryFragment summary() {
        ViewPager pager = activity.findViewById(R.id.summary_viewpager);
        Fragment f = page(R.id.summary_viewpager, pager == null ? 0 : pager.getCurrentItem());
        return f != null && f.getView() != null ? (SkinSummaryFragment) f : null;
    }

    private String summaryText(int id) {
        return ((TextView) summary().getView().findViewById(id)).getText().toString();
    }

    private OurCombinedChart averageChart() {
        ViewPager pager = activity.findViewById(R.id.average_viewpager);
        return page(R.id.average_viewpager, pager.getCurrentItem()).getView().findViewById(R.id.average);
    }

    private void tap(int id) {
        summary().getView().findViewById(id).performClick();
        TestSupport.waitFor(() -> true);
    }

    private MessageDialogFragment shownMessage() {
        List<MessageDialogFragment> shown = shown(activity, MessageDialogFragment.class);
        return shown.isEmpty() ? null : shown.get(0);
    }

    @Test
    public void showsSummaryAndAveragesOfTheLastWeek() throws Exception {
        openChart();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.main_contents) instanceof DiaryGraphFragment);
        // the last week: yesterday good, today bad, five days without a diary; the week before had the very good day
        assertEquals(day(-6), summaryText(R.id.period_from));
        assertEquals(day(0), summaryText(R.id.period_to));
        assertEquals("0% 14% 14% 0% 72%", summaryText(R.id.rank_1_value) + " " + summaryText(R.id.rank_2_value) + " "
                + summaryText(R.id.rank_3_value) + " " + summaryText(R.id.rank_4_value) + " " + summaryText(R.id.rank_empty_value));
        assertEquals("0", summaryText(R.id.good_skin_day));
        assertEquals("-1", summaryText(R.id.before_ratio));
        // the first average page (stress) shows the same week, days 7..13 of fourteen, with the skin and stress lines
        OurCombinedChart chart = averageChart();
        assertEquals(6.75f, chart.getLowestVisibleX(), 0.001f);
        assertEquals(13.25f, chart.getHighestVisibleX(), 0.001f);
        LineDataSet skin = chart.getData().getLineData().getDataSetByIndex(0);
        assertEquals(3, skin.getEntryCount());
        assertEquals(13f, skin.getEntryForIndex(2).getX(), 0f);
        assertEquals(1f, skin.getEntryForIndex(2).getY(), 0f);
        assertEquals(2, chart.getData().getLineData().getDataSetCount());
    }

    @Test
    public void keepsTheChosenRange() throws Exception {
        openChart();
        ((TabLayout) activity.findViewById(R.id.summary_tabs)).getTabAt(2).view.performClick();
        TestSupport.waitFor(() -> CurelApplication.selectedGraphRange == 2);
        // the averages follow the range: one point a month, up to this month
        int months = activity.getDiaryData().getPeriod(2).dates.size();
        assertEquals(months - 1 + 0.25f, averageChart().getXAxis().getAxisMaximum(), 0.001f);
        // the tab opened again starts on the kept range
        activity.selectDiaryGraph();
        TestSupport.waitFor(() -> summary() != null && ((ViewPager) activity.findViewById(R.id.summary_viewpager)).getCurrentItem() == 2);
    }

    @Test
    public void weatherItemsWithoutAreaSayNoAreaIsSelected() throws Exception {
        openChart();
        ViewPager pager = activity.findViewById(R.id.average_viewpager);
        pager.setCurrentItem(1);
        TestSupport.waitFor(() -> true);
        assertNull(shownMessage());
        pager.setCurrentItem(activity.getDiaryData().getEnabledKeys().indexOf("uv"));
        TestSupport.waitFor(() -> shownMessage() != null);
        assertEquals(activity.getString(R.string.err_msg_not_select_area), shownMessage().getArguments().getString("message"));

        // back from another screen (the diary) the chart is reloaded and still says it once
        shownMessage().dismiss();
        TestSupport.waitFor(() -> shownMessage() == null);
        DiaryChartModel before = activity.getDiaryData();
        controller.pause().stop().restart().resume();
        TestSupport.waitFor(() -> activity.getDiaryData() != before && summary() != null);

        // a save with points comes back in Android 15's order (restart, then the diary's intent):
        // the chart shows the saved diary and its reward once
        String emptyBefore = summaryText(R.id.rank_empty_value);
        TestSupport.post(R.string.endpoint_diary_update, "createDate", day(-2), "skinConditionCode", "3", "stressCode", "3");
        activity.getSharedPreferences(activity.getString(R.string.shared_preference_name), Context.MODE_PRIVATE).edit()
                .putInt("pntGetPattern", 1).putInt("currentLevel", 1).putString("directApplicationUrl", "").commit();
        Bundle values = new Bundle();
        values.putSerializable("displayType", MainActivity.DisplayType.DiaryGraph);
        controller.pause().stop().restart();
        controller.newIntent(new Intent(activity, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .putExtra("values", values)).resume();
        TestSupport.waitFor(() -> !shown(activity, PointRewardDialogFragment.class).isEmpty() && summary() != null);
        assertEquals(1, shown(activity, PointRewardDialogFragment.class).size());
        assertNotEquals(emptyBefore, summaryText(R.id.rank_empty_value));
        shown(activity, PointRewardDialogFragment.class).get(0).getDialog().findViewById(R.id.btn_close).performClick();
        TestSupport.waitFor(() -> shown(activity, PointRewardDialogFragment.class).isEmpty() && summary() != null);
        ViewPager reloaded = activity.findViewById(R.id.average_viewpager);
        reloaded.setCurrentItem(activity.getDiaryData().getEnabledKeys().indexOf("uv"));
        TestSupport.waitFor(() -> shownMessage() != null);
        assertEquals(1, shown(activity, MessageDialogFragment.class).size());
    }

    @Test
    public void prevNextAndDragMoveSummaryAndAveragesTogether() throws Exception {
        openChart();
        OurCombinedChart chart = averageChart();
        // the very first period change, on the weekly page, moves both to the week before
        tap(R.id.prev);
        assertEquals(day(-13), summaryText(R.id.period_from));
        assertEquals(-0.25f, chart.getLowestVisibleX(), 0.001f);
        assertEquals("14%", summaryText(R.id.rank_1_value));
        tap(R.id.prev);
        assertEquals(day(-13), summaryText(R.id.period_from));
        tap(R.id.next);
        assertEquals(day(-6), summaryText(R.id.period_from));
        assertEquals(6.75f, chart.getLowestVisibleX(), 0.001f);
        // dragging the chart right shows the first week: the summary follows
        long t = SystemClock.uptimeMillis();
        chart.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 50, 0));
        chart.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 2 * chart.getWidth(), 50, 0));
        chart.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 2 * chart.getWidth(), 50, 0));
        TestSupport.waitFor(() -> true);
        assertEquals(-0.25f, chart.getLowestVisibleX(), 0.001f);
        assertEquals(day(-13), summaryText(R.id.period_from));
    }

    /** The shown page of a pager, if its view is in that pager now. */
    private Fragment pageInPager(int pagerId) {
        ViewPager pager = activity.findViewById(pagerId);
        Fragment f = pager == null ? null : page(pagerId, pager.getCurrentItem());
        return f != null && f.getView() != null && f.getView().getParent() == pager ? f : null;
    }

    @Test
    public void aMenuScreenOverTheChartAndBackShowsTheChartsOwnPages() throws Exception {
        openChart();
        String from = summaryText(R.id.period_from);
        activity.selectPointCard();
        TestSupport.waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.main_contents) instanceof PointCardFragment);
        activity.handleBackPress();
        // the chart's new view shows its pages in its pagers
        TestSupport.waitFor(() -> pageInPager(R.id.summary_viewpager) != null && pageInPager(R.id.average_viewpager) != null);
        assertEquals(from, summaryText(R.id.period_from));

        // a screen opened from the point card comes back with a new intent (Android 15's order): the model was
        // dropped, and the chart shown again loads it and shows its pages
        DiaryChartModel held = activity.getDiaryData();
        activity.selectPointCard();
        TestSupport.waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.main_contents) instanceof PointCardFragment);
        controller.pause().stop().restart();
        controller.newIntent(new Intent(activity, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)).resume();
        TestSupport.waitFor(() -> activity.getDiaryData() != null && activity.getDiaryData() != held
                && pageInPager(R.id.summary_viewpager) != null && pageInPager(R.id.average_viewpager) != null);
        assertEquals(from, summaryText(R.id.period_from));

        // the point card, the app left and taken up again (no intent), then Back: the same
        DiaryChartModel loaded = activity.getDiaryData();
        activity.selectPointCard();
        TestSupport.waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.main_contents) instanceof PointCardFragment);
        controller.pause().stop().restart().resume();
        activity.handleBackPress();
        TestSupport.waitFor(() -> activity.getDiaryData() != null && activity.getDiaryData() != loaded
                && pageInPager(R.id.summary_viewpager) != null && pageInPager(R.id.average_viewpager) != null);
        assertEquals(from, summaryText(R.id.period_from));
    }
}
