/*
 * Shows skin-related weather for the user's registered areas: a detail card for weathers entry 0
 * or 1 and a row of up to six later days, with prev/next paging between areas and up to five
 * indicator dots. Data arrives through the WeatherListener callback onWeather, after a request
 * made with getMainActivity().loadWeather(). It is kept as a Bundle in weatherData, so
 * onSaveInstanceState can carry it across recreation and restoreState can redraw without
 * reloading. updateWeatherView draws the area header, indicators and weekly row for
 * currentAreaIndex, then drives the date radio so that onCheckedChanged fills the detail card.
 * onCheckedChanged always reads the area at currentAreaIndex, so the field must match the index
 * that was drawn.
 */
package app.diary.ui;

import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Hashtable;

import analytics.Analytics;
import app.data.AppUtils;
import jp.fentevia.curel.MainActivity;
import jp.fentevia.curel.R;
import jp.fentevia.curel.WeatherAreaRegisterActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SkinWeatherFragment extends BaseFragment
        implements View.OnClickListener, RadioGroup.OnCheckedChangeListener, MainActivity.WeatherListener {
    /**
     * Weather response converted by AppUtils.toBundle; its "areas" list holds per-area bundles
     * with "areaName", "amedasUrl" and a "weathers" list. Null until onWeather or restoreState
     * fills it.
     */
    Bundle weatherData;
    /**
     * Position in the "areas" list of the area on screen; prev and next change it by one, and it
     * is saved and restored with the instance state.
     */
    int currentAreaIndex;
    /**
     * Link for the area on screen, set in updateWeatherView and opened by the amedas button; while
     * it is null, that button does nothing.
     */
    private String amedasUrl;

    /**
     * Casts the host activity, so this fragment can only be hosted by MainActivity; loadWeather is
     * reached only through this cast.
     */
    private MainActivity getMainActivity() {
        return (MainActivity) getActivity();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Reset on each view creation; restoreState runs later from onViewCreated and overwrites
        // it from saved state when a saved value exists.
        currentAreaIndex = 0;
        return inflater.inflate(R.layout.contents_skin_weather, container, false);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 解析：肌と天気
        String label = getString(R.string.tracking_weather_top);
        Hashtable<String, String> extra = new Hashtable<>();
        // Records one analytics event with the localized screen label and an empty extras table on
        // every creation, including recreation after rotation.
        Analytics.track(label, extra);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // リスナーの設定
        view.findViewById(R.id.btn_prev).setOnClickListener(this);
        view.findViewById(R.id.btn_next).setOnClickListener(this);
        view.findViewById(R.id.btn_amedas).setOnClickListener(this);
        view.findViewById(R.id.btn_area_settings).setOnClickListener(this);
        RadioGroup radioGroup = view.findViewById(R.id.radio_group_date);
        radioGroup.setOnCheckedChangeListener(this);

        // With saved state, the stored bundle is redrawn and no new request is made; a first
        // creation always asks MainActivity to load weather, and the result comes back through
        // onWeather.
        if (savedInstanceState != null) {
            // 回転などのActivity再生成時
            restoreState(view, savedInstanceState);
        } else {
            getMainActivity().loadWeather();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // weatherData may still be null here; the key is written anyway, and restoreState treats a
        // present but null entry as a reason to reload.
        outState.putBundle("key_weather_data", weatherData);
        outState.putInt("key_current_area_index", currentAreaIndex);
    }

    private void restoreState(View parent, @NonNull Bundle bundle) {
        // If the key is absent, nothing is drawn and no load is started.
        if (bundle.containsKey("key_weather_data")) {
            weatherData = bundle.getBundle("key_weather_data");
            if (weatherData == null) {
                // リロード
                getMainActivity().loadWeather();
                return;
            }
            ArrayList<Bundle> weatherAreas = weatherData.getParcelableArrayList("areas");
            // No area list: only the not-registered card is shown, and the point card stays
            // hidden.
            if(weatherAreas == null) {
                // 天気エリアが登録されていない場合
                parent.findViewById(R.id.weather_area_not_exists).setVisibility(View.VISIBLE);
                return;
            }
            parent.findViewById(R.id.point_card).setVisibility(View.VISIBLE);
            if (bundle.containsKey("key_current_area_index")) {
                currentAreaIndex = bundle.getInt("key_current_area_index");
            }
            updateWeatherView(parent, currentAreaIndex);
        }
    }

    @Override
    public void onWeather(JSONObject data) throws JSONException {
        // getJSONArray throws JSONException when "areas" is missing, before the view check, so the
        // exception reaches the caller.
        JSONArray areaArray = data.getJSONArray("areas");
        View view = getView();
        // A response that arrives after the view is gone is dropped, not stored.
        if (view == null) {
            return;
        }
        // Only a non-empty area list is stored and drawn; an empty one shows the not-registered
        // card instead.
        if (areaArray.length() > 0) {
            weatherData = AppUtils.toBundle(data);
            updateWeatherView(view, currentAreaIndex);
            view.findViewById(R.id.point_card).setVisibility(View.VISIBLE);
        } else {
            // 天気エリアが登録されていない場合
            view.findViewById(R.id.weather_area_not_exists).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Redraws everything tied to the area: arrows, name, link, indicators, the detail card via the
     * date radio, and the weekly row. Returns early with a log line when data is missing or
     * areaIndex is not below the area count, leaving the previous view in place.
     */
    private void updateWeatherView(View parent, int areaIndex) {
        if (weatherData == null) {
            Log.w("warn", "no averages WeatherData.");
            return;
        }
        ArrayList<Bundle> weatherAreas = weatherData.getParcelableArrayList("areas");
        if(weatherAreas == null) {
            Log.e("warn", "no area averages.");
            return;
        }
        int areaCount = weatherAreas.size();
        if (areaCount <= areaIndex) {
            Log.e("error", "weather averages out of index");
            return;
        }

        ImageButton btnPrev = parent.findViewById(R.id.btn_prev);
        ImageButton btnNext = parent.findViewById(R.id.btn_next);
        // With a single area, both arrows and the indicator row are hidden; otherwise prev hides
        // at index 0 and next at the last index. With three areas, index 0 shows only next, 1
        // shows both and 2 shows only prev.
        if (areaCount == 1) {
            // 1つしか地点登録をしていないとき
            btnPrev.setVisibility(View.GONE);
            btnNext.setVisibility(View.GONE);
            parent.findViewById(R.id.layout_indicator).setVisibility(View.GONE);
        } else {
            if (areaIndex == 0) {
                // 複数箇所あって、最初の場合
                btnPrev.setVisibility(View.GONE);
                btnNext.setVisibility(View.VISIBLE);
            } else {
                // 複数箇所あって、最初ではない場合
                btnPrev.setVisibility(View.VISIBLE);
                if (areaIndex == areaCount - 1) {
                    // 複数箇所あって、最後である場合
                    btnNext.setVisibility(View.GONE);
                } else {
                    // 複数箇所あって、真ん中である場合
                    btnNext.setVisibility(View.VISIBLE);
                }
            }
        }

        TextView txtAreaName = parent.findViewById(R.id.text_area_name);
        txtAreaName.setText(weatherAreas.get(areaIndex).getString("areaName"));
        amedasUrl = weatherAreas.get(areaIndex).getString("amedasUrl");

        Resources res = getResources();
        String pkgName = parent.getContext().getPackageName();
        // Five indicator views exist, found by the names view_indicator_1 to view_indicator_5.
        // Slot i+1 shows the stay image for the current area, the default image when an area
        // exists for it, and is hidden otherwise. With 3 areas at index 1, slot 2 is stay, slots 1
        // and 3 are default, and slots 4 and 5 are gone.
        for (int i = 0; i < 5; i++) {
            int id = res.getIdentifier("view_indicator_" + (i + 1), "id", pkgName);
            if (areaIndex == i) {
                // 選択中
                ((ImageView) parent.findViewById(id)).setImageResource(R.drawable.tu_indicator_stay);
            } else {
                if (i < areaCount) {
                    // 非選択表示
                    ((ImageView) parent.findViewById(id)).setImageResource(R.drawable.tu_indicator_default);
                } else {
                    // データがないときは非表示
                    parent.findViewById(id).setVisibility(View.GONE);
                }
            }
        }

        // 今日の天気を表示
        RadioGroup radioGroup = parent.findViewById(R.id.radio_group_date);
        // RadioGroup.check does not notify when the button is already checked, so onCheckedChanged
        // is called directly in that case to refresh the card for the new area.
        if (((RadioButton) parent.findViewById(R.id.radio_today)).isChecked()) {
            onCheckedChanged(radioGroup, R.id.radio_today);
        } else {
            radioGroup.check(R.id.radio_today);
        }

        // 7日間の天気
        ArrayList<Bundle> weathers = weatherAreas.get(areaIndex).getParcelableArrayList("weathers");
        if(weathers == null) return;
        // Entry 0 is today's weather and belongs to the detail card, so the weekly row starts at 1
        // and fills weekly_weather_1 to weekly_weather_6. Entries past index 6 are ignored, and
        // with fewer entries the later slots keep their old contents.
        for (int i = 1; i < weathers.size(); i++) {
            if (i > 6) {
                // 最大7日間まで
                break;
            }
            Bundle data = weathers.get(i);
            View root = parent.findViewById(res.getIdentifier("weekly_weather_" + i, "id", pkgName));
            String targetDate = data.getString("targetDate");
            ((TextView) root.findViewById(R.id.day)).setText(AppUtils.reformatDate(targetDate, "yyyy/MM/dd", "d"));
            TextView weekOfDayView = root.findViewById(R.id.week_of_day);
            // The weekday label is the "E" pattern upper-cased; the color checks match only when
            // that text equals the literals SUN or SAT.
            String weekOfDayText = AppUtils.reformatDate(targetDate, "yyyy/MM/dd", "E").toUpperCase();
            weekOfDayView.setText(weekOfDayText);
            if ("SUN".equals(weekOfDayText)) {
                weekOfDayView.setTextColor(ContextCompat.getColor(getContext(), R.color.colorSunday));
            } else if ("SAT".equals(weekOfDayText)) {
                weekOfDayView.setTextColor(ContextCompat.getColor(getContext(), R.color.colorSaturday));
            }
            // A missing value shows the hyphen string; a present one is read with getInt.
            String maxDegrees = data.get("maxDegrees") == null ? getString(R.string.text_hyphen) : String.valueOf(data.getInt("maxDegrees"));
            ((TextView) root.findViewById(R.id.max_degrees)).setText(maxDegrees);
            String minDegrees = data.get("minDegrees") == null ? getString(R.string.text_hyphen) : String.valueOf(data.getInt("minDegrees"));
            ((TextView) root.findViewById(R.id.min_degrees)).setText(minDegrees);
            String humidity = data.get("humidity") == null ? getString(R.string.text_hyphen) : String.valueOf(data.getInt("humidity"));
            ((TextView) root.findViewById(R.id.humidity)).setText(humidity);
            // A missing or non-positive code uses the wi_0 image; otherwise the drawable is looked
            // up by a built name, so code 5 would look up wi_5_weather_small.
            int weatherCode = data.get("weatherCode") == null ? 0 : data.getInt("weatherCode");
            int wiId;
            ImageView imgWeather;
            if (weatherCode > 0) {
                String weatherImageName = "wi_" + weatherCode + "_weather_small";
                wiId = res.getIdentifier(weatherImageName, "drawable", pkgName);
                imgWeather = root.findViewById(R.id.weather_image);
            } else {
                imgWeather = root.findViewById(R.id.weather_image);
                wiId = R.drawable.wi_0_weather_small;
            }
            imgWeather.setImageResource(wiId);
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
        View view = getView();
        if (view == null) {
            return;
        }
        if (weatherData == null) {
            return;
        }
        Resources res = getResources();
        String pkgName = view.getContext().getPackageName();
        int dateIndex;
        if (checkedId == R.id.radio_today) {
            dateIndex = 0;
        } else {
            dateIndex = 1;
        }

        ArrayList<Bundle> weatherAreas = weatherData.getParcelableArrayList("areas");
        if(weatherAreas == null) return;
        ArrayList<Bundle> weathers = weatherAreas.get(currentAreaIndex).getParcelableArrayList("weathers");
        // With only one weather entry, picking the other date leaves the card showing its previous
        // contents.
        if(weathers == null || weathers.size() < dateIndex + 1) {
            return;
        }
        Bundle data = weathers.get(dateIndex);

        // 日付
        String targetDate = data.getString("targetDate");
        ((TextView) view.findViewById(R.id.text_date)).setText(AppUtils.reformatDate(targetDate, "yyyy/MM/dd", "MM/dd"));

        // 曜日
        TextView weekOfDayView = view.findViewById(R.id.text_week_of_day);
        String weekOfDayText = AppUtils.reformatDate(targetDate, "yyyy/MM/dd", "E").toUpperCase();
        weekOfDayView.setText(weekOfDayText);
        // Weekdays get colorWeekDay explicitly, so a label that earlier showed a weekend date
        // loses the weekend color.
        if ("SUN".equals(weekOfDayText)) {
            weekOfDayView.setTextColor(ContextCompat.getColor(getContext(), R.color.colorSunday));
        } else if ("SAT".equals(weekOfDayText)) {
            weekOfDayView.setTextColor(ContextCompat.getColor(getContext(), R.color.colorSaturday));
        } else {
            weekOfDayView.setTextColor(ContextCompat.getColor(getContext(), R.color.colorWeekDay));
        }

        // 天気イメージ
        int weatherCode = data.get("weatherCode") == null ? 0 : data.getInt("weatherCode");
        // Same naming rule as the weekly row, but with the large image set, for example
        // wi_5_weather_large for code 5.
        if (weatherCode > 0) {
            String weatherImageName = "wi_" + weatherCode + "_weather_large";
            int wiId = res.getIdentifier(weatherImageName, "drawable", pkgName);
            ((ImageView) view.findViewById(R.id.image_weather)).setImageResource(wiId);
       } else {
            ((ImageView) view.findViewById(R.id.image_weather)).setImageResource(R.drawable.wi_0_weather_large);
        }

        // 最高気温
        String maxDegrees = data.get("maxDegrees") == null ? getString(R.string.text_hyphen) : String.valueOf(data.getInt("maxDegrees"));
        ((TextView) view.findViewById(R.id.max_degrees)).setText(maxDegrees);

        // 最低気温
        String minDegrees = data.get("minDegrees") == null ? getString(R.string.text_hyphen) : String.valueOf(data.getInt("minDegrees"));
        ((TextView) view.findViewById(R.id.min_degrees)).setText(minDegrees);

        // 湿度
        String humidity = data.get("humidity") == null ? getString(R.string.text_hyphen) : String.valueOf(data.getInt("humidity"));
        ((TextView) view.findViewById(R.id.humidity)).setText(humidity);

        // 降水確率
        String rainyPercent = data.get("rainyPercent") == null ? getString(R.string.text_hyphen) : String.valueOf(data.getInt("rainyPercent"));
        ((TextView) view.findViewById(R.id.rainy_percent)).setText(rainyPercent);

        // UV
        int uvCode = data.get("uvCode") == null ? 0 : data.getInt("uvCode");
        // Each index item holds four images named image_index_1 to image_index_4. The first uvCode
        // of them show the active sun and the rest the dead one: code 2 lights icons 1 and 2, 0 or
        // a missing code lights none, and any code above 4 lights all four.
        View uvItem = view.findViewById(R.id.weather_index_item_1);
        TextView uvTextView = uvItem.findViewById(R.id.text_index);
        uvTextView.setText(getString(R.string.text_weather_02));
        for (int index = 1; index <= 4; index++) {
            int indexImage = res.getIdentifier("image_index_" + index, "id", pkgName);
            ImageView imageView = uvItem.findViewById(indexImage);
            imageView.setImageResource(index <= uvCode ? R.drawable.we_i_active_sun : R.drawable.we_i_dead_sun);
        }

        // 肌荒れ
        int roughSkinCode = data.get("roughSkinCode") == null ? 0 : data.getInt("roughSkinCode");
        // The second item uses the same four-icon scale for the rough-skin code.
        View roughSkinItem = view.findViewById(R.id.weather_index_item_2);
        TextView roughSkinTextView = roughSkinItem.findViewById(R.id.text_index);
        roughSkinTextView.setText(getString(R.string.text_weather_01));
        for (int index = 1; index <= 4; index++) {
            int indexImage = res.getIdentifier("image_index_" + index, "id", pkgName);
            ImageView imageView = roughSkinItem.findViewById(indexImage);
            imageView.setImageResource(index <= roughSkinCode ? R.drawable.we_i_active_th : R.drawable.we_i_dead_th);
        }

        // 花粉
        int pollenCode = data.get("pollenCode") == null ? 0 : data.getInt("pollenCode");
        // The third item uses the same four-icon scale for the pollen code.
        View pollenItem = view.findViewById(R.id.weather_index_item_3);
        TextView pollenTextView = pollenItem.findViewById(R.id.text_index);
        pollenTextView.setText(getString(R.string.text_weather_03));
        for (int index = 1; index <= 4; index++) {
            int indexImage = res.getIdentifier("image_index_" + index, "id", pkgName);
            ImageView imageView = pollenItem.findViewById(indexImage);
            imageView.setImageResource(index <= pollenCode ? R.drawable.we_i_active_ce : R.drawable.we_i_dead_ce);
        }
    }

    @Override
    public void onClick(View target) {
        if (target == null) {
            return;
        }
        Intent intent = null;
        switch (target.getId()) {
            case R.id.btn_prev:
                // The index stays in range only because updateWeatherView hides prev at index 0
                // and next at the last area.
                currentAreaIndex -= 1;
                updateWeatherView(getView(), currentAreaIndex);
                break;
            case R.id.btn_next:
                currentAreaIndex += 1;
                updateWeatherView(getView(), currentAreaIndex);
                break;
            case R.id.btn_amedas:
                if (amedasUrl != null) {
                    Uri uri = Uri.parse(amedasUrl);
                    intent = new Intent(Intent.ACTION_VIEW, uri);
                } else {
                    return;
                }
                break;
            case R.id.btn_area_settings:
                intent = new Intent(target.getContext(), WeatherAreaRegisterActivity.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("displayType", WeatherAreaRegisterActivity.ScreenType.SkinWeather);
                intent.putExtra("values", bundle);
                break;
            default:
                break;
        }
        if (intent != null) {
            startActivity(intent);
        }
    }
}
