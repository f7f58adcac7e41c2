/*
 * Shows one period's skin-condition breakdown as a ring-shaped pie chart with its date range,
 * good-skin-day count, change from the previous period and five per-rank values, and lets the user
 * step between periods. onViewCreated reads the range argument, fetches the shared DiaryChartModel
 * and its Period, binds the text views, builds the chart and registers as an observer, in that
 * order. The prev/next buttons and taps on the chart's side strips call updateSummary with a
 * direction and then report the new index through store.changePeriod. The store's notifications
 * come back through update, which redraws unless the position is already shown. Two one-shot
 * layout listeners scale the center texts to the chart height and size the ratio underline.
 */
package app.diary.ui;

import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import app.data.AppUtils;
import app.diary.chart.DiaryChartModel;
import jp.fentevia.curel.MainActivity;
import jp.fentevia.curel.R;

public class SkinSummaryFragment extends BaseFragment implements java.util.Observer {
    private View rootView = null;
    private DiaryChartModel.Period period = null;
    private PieChart pieChart = null;
    /**
     * Index into period.dates of the first date of the shown unit; stays -1 until the first
     * updateSummary, which sets it only through store.clampIndex.
     */
    private int selectedIndex = -1;
    private TextView periodFrom = null;
    private TextView periodTo = null;
    private TextView goodSkinDay = null;
    private TextView beforeRatioPrefix = null;
    private TextView beforeRatioSuffix = null;
    private TextView beforeRatio = null;
    private TextView rank1Value = null;
    private TextView rank2Value = null;
    private TextView rank3Value = null;
    private TextView rank4Value = null;
    private TextView rankEmptyValue = null;
    private ImageButton prevButton = null;
    private ImageButton nextButton = null;
    /**
     * The chart listener runs once after the first layout and then hands over to the ratio
     * listener; updateSummary re-adds the ratio listener after every redraw, and onDestroyView
     * removes both and nulls them.
     */
    private ViewTreeObserver.OnGlobalLayoutListener chartLayoutListener = null;
    private ViewTreeObserver.OnGlobalLayoutListener ratioLayoutListener = null;
    /**
     * Which range of the store this fragment shows, read from the "range" argument; stays 0 if
     * there are no arguments.
     */
    private int range = 0;

    private DiaryChartModel store = null;

    private MainActivity getMainActivity() {
        return (MainActivity) getActivity();
    }

    /**
     * Builds an empty data set whose five colors line up by position with the five entries
     * updateSummary adds (high, mid-high, mid-low, low, none), so that order must stay in step in
     * both places.
     */
    private PieData createPieData() {
        ArrayList<PieEntry> entries = new ArrayList<>();

        PieData data = new PieData();
        PieDataSet set = new PieDataSet(entries, "Pie Chart");
        ArrayList<Integer> colorList = new ArrayList<>();
        MainActivity activity = getMainActivity();
        colorList.add(ContextCompat.getColor(activity, R.color.colorRank1));
        colorList.add(ContextCompat.getColor(activity, R.color.colorRank2));
        colorList.add(ContextCompat.getColor(activity, R.color.colorRank3));
        colorList.add(ContextCompat.getColor(activity, R.color.colorRank4));
        colorList.add(ContextCompat.getColor(activity, R.color.colorRankEmpty));
        set.setColors(colorList);
        set.setSliceSpace(3f);
        // A zero selection shift keeps every slice inside the ring, and value labels are switched
        // off below, so only the slice sizes carry meaning.
        set.setSelectionShift(0f);
        set.setValueLineColor(ContextCompat.getColor(activity, android.R.color.transparent));
        data.addDataSet(set);

        data.setDrawValues(false);

        return data;
    }

    private void moveNext() {
        // Steps forward only if period.dates holds a start date for the following unit: with 10
        // dates, unitCount 3 and selectedIndex 6, 10 > 9 moves on, but at selectedIndex 7, 10 > 10
        // stops.
        if (period.dates.size() > selectedIndex + period.unitCount) {
            updateSummary(selectedIndex, 1);
            // Runs after updateSummary so the store is told the already clamped new index.
            store.changePeriod("skinCondition", range, selectedIndex);
        }
    }

    private void movePrevious() {
        // Index 0 is the earliest period, so there is nothing before it.
        if (selectedIndex > 0) {
            updateSummary(selectedIndex, -1);
            store.changePeriod("skinCondition", range, selectedIndex);
        }
    }

    private void setupChart() {
        pieChart = rootView.findViewById(R.id.summary);
        pieChart.setUsePercentValues(false);
        pieChart.getDescription().setEnabled(false);

        pieChart.setDrawMarkers(false);

        pieChart.setDrawHoleEnabled(true);
        pieChart.setHoleColor(Color.WHITE);
        pieChart.setHoleRadius(85f);
        pieChart.setTransparentCircleColor(Color.WHITE);

        pieChart.setDrawCenterText(false);
        pieChart.setRotationAngle(-90f);
        pieChart.setRotationEnabled(false);
        // Tap highlighting is off because touches on the chart are handled by the listener set
        // below.
        pieChart.setHighlightPerTapEnabled(false);

        pieChart.getLegend().setEnabled(false);

        pieChart.setDrawEntryLabels(false);

        pieChart.setData(createPieData());
        // This must run after setData, because updateSummary writes into the chart's first data
        // set. It opens on the last entry of period.dates.
        updateSummary(period.dates.size() - 1, 0);

        pieChart.invalidate();

        prevButton = rootView.findViewById(R.id.prev);
        nextButton = rootView.findViewById(R.id.next);

        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                movePrevious();
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                moveNext();
            }
        });

        // Taps on the strips left and right of the pie page to the previous/next period
        pieChart.setOnTouchListener(new View.OnTouchListener() {
            // 36dp converted to pixels; it narrows each side strip so that taps near the pie
            // itself are not counted.
            int edgeMargin = (int) (getContext().getResources().getDisplayMetrics().density * 36.0f);
            // 0 means no gesture, -1 or 1 means a press that started in the left or right strip,
            // and -2 or 2 means that press has since left its strip and will not navigate.
            int swipeDirection = 0;

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                float x;
                int width;
                int height;
                int edgeLeft;
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        swipeDirection = 0;
                        x = event.getX();
                        width = view.getWidth();
                        height = view.getHeight();
                        // Treats the pie as a square of side height centered in the view, so each
                        // strip is half the spare width minus the margin. For example, width 1080,
                        // height 600 and density 3 give a margin of 108, so edgeLeft = 240 - 108 =
                        // 132, and only x < 132 or x > 948 counts.
                        edgeLeft = (width - height) / 2 - edgeMargin;
                        // When the view is not wide enough for a strip, edgeLeft is zero or
                        // negative and the press falls through to the chart.
                        if (edgeLeft > 0) {
                            if (x < edgeLeft) {
                                swipeDirection = -1;
                                // Consuming the down event is what makes the view deliver the
                                // matching MOVE and UP events here.
                                return true;
                            } else if (x > width - edgeLeft) {
                                swipeDirection = 1;
                                return true;
                            }
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        if (swipeDirection != 0) {
                            x = event.getX();
                            width = view.getWidth();
                            height = view.getHeight();
                            edgeLeft = (width - height) / 2 - edgeMargin;
                            // Navigates only if the gesture is still armed and the finger lifts
                            // inside the same strip; a downgraded gesture is consumed without
                            // moving.
                            if (swipeDirection == -1 && x < edgeLeft) {
                                movePrevious();
                            } else if (swipeDirection == 1 && x > width - edgeLeft) {
                                moveNext();
                            }
                            swipeDirection = 0;
                            return true;
                        }
                        break;
                    case MotionEvent.ACTION_MOVE:
                        if (swipeDirection != 0) {
                            x = event.getX();
                            width = view.getWidth();
                            height = view.getHeight();
                            edgeLeft = (width - height) / 2 - edgeMargin;
                            // Once the finger leaves its strip the gesture stays cancelled, even
                            // if it moves back before lifting.
                            if (swipeDirection < 0 && x >= edgeLeft) {
                                swipeDirection = -2;
                            } else if (swipeDirection > 0 && x <= width - edgeLeft) {
                                swipeDirection = 2;
                            }
                            return true;
                        }
                        break;
                }
                // Events outside an armed strip gesture are left to the chart.
                return false;
            }
        });

        ViewTreeObserver vto = pieChart.getViewTreeObserver();
        chartLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                View root = rootView;
                if (root == null) { return; }

                View host = pieChart;
                if (host == null) { return; }

                // Scale the center texts relative to the chart height
                Resources res = getResources();
                // The chart has real dimensions only once layout has run, which is why this
                // scaling lives in a layout callback.
                float height = pieChart.getHeight();
                int[][] textDimens = new int[][]
                        {{R.id.good_skin_day_prefix, R.dimen.small_text_size_sp},
                         {R.id.good_skin_day, R.dimen.x_extra_large_text_size_sp},
                         {R.id.good_skin_day_suffix, R.dimen.normal_text_size_sp},
                         {R.id.before_ratio_prefix, R.dimen.extra_small_text_size_sp},
                         {R.id.before_ratio, R.dimen.normal_text_size_sp},
                         {R.id.before_ratio_suffix, R.dimen.small_text_size_sp}};
                for (int[] textDimen : textDimens) {
                    TextView tv = root.findViewById(textDimen[0]);
                    if (tv != null) {
                        // getDimension returns pixels, and dividing by 500 makes each dimen the
                        // size used at a 500px chart height. A 40px dimen on a 750px chart gives
                        // 40 / 500 * 750 = 60px.
                        float textSize = res.getDimension(textDimen[1]) / 500.0f * height;
                        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                    }
                }

                ViewTreeObserver.OnGlobalLayoutListener listener = chartLayoutListener;
                ViewTreeObserver observer = host.getViewTreeObserver();
                if (observer != null && listener != null) {
                    // Removing itself makes the scaling run once per view instead of on every
                    // layout pass.
                    observer.removeOnGlobalLayoutListener(listener);
                }

                // The underline listener starts only after the texts are resized, so it measures
                // the container at its final width.
                root.findViewById(R.id.ratio_container).getViewTreeObserver().addOnGlobalLayoutListener(ratioLayoutListener);
            }
        };

        ratioLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (rootView == null) { return; }

                View root = rootView;
                View host = root.findViewById(R.id.ratio_container);
                if (host == null) { return; }

                View underline = root.findViewById(R.id.before_ratio_underline);
                if (underline != null) {
                    ViewGroup.LayoutParams params = underline.getLayoutParams();
                    // The underline takes the container's current width, which follows the ratio
                    // text, so it has to be redone whenever that text changes.
                    params.width = host.getWidth();
                    underline.setLayoutParams(params);
                    underline.setVisibility(View.VISIBLE);
                }

                ViewTreeObserver.OnGlobalLayoutListener listener = ratioLayoutListener;
                ViewTreeObserver observer = host.getViewTreeObserver();
                if (observer != null && listener != null) {
                    observer.removeOnGlobalLayoutListener(listener);
                }
            }
        };
        vto.addOnGlobalLayoutListener(chartLayoutListener);
    }

    /**
     * Precondition: the chart data from createPieData and every bound text view must exist.
     * direction is 0 when opening or following the store and -1 or 1 when stepping, and
     * store.clampIndex decides the final index from it.
     */
    private void updateSummary(int selected, int direction) {
        IDataSet dataSet = pieChart.getData().getDataSetByIndex(0);
        // Clearing first keeps exactly five entries in the set, matching the five colors.
        dataSet.clear();
        selectedIndex = store.clampIndex(range, selected, direction);
        DiaryChartModel.Breakdown breakdown = store.getBreakdown("skinCondition", range, selectedIndex);
        dataSet.addEntry(new PieEntry(breakdown.highCount));
        dataSet.addEntry(new PieEntry(breakdown.midHighCount));
        dataSet.addEntry(new PieEntry(breakdown.midLowCount));
        dataSet.addEntry(new PieEntry(breakdown.lowCount));
        dataSet.addEntry(new PieEntry(breakdown.noneCount));
        pieChart.animateXY(500, 500);

        goodSkinDay.setText(String.valueOf(breakdown.totalHighCount));

        beforeRatioPrefix.setText(getString(R.string.before_ratio, getString(period.unitRes)));
        int diff = breakdown.changeFromPrevious;
        // A positive change is shown with the plus format, Integer.MIN_VALUE is shown as a dash
        // with the suffix hidden, zero uses the plus-minus format, and a negative number prints
        // with its own minus sign.
        if(diff > 0)
        {
            beforeRatio.setText(getString(R.string.plus, Integer.valueOf(diff)));
            beforeRatioSuffix.setVisibility(View.VISIBLE);
        }
        else if(diff <= Integer.MIN_VALUE)
        {
            beforeRatio.setText(getString(R.string.text_big_hyphen));
            beforeRatioSuffix.setVisibility(View.GONE);
        }
        else
        {
            beforeRatio.setText(diff == 0 ? getString(R.string.plus_minus, Integer.valueOf(diff)) : String.valueOf(diff));
            beforeRatioSuffix.setVisibility(View.VISIBLE);
        }

        // If selectedIndex has no date, the start date keeps its previous text.
        try {
            periodFrom.setText(AppUtils.formatDate(period.dates.get(selectedIndex), "yyyy/MM/dd"));
        } catch (IndexOutOfBoundsException iobe) { }
        // The end date defaults to the store's today. If a breakdown exists at the next unit's
        // start index, it becomes the day before that start, so a next unit starting on the 8th
        // makes this period end on the 7th.
        Date toDate = store.today;
        SparseArray<DiaryChartModel.Breakdown> breakdowns = store.getBreakdowns("skinCondition", range);
        try {
            if (breakdowns.get(selectedIndex + period.unitCount) != null) {
                toDate = store.addToDate(period.dates.get(selectedIndex + period.unitCount), Calendar.DAY_OF_MONTH, -1);
            }
        } catch (Exception e) { }
        periodTo.setText(AppUtils.formatDate(toDate, "yyyy/MM/dd"));

        // The five rank labels show the same breakdown fields as the slices, in the same order.
        rank1Value.setText(getString(R.string.percent_val, breakdown.highCount));
        rank2Value.setText(getString(R.string.percent_val, breakdown.midHighCount));
        rank3Value.setText(getString(R.string.percent_val, breakdown.midLowCount));
        rank4Value.setText(getString(R.string.percent_val, breakdown.lowCount));
        rankEmptyValue.setText(getString(R.string.percent_val, breakdown.noneCount));

        // The entries were changed in place, so the chart has to be told to recompute before it
        // draws.
        pieChart.notifyDataSetChanged();

        if (ratioLayoutListener != null) {
            // New ratio text can change the container width, so the underline is measured again
            // after the next layout.
            rootView.findViewById(R.id.ratio_container).getViewTreeObserver().addOnGlobalLayoutListener(ratioLayoutListener);
        }
    }

    /**
     * The range travels in the arguments Bundle and is read back in onViewCreated.
     */
    public static SkinSummaryFragment newInstance(int range) {
        SkinSummaryFragment fragment = new SkinSummaryFragment();
        Bundle args = new Bundle();
        args.putInt("range", range);
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.contents_diary_graph_summary, container, false);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Detaching from the store first stops update from reaching views that are being torn
        // down.
        if (store != null) {
            store.deleteObserver(this);
            store = null;
        }

        View host = pieChart;
        ViewTreeObserver.OnGlobalLayoutListener listener = chartLayoutListener;
        if (host != null && listener != null) {
            ViewTreeObserver observer = host.getViewTreeObserver();
            if (observer != null) {
                observer.removeOnGlobalLayoutListener(listener);
                chartLayoutListener = null;
            }
        }

        View root = rootView;
        // rootView has to be non-null here, since the ratio container is looked up through it.
        host = root.findViewById(R.id.ratio_container);
        listener = ratioLayoutListener;
        if (host != null && listener != null) {
            ViewTreeObserver observer = host.getViewTreeObserver();
            if (observer != null) {
                observer.removeOnGlobalLayoutListener(listener);
                ratioLayoutListener = null;
            }
        }
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(@NonNull final View view, @Nullable Bundle savedInstanceState) {
        Bundle args = getArguments();
        if (args != null) {
            range = args.getInt("range");
        }

        store = getMainActivity().getDiaryData();
        period = store.getPeriod(range);

        periodFrom = view.findViewById(R.id.period_from);
        periodTo = view.findViewById(R.id.period_to);
        goodSkinDay = view.findViewById(R.id.good_skin_day);
        beforeRatioPrefix = view.findViewById(R.id.before_ratio_prefix);
        beforeRatioSuffix = view.findViewById(R.id.before_ratio_suffix);
        beforeRatio = view.findViewById(R.id.before_ratio);
        rank1Value = view.findViewById(R.id.rank_1_value);
        rank2Value = view.findViewById(R.id.rank_2_value);
        rank3Value = view.findViewById(R.id.rank_3_value);
        rank4Value = view.findViewById(R.id.rank_4_value);
        rankEmptyValue = view.findViewById(R.id.rank_empty_value);

        setupChart();
        store.addObserver(this);
    }

    @Override
    public void update(java.util.Observable o, Object arg) {
        // Only Selection notifications are handled; every other argument is ignored.
        if(!(arg instanceof DiaryChartModel.Selection)) { return; }
        DiaryChartModel.Selection info = (DiaryChartModel.Selection)arg;
        // Redraws for every change type except ChangePosition, and for ChangePosition only when
        // this range's index differs from the one already shown, so a position that is already
        // shown is not drawn twice.
        if (info.type != DiaryChartModel.ChangeType.ChangePosition || selectedIndex != info.indices.get(range)) {
            updateSummary(info.indices.get(range), 0);
        }
    }
}
