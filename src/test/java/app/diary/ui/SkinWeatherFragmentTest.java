/*
 * Opens MainActivity straight on the skin weather tab by passing DisplayType.SkinWeather in the
 * intent's values bundle. It then compares the screen with the forecast that TestSupport.post
 * returns for the weather endpoint. One test registers a user with two areas and checks the point
 * card, UV icons, weekly rows, the today/tomorrow switch, the area arrows and the amedas link. The
 * other registers a user with no area and checks that the register panel shows and its button
 * starts WeatherAreaRegisterActivity. Each tap is followed by idling the main looper, so queued UI
 * work is done before views are read.
 */
package app.diary.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.data.AppUtils;

import jp.fentevia.curel.CurelApplication;
import jp.fentevia.curel.MainActivity;
import jp.fentevia.curel.R;
import jp.fentevia.curel.TestSupport;
import jp.fentevia.curel.WeatherAreaRegisterActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The skin weather tab: the stand-in's forecast for the user's areas, and the panel for a user without one. */
@RunWith(RobolectricTestRunner.class)
public class SkinWeatherFragmentTest {

    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences(context.getString(R.string.shared_preference_name), Context.MODE_PRIVATE)
                .edit().putInt("updateTutorialVersion", CurelApplication.sVersion).commit();
    }

    /**
     * The caller names the panel that must turn VISIBLE: the point card for a user with areas, the
     * register panel for one without. The wait ends once that panel is shown.
     */
    private MainActivity openWeather(final int shownPanel) {
        Intent intent = new Intent(context, MainActivity.class);
        Bundle values = new Bundle();
        values.putSerializable("displayType", MainActivity.DisplayType.SkinWeather);
        intent.putExtra("values", values);
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        TestSupport.waitFor(() -> activity.findViewById(shownPanel).getVisibility() == View.VISIBLE);
        return activity;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static void tap(MainActivity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Gives the drawable resource id Robolectric recorded for the ImageView's image, so icons are
     * compared by resource id rather than by bitmap.
     */
    private static int icon(View parent, int id) {
        return shadowOf(((ImageView) parent.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void weatherTabShowsTheAreasForecastAndMovesBetweenAreas() throws Exception {
        TestSupport.registerUser("areaId1", "1301", "areaSortNo1", "1", "areaId2", "101", "areaSortNo2", "2");
        // Expected values are read from this response rather than written in, so the test follows
        // whatever forecast the endpoint returns; weathers 0 is today and 1 is tomorrow, as the
        // date checks show.
        JSONObject tokyo = TestSupport.post(R.string.endpoint_weather).getJSONArray("areas").getJSONObject(0);
        JSONObject today = tokyo.getJSONArray("weathers").getJSONObject(0);
        JSONObject tomorrow = tokyo.getJSONArray("weathers").getJSONObject(1);
        MainActivity activity = openWeather(R.id.point_card);

        assertEquals("東京", text(activity.findViewById(R.id.point_card), R.id.text_area_name));
        assertEquals(AppUtils.reformatDate(today.getString("targetDate"), "yyyy/MM/dd", "MM/dd"),
                text(activity.findViewById(R.id.point_card), R.id.text_date));
        assertEquals(String.valueOf(today.getInt("maxDegrees")), text(activity.findViewById(R.id.point_card), R.id.max_degrees));
        // UV code N lights the first N of the four icons
        View uv = activity.findViewById(R.id.weather_index_item_1);
        int uvCode = today.getInt("uvCode");
        // Icon 1 is asserted active without a condition, so this test takes the UV code to be at
        // least 1. Icon 4 is active only from code 4, so code 2 would give a dead fourth icon.
        assertEquals(R.drawable.we_i_active_sun, icon(uv, R.id.image_index_1));
        assertEquals(uvCode >= 4 ? R.drawable.we_i_active_sun : R.drawable.we_i_dead_sun, icon(uv, R.id.image_index_4));
        View row = activity.findViewById(R.id.weekly_weather_1);
        // Weekly row 1 holds tomorrow, not today, and its day label uses format d with no leading
        // zero, so 2024/03/06 reads 6.
        assertEquals(AppUtils.reformatDate(tomorrow.getString("targetDate"), "yyyy/MM/dd", "d"), text(row, R.id.day));
        assertEquals(String.valueOf(tomorrow.getInt("humidity")), text(row, R.id.humidity));
        // Row 6 being VISIBLE means the forecast fills at least six weekly rows.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.weekly_weather_6).getVisibility());

        tap(activity, R.id.radio_tomorrow);
        assertEquals(AppUtils.reformatDate(tomorrow.getString("targetDate"), "yyyy/MM/dd", "MM/dd"),
                text(activity.findViewById(R.id.point_card), R.id.text_date));

        // With two areas the first hides its prev arrow and the second its next arrow, both GONE
        // rather than INVISIBLE; indicator 3 is GONE because only two areas are registered.
        assertEquals(View.GONE, activity.findViewById(R.id.btn_prev).getVisibility());
        tap(activity, R.id.btn_next);
        assertEquals("札幌", text(activity.findViewById(R.id.point_card), R.id.text_area_name));
        assertEquals(View.GONE, activity.findViewById(R.id.btn_next).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.view_indicator_3).getVisibility());
        tap(activity, R.id.btn_prev);
        assertEquals("東京", text(activity.findViewById(R.id.point_card), R.id.text_area_name));

        // The amedas button starts an ACTION_VIEW intent whose data is the first area's amedasUrl
        // from the forecast.
        tap(activity, R.id.btn_amedas);
        Intent amedas = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, amedas.getAction());
        assertEquals(tokyo.getString("amedasUrl"), amedas.getDataString());
    }

    @Test
    public void userWithoutAreaGetsTheRegisterPanel() throws Exception {
        // No area pairs are passed, so the wait is on the weather_area_not_exists panel and the
        // point card must be GONE.
        TestSupport.registerUser();
        MainActivity activity = openWeather(R.id.weather_area_not_exists);
        assertEquals(View.GONE, activity.findViewById(R.id.point_card).getVisibility());

        tap(activity, R.id.btn_area_settings);
        Intent register = shadowOf(activity).getNextStartedActivity();
        assertEquals(WeatherAreaRegisterActivity.class.getName(), register.getComponent().getClassName());
        // The register screen learns through displayType in its values bundle that it was opened
        // from the skin weather tab.
        assertEquals(WeatherAreaRegisterActivity.ScreenType.SkinWeather,
                register.getBundleExtra("values").getSerializable("displayType"));
    }
}
