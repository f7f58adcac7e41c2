/*
 * Lists the settings entries and opens the matching settings screen when one is tapped.
 * onViewCreated makes this fragment the click listener of all nine buttons. onClick maps the
 * tapped view id to an Intent and, where the target screen takes one, adds a Bundle under values
 * with a displayType. The advice, rough-skin and season-push buttons all open
 * FeedbackSettingsActivity and differ only in the displayType they pass.
 */
package app.diary.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import analytics.Analytics;

import java.util.Hashtable;

import jp.fentevia.curel.FeedbackSettingsActivity;
import jp.fentevia.curel.HelpActivity;
import jp.fentevia.curel.ModelChangeActivity;
import jp.fentevia.curel.R;
import jp.fentevia.curel.ReminderSettingsActivity;
import jp.fentevia.curel.SkinConditionsActivity;
import jp.fentevia.curel.UserInfoActivity;
import jp.fentevia.curel.WeatherAreaRegisterActivity;

/**
 * 設定画面のFragmentです。
 */
public class SettingsFragment extends BaseFragment
        implements View.OnClickListener{

    /**
     * コンストラクタ
     */
    public SettingsFragment() {
    }

    /**
     * Only delegates to the base class; nothing is taken from the context.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The table is sent empty, so the screen event carries only the tracking_settings name.
        Hashtable<String, String> dimensions = new Hashtable<>();
        // 画面トラッキング送信
        Analytics.trackScreen(getString(R.string.tracking_settings), dimensions);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             Bundle savedInstanceState) {

        // レイアウトを適用する。
        return inflater.inflate(R.layout.contents_settings, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // リスナーを設定
        view.findViewById(R.id.btn_settings_user_info).setOnClickListener(this);
        // Each button routes to the single onClick below, which tells them apart by view id.
        view.findViewById(R.id.btn_settings_skin_condition).setOnClickListener(this);
        view.findViewById(R.id.btn_settings_weather).setOnClickListener(this);
        view.findViewById(R.id.btn_settings_reminder).setOnClickListener(this);
        view.findViewById(R.id.btn_settings_fb_advice).setOnClickListener(this);
        view.findViewById(R.id.btn_settings_fb_rough_skin).setOnClickListener(this);
        view.findViewById(R.id.btn_settings_data_inheriting).setOnClickListener(this);
        view.findViewById(R.id.btn_settings_help).setOnClickListener(this);
        view.findViewById(R.id.btn_settings_season_push).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // A null view has no id to switch on, so nothing is started.
        if(v == null) {
            return;
        }

        // Every case assigns the Intent and default returns early, so startActivity is only
        // reached with a non-null Intent.
        Intent intent = null;
        // The reminder, data-inheriting and help cases never use this bundle and start their
        // screens with no extras.
        Bundle bundle = new Bundle();

        switch(v.getId()) {
            case R.id.btn_settings_user_info:
                // ユーザ情報を設定する
                intent = new Intent(getContext(), UserInfoActivity.class);
                // The enum constant travels as a Serializable under displayType inside the values
                // bundle.
                bundle.putSerializable("displayType", UserInfoActivity.DisplayType.Setting);
                intent.putExtra("values", bundle);
                break;
            case R.id.btn_settings_skin_condition:
                // 肌の状態を設定する
                intent = new Intent(getContext(), SkinConditionsActivity.class);
                // This case swaps in a fresh bundle; the one created above is left unused.
                bundle = new Bundle();
                bundle.putSerializable("displayType", SkinConditionsActivity.DisplayType.Setting);
                intent.putExtra("values", bundle);
                break;
            case R.id.btn_settings_weather:
                // 地域設定画面に遷移する
                intent = new Intent(getActivity(), WeatherAreaRegisterActivity.class);
                bundle.putSerializable("displayType", WeatherAreaRegisterActivity.ScreenType.Setting);
                intent.putExtra("values", bundle);
                break;
            case R.id.btn_settings_reminder:
                // リマインダー機能設定画面に遷移する
                intent = new Intent(getActivity(), ReminderSettingsActivity.class);
                break;
            case R.id.btn_settings_fb_advice:
                // アドバイス通知解除画面に遷移する
                intent = new Intent(getActivity(), FeedbackSettingsActivity.class);
                // The advice, rough-skin and season-push entries share FeedbackSettingsActivity;
                // only this constant selects which notification setting it shows.
                bundle.putSerializable("displayType", FeedbackSettingsActivity.DisplayType.Advice);
                intent.putExtra("values", bundle);
                break;
            case R.id.btn_settings_fb_rough_skin:
                // 肌荒れ通知解除画面に遷移する
                intent = new Intent(getActivity(), FeedbackSettingsActivity.class);
                bundle.putSerializable("displayType", FeedbackSettingsActivity.DisplayType.RoughSkin);
                intent.putExtra("values", bundle);
                break;
            case R.id.btn_settings_data_inheriting:
                /**
                 * データ引き継ぎ機能設定画面に遷移する
                 */
                intent = new Intent(getActivity(), ModelChangeActivity.class);
                break;
            case R.id.btn_settings_help:
                /**
                 * 使い方説明画面に遷移する
                 */
                intent = new Intent(getContext(), HelpActivity.class);
                break;
            case R.id.btn_settings_season_push:
                /**
                 * 季節の通知解除の設定画面に遷移する
                 */
                intent = new Intent(getActivity(), FeedbackSettingsActivity.class);
                bundle.putSerializable("displayType", FeedbackSettingsActivity.DisplayType.SeasonPush);
                intent.putExtra("values", bundle);
                break;
            default:
                // Ids not listed above start nothing.
                return;
        }
        // This is the one start point for all nine cases.
        startActivity(intent);
    }
}
