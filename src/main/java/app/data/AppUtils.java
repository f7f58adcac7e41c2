/*
 * Static helpers shared by screens: date parsing and formatting, dp conversion, request parameter
 * maps, dialog display, the cached update date, JSON-to-Bundle conversion and diary label lookup.
 * Request maps build up in layers: baseParams adds client fields and paramsWithUser adds the
 * stored user id and token on top. Dialog helpers build a non-cancelable fragment with its
 * arguments in a Bundle, then add it through a fragment transaction. getLastUpdateDate reads a
 * file that CacheStore writes, and toBundle and toBundleList call each other to walk nested JSON.
 */
package app.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.diary.ui.ConfirmDialogFragment;
import app.diary.ui.MessageDialogFragment;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import jp.fentevia.curel.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppUtils {
    /**
     * Javaの型検査を無効にしてオブジェクトを型変換します。
     * @param o オブジェクト
     * @param <T> 型
     * @return キャスト後のオブジェクト
     */
    @SuppressWarnings("unchecked")
    public static <T> T castTo(Object o) {
        // The cast is unchecked, so a wrong type shows up as ClassCastException only where the
        // caller uses the returned value.
        return ((T) o);
    }

    /**
     * 指定された文字列を日付へ変換します。
     * @param text 文字列
     * @param format 日付フォーマット
     * @return 日付（解析に失敗した場合はnull）
     */
    public static Date parseDate(String text, String format) {
        try {
            // SimpleDateFormat holds mutable state, so one per call keeps concurrent callers
            // apart. The device locale governs month and day names here, while formatDate and
            // reformatDate write English. An invalid pattern throws IllegalArgumentException,
            // which is not caught.
            SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.getDefault());
            return sdf.parse(text);
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * DP値をピクセル値へ変換します。 DP値はここで指定した端末上でのDPI値を基準値(デフォルト: 160)とした密度でのサイズを表す値です。
     * @param context コンテキスト
     * @param dp DP値
     * @return ピクセル値
     */
    public static float dpToPx(Context context, float dp) {
        // densityDpi over DENSITY_DEFAULT (160) gives the scale: on a 480 dpi screen that is 3.0,
        // so 16 dp becomes 48 px. The float cast stops the division from truncating, so 240 dpi
        // gives 1.5 rather than 1.
        return dp * (((float) context.getResources().getDisplayMetrics().densityDpi) / DisplayMetrics.DENSITY_DEFAULT);
    }

    /**
     * 一般的な通信パラメータを設定します。
     * @param context コンテキスト
     * @return パラメータ設定
     */
    public static HashMap<String, String> baseParams(Context context) {
        HashMap<String, String> params = new HashMap<>();
        params.put("os", "1");
        // Read from the package manager on each call; "" when the lookup fails.
        params.put("appVersion", getAppVersion(context));

        return params;
    }

    public static String formatDate(Date date, String format) {
        // Output uses English names whatever the device locale.
        return new SimpleDateFormat(format, Locale.ENGLISH).format(date);
    }

    /**
     * APIで使用するパラメータを生成します。
     * @return APIでの使用パラメータ
     */
    public static HashMap<String, String> paramsWithUser(Context context) {
        HashMap<String, String> params = baseParams(context);

        Resources resources = context.getResources();
        // The preferences file name is a string resource found by name at run time; without a
        // resource "shared_preference_name", getIdentifier gives 0 and getString throws
        // Resources.NotFoundException.
        SharedPreferences sp = context.getSharedPreferences(resources.getString(resources.getIdentifier("shared_preference_name", "string", context.getPackageName())), Context.MODE_PRIVATE);
        // With nothing stored, userId is sent as "0" and token as "".
        params.put("userId", String.valueOf(sp.getInt("userId", 0)));
        params.put("token", sp.getString("token", ""));

        return params;
    }

    /**
     * アプリケーションのバージョンを返します。
     * @param context コンテキスト
     * @return バージョン番号
     */
    public static String getAppVersion(Context context) {
        PackageManager packageManager = context.getPackageManager();
        String packageName = context.getPackageName();
        String versionName = "";

        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        Log.d("version", versionName);

        return versionName;
    }

    public static void hideKeyboard(Context context, View view) {
        InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Flags 0 hides the keyboard even when the user opened it explicitly.
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static void showMessageDialog(AppCompatActivity activity, String title, String message, int buttonTitle, ConfirmDialogFragment.ConfirmListener listener) {
        ConfirmDialogFragment dialogFragment = newMessageDialog(title, message, buttonTitle, listener);
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.add(dialogFragment, null);
        // commitAllowingStateLoss lets the dialog be added after the activity saved its state,
        // where commit would throw IllegalStateException; a dialog added then is not restored
        // after recreation.
        fragmentTransaction.commitAllowingStateLoss();
    }

    public static void showMessageDialogInFragment(Fragment fragment, String title, String message, int buttonTitle, ConfirmDialogFragment.ConfirmListener listener) {
        ConfirmDialogFragment dialog = newMessageDialog(title, message, buttonTitle, listener);
        // Uses the manager that holds the fragment, not its child fragment manager.
        FragmentManager fragmentManager = fragment.getFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.add(dialog, null);
        transaction.commitAllowingStateLoss();
    }

    public static ConfirmDialogFragment newMessageDialog(String title, String message, int buttonTitle, ConfirmDialogFragment.ConfirmListener listener) {
        ConfirmDialogFragment dialogFragment = new ConfirmDialogFragment();
        // Back presses and taps outside do not dismiss it.
        dialogFragment.setCancelable(false);

        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("message", message);
        args.putInt("buttonLabel", buttonTitle);
        dialogFragment.setArguments(args);

        dialogFragment.addListener(listener);

        return dialogFragment;
    }

    public static int showDialog(AppCompatActivity activity, String message) {
        return showDialogWithTitle(activity, message, null);
    }

    public static int showDialogWithTitle(AppCompatActivity activity, String message, String title) {
        MessageDialogFragment.ConfirmListener listener = null;
        // The activity becomes the listener only when it implements
        // MessageDialogFragment.ConfirmListener; otherwise null is passed on.
        if (activity instanceof MessageDialogFragment.ConfirmListener) {
            listener = ((MessageDialogFragment.ConfirmListener) activity);
        }
        MessageDialogFragment messageDialogFragment = newConfirmDialog(title, message, listener);

        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.add(messageDialogFragment, null);
        fragmentTransaction.commitAllowingStateLoss();

        return messageDialogFragment.getId();
    }

    public static void showConfirmDialog(AppCompatActivity activity, String message, String title, MessageDialogFragment.ConfirmListener listener) {
        MessageDialogFragment messageDialogFragment = newConfirmDialog(title, message, listener);
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.add(messageDialogFragment, null);
        fragmentTransaction.commitAllowingStateLoss();
    }

    public static void showConfirmDialogInFragment(Fragment fragment, String message, String title, MessageDialogFragment.ConfirmListener listener) {
        MessageDialogFragment dialog = newConfirmDialog(title, message, listener);
        FragmentManager fragmentManager = fragment.getFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.add(dialog, null);
        transaction.commitAllowingStateLoss();
    }

    public static MessageDialogFragment newConfirmDialog(String title, String message, MessageDialogFragment.ConfirmListener listener) {
        MessageDialogFragment dialogFragment = new MessageDialogFragment();
        dialogFragment.setCancelable(false);

        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("message", message);
        dialogFragment.setArguments(args);

        dialogFragment.addConfirmListener(listener);

        return dialogFragment;
    }

    public static String getLastUpdateDate(Context context) {
        try {
            // A missing file gives IOException, logged at info level; bad JSON or a missing
            // "lastUpdateDateTime" gives JSONException, logged as an error; both end in "".
            String last = CacheStore.readCacheText(context, "established");
            JSONObject jsonResult = new JSONObject(last);
            return jsonResult.getString("lastUpdateDateTime");
        } catch (JSONException e) {
            Log.e(AppUtils.class.getName(), e.getMessage(), e);
        } catch (IOException e) {
            Log.i(AppUtils.class.getName(), e.getMessage(), e);
        }

        return "";
    }

    public static Bundle toBundle(JSONObject json) {
        Bundle bundle = new Bundle();
        // Nested objects become nested Bundles, arrays become lists of Bundles, and only Boolean,
        // String, Integer, Long and Double values are kept; other value types are dropped. For
        // {"a":1,"b":null,"c":{"d":true}} the result holds int a=1, string b=null and Bundle c
        // with boolean d=true.
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            String value = null;
            // A JSON null is stored as a null String, so the key still exists in the Bundle.
            if (!json.isNull(key)) {
                Object valueObject = json.opt(key);
                if (valueObject instanceof JSONObject) {
                    bundle.putBundle(key, toBundle((JSONObject) valueObject));
                } else if (valueObject instanceof JSONArray) {
                    bundle.putParcelableArrayList(key, toBundleList(((JSONArray) valueObject)));
                } else if (valueObject instanceof Boolean) {
                    bundle.putBoolean(key, ((Boolean) valueObject));
                } else if (valueObject instanceof String) {
                    value = ((String) valueObject);
                    bundle.putString(key, value);
                } else if (valueObject instanceof Integer) {
                    bundle.putInt(key, ((Integer) valueObject));
                } else if (valueObject instanceof Long) {
                    bundle.putLong(key, ((Long) valueObject));
                } else if (valueObject instanceof Double) {
                    bundle.putDouble(key, ((Double) valueObject));
                }
            } else {
                bundle.putString(key, value);
            }
        }

        return bundle;
    }

    public static ArrayList<Bundle> toBundleList(JSONArray array) {
        ArrayList<Bundle> bundleList = new ArrayList<>();
        for (int i = 0, length = array.length(); i < length; i++) {
            // Every element must be a JSON object: optJSONObject returns null otherwise, and
            // toBundle then calls keys() on null.
            bundleList.add(toBundle(array.optJSONObject(i)));
        }

        return bundleList;
    }

    public static String getWeekdayName(int weekday) {
        // Slot 0 is empty so 1 gives SUN and 7 gives SAT, the numbering of Calendar.DAY_OF_WEEK;
        // values outside 0 to 7 throw ArrayIndexOutOfBoundsException.
        String[] names = {
                "",
                "SUN",
                "MON",
                "TUE",
                "WED",
                "THU",
                "FRI",
                "SAT",
        };

        return names[weekday];
    }

    public static String reformatDate(String text, String from, String to) {
        // Parsing uses the device locale and output uses English; unparsable text returns ""
        // instead of null.
        Date date = parseDate(text, from);

        if (date == null) {
            return "";
        }

        return new SimpleDateFormat(to, Locale.ENGLISH).format(date);
    }

    public static String getDiaryItemTitle(Context context, String key) {
        int textId;
        // Each diary item answers to both its "...Code" key and its bare key; titles 01 to 12
        // follow the same item order as the arrays in PreferenceDefaults.
        if ("physiologyCode".equals(key) || "physiology".equals(key)) {
            textId = R.string.v_input_diary_item_title_01;
        } else if ("stressCode".equals(key) || "stress".equals(key)) {
            textId = R.string.v_input_diary_item_title_02;
        } else if ("alcoholCode".equals(key) || "alcohol".equals(key)) {
            textId = R.string.v_input_diary_item_title_03;
        } else if ("sleepCode".equals(key) || "sleep".equals(key)) {
            textId = R.string.v_input_diary_item_title_04;
        } else if ("defecationCode".equals(key) || "defecation".equals(key)) {
            textId = R.string.v_input_diary_item_title_05;
        } else if ("sportsCode".equals(key) || "sports".equals(key)) {
            textId = R.string.v_input_diary_item_title_06;
        } else if ("eatCode".equals(key) || "eat".equals(key)) {
            textId = R.string.v_input_diary_item_title_07;
        } else if ("skinStateCode".equals(key) || "skinState".equals(key)) {
            textId = R.string.v_input_diary_item_title_08;
        } else if ("skincareCode".equals(key) || "skincare".equals(key)) {
            textId = R.string.v_input_diary_item_title_09;
        } else if ("cosmeCode".equals(key) || "cosme".equals(key)) {
            textId = R.string.v_input_diary_item_title_10;
        } else if ("bodyConditionCode".equals(key) || "bodyCondition".equals(key)) {
            textId = R.string.v_input_diary_item_title_11;
        } else if ("sweatCode".equals(key) || "sweat".equals(key)) {
            textId = R.string.v_input_diary_item_title_12;
        } else if ("uv".equals(key)) {
            textId = R.string.text_weather_02;
        } else if ("roughSkin".equals(key)) {
            textId = R.string.text_weather_01;
        } else if ("pollen".equals(key)) {
            textId = R.string.text_weather_03;
        } else {
            // Unknown keys, null included, give "" without a resource lookup.
            return "";
        }

        return context.getString(textId);
    }
}
