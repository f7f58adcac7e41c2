/*
 * Draws one diary category against skin condition on a scrollable combined chart for a weekly,
 * monthly or yearly range, and keeps the chart in step with a shared DiaryChartModel.
 * onViewCreated reads the range and category, then updateAxes sets up the x axis and both y axes
 * and calls drawChart, which builds the datasets, scrolls the chart and refreshes the titles and
 * year label. The fragment observes the model: update either scrolls the chart or rebuilds it for
 * a new range, and dragging the chart reports the new position back through changePosition. These
 * paths share the chart, data model and range fields, and the observer is removed again in
 * onDestroyView.
 */
package app.diary.ui;

import android.content.Context;
import android.graphics.DashPathEffect;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.github.mikephil.charting.charts.CombinedChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.CombinedData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.listener.ChartTouchListener;
import com.github.mikephil.charting.listener.OnChartGestureListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import analytics.Analytics;
import app.data.AppUtils;
import app.diary.chart.DiaryChartModel;
import jp.fentevia.curel.MainActivity;
import jp.fentevia.curel.R;
import jp.fentevia.curel.lib.com.github.mikephil.charting.charts.OurCombinedChart;

public class AverageGraphFragment extends BaseFragment implements Observer {
    /**
     * Padding in x units on both sides of the data. The x axis runs from -0.25 to (number of dates
     * - 1) + 0.25, and moving to index i puts the left edge at i - 0.25, so index 5 gives 4.75.
     */
    private final float xOffset = 0.25f;
    // 0: weekly, 1: monthly, 2: yearly
    private int range = 1;
    /**
     * Key of the diary item drawn on the right axis. It is passed to the model for values,
     * category info and position changes, and it is compared with "physiology" and "defecation" to
     * choose bars and axis labels.
     */
    private String category;
    private View rootView = null;
    private OurCombinedChart chart = null;
    private TextView titleView = null;
    private TextView infoText = null;
    private View lineBarView = null;
    private TextView yearText = null;
    /**
     * Nesting count for the translate handler. It is above zero while one call runs, so a
     * translate raised during that call returns without reporting the position again.
     */
    private int updateDepth = 0;
    private DiaryChartModel dataModel = null;
    /**
     * Used only to delay the year label refresh; its queue is cleared each time a refresh is
     * scheduled.
     */
    private Handler handler = new Handler();

    // constructor
    public AverageGraphFragment() {
    }

    // accessor
    private MainActivity getMainActivity() {
        return (MainActivity)getActivity();
    }

    // override
    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // rootView is kept because updateAxes looks the chart up from it on every rebuild.
        rootView = inflater.inflate(R.layout.contents_diary_graph_average, container, false);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Removing the observer stops update from touching views that are gone. Clearing dataModel
        // also makes a year label refresh still queued on the handler do nothing.
        if (dataModel != null) {
            dataModel.deleteObserver(this);
            dataModel = null;
        }

        super.onDestroyView();
    }

    @Override
    public void onResume(){
        super.onResume();
        // The event is sent with an empty parameter map, and its name is the range prefix joined
        // to the item title. A range outside 0 to 2 leaves the prefix empty.
        Hashtable<String,String> map = new Hashtable<String,String> ();
        String prefix = "";
        switch (range) {
            case 0:     prefix = getString(R.string.tracking_chart_weekly);         break;
            case 1:     prefix = getString(R.string.tracking_chart_monthly);        break;
            case 2:     prefix = getString(R.string.tracking_chart_yearly);         break;
        }
        Analytics.sendEvent(prefix+AppUtils.getDiaryItemTitle(getMainActivity(), category),map);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // parse arguments
        Bundle arguments = getArguments();
        // Without arguments the defaults stay: range 1 and a null category.
        if (arguments != null) {
            range = arguments.getInt("range");
            category = arguments.getString("category");
        }

        // initialize subviews
        dataModel = getMainActivity().getDiaryData();
        // These lookups must come before updateAxes, because drawChart writes to the title, info
        // text, line bar and year label views.
        titleView = view.findViewById(R.id.average_title);
        infoText = view.findViewById(R.id.line_title_text2);
        lineBarView = view.findViewById(R.id.line_bar2);
        yearText = view.findViewById(R.id.average_year);
        // -1 asks drawChart to scroll to the axis maximum, so the chart opens on the latest dates.
        // The observer is added only after this first draw.
        updateAxes(-1.0f);

        // subscribe notifications
        dataModel.addObserver(this);
    }

    @Override
    public void update(Observable observable, Object object) {
        // Notifications that carry anything other than a Selection are ignored.
        if (!(object instanceof DiaryChartModel.Selection)) return;

        DiaryChartModel.Selection selection = (DiaryChartModel.Selection) object;
        // Only the fragment showing the same range follows a period change, but every fragment
        // follows a range change, since range is then replaced by selection.range.
        if ((selection.range == range)
                && (selection.type == DiaryChartModel.ChangeType.ChangePeriod)) {
            // move view if periodical change
            chart.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0));
            // selection.indices is read by range. For example, an index of 5 moves the chart's
            // left edge to 4.75. The year label is then refreshed at once rather than through the
            // delayed refresh.
            chart.moveViewToX((float) selection.indices.get(range) - xOffset);
            updateYearLabel();

        }
        else if (selection.type == DiaryChartModel.ChangeType.ChangeRange) {
            // recreate axis, and redraw chart if range change
            range = selection.range;
            // The axes and datasets depend on range, so the whole chart is rebuilt and then placed
            // at the new range's index.
            updateAxes((float)selection.indices.get(selection.range) - xOffset);
        }
    }

    // interface implementations
    class DateAxisFormatter implements IAxisValueFormatter {
        // variables
        private List<String> labels = new ArrayList<String>();

        // constructor
        DateAxisFormatter(List<Date> dates) {
            setLabels(dates);
        }

        // special method
        void setLabels(List<Date> dates) {
            // One label is built per period date, matching one x index each. On the yearly range
            // (2) only the month is shown, otherwise month and day. range is read when the labels
            // are built, so they follow the range in effect at that moment.
            boolean isMonthly = (range == 2);
            List<String> list = new ArrayList<String>();

            for (Date item : dates) {
                list.add(AppUtils.formatDate(item, isMonthly ? "M" : "M/d"));
            }
            labels = list;
        }

        // override
        @Override
        public String getFormattedValue(float value, AxisBase axisBase) {
            // Casting truncates, so 3.0 and 3.7 both map to the fourth label. Negative or
            // past-the-end values give an empty label.
            int index = (int)value;
            return (index >= 0) && (index < labels.size()) ? labels.get(index) : "";
        }
    }

    /**
     * Labels a scale with three marks: value 0 takes the first label, 1.5 the second and 3 the
     * fourth. The third label is never shown, and any other value gets an empty string.
     */
    class LabelAxisFormatter implements IAxisValueFormatter {
        // variables
        private List<String> labels = new ArrayList<String>();

        // constructor
        LabelAxisFormatter(int[] resIds) {
            setLabels(resIds);
        }

        // special method
        void setLabels(int[] resIds) {
            // Without an attached activity each resource becomes an empty string. The list still
            // has one entry per id, so the index lookups behave the same.
            Context context = getMainActivity();
            boolean isValid = (null != context);
            List<String> list = new ArrayList<String>();
            for (int resId : resIds) {
                list.add(isValid ? context.getString(resId) : "");
            }
            labels = list;
        }

        // override
        @Override
        public String getFormattedValue(float value, AxisBase axisBase) {
            int index = -1;
            // With four labels, 0 shows labels[0], 1.5 shows labels[1] and 3 shows labels[3],
            // while 0.5 or 2 show nothing.
            if (value == 0.0f || value == 3.0f) {
                index = (int)value;
            } else if (value == 1.5f) {
                index = 1;
            }
            return (index >= 0) && (index < labels.size()) ? labels.get(index) : "";
        }
    }

    /**
     * Labels whole axis values by their position in the resource list. Fractional values, which
     * the right axis produces because its granularity is 0.5, stay blank.
     */
    class IndexAxisFormatter implements IAxisValueFormatter {
        // variables
        private List<String> labels = new ArrayList<String>();

        // constructor
        IndexAxisFormatter(int[] resIds) {
            setLabels(resIds);
        }

        // special method
        void setLabels(int[] resIds) {
            Context context = getMainActivity();
            boolean isValid = (null != context);

            List<String> list = new ArrayList<String>();
            for (int resId : resIds) {
                list.add(isValid ? context.getString(resId) : "");
            }
            labels = list;
        }

        // override
        @Override
        public String getFormattedValue(float value, AxisBase axisBase) {
            int index = (int)value;
            // A value with a fractional part is turned into -1, so 2.0 shows labels[2] while 2.5
            // shows nothing.
            if (value - index != 0.0f) index = -1;
            return (index >= 0) && (index < labels.size()) ? labels.get(index) : "";
        }
    }

    /**
     * Rebuilds the chart for the current range and category and then draws it. x is the position
     * for moveViewToX, or -1 to show the end of the axis. The chart view is looked up again and
     * cleared each time, so this can run on every range change.
     */
    private void updateAxes(float x) {
        MainActivity context = getMainActivity();
        // axis
        DiaryChartModel.Period period = dataModel.getPeriod(range);
        DiaryChartModel.Category skinConditionModel = dataModel.getCategory("skinCondition");
        DiaryChartModel.Category secondaryModel = dataModel.getCategory(category);
        int colorText = ContextCompat.getColor(context, R.color.colorTextLight);
        int colorLeft = ContextCompat.getColor(context, R.color.colorRank2);
        int colorRight = ContextCompat.getColor(context, R.color.colorRank3);
        chart = rootView.findViewById(R.id.average);

        chart.clear();

        // setup:xAxis
        XAxis xAxis = chart.getXAxis();
        xAxis.setAxisMinimum(-xOffset);
        // For example, 30 dates give an x axis from -0.25 to 29.25, with a label for each whole
        // index.
        xAxis.setAxisMaximum((float)(period.dates.size() - 1) + xOffset);
        xAxis.setGranularityEnabled(true);
        xAxis.setGranularity(1.0f);
        xAxis.setDrawAxisLine(false);
        xAxis.setDrawGridLines(false);
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setTextColor(colorText);
        xAxis.setValueFormatter(new DateAxisFormatter(period.dates));

        // setup:yAxis
        YAxis yAxis = chart.getAxis(YAxis.AxisDependency.LEFT);
        yAxis.setMinWidth(0.0f);
        yAxis.setMaxWidth(100.0f);
        yAxis.setAxisMinimum(0.0f);
        // Both y axes span 0 to 3.25, and drawChart fixes the visible y range to the same span.
        // The left labels come from the skin condition items.
        yAxis.setAxisMaximum(3.25f);
        yAxis.setGranularityEnabled(true);
        yAxis.setGranularity(1.0f);
        yAxis.setDrawAxisLine(false);
        yAxis.setDrawGridLines(true);
        yAxis.setGridDashedLine(new DashPathEffect(new float[] { 2f, 1f }, 0f));
        yAxis.setTextColor(colorLeft);
        yAxis.setValueFormatter(new IndexAxisFormatter(skinConditionModel.itemRes));
        yAxis.setDrawZeroLine(true);

        // setup:yAxisRight
        YAxis yAxisRight = chart.getAxis(YAxis.AxisDependency.RIGHT);
        yAxisRight.setMinWidth(0.0f);
        yAxisRight.setMaxWidth(100.0f);
        yAxisRight.setAxisMinimum(0.0f);
        yAxisRight.setAxisMaximum(3.25f);
        yAxisRight.setGranularityEnabled(true);
        // The right axis steps by 0.5, so 1.5 can get a mark. IndexAxisFormatter leaves half steps
        // blank, and LabelAxisFormatter labels only 0, 1.5 and 3.
        yAxisRight.setGranularity(0.5f);
        yAxisRight.setDrawAxisLine(false);
        yAxisRight.setDrawGridLines(false);
        yAxisRight.setGridDashedLine(new DashPathEffect(new float[] { 2f, 1f }, 0f));
        yAxisRight.setTextColor(colorRight);

        // defecation uses its own right-axis labels on monthly and yearly charts.
        if ("defecation".equals(category)) {
            // For defecation on the monthly or yearly range, the right axis uses the fixed label
            // list and returns after drawing, which skips the category's own item labels. The
            // weekly range falls through to those item labels.
            if(range==1 || range==2) {
                int defecationLabels[] = {  R.string.v_chart_diary_item_05_2_03,R.string.v_chart_diary_item_05_2_02,R.string.v_chart_diary_item_05_2_01,R.string.v_chart_diary_item_05_2_01 };
                yAxisRight.setValueFormatter(new LabelAxisFormatter(defecationLabels));
                drawChart(x);
                return;
            }
        }
        yAxisRight.setValueFormatter(new IndexAxisFormatter(secondaryModel.itemRes));

        // draw chart
        drawChart(x);
    }

    /**
     * Builds the chart data from the model for the current range. Skin condition is a line on the
     * left axis, and the category is either bars (physiology) or a second line on the right axis.
     * It then pins the zoom, wires the drag handler, scrolls to x and syncs the titles.
     */
    private void drawChart(float x) {
        // data model
        Context context = getMainActivity();
        CombinedData data = new CombinedData();
        DiaryChartModel.Period period = dataModel.getPeriod(range);
        DiaryChartModel.Category skinConditionModel = dataModel.getCategory("skinCondition");
        DiaryChartModel.Category secondaryModel = dataModel.getCategory(category);
        int colorLeft = ContextCompat.getColor(context, R.color.colorRank2);
        int colorRight = ContextCompat.getColor(context, R.color.colorRank3);
        // The visible window is fixed to unitCount - 0.5 x units. A unit count of 7 shows 6.5
        // units, which fits 7 points plus the 0.25 padding on each side.
        float visibleRange = ((float) (period.unitCount - 1)) + 0.5f;

        // setup:line dataset
        SparseArray<Double> skinDatum = dataModel.getValues("skinCondition", range);
        List<Entry> items = new ArrayList<Entry>();
        // Each entry's x is the SparseArray key, an index into the period's dates, and its y is
        // the stored value. Indices with no value get no point. keyAt walks keys in ascending
        // order, so the entries come out sorted by x.
        for (int i = 0; i < skinDatum.size(); ++i) {
            int key = skinDatum.keyAt(i);
            items.add(new Entry(key, skinDatum.get(key).floatValue()));
        }
        LineDataSet skinDataSet = new LineDataSet(items, context.getString(skinConditionModel.titleRes));
        skinDataSet.setDrawCircleHole(false);
        skinDataSet.setDrawValues(false);
        skinDataSet.setColor(colorLeft);
        skinDataSet.setCircleColor(colorLeft);
        skinDataSet.setCircleRadius(2.5f);
        skinDataSet.setLineWidth(1.5f);

        LineData lineData = new LineData();
        lineData.addDataSet(skinDataSet);

        // setup:secondary dataset
        Boolean showsPhysiologyBars = false;
        // Physiology goes into a BarData on the CombinedData. Every other category is added as a
        // second LineDataSet to the same LineData as skin condition.
        if ("physiology".equals(category)) {
            SparseArray<Double> secondaryDatum = dataModel.getValues(category, range);
            List<BarEntry> secondary = new ArrayList<BarEntry>();
            for (int i = 0; i < secondaryDatum.size(); ++i) {
                int key = secondaryDatum.keyAt(i);
                secondary.add(new BarEntry(key, secondaryDatum.get(key).floatValue()));
            }

            BarDataSet secondaryDataSet = new BarDataSet(secondary, context.getString(secondaryModel.titleRes));
            secondaryDataSet.setDrawValues(false);
            secondaryDataSet.setColor(colorRight);
            BarData barData = new BarData(secondaryDataSet);
            // Bars are a full unit wide, except on the yearly range, where they are 0.25 wide.
            barData.setBarWidth((range == 2) ? 0.25f : 1.0f);
            data.setData(barData);
            // Remembered so that the right axis y range is fixed below only when no bars are
            // drawn.
            showsPhysiologyBars = true;
        }
        else {
            SparseArray<Double> secondaryDatum = dataModel.getValues(category, range);
            List<Entry> secondary = new ArrayList<Entry>();
            for (int i = 0; i < secondaryDatum.size(); ++i) {
                int key = secondaryDatum.keyAt(i);
                secondary.add(new Entry(key, secondaryDatum.get(key).floatValue()));
            }

            LineDataSet secondaryDataSet = new LineDataSet(secondary, context.getString(secondaryModel.titleRes));
            secondaryDataSet.setDrawCircleHole(false);
            secondaryDataSet.setDrawValues(false);
            secondaryDataSet.setColor(colorRight);
            secondaryDataSet.setCircleColor(colorRight);
            secondaryDataSet.setCircleRadius(2.5f);
            secondaryDataSet.setLineWidth(1.5f);

            // set to line data
            lineData.addDataSet(secondaryDataSet);

        }

        // setup:data
        data.setData(lineData);

        // setup:chart
        chart.setData(data);
        chart.notifyDataSetChanged();
        // Bars are drawn first, so the lines stay on top of them.
        chart.setDrawOrder(new CombinedChart.DrawOrder[] { CombinedChart.DrawOrder.BAR, CombinedChart.DrawOrder.LINE });
        // Giving the same value as minimum and maximum pins the visible x range, so zooming cannot
        // change how many units are shown.
        chart.setVisibleXRange(visibleRange, visibleRange);
        chart.setDrawMarkers(false);
        chart.setHighlightFullBarEnabled(false);
        chart.getDescription().setEnabled(false);
        chart.setDoubleTapToZoomEnabled(false);
        chart.getLegend().setEnabled(false);
        chart.setHighlightPerTapEnabled(false);
        chart.setVisibleYRange(0.0f, 3.25f, YAxis.AxisDependency.LEFT);
        chart.setOnChartGestureListener(new OnChartGestureListener() {
            // override
            @Override  public void onChartGestureStart(MotionEvent me, ChartTouchListener.ChartGesture lastPerformedGesture) {}
            @Override  public void onChartGestureEnd(MotionEvent me, ChartTouchListener.ChartGesture lastPerformedGesture) {}
            @Override  public void onChartLongPressed(MotionEvent me) {}
            @Override  public void onChartDoubleTapped(MotionEvent me) {}
            @Override  public void onChartSingleTapped(MotionEvent me) {}
            @Override  public void onChartFling(MotionEvent me1, MotionEvent me2, float velocityX, float velocityY) {}
            @Override  public void onChartScale(MotionEvent me, float scaleX, float scaleY) {}
            @Override  public void onChartTranslate(MotionEvent me, float dX, float dY) {
                // The event is marked as cancelled before anything else happens.
                me.setAction(MotionEvent.ACTION_CANCEL);
                // A purely vertical move changes nothing, so it is not reported.
                if (dX == 0.0f) return;
                if (updateDepth > 0) return;
                ++updateDepth;
                updateYearLabel();
                // The index is taken from the right edge: a highest visible x of 11.25 gives 11,
                // which the model clamps before changePosition.
                int index = (int)(chart.getHighestVisibleX() - xOffset);
                index = dataModel.clampIndex(range, index, 0);
                dataModel.changePosition(category, range, index);
                --updateDepth;
            }
        });

        if (!showsPhysiologyBars) chart.setVisibleYRange(0.0f, 3.25f, YAxis.AxisDependency.RIGHT);

        // draw
        chart.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0.0f, 0.0f, 0));
        // A synthetic ACTION_DOWN at (0,0) goes through the chart's touch handling first, as in
        // update. The move then goes to x, or to the axis maximum when x is -1, which shows the
        // latest dates.
        chart.moveViewToX((x == -1.0f) ? chart.getXAxis().getAxisMaximum() : x);
        // The second notify and invalidate redraw the chart after the move and the new settings.
        chart.notifyDataSetChanged();
        chart.invalidate();

        // in sync
        titleView.setText(getString(R.string.line_graph_title, getString(period.titleRes)));
        infoText.setText(AppUtils.getDiaryItemTitle(context, category));
        // The line bar view is stretched to twice its height for physiology. The year label is set
        // about 100 ms later by scheduleYearLabelUpdate, after this move.
        lineBarView.setScaleY("physiology".equals(category) ? 2.0f : 1.0f);

        // set year label on milliseconds after
        scheduleYearLabelUpdate();
    }

    // internal methods
    /**
     Creates a fragment for the given category and range.
     */
    public static AverageGraphFragment newInstance(String category, int range) {
        // create instance
        AverageGraphFragment fragment = new AverageGraphFragment();

        // stores arguments
        Bundle bundle = new Bundle();
        // Both values are read back in onViewCreated. Keeping them as fragment arguments gives a
        // recreated fragment the same values.
        bundle.putInt("range", range);
        bundle.putString("category", category);
        fragment.setArguments(bundle);

        return fragment;
    }

    /**
     Post a delayed runnable to update the year label after a short delay.
     */
    private void scheduleYearLabelUpdate() {
        // Clearing the handler's queue keeps only the latest refresh, so several quick redraws
        // read the chart once, after the last move.
        handler.removeCallbacksAndMessages(null); // Remove any existing callbacks
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // These checks let a refresh queued before onDestroyView do nothing afterwards.
                if (dataModel != null && chart != null && yearText != null) {
                    DiaryChartModel.Period period = dataModel.getPeriod(range);
                    float left = chart.getLowestVisibleX();
                    float right = chart.getHighestVisibleX();
                    // The year comes from the date at the centre of the visible window. For
                    // example, left 4.75 and right 11.25 round to index 8. A centre outside the
                    // dates clears the label.
                    int index = Math.round((left + right)/2.0f);
                    if (index >= 0 && index < period.dates.size()){
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTime(period.dates.get(index));
                        int year = calendar.get(Calendar.YEAR);
                        yearText.setText(String.valueOf(year));
                    } else {
                        yearText.setText("");
                    }
                }
            }
        }, 100); // Delay of 100 ms
    }


    /**
     Update year label based on current range and index
     */
    private void updateYearLabel() {
        // Unlike the delayed refresh, this clamps the centre index into the dates, so the label is
        // never blank. The period must hold at least one date, because index 0 is read when the
        // centre falls before the start.
        DiaryChartModel.Period period = dataModel.getPeriod(range);
        float left = chart.getLowestVisibleX();
        float right = chart.getHighestVisibleX();

        int index = Math.round((left + right)/2.0f);

        // Ensure the index is within bounds of the period dates
        if (index <= 0) {
            index = 0;
        } else if (index >= period.dates.size()) {
            index = period.dates.size() - 1;
        }

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(period.dates.get(index));
        int year = calendar.get(Calendar.YEAR);
        yearText.setText(String.valueOf(year));
    }
}
