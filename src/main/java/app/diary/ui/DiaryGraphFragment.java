/*
 * Runs the diary graph screen: a summary pager with one page per range, and an average pager with
 * one AverageGraphFragment per enabled diary item, both built from the activity's DiaryChartModel.
 * When the model is not loaded yet, the view is hidden and the activity is asked to load it;
 * onDiaryGraph then builds the pagers and shows the view. Choosing a summary page changes the
 * model's range, which the average pages follow as model observers. Event and point responses from
 * the activity open the announce screen or a point dialog, and a saved reward is shown when no
 * event comes.
 */
package app.diary.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.util.List;

import app.data.AppUtils;
import app.diary.chart.DiaryChartModel;
import app.diary.chart.RangeSetting;
import app.diary.chart.AnnounceEvent;
import jp.fentevia.curel.AnnounceEventActivity;
import jp.fentevia.curel.BaseLoadActivity;
import jp.fentevia.curel.CurelApplication;
import jp.fentevia.curel.MainActivity;
import jp.fentevia.curel.R;
import jp.fentevia.curel.lib.NonSwipeViewPager;

import org.json.JSONException;
import org.json.JSONObject;

public class DiaryGraphFragment extends BaseFragment
        implements MainActivity.DiaryGraphListener, MainActivity.EventListener, MainActivity.GrantPointListener {

    /**
     * Taken from the activity, which the average pages also read. It is null until loaded, and
     * onDiaryGraph fills it.
     */
    private DiaryChartModel dataModel = null;
    private View rootView = null;
    private NonSwipeViewPager summaryPager = null;
    private NonSwipeViewPager averagePager = null;


    // accessor
    private MainActivity getMainActivity() {
        return (MainActivity)getActivity();
    }

    // override
    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.contents_diary_graph, container, false);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // Pages kept from an earlier view (the chart back from the back stack) are removed: this view
        // builds its own pages from the model, at once or after its load.
        FragmentTransaction keptPages = getChildFragmentManager().beginTransaction();
        for (Fragment page : getChildFragmentManager().getFragments()) {
            keptPages.remove(page);
        }
        keptPages.commitNow();
        MainActivity owner = getMainActivity();
        // The assignment happens inside the test. A loaded model builds the pagers at once and
        // asks for events; otherwise the view stays hidden until onDiaryGraph.
        if (null == (dataModel = owner.getDiaryData())) {
            rootView.setVisibility(View.GONE);
            owner.loadDiaryGraph(BaseLoadActivity.DisplayMode.InContents);
        }
        else {
            initViews();
            owner.loadEvents();
        }
    }

    /**
     Shows PointRewardDialogFragment if there is pending point reward data in SharedPreferences.
     */
    private void showPendingDialog() {
        // Reward data is saved under pntGetPattern, currentLevel and directApplicationUrl, and a
        // pattern of 0 means no reward is waiting.
        SharedPreferences pref = getMainActivity().getSharedPreferences(getString(R.string.shared_preference_name), Context.MODE_PRIVATE);
        Integer pattern = pref.getInt("pntGetPattern", 0);
        Integer level = pref.getInt("currentLevel", 0);
        String url = pref.getString("directApplicationUrl", "");

        if (pattern != null && pattern != 0) {
            RangeSetting dailyPoint = new RangeSetting();
            // RangeSetting carries the reward: the pattern as minimum, the level as maximum and
            // the URL as unit.
            dailyPoint.setMinValue(pattern);
            dailyPoint.setMaxValue(level);
            dailyPoint.setUnit(url);

            // The keys are reset before the dialog is shown, so the same saved reward is shown
            // only once.
            SharedPreferences.Editor editor = pref.edit();
            editor.putInt("pntGetPattern", 0);
            editor.putInt("currentLevel", 0);
            editor.putString("directApplicationUrl", "");
            editor.apply();

            PointRewardDialogFragment.newInstance(dailyPoint, this)
                    .show(getMainActivity().getSupportFragmentManager(), "diary_graph_fragment");
            getMainActivity().setFirstLaunch(false);
        }
    }

    @Override
    public void onEvent(JSONObject response) throws JSONException {

        // An event needs both eventId and eventUrl. The announce screen then opens with the event
        // as a serializable extra inside the "values" bundle; otherwise any saved reward is shown
        // instead.
        if (!response.isNull("eventId") && !response.isNull("eventUrl")) {
            AnnounceEvent announceEvent = new AnnounceEvent();
            announceEvent.setEventId(response.getInt("eventId"));
            announceEvent.setEventUrl(response.getString("eventUrl"));

            Intent intent = new Intent(getActivity(), AnnounceEventActivity.class);
            Bundle extras = new Bundle();
            extras.putSerializable("keyAnnounceEvent", announceEvent);
            intent.putExtra("values", extras);
            startActivity(intent);
            getActivity().overridePendingTransition(R.anim.bottom_in, R.anim.not_move);
        } else {
            showPendingDialog();
        }
    }


    @Override
    public void onGrantPoint(JSONObject response) throws JSONException {

        Context context = getMainActivity().getApplicationContext();

        // A missing or zero pattern means no points were granted, so no dialog is shown.
        if (response.isNull("pntGetPattern"))
            return;

        int pntTypeId = response.getInt("pntGetPattern");

        if (pntTypeId == 0)
            return;

        RangeSetting dailyPoint = new RangeSetting();
        // Uses the same RangeSetting mapping as the saved reward: pattern, level and URL.
        dailyPoint.setMinValue(response.getInt("pntGetPattern"));
        dailyPoint.setMaxValue(response.getInt("currentLevel"));
        dailyPoint.setUnit(response.getString("directApplicationUrl"));

        LoginPointDialogFragment.newInstance(dailyPoint, this)
                .show(getMainActivity().getSupportFragmentManager(), "diary_graph_fragment");
        return;
    }

    @Override
    public void onDiaryGraph(DiaryChartModel diaryData, BaseLoadActivity.DisplayMode mode) {
        // Receives the model loaded for this fragment. The view is shown again only after the
        // pagers exist.
        dataModel = diaryData;
        initViews();
        rootView.setVisibility(View.VISIBLE);
    }

    // methods
    private void initViews() {
        setupPlaceholder();
        setupPagers();
    }
    private void setupPlaceholder() {
        // this section has no placeholder view.
    }
    /**
     * Builds three range pages and keeps CurelApplication.selectedGraphRange and the model's range
     * in step with the selected page.
     */
    private void setupSummaryPager() {
        NonSwipeViewPager pager = rootView.findViewById(R.id.summary_viewpager);
        // A zero scroll duration makes page switches immediate.
        pager.setScrollDuration(0);

        // The pages are this fragment's children: they go with its view, so a chart shown again
        // (another tab and back, a reload, a recreated activity) builds its own pages
        // instead of meeting the pages of an earlier chart in the activity's manager.
        pager.setAdapter(new FragmentStatePagerAdapter(getChildFragmentManager()) {
            @Override
            public int getCount() {
                return 3;
            }
            @Override
            public Fragment getItem(int position) {
                return SkinSummaryFragment.newInstance(position);
            }
            @Override
            public CharSequence getPageTitle(int position) {
                String title = "";
                switch (position) {
                    case 0:   title = getString(R.string.weekly);     break;
                    case 1:   title = getString(R.string.monthly);    break;
                    case 2:   title = getString(R.string.yearly);     break;
                }
                return title;
            }
        });

        // bind events
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
            @Override public void onPageScrollStateChanged(int state) {}
            // Positions 0 to 2 are stored as the selected range, so the next build of this screen
            // opens on it. The model then gets the new range and notifies its observers, including
            // the average pages.
            @Override public void onPageSelected(int position) {
                switch (position) {
                    case 0:
                        CurelApplication.selectedGraphRange = 0;
                        break;
                    case 1:
                        CurelApplication.selectedGraphRange = 1;
                        break;
                    case 2:
                        CurelApplication.selectedGraphRange = 2;
                        break;
                    default:
                        CurelApplication.selectedGraphRange = 1;

                }
                dataModel.changeRange(position);
            }
        });

        // setup
        ((TabLayout)rootView.findViewById(R.id.summary_tabs)).setupWithViewPager(pager);
        // Opens on the range stored from the last selection.
        pager.setCurrentItem(CurelApplication.selectedGraphRange);
        // The first page is already current, so onPageSelected does not run for it: the model gets
        // its range here, or the first period change would be taken back to the last period.
        if (pager.getCurrentItem() == 0) {
            dataModel.changeRange(0);
        }
        summaryPager = pager;
    }
    /**
     * Builds one average page per enabled key. Each page is created with the summary pager's
     * current page as its range, so setupSummaryPager must run first.
     */
    private void setupAveragePager() {
        NonSwipeViewPager pager = rootView.findViewById(R.id.average_viewpager);
        pager.setScrollDuration(0);
        // Children of this fragment, as the summary pages are.
        pager.setAdapter(new FragmentStatePagerAdapter(getChildFragmentManager()) {
            @Override
            public int getCount() {
                // The key list is read on each call, so counts, pages and titles follow the
                // model's current enabled keys.
                return dataModel.getEnabledKeys().size();
            }
            @Override
            public Fragment getItem(int position) {
                return AverageGraphFragment.newInstance(dataModel.getEnabledKeys().get(position), summaryPager.getCurrentItem());
            }
            @Override
            public CharSequence getPageTitle(int position) {
                return AppUtils.getDiaryItemTitle(getMainActivity(), dataModel.getEnabledKeys().get(position));
            }
        });

        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {

                // Check whether the selected page is uv, rough skin or pollen
                List<String> keysList = dataModel.getEnabledKeys();
                // UV, rough skin and pollen depend on a chosen area. Without areaSetting a dialog
                // tells the user, and the page still opens.
                if(("uv".equals(keysList.get(position)) || "roughSkin".equals(keysList.get(position)) || "pollen".equals(keysList.get(position))) &&
                        !dataModel.areaSetting) {
                    // show an error when no area is set
                    AppUtils.showDialog(getMainActivity(), getString(R.string.err_msg_not_select_area));
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {}
        });

        // setup
        TabLayout tabs = rootView.findViewById(R.id.average_tabs);
        tabs.setupWithViewPager(pager);
        averagePager = pager;
    }
    private void setupPagers() {
        // The summary pager comes first because the average adapter reads summaryPager when it
        // creates pages.
        setupSummaryPager();
        setupAveragePager();
    }
}
