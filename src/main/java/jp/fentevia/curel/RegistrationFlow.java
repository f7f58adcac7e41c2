/*
 * Runs a three-step first-time registration and then creates the user on the server. A single
 * instance listens on three named event channels. Each event from the area, user-info or
 * skin-conditions screen stores that step's data in a shared static RegistrationData and opens the
 * next screen. The last step flattens the collected data into request parameters and runs a loader
 * against the user-create endpoint. On a 200 response the user id and token are saved to
 * preferences, the diary input screen opens and release() unregisters the flow, so the next
 * getInstance() starts over with fresh data.
 */
package jp.fentevia.curel;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import app.diary.chart.ApiResult;
import app.diary.chart.Attribute;
import app.diary.chart.RegistrationData;
import app.diary.chart.SkinConditions;
import app.diary.chart.UserInfo;

import app.data.ApiLoader;
import app.data.AppUtils;
import app.data.LoadingDialog;

import app.diary.ui.MessageDialogFragment;

import event.WeatherViewManager;

import preference.PreferenceStore;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class RegistrationFlow implements WeatherViewManager.Listener {

  /**
   * Set lazily by getInstance() and cleared by release(), which is how a finished flow is
   * discarded.
   */
  private static RegistrationFlow instance;
  /**
   * Static, so it outlives release(); the constructor replaces it, so a new flow never sees an
   * earlier run's answers.
   */
  private static RegistrationData registrationData;

  /**
   * Set just before a loader starts and cleared in onLoadFinished, so repeated submits while a
   * request is pending are dropped.
   */
  private boolean loading = false;

  /**
   * Registers on the same three channels that release() removes; keep both lists in step or a
   * released flow keeps receiving events.
   */
  private RegistrationFlow() {
    WeatherViewManager.get("weatherView").addListener(this);
    WeatherViewManager.get("userInfoView").addListener(this);
    WeatherViewManager.get("skinConditionsView").addListener(this);
    registrationData = new RegistrationData();
  }

  /**
   * After release() has cleared instance, the next call builds a new flow, which registers again
   * and resets registrationData.
   */
  public static RegistrationFlow getInstance() {
    if (null == instance) {
      instance = new RegistrationFlow();
    }
    return instance;
  }

  @Override
  public void onEvent(Object sender, Object... data) {
    if (sender instanceof WeatherAreaRegisterActivity) {
      if (null == registrationData) registrationData = new RegistrationData();
      if (null != data && 0 < data.length) {
        List<Attribute> areaList = AppUtils.castTo(data[0]);
        registrationData.setAreas(areaList);
      } else {
        registrationData.setAreas(null);
      }

      // The next screen opens in InitialRegister mode, passed under "values" with request code 0;
      // the same pattern follows for the skin-conditions screen.
      FragmentActivity activity = (FragmentActivity) sender;
      Intent intent = new Intent(activity, UserInfoActivity.class);
      Bundle bundle = new Bundle();
      bundle.putSerializable("displayType", UserInfoActivity.DisplayType.InitialRegister);
      intent.putExtra("values", bundle);
      activity.startActivityForResult(intent, 0);
    } else if (sender instanceof UserInfoActivity) {
      if (null == registrationData) registrationData = new RegistrationData();
      if (null != data && 0 < data.length) {
        UserInfo userInfo = (UserInfo) data[0];
        registrationData.setUserInfo(userInfo);
      } else {
        registrationData.setUserInfo(null);
      }

      FragmentActivity activity = (FragmentActivity) sender;
      Intent intent = new Intent(activity, SkinConditionsActivity.class);
      Bundle bundle = new Bundle();
      bundle.putSerializable("displayType", SkinConditionsActivity.DisplayType.InitialRegister);
      intent.putExtra("values", bundle);
      activity.startActivityForResult(intent, 0);
    } else if (sender instanceof SkinConditionsActivity) {
      if (null == registrationData) registrationData = new RegistrationData();
      if (null != data && 0 < data.length) {
        SkinConditions skinConditions = (SkinConditions) data[0];
        registrationData.setSkinConditions(skinConditions);
      } else {
        registrationData.setSkinConditions(null);
      }

      // The last step starts the upload directly from the skin-conditions activity, which then
      // serves as the loader host and dialog owner.
      AppCompatActivity activity = (AppCompatActivity) sender;
      submitRegistration(activity);
    }
  }

  /**
   * Leaves registrationData in place; only the next constructor replaces it.
   */
  public void release() {
    WeatherViewManager.get("weatherView").removeListener(this);
    WeatherViewManager.get("userInfoView").removeListener(this);
    WeatherViewManager.get("skinConditionsView").removeListener(this);
    instance = null;
  }

  /**
   * Starts from AppUtils.baseParams and adds only the fields that are present, then hands the map
   * to the loader.
   */
  public void submitRegistration(AppCompatActivity activity) {
    HashMap<String, String> params = AppUtils.baseParams(activity);

    List<Attribute> areaList = registrationData.getAreas();
    UserInfo userInfo = registrationData.getUserInfo();
    SkinConditions skinConditions = registrationData.getSkinConditions();

    // Areas are numbered from 1 in list order. For two areas A and B this gives areaId1=A's id,
    // areaSortNo1=1, areaId2=B's id, areaSortNo2=2.
    if (null != areaList) {
      for (int i = 0; i < areaList.size(); i++) {
        params.put("areaId" + (i + 1), String.valueOf(areaList.get(i).getValueId()));
        params.put("areaSortNo" + (i + 1), String.valueOf(i + 1));
      }
    }

    if (null != userInfo) {
      // A gender code of zero or below is left out of the request.
      if (0 < userInfo.getGenderCode()) {
        params.put("genderCode", String.valueOf(userInfo.getGenderCode()));
      }
      // Both values are put without checks, so a null here becomes a null entry in the map.
      params.put("birthday", userInfo.getBirthday());
      params.put("useCurelProductKindCodes", userInfo.getUseCurelProductKindCodes());
    }

    if (null != skinConditions) {
      // Each sensitivity code is sent only when positive, so unset codes (0) are omitted one by
      // one.
      if (0 < skinConditions.getFaceSkinSensitiveCode()) {
        params.put("faceSkinSensitiveCode", String.valueOf(skinConditions.getFaceSkinSensitiveCode()));
      }
      if (0 < skinConditions.getBodySkinSensitiveCode()) {
        params.put("bodySkinSensitiveCode", String.valueOf(skinConditions.getBodySkinSensitiveCode()));
      }
      if (0 < skinConditions.getScalpSkinSensitiveCode()) {
        params.put("scalpSkinSensitiveCode", String.valueOf(skinConditions.getScalpSkinSensitiveCode()));
      }
    }

    // The activity must be set before the loader starts, because onCreateLoader uses it for the
    // dialog and the ApiLoader.
    UserCreateCallback loaderCallback = new UserCreateCallback(activity.getString(R.string.endpoint_user_create), BaseLoadActivity.DisplayMode.Dialog);
    loaderCallback.setActivity(activity);
    startUserCreateLoader(activity, params, loaderCallback);
  }

  private void startUserCreateLoader(AppCompatActivity activity, HashMap<String, String> params, UserCreateCallback loaderCallback) {
    // A second call while a request is pending returns without doing anything.
    if (loading) return;
    loading = true;

    Bundle args = new Bundle();
    args.putSerializable("params", params);
    // restartLoader with id 0 replaces any earlier loader of that id, so each submit sends the
    // current params. The map travels in the Bundle as a Serializable.
    activity.getSupportLoaderManager().restartLoader(0, args, loaderCallback);
  }

  /**
   * Loader callbacks for the user-create request. They share the activity given through
   * setActivity and clear the outer loading flag once a result arrives.
   */
  private class UserCreateCallback implements LoaderManager.LoaderCallbacks<ApiResult> {

    AppCompatActivity activity;

    private String url;
    /**
     * Created and shown in onCreateLoader, hidden in onLoadFinished.
     */
    private LoadingDialog progressDialog = null;

    public UserCreateCallback(String url, BaseLoadActivity.DisplayMode displayMode) {
      this.url = url;
    }

    /**
     * Posts to the main looper so the preference writes and activity navigation run on the UI
     * thread.
     */
    protected void saveUserAndProceed(final Loader<ApiResult> loader, final JSONObject json) {
      Handler handler = new Handler(Looper.getMainLooper());
      handler.post(new Runnable() {
        @Override
        public void run() {
          SharedPreferences preferences = activity.getSharedPreferences(
              activity.getString(R.string.shared_preference_name), Context.MODE_PRIVATE);
          SharedPreferences.Editor editor = preferences.edit();
          try {
            // If "token" is missing, UserID has already gone into PreferenceStore, while the
            // editor changes are never applied because the catch returns first.
            int userId = json.getInt("userId");
            String curelUserId = String.valueOf(userId);

            PreferenceStore.getInstance().putString("UserID", curelUserId);
            editor.putInt("userId", userId);
            editor.putString("token", json.getString("token"));
            editor.putBoolean("userIdSend", true);

            Date date = new Date(System.currentTimeMillis());
            // Records the creation day as zero-padded year/month/day separated by slashes, using
            // the device's default time zone.
            editor.putString("makeUserDt", new SimpleDateFormat("yyyy/MM/dd").format(date));
            editor.apply();
          } catch (JSONException e) {
            e.printStackTrace();
            AppUtils.showDialog(activity, activity.getString(R.string.err_msg_system_error));
            return;
          }

          if (null != activity) {
            activity.setResult(Activity.RESULT_OK);
            activity.finish();
          }

          // Opens the diary input screen with prevActivityId 8 in the "values" bundle.
          Intent intent = new Intent(activity.getApplication(),InputDiaryActivity.class);
          Bundle bundle = new Bundle();
          bundle.putInt("prevActivityId", 8);
          intent.putExtra("values", bundle);
          activity.startActivity(intent);

          activity.setResult(Activity.RESULT_OK);
          activity.finish();
          // Unregisters and clears the singleton, so later events from these screens no longer
          // reach this flow.
          RegistrationFlow.this.release();

        }
      });
    }

    @Override
    public Loader<ApiResult> onCreateLoader(int id, Bundle args) {
      progressDialog = new LoadingDialog(activity);
      progressDialog.show();
      @SuppressWarnings("unchecked")
      HashMap<String, String> params = (HashMap<String, String>) args.getSerializable("params");
      return new ApiLoader(activity, url, params);
    }

    @Override
    public void onLoadFinished(Loader<ApiResult> loader, ApiResult result) {
      if (null != progressDialog) progressDialog.hide();
      loading = false;
      if (null != result.getError()) {
        AppUtils.showDialog(activity, activity.getString(R.string.err_msg_communication_failure));
        return;
      }

      int statusCode = result.getData().getCode();

      // A 403 wipes every entry in the app's shared preferences, then returns to StartActivity
      // once the dialog is confirmed.
      if (403 == statusCode) {
        activity.getSharedPreferences(
            activity.getString(R.string.shared_preference_name),
            Context.MODE_PRIVATE).edit().
            clear().
            apply();
        AppUtils.showConfirmDialog(activity, activity.getString(R.string.err_msg_access_token_error), null, new MessageDialogFragment.ConfirmListener() {
          @Override
          public void onConfirmed(DialogFragment dialog) {
            Intent intent = new Intent(activity.getApplicationContext(), StartActivity.class);
            activity.startActivity(intent);
            activity.finish();
          }
        });
        return;
      } else if (426 == statusCode) {
        showAppUpdateRequired();
        return;
      }

      // For any other status the body is parsed as JSON. Only 200 saves the user; every other
      // status, and any parse failure, ends in the system-error dialog.
      String content = result.getData().getText();
      JSONObject json = null;
      try {
        json = new JSONObject(content);
        if (200 == statusCode) {
          saveUserAndProceed(loader, json);
        } else {
          String errorCode = json.getString("errorCode");
          if ("10102008".equals(errorCode) || "10102009".equals(errorCode)) {
            AppUtils.showDialog(activity, activity.getString(R.string.err_msg_system_error));
            return;
          }
          AppUtils.showDialog(activity, activity.getString(R.string.err_msg_system_error));
          return;
        }
      } catch (JSONException e) {
        AppUtils.showDialog(activity, activity.getString(R.string.err_msg_system_error));
        e.printStackTrace();
        return;
      }

    }

    @Override
    public void onLoaderReset(Loader<ApiResult> loader) {

    }

    /**
     * Must be called before the loader starts, because the callbacks dereference activity.
     */
    public void setActivity(AppCompatActivity activity) {
      this.activity = activity;
    }

    private void showAppUpdateRequired() {
      AppUtils.showConfirmDialog(activity, activity.getString(R.string.err_msg_app_version_error), null, new MessageDialogFragment.ConfirmListener() {
        @Override
        public void onConfirmed(DialogFragment dialog) {
          // The store link comes from a string resource and opens with ACTION_VIEW.
          Intent intent = new Intent(Intent.ACTION_VIEW);
          intent.setData(Uri.parse(activity.getString(R.string.google_play_market)));
          activity.startActivity(intent);
          // Show the dialog again so the app cannot be used without updating
          showAppUpdateRequired();
        }
      });
    }
  }
}
