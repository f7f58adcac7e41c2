/*
 * Robolectric tests of the first-run flow and of the registration screens in Setting mode. The
 * main test walks every screen in order: tutorial, area registration through the prefecture and
 * area lists, profile, then skin conditions. It builds each next activity from the intent the
 * previous one started, then reads the saved user back from the server to check every answer.
 * Other tests cover starting with no answers, an already registered user, server refusals (old app
 * version and 403) and single-screen edge cases. Screens call the server off the main thread, so
 * tests wait through TestSupport.waitFor, and tearDown resets shared state between tests.
 */
package jp.fentevia.curel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import app.diary.chart.Attribute;
import app.diary.chart.Prefecture;
import app.diary.ui.MessageDialogFragment;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import server.StubServer;

/** First run: tutorial, area / profile / skin registration, the account on the server stand-in; Setting mode. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

    private Context context;

    @Before
    public void setUp() {
        // Every test here either calls the server or lets a screen call it, so the server is
        // started first.
        TestSupport.startServer();
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        // RegistrationFlow is held as a single shared instance; releasing it keeps one test's
        // answers out of the next test.
        RegistrationFlow.getInstance().release();
        // Only the old-version test sets this property, and clearing it after every test keeps the
        // other tests on the server's default.
        System.clearProperty(StubServer.MIN_APP_VERSION_PROPERTY);
    }

    @Test
    public void registrationRunCreatesTheUserWithTheAnswersAndOpensTheDiary() throws Exception {
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        // btn_start_with_registration leads into the registration screens, whereas btn_start in
        // other tests skips them.
        lastTutorialPage(start).findViewById(R.id.btn_start_with_registration).performClick();
        Intent registerIntent = nextStarted(WeatherAreaRegisterActivity.class);

        // 地域: 追加 -> 都道府県 -> 地域 -> 完了
        WeatherAreaRegisterActivity register = Robolectric.buildActivity(WeatherAreaRegisterActivity.class, registerIntent).setup().get();
        // Robolectric does not launch started activities by itself, so each next screen is built
        // from the intent that nextStarted takes off the queue.
        register.findViewById(R.id.btn_add_area).performClick();
        PrefecturesActivity prefectures = Robolectric.buildActivity(PrefecturesActivity.class, nextStarted(PrefecturesActivity.class)).setup().get();
        ListView prefectureList = prefectures.findViewById(R.id.listViewPrefectures);
        // The lists are filled from the server asynchronously, so the test waits until the adapter
        // has rows.
        TestSupport.waitFor(() -> prefectureList.getAdapter().getCount() > 0);
        clickRow(prefectureList, "東京都");
        AreasActivity areas = Robolectric.buildActivity(AreasActivity.class, nextStarted(AreasActivity.class)).setup().get();
        ListView areaList = areas.findViewById(R.id.listViewAreas);
        TestSupport.waitFor(() -> areaList.getAdapter().getCount() > 0);
        clickRow(areaList, "八王子");
        // Completing the areas screen starts a fresh WeatherAreaRegisterActivity that carries the
        // selection, and the rebuilt screen lists exactly one area.
        shadowOf(areas).clickMenuItem(R.id.menu_complete);
        register = Robolectric.buildActivity(WeatherAreaRegisterActivity.class, nextStarted(WeatherAreaRegisterActivity.class)).setup().get();
        assertEquals(1, ((ListView) register.findViewById(R.id.listViewSelectedAreas)).getAdapter().getCount());
        register.findViewById(R.id.btn_complete).performClick();

        // プロフィール
        UserInfoActivity userInfo = Robolectric.buildActivity(UserInfoActivity.class, nextStarted(UserInfoActivity.class)).setup().get();
        ((Spinner) userInfo.findViewById(R.id.spinner_gender)).setSelection(1);
        // The birthday field opens a DatePickerDialog, which becomes the latest dialog.
        userInfo.findViewById(R.id.text_birthday).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months are zero-based, so month 4 is May, which is why the saved birthday
        // reads "1990/05/15".
        picker.updateDate(1990, 4, 15);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The product checkboxes are direct children of this layout; checking the first and third
        // is saved as "1,3" below.
        ViewGroup products = userInfo.findViewById(R.id.layout_products);
        ((CheckBox) products.getChildAt(0)).setChecked(true);
        ((CheckBox) products.getChildAt(2)).setChecked(true);
        userInfo.findViewById(R.id.btn_complete).performClick();

        // 肌の状態 -> ユーザ作成
        SkinConditionsActivity skin = Robolectric.buildActivity(SkinConditionsActivity.class, nextStarted(SkinConditionsActivity.class)).setup().get();
        ((Spinner) skin.findViewById(R.id.spinner_face)).setSelection(1);
        ((Spinner) skin.findViewById(R.id.spinner_body)).setSelection(2);
        ((Spinner) skin.findViewById(R.id.spinner_scalp)).setSelection(3);
        skin.findViewById(R.id.btn_complete).performClick();
        // Completing the skin screen creates the user on the server, and the screen finishes only
        // after that call returns.
        TestSupport.waitFor(skin::isFinishing);

        Intent diary = nextStarted(InputDiaryActivity.class);
        // The diary screen receives the id of the screen that led to it; the test expects 8 here.
        assertEquals(8, diary.getBundleExtra("values").getInt("prevActivityId"));
        assertTrue(preferences().contains("token"));
        JSONObject stored = TestSupport.post(R.string.endpoint_user_setting);
        // The server stores the chosen area as areaId 1302.
        assertEquals(1302, stored.getJSONArray("areas").getJSONObject(0).getInt("areaId"));
        // Spinner positions are saved as codes of the same number: gender 1, and face, body and
        // scalp 1, 2 and 3.
        assertEquals(1, stored.getInt("genderCode"));
        assertEquals("1990/05/15", stored.getString("birthday"));
        assertEquals("1,3", stored.getString("useCurelProductKindCodes"));
        assertEquals(1, stored.getInt("faceSkinSensitiveCode"));
        assertEquals(2, stored.getInt("bodySkinSensitiveCode"));
        assertEquals(3, stored.getInt("scalpSkinSensitiveCode"));

        // 登録を終えた画面は順に閉じる
        shadowOf(userInfo).receiveResult(new Intent(userInfo, SkinConditionsActivity.class), Activity.RESULT_OK, null);
        // A RESULT_OK from the skin screen makes the profile screen finish too, so the finished
        // registration screens close one after another.
        assertTrue(userInfo.isFinishing());
    }

    @Test
    public void startWithoutRegistrationCreatesAnAccountWithNoAnswers() throws Exception {
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        // btn_start skips the registration screens and creates the user at once.
        lastTutorialPage(start).findViewById(R.id.btn_start).performClick();
        TestSupport.waitFor(start::isFinishing);

        nextStarted(InputDiaryActivity.class);
        JSONObject stored = TestSupport.post(R.string.endpoint_user_setting);
        // A user created without answers comes back from the server with an empty area array and a
        // null gender.
        assertEquals(0, stored.getJSONArray("areas").length());
        assertTrue(stored.isNull("genderCode"));
    }

    @Test
    public void registeredUserGoesStraightToTheMainScreen() {
        // Any stored userId is treated as registered, so the start screen goes straight to
        // MainActivity.
        preferences().edit().putInt("userId", 3).commit();
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        nextStarted(MainActivity.class);
        assertTrue(start.isFinishing());
    }

    @Test
    public void userCreateOnAnOldAppVersionAsksForTheUpdate() {
        // With the minimum version property set to 999, the server refuses user creation with the
        // version error.
        System.setProperty(StubServer.MIN_APP_VERSION_PROPERTY, "999");
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        lastTutorialPage(start).findViewById(R.id.btn_start).performClick();
        // dialogMessage returns null until the error dialog's fragment has been added.
        TestSupport.waitFor(() -> dialogMessage(start) != null);

        assertEquals(context.getString(R.string.err_msg_app_version_error), dialogMessage(start));
        // No userId is saved, and the start screen stays open behind the update message.
        assertFalse(preferences().contains("userId"));
        assertFalse(start.isFinishing());
    }

    @Test
    public void userCreateRefusedWith403ClearsThePreferencesAndRestarts() throws Exception {
        // the stand-in refuses no new user: for this test another server answers 403 on its port
        StubServer.get().stop();
        // The refusing server binds the same host and port, so the app's configured URL reaches
        // it; backlog 0 leaves the queue size to the system.
        HttpServer refusing = HttpServer.create(new InetSocketAddress(StubServer.HOST, StubServer.PORT), 0);
        // Every path answers 403 with a JSON error body whose errorCode is null.
        refusing.createContext("/", exchange -> {
            byte[] body = "{\"status\":\"error\",\"errorCode\":null}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(403, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        refusing.start();
        try {
            // This value is seeded only to prove that the 403 path wipes the preference file.
            preferences().edit().putString("makeUserDt", "2020/01/01").commit();
            StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
            lastTutorialPage(start).findViewById(R.id.btn_start).performClick();
            TestSupport.waitFor(() -> dialogMessage(start) != null);

            assertEquals(context.getString(R.string.err_msg_access_token_error), dialogMessage(start));
            assertFalse(preferences().contains("makeUserDt"));
            // Presses the positive button of each message dialog on the start screen, which
            // triggers the restart checked below.
            for (Fragment fragment : start.getSupportFragmentManager().getFragments()) {
                if (fragment instanceof MessageDialogFragment) {
                    ((AlertDialog) ((DialogFragment) fragment).getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
            // Closing the dialog starts StartActivity again and finishes the current one, so first
            // run begins anew.
            nextStarted(StartActivity.class);
            assertTrue(start.isFinishing());
        } finally {
            // stop(0) closes the port at once so the usual server can bind it again; restarting
            // that server lets later tests get normal answers.
            refusing.stop(0);
            TestSupport.startServer();
        }
    }

    @Test
    public void settingModeLoadsTheStoredAnswersAndSavesTheChange() throws Exception {
        // The user is created with face 3 and body 2, so the screen has stored answers to load.
        TestSupport.registerUser("faceSkinSensitiveCode", "3", "bodySkinSensitiveCode", "2");
        Intent intent = new Intent(context, SkinConditionsActivity.class);
        Bundle values = new Bundle();
        // In Setting mode the screen loads the saved answers instead of starting blank, and saving
        // updates the existing user.
        values.putSerializable("displayType", SkinConditionsActivity.DisplayType.Setting);
        intent.putExtra("values", values);
        SkinConditionsActivity skin = Robolectric.buildActivity(SkinConditionsActivity.class, intent).setup().get();
        Spinner face = skin.findViewById(R.id.spinner_face);
        // Spinner positions equal the codes here, so the face spinner reaching 3 shows the load
        // has finished before body is checked.
        TestSupport.waitFor(() -> face.getSelectedItemPosition() == 3);
        assertEquals(2, ((Spinner) skin.findViewById(R.id.spinner_body)).getSelectedItemPosition());

        ((Spinner) skin.findViewById(R.id.spinner_body)).setSelection(1);
        // Only body is changed, so the saved user keeps face 3 and takes body 1.
        skin.findViewById(R.id.btn_complete).performClick();
        TestSupport.waitFor(skin::isFinishing);

        JSONObject stored = TestSupport.post(R.string.endpoint_user_setting);
        assertEquals(3, stored.getInt("faceSkinSensitiveCode"));
        assertEquals(1, stored.getInt("bodySkinSensitiveCode"));
    }

    @Test
    public void areasCompleteWithNoAreaChosenSaysSo() {
        // A Prefecture with only its id set is enough for the areas screen to load that
        // prefecture's areas from the server.
        Prefecture tokyo = new Prefecture();
        tokyo.setPrefectureId(13);
        Intent intent = new Intent(context, AreasActivity.class);
        Bundle values = new Bundle();
        // These are the extras the first-run register screen passes, with an empty list of
        // selected areas.
        values.putSerializable("displayType", WeatherAreaRegisterActivity.ScreenType.InitialRegister);
        values.putSerializable("keySelectedAreaDataList", new ArrayList<Attribute>());
        values.putSerializable("keySelectedPrefecture", tokyo);
        intent.putExtra("values", values);
        AreasActivity areas = Robolectric.buildActivity(AreasActivity.class, intent).setup().get();
        ListView areaList = areas.findViewById(R.id.listViewAreas);
        TestSupport.waitFor(() -> areaList.getAdapter().getCount() > 0);

        shadowOf(areas).clickMenuItem(R.id.menu_complete);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(context.getString(R.string.err_msg_not_select_area), dialogMessage(areas));
        // The complete action shows the error and starts no next screen.
        assertNull(shadowOf(areas).getNextStartedActivity());
    }

    /** The last tutorial page (the one that shows the start buttons). */
    private static View lastTutorialPage(StartActivity start) {
        ViewPager pager = start.findViewById(R.id.tutorial_pager);
        // Passing false jumps without smooth scrolling, so no animation has to finish; the idle
        // lets the pager create the page's fragment.
        pager.setCurrentItem(pager.getAdapter().getCount() - 1, false);
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment fragment : start.getSupportFragmentManager().getFragments()) {
            View view = fragment.getView();
            // Pages are told apart by whether btn_start is visible, and the first fragment that
            // matches is returned.
            if (view != null && view.findViewById(R.id.btn_start).getVisibility() == View.VISIBLE) {
                return view;
            }
        }
        // Fails the test when no page shows the start buttons.
        throw new AssertionError("no last page");
    }

    private static void clickRow(ListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            // One helper serves both lists: prefecture rows hold Prefecture items, and area rows
            // hold Attribute items.
            String label = item instanceof Prefecture ? ((Prefecture) item).getPrefectureName() : ((Attribute) item).getValueName();
            if (name.equals(label)) {
                // Clicks with no view, using i as both position and id, so the list's item click
                // listener runs as for a tap.
                list.performItemClick(null, i, i);
                return;
            }
        }
        // Fails with the missing label when no row matches.
        throw new AssertionError("no row " + name);
    }

    /** The next activity started (by any screen), which must be of the given class. */
    private Intent nextStarted(Class<?> type) {
        // The application's queue collects intents from every activity, including screens built
        // earlier, and each call consumes one intent.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("nothing started, expected " + type.getSimpleName(), intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static String dialogMessage(BaseLoadActivity activity) {
        // Reads the "message" argument of the first MessageDialogFragment, so it works without
        // looking at the dialog's views.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof MessageDialogFragment) {
                return fragment.getArguments().getString("message");
            }
        }
        // Null means no message dialog yet, which the waits poll on.
        return null;
    }

    private SharedPreferences preferences() {
        return context.getSharedPreferences(context.getString(R.string.shared_preference_name), Context.MODE_PRIVATE);
    }
}
