/*
 * Renders one day's diary record as a card. The card shows the date and weekday, a face icon for
 * skin condition, four rough-skin marks filled up to the record's code, up to six factor icons
 * with titles, and the weather, area and temperatures. The record and its item toggles arrive
 * through setDiaryData, or in onViewCreated from saved state or arguments. onViewCreated binds the
 * view fields with bindViews and then draws them with refreshViews, which every later redraw
 * reuses. Factor icons come from a static name-to-icons map built on first use and shared by every
 * instance.
 */
package app.diary.ui;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.data.AppUtils;
import app.diary.chart.DailyRecord;
import app.diary.chart.ToggleSet;
import jp.fentevia.curel.InputDiaryActivity;
import jp.fentevia.curel.R;

public class DiaryOneDayFragment extends BaseFragment {

    /**
     * Null means no record, and refreshViews then hides the whole card. It is saved and restored
     * under the key "diaryData".
     */
    private DailyRecord diaryData = null;
    /**
     * Per-item flags that decide which factors get a slot. It must be non-null whenever diaryData
     * is, since refreshViews reads it without a check.
     */
    private ToggleSet diaryItemEnabled = null;

    private View rootView = null;
    private ImageButton detailButton = null;
    private TextView dateText = null;
    private TextView dayOfWeekText = null;
    private ImageView skinConditionImage = null;
    /**
     * These lists hold four and six views once bindViews has run, and refreshViews and
     * showExternalFactor index into them by slot.
     */
    private List<ImageView> roughSkinImages = new ArrayList<>();
    private List<ImageView> externalFactorImages = new ArrayList<>();
    private List<TextView> externalFactorTexts = new ArrayList<>();
    private TextView areaNameText = null;
    private TextView maxDegreesText = null;
    private TextView minDegreesText = null;
    private ImageView weatherImage = null;

    // 項目名ごとのアイコン一覧（初回使用時に生成）
    private static Map<String, List<Integer>> iconMapCache = null;

    /**
     * Reads diaryData when clicked, and refreshViews hides the button for future dates. The date
     * goes in a nested bundle under "values", with the int 16 under "prevActivityId". The
     * transition uses bottom_in for the new screen and not_move for this one.
     */
    private View.OnClickListener detailClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            //画面遷移
            Intent intent = new Intent(v.getContext(), InputDiaryActivity.class);
            // バンドル
            Bundle bundle = new Bundle();
            bundle.putString("diaryDate", diaryData.getTargetDate());
            bundle.putInt("prevActivityId", 16);
            intent.putExtra("values", bundle);
            getActivity().startActivity(intent);
            getActivity().overridePendingTransition(R.anim.bottom_in, R.anim.not_move);

        }
    };

    /**
     * Keys are the item names refreshViews passes to showExternalFactor. getFactorIcon reads each
     * list at indexes 0 to 3 in the order added here. The physiology list holds two icons, so only
     * codes 1 and 2 map inside it.
     */
    private Map<String, List<Integer>> buildIconMap() {
        Map<String, List<Integer>> iconMap = new HashMap<>();

        List<Integer> icons = new ArrayList<>();
        // 生理
        icons.add(R.drawable.tp_bt_default_ms1);
        icons.add(R.drawable.tp_bt_default_ms2);
        iconMap.put("physiologyCode", icons);

        // 精神ストレス
        icons = new ArrayList<>();
        icons.add(R.drawable.tp_bt_default_st1);
        icons.add(R.drawable.tp_bt_default_st2);
        icons.add(R.drawable.tp_bt_default_st3);
        icons.add(R.drawable.tp_bt_default_st4);
        iconMap.put("stressCode", icons);

        // アルコール
        icons = new ArrayList<>();
        icons.add(R.drawable.tp_bt_default_dr1);
        icons.add(R.drawable.tp_bt_default_dr2);
        icons.add(R.drawable.tp_bt_default_dr3);
        icons.add(R.drawable.tp_bt_default_dr4);
        iconMap.put("alcoholCode", icons);

        // 睡眠
        icons = new ArrayList<>();
        icons.add(R.drawable.tp_bt_default_sl1);
        icons.add(R.drawable.tp_bt_default_sl2);
        icons.add(R.drawable.tp_bt_default_sl3);
        icons.add(R.drawable.tp_bt_default_sl4);
        iconMap.put("sleepCode", icons);

        // 排便
        icons = new ArrayList<>();
        icons.add(R.drawable.tp_bt_default_ben1);
        icons.add(R.drawable.tp_bt_default_ben2);
        icons.add(R.drawable.tp_bt_default_ben3);
        icons.add(R.drawable.tp_bt_default_ben4);
        iconMap.put("defecationCode", icons);

        // 運動
        icons = new ArrayList<>();
        icons.add(R.drawable.tp_bt_default_sports1);
        icons.add(R.drawable.tp_bt_default_sports2);
        icons.add(R.drawable.tp_bt_default_sports3);
        icons.add(R.drawable.tp_bt_default_sports4);
        iconMap.put("sportsCode", icons);

        // 食生活
        icons = new ArrayList<>();
        icons.add(R.drawable.tp_bt_default_food1);
        icons.add(R.drawable.tp_bt_default_food2);
        icons.add(R.drawable.tp_bt_default_food3);
        icons.add(R.drawable.tp_bt_default_food4);
        iconMap.put("eatCode", icons);

        // 肌の状態*
        icons = new ArrayList<>();
        icons.add(R.drawable.tp_bt_default_s_state1);
        icons.add(R.drawable.tp_bt_default_s_state2);
        icons.add(R.drawable.tp_bt_default_s_state3);
        icons.add(R.drawable.tp_bt_default_s_state4);
        iconMap.put("skinStateCode", icons);

        // スキンケア*
        icons = new ArrayList<>();
        icons.add(R.drawable.tp_bt_default_skincare1);
        icons.add(R.drawable.tp_bt_default_skincare2);
        icons.add(R.drawable.tp_bt_default_skincare3);
        icons.add(R.drawable.tp_bt_default_skincare4);
        iconMap.put("skincareCode", icons);

        // 化粧品*
        icons = new ArrayList<>();
        icons.add(R.drawable.tp_bt_default_makeup1);
        icons.add(R.drawable.tp_bt_default_makeup2);
        icons.add(R.drawable.tp_bt_default_makeup3);
        icons.add(R.drawable.tp_bt_default_makeup4);
        iconMap.put("cosmeCode", icons);

        // 体調*
        icons = new ArrayList<>();
        icons.add(R.drawable.tp_bt_default_condition1);
        icons.add(R.drawable.tp_bt_default_condition2);
        icons.add(R.drawable.tp_bt_default_condition3);
        icons.add(R.drawable.tp_bt_default_condition4);
        iconMap.put("bodyConditionCode", icons);

        // 発汗*
        icons = new ArrayList<>();
        icons.add(R.drawable.tp_bt_default_sweat1);
        icons.add(R.drawable.tp_bt_default_sweat2);
        icons.add(R.drawable.tp_bt_default_sweat3);
        icons.add(R.drawable.tp_bt_default_sweat4);
        iconMap.put("sweatCode", icons);

        return iconMap;
    }

    /**
     * Maps a stored code to a list index: 1 to 0, 2 to 1, 4 to 2, and any other value to 3. For
     * "stressCode", code 4 gives tp_bt_default_st3 and code 3 gives tp_bt_default_st4. A null code
     * returns the setting icon without touching the map; otherwise itemName must be a key of the
     * map.
     */
    private int getFactorIcon(String itemName, Integer factorCode) {
        int id;
        if (factorCode == null) {
            id = R.drawable.tp_bt_setting;
        } else {
            List<Integer> icons = getIconMap().get(itemName);
            if (factorCode.intValue() == 4) {
                id = icons.get(2).intValue();
            } else if (factorCode.intValue() == 2) {
                id = icons.get(1).intValue();
            } else if (factorCode.intValue() == 1) {
                id = icons.get(0).intValue();
            } else {
                id = icons.get(3).intValue();
            }
        }
        return id;
    }

    /**
     * Builds the static map lazily on the first call, so later cards in any instance reuse the
     * same lists.
     */
    private Map<String, List<Integer>> getIconMap() {
        if (iconMapCache == null) {
            iconMapCache = buildIconMap();
        }
        return iconMapCache;
    }

    /**
     * Picks a face for the skin-condition code: 1 good, 2 normal, 4 bad, and any other value, such
     * as 3, the very-bad face. A null code shows the setting face.
     */
    private int getFaceIcon(Integer faceCode) {
        int id;
        if (faceCode == null) {
            id = R.drawable.tp_setting_face;
        } else {
            if (faceCode.intValue() == 1) {
                id = R.drawable.tp_goodface;
            } else if (faceCode.intValue() == 2) {
                id = R.drawable.tp_normalface;
            } else if (faceCode.intValue() == 4) {
                id = R.drawable.tp_badface;
            } else {
                id = R.drawable.tp_verybadface;
            }
        }
        return id;
    }

    /**
     * The add order fixes the slot indexes: rough_skin_1 is slot 0, and external_factor_1 is slot
     * 0 in both the image and the text lists. Those two lists must stay paired. They are emptied
     * first, so a view created again does not leave the old view's slots in front.
     */
    private void bindViews() {
        roughSkinImages.clear();
        externalFactorImages.clear();
        externalFactorTexts.clear();
        detailButton = rootView.findViewById(R.id.btn_diary_detail);
        dateText = rootView.findViewById(R.id.one_day_date);
        dayOfWeekText = rootView.findViewById(R.id.one_day_day_of_week);
        skinConditionImage = rootView.findViewById(R.id.skin_condition);
        roughSkinImages.add(rootView.findViewById(R.id.rough_skin_1));
        roughSkinImages.add(rootView.findViewById(R.id.rough_skin_2));
        roughSkinImages.add(rootView.findViewById(R.id.rough_skin_3));
        roughSkinImages.add(rootView.findViewById(R.id.rough_skin_4));
        externalFactorImages.add(rootView.findViewById(R.id.image_external_factor_1));
        externalFactorImages.add(rootView.findViewById(R.id.image_external_factor_2));
        externalFactorImages.add(rootView.findViewById(R.id.image_external_factor_3));
        externalFactorImages.add(rootView.findViewById(R.id.image_external_factor_4));
        externalFactorImages.add(rootView.findViewById(R.id.image_external_factor_5));
        externalFactorImages.add(rootView.findViewById(R.id.image_external_factor_6));
        externalFactorTexts.add(rootView.findViewById(R.id.text_external_factor_1));
        externalFactorTexts.add(rootView.findViewById(R.id.text_external_factor_2));
        externalFactorTexts.add(rootView.findViewById(R.id.text_external_factor_3));
        externalFactorTexts.add(rootView.findViewById(R.id.text_external_factor_4));
        externalFactorTexts.add(rootView.findViewById(R.id.text_external_factor_5));
        externalFactorTexts.add(rootView.findViewById(R.id.text_external_factor_6));
        areaNameText = rootView.findViewById(R.id.area_name);
        maxDegreesText = rootView.findViewById(R.id.max_degrees);
        minDegreesText = rootView.findViewById(R.id.min_degrees);
        weatherImage = rootView.findViewById(R.id.image_weather);

        // Attached here so each freshly inflated view gets the listener again.
        detailButton.setOnClickListener(detailClickListener);
    }

    /**
     * index must be a free slot from 0 to 5. Both the icon and the title are made visible, undoing
     * the hide that refreshViews applies to every slot first.
     */
    private void showExternalFactor(int index, String itemName, Integer factorCode) {
        int iconId = getFactorIcon(itemName, factorCode);
        String text = AppUtils.getDiaryItemTitle(getActivity(), itemName);
        externalFactorImages.get(index).setImageResource(iconId);
        externalFactorTexts.get(index).setText(text);

        externalFactorImages.get(index).setVisibility(View.VISIBLE);
        externalFactorTexts.get(index).setVisibility(View.VISIBLE);
    }

    /**
     * Resets every icon to unselected first, so a lower code after a higher one leaves no stale
     * marks, then selects the first min(code, 4) icons. Code 2 selects slots 0 and 1 and leaves 2
     * and 3 unselected; code 0 or below selects none, and null skips the loop. A code of 4 or more
     * reads index 3, so the list needs four entries.
     */
    private void setRoughSkinIcons(Integer factorCode, List<ImageView> iconList, int unselected, int selected) {

        for (ImageView image : iconList) {
            image.setImageResource(unselected);
        }

        if (factorCode != null) {
            for(int i = 1; i <= 4; i++) {
                if(factorCode.intValue() >= i) {
                    iconList.get(i -1).setImageResource(selected);
                }
            }
        }
    }

    /**
     * Redraws every bound view from diaryData and diaryItemEnabled, so bindViews must have run. A
     * null record makes the card invisible while it keeps its layout space, and no other field is
     * read.
     */
    private void refreshViews() {

        if (diaryData != null) {
            rootView.setVisibility(View.VISIBLE);
            if (!diaryData.isFutureDate()) {
                // 未来の日ではない
                detailButton.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE rather than GONE keeps the button's space in the layout.
                detailButton.setVisibility(View.INVISIBLE);
            }
            // Both texts come from the stored date in yyyy/MM/dd form, and the weekday text is
            // upper-cased after formatting.
            dateText.setText(AppUtils.reformatDate(diaryData.getTargetDate(), "yyyy/MM/dd", "MM/dd"));
            dayOfWeekText.setText(AppUtils.reformatDate(diaryData.getTargetDate(), "yyyy/MM/dd", " (E)").toUpperCase());
            skinConditionImage.setImageResource(getFaceIcon(diaryData.getSkinConditionCode()));

            setRoughSkinIcons(diaryData.getRoughSkinCode(), roughSkinImages, R.drawable.tp_i_dead_th, R.drawable.tp_i_active_th);

            // Hides all six slots first, so slots left over when fewer items are enabled stay
            // empty instead of showing an earlier record's factors.
            for (ImageView image : externalFactorImages) {
                image.setVisibility(View.INVISIBLE);
            }
            for (TextView text : externalFactorTexts) {
                text.setVisibility(View.INVISIBLE);
            }

            // count is the next free slot. Enabled items claim slots in the fixed order below, and
            // the count < 6 guard drops any item beyond the sixth. With physiology, alcohol and
            // sweat enabled, they take slots 0, 1 and 2, and slots 3 to 5 stay hidden.
            int count = 0;
            if (diaryItemEnabled.isPhysiologyEnabled()) {
                showExternalFactor(count, "physiologyCode", diaryData.getPhysiologyCode());
                count++;
            }

            if (diaryItemEnabled.isStressEnabled() && count < 6) {
                showExternalFactor(count, "stressCode", diaryData.getStressCode());
                count++;
            }

            if (diaryItemEnabled.isAlcoholEnabled() && count < 6) {
                showExternalFactor(count, "alcoholCode", diaryData.getAlcoholCode());
                count++;
            }

            if (diaryItemEnabled.isSleepEnabled() && count < 6) {
                showExternalFactor(count, "sleepCode", diaryData.getSleepCode());
                count++;
            }

            if (diaryItemEnabled.isDefecationEnabled() && count < 6) {
                showExternalFactor(count, "defecationCode", diaryData.getDefecationCode());
                count++;
            }

            if (diaryItemEnabled.isSportsEnabled() && count < 6) {
                showExternalFactor(count, "sportsCode", diaryData.getSportsCode());
                count++;
            }

            if (diaryItemEnabled.isEatEnabled() && count < 6) {
                showExternalFactor(count, "eatCode", diaryData.getEatCode());
                count++;
            }

            if (diaryItemEnabled.isSkinStateEnabled() && count < 6) {
                showExternalFactor(count, "skinStateCode", diaryData.getSkinStateCode());
                count++;
            }

            if (diaryItemEnabled.isSkincareEnabled() && count < 6) {
                showExternalFactor(count, "skincareCode", diaryData.getSkincareCode());
                count++;
            }

            if (diaryItemEnabled.isCosmeEnabled() && count < 6) {
                showExternalFactor(count, "cosmeCode", diaryData.getCosmeCode());
                count++;
            }

            if (diaryItemEnabled.isBodyConditionEnabled() && count < 6) {
                showExternalFactor(count, "bodyConditionCode", diaryData.getBodyConditionCode());
                count++;
            }

            // This is the last item, so count is not advanced.
            if (diaryItemEnabled.isSweatEnabled() && count < 6) {
                showExternalFactor(count, "sweatCode", diaryData.getSweatCode());
            }

            // The drawable is looked up by name at runtime, so code 3 gives "wi_3_weather_small".
            // getIdentifier returns 0 when no drawable of that name exists. A null code shows the
            // wi_0 drawable.
            if (diaryData.getWeatherCode() != null) {
                Resources resources = getResources();
                String packageName = rootView.getContext().getPackageName();
                int id = resources.getIdentifier("wi_" + diaryData.getWeatherCode() + "_weather_small", "drawable", packageName);
                weatherImage.setImageResource(id);
            } else {
                weatherImage.setImageResource(R.drawable.wi_0_weather_small);
            }

            // A null area name and null temperatures fall back to string resources instead of
            // empty text.
            if (diaryData.getAreaName() != null) {
                areaNameText.setText((diaryData.getAreaName()));
            } else {
                areaNameText.setText(getString(R.string.text_weather_05));
            }

            if (diaryData.getMaxDegrees() != null) {
                maxDegreesText.setText(String.valueOf(diaryData.getMaxDegrees()));
            } else {
                maxDegreesText.setText(getString(R.string.text_hyphen));
            }

            if (diaryData.getMinDegrees() != null) {
                minDegreesText.setText(String.valueOf(diaryData.getMinDegrees()));
            } else {
                minDegreesText.setText(getString(R.string.text_hyphen));
            }


        } else {
            rootView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Stores both values and redraws at once, so it must be called after onViewCreated has bound
     * the views. These are also the values onSaveInstanceState keeps.
     */
    public void setDiaryData(DailyRecord diaryData, ToggleSet diaryItemEnabled) {
        this.diaryData = diaryData;
        this.diaryItemEnabled = diaryItemEnabled;

        refreshViews();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Only inflates the layout. Passing false leaves attaching the view to the fragment
        // manager, and binding waits for onViewCreated.
        rootView = inflater.inflate(R.layout.contents_diaty_list_one_day, container, false);
        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // 親クラスの onSaveInstanceState メソッドを呼び出す
        super.onSaveInstanceState(outState);

        // 保持する値を設定する
        outState.putSerializable("diaryData", diaryData);
        // These keys match the ones onViewCreated reads back, and on recreation it prefers this
        // state over the arguments.
        outState.putSerializable("diaryItemEnabledData", diaryItemEnabled);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // A recreated fragment reads its saved state back; otherwise arguments replace any fields
        // set earlier. Without either the fields keep their values, and a null record leaves the
        // card hidden.
        Bundle bundle = savedInstanceState != null ? savedInstanceState : getArguments();
        if (bundle != null) {
            diaryData = (DailyRecord) bundle.getSerializable("diaryData");
            diaryItemEnabled = (ToggleSet) bundle.getSerializable("diaryItemEnabledData");
        }
        // bindViews must come first, since refreshViews reads the fields it sets.
        bindViews();
        refreshViews();
    }

}
