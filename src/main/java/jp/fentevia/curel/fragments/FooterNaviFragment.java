/*
 * Shows a footer bar of five image buttons, one per NaviTab, and passes each tap to the hosting
 * activity. onAttach requires the host to implement FooterNaviListener. onCreateView fills the
 * icon maps and onViewCreated fills the button map and wires the clicks. setSelectedTab and
 * refreshIcons then show the chosen tab with its active icon and every other tab with its inactive
 * one. All three maps use the same tab keys. A non-null selectedTab needs onViewCreated to have
 * run, because refreshIcons looks up its button.
 */
package jp.fentevia.curel.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.annotation.Nullable;

import app.diary.ui.BaseFragment;

import java.util.HashMap;
import java.util.Map;

import jp.fentevia.curel.R;

public class FooterNaviFragment extends BaseFragment {

    /**
     * Implemented by the host activity; onTabSelected receives the tab after the footer already
     * shows it as selected.
     */
    public interface FooterNaviListener {
        void onTabSelected(NaviTab tab);
    }

    private FooterNaviListener listener = null;

    /**
     * Null means no tab is highlighted, so refreshIcons leaves all five buttons inactive.
     */
    private NaviTab selectedTab = null;

    /**
     * Drawable resource ids keyed by tab, used by refreshIcons to pick the icon for each state.
     */
    private Map<NaviTab, Integer> inactiveIcons = new HashMap<>();
    private Map<NaviTab, Integer> activeIcons = new HashMap<>();
    private Map<NaviTab, ImageButton> buttons = new HashMap<>();

    public void setSelectedTab(NaviTab tab) {
        selectedTab = tab;
        refreshIcons();
    }

    /**
     * Resets every button to inactive and then overrides only the selected one, so the earlier
     * highlight goes away without being tracked. For example, selecting Calendar after SkinChart
     * sets all five to their default icons, then Calendar to ico2_active.
     */
    public void refreshIcons() {
        for (NaviTab tab : buttons.keySet()) {
            buttons.get(tab).setImageResource(inactiveIcons.get(tab));
        }
        if (selectedTab != null) {
            buttons.get(selectedTab).setImageResource(activeIcons.get(selectedTab));
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails at attach time, so listener is non-null whenever a click can arrive.
        if (!(context instanceof FooterNaviListener)) {
            throw new UnsupportedOperationException("FooterNaviFragmentListener is not Implements.");
        }
        this.listener = (FooterNaviListener)context;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // put replaces the same five keys, so the maps keep five entries however often the view is
        // recreated.
        inactiveIcons.put(NaviTab.SkinChart, R.drawable.ico1_default);
        inactiveIcons.put(NaviTab.Calendar, R.drawable.ico2_default);
        inactiveIcons.put(NaviTab.DiaryInput, R.drawable.bt_default_input);
        inactiveIcons.put(NaviTab.SkinWeather, R.drawable.ico3_default);
        inactiveIcons.put(NaviTab.CurelInfo, R.drawable.ico4_default);

        activeIcons.put(NaviTab.SkinChart, R.drawable.ico1_active);
        activeIcons.put(NaviTab.Calendar, R.drawable.ico2_active);
        activeIcons.put(NaviTab.DiaryInput, R.drawable.bt_hilight_input);
        activeIcons.put(NaviTab.SkinWeather, R.drawable.ico3_active);
        activeIcons.put(NaviTab.CurelInfo, R.drawable.ico4_active);

        return inflater.inflate(R.layout.fragment_footer, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // Each button is found by its layout id, and click handling later maps those same ids back
        // to tabs.
        buttons.put(NaviTab.SkinChart, (ImageButton)view.findViewById(R.id.btn_skin_chart));
        buttons.put(NaviTab.Calendar, (ImageButton)view.findViewById(R.id.btn_calendar));
        buttons.put(NaviTab.DiaryInput, (ImageButton)view.findViewById(R.id.btn_diary_input));
        buttons.put(NaviTab.SkinWeather, (ImageButton)view.findViewById(R.id.btn_skin_weather));
        buttons.put(NaviTab.CurelInfo, (ImageButton)view.findViewById(R.id.btn_curel_info));

        for (ImageButton button : buttons.values()) {
            button.setOnClickListener(clickListener);
        }
        // Applies any tab kept in selectedTab to the freshly created buttons.
        refreshIcons();
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A tap on the tab that is already selected is ignored, so the host is not told twice
            // for the same tab.
            if (selectedTab != null && v.getId() == buttons.get(selectedTab).getId()) return;

            NaviTab selectTab = null;
            // Turns the clicked view's id back into its tab; an id outside the five cases leaves
            // selectTab null.
            switch (v.getId()) {
                case R.id.btn_skin_chart:
                    selectTab = NaviTab.SkinChart;
                    break;
                case R.id.btn_calendar:
                    selectTab = NaviTab.Calendar;
                    break;
                case R.id.btn_diary_input:
                    selectTab = NaviTab.DiaryInput;
                    break;
                case R.id.btn_skin_weather:
                    selectTab = NaviTab.SkinWeather;
                    break;
                case R.id.btn_curel_info:
                    selectTab = NaviTab.CurelInfo;
                    break;
            }

            // 遷移先タブの設定
            FooterNaviFragment.this.setSelectedTab(selectTab);
            // 遷移開始
            listener.onTabSelected(selectTab);
        }
    };

    // タブの種類
    public enum NaviTab {
        SkinChart, // スキンチャート
        Calendar, // 日記の一覧
        DiaryInput, // 日記の作成
        SkinWeather, // スキン天気
        CurelInfo, // キュレルインフォ
    }
}
