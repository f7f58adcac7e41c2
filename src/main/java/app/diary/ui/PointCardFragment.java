/*
 * Shows the user's point card: stage, total points, points left to the next present and a progress
 * picture, plus buttons that open the present-application, point-history and present-details
 * screens. onViewCreated wires the buttons and calls MainActivity.loadPoints. The PointListener
 * callback onPoints takes a points JSON object, stores its values, the two URLs and the history in
 * shared preferences, and then updates the views. onClick reads the URLs back from the same
 * preference file, so until onPoints has stored them the present screens get empty strings.
 */
package app.diary.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import analytics.Analytics;
import image.ImageLoader;

import java.util.Hashtable;

import jp.fentevia.curel.AboutPresentActivity;
import jp.fentevia.curel.ApplyPresentActivity;
import jp.fentevia.curel.MainActivity;
import jp.fentevia.curel.PointHistoryActivity;
import jp.fentevia.curel.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * ポイントカード画面のFragmentです。
 */
public class PointCardFragment extends BaseFragment
        implements View.OnClickListener, MainActivity.PointListener {

    /** ステージと進捗率の表示画像  */
    ImageView pointImage;

    /**
     * コンストラクタ
     */
    public PointCardFragment() {
    }

    /**
     * This casts the host activity, so the fragment must be hosted by MainActivity; any other host
     * causes a ClassCastException at the first call.
     */
    private MainActivity getMainActivity() {
        return (MainActivity) getActivity();
    }

    /**
     * API通信完了時に呼ばれる.
     *
     * @param pointsResult APIリクエストの応答JSONデータ
     * @throws JSONException JSONの解析に失敗した場合に投げられる
     */
    @Override
    public void onPoints(JSONObject pointsResult) throws JSONException {
        // データを設定する
        SharedPreferences sharedPref;
        // The values are written to the private preference file named by shared_preference_name,
        // which is the same file onClick reads.
        sharedPref = getMainActivity().getSharedPreferences(getString(R.string.shared_preference_name), Context.MODE_PRIVATE);
        SharedPreferences.Editor sharedPrefEditor = sharedPref.edit();

        // Every getInt, getString and getJSONArray below throws JSONException if its key is
        // missing or has the wrong type. Because apply only runs after all of these reads, a bad
        // response leaves both the stored values and the views unchanged.
        int level = pointsResult.getInt("currentLevel");
        sharedPrefEditor.putInt("currentLevel", level);
        int totalPoint = pointsResult.getInt("totalPoint");
        sharedPrefEditor.putInt("totalPoint", totalPoint);
        int remainingPoint = pointsResult.getInt("remainingPoint");
        sharedPrefEditor.putInt("remainingPoint", remainingPoint);
        int percentage = pointsResult.getInt("progressRate");
        sharedPrefEditor.putInt("progressRate", percentage);

        // URLを保持する。
        final String pointListURL = pointsResult.getString("pointListURL");
        sharedPrefEditor.putString("pointListURL", pointListURL);
        final String pointApplicationURL = pointsResult.getString("pointApplicationURL");
        sharedPrefEditor.putString("pointApplicationURL", pointApplicationURL);

        JSONArray pointHistories = pointsResult.getJSONArray("pointHistories");

        // ポイントの履歴をSharedPreferenceに保存
        JSONObject pointHistoryJSON = new JSONObject();
        // The history array is wrapped in an object under the same key and stored as a single JSON
        // string; for example, [{...}] is saved as {"pointHistories":[{...}]}.
        pointHistoryJSON.putOpt("pointHistories", pointHistories);
        sharedPrefEditor.putString("pointHistories", pointHistoryJSON.toString());

        // apply makes the values visible at once to later reads of these preferences and writes
        // them to disk in the background.
        sharedPrefEditor.apply();

        // 表示を更新する
        String nowStage = "STAGE " + String.valueOf(level);
        ((TextView) getView().findViewById(R.id.now_stage)).setText(nowStage);
        // The total is shown as a bare number, while the stage is shown with a "STAGE " prefix.
        String nowPoint = String.valueOf(totalPoint);
        ((TextView) getView().findViewById(R.id.now_point)).setText(nowPoint);
        // The remaining points go into a two-line message that ends with "pt"; for example, 30
        // gives the number 30 on the second line.
        String remainedPoint = "次回のプレゼントまで\nあと" + String.valueOf(remainingPoint) + "pt";
        ((TextView) getView().findViewById(R.id.remaining_point)).setText(remainedPoint);
        // 特典を受け取れない場合は、プレゼントを受け取るボタンを非表示にする。
        if(level > 1){
            // Stage 2 or above shows the enabled present button, and stage 1 or below shows the
            // disabled one. Only the enabled button gets a click listener in onViewCreated.
            getView().findViewById(R.id.btn_point_present_enable).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.btn_point_present_disable).setVisibility(View.GONE);
        }else{
            getView().findViewById(R.id.btn_point_present_enable).setVisibility(View.GONE);
            getView().findViewById(R.id.btn_point_present_disable).setVisibility(View.VISIBLE);
        }

        // 進捗率に応じた画像を表示する。
        ImageLoader imageLoader = ImageLoader.getInstance();
        String pngSrc;
        // The progress rate picks one of five asset images in 20-point steps: 0–20 gives image 1,
        // 21–40 image 2, 41–60 image 3, 61–80 image 4, and anything above 80 image 5. For example,
        // 55 gives image 3 and 81 gives image 5, and a negative rate falls into the first step.
        if (percentage <= 20) {
            pngSrc = "assets://" + "apng/" + "pt_progress_1.png";
        } else if (percentage > 20 && percentage <= 40) {
            pngSrc = "assets://" + "apng/" + "pt_progress_2.png";
        } else if (percentage > 40 && percentage <= 60) {
            pngSrc = "assets://" + "apng/" + "pt_progress_3.png";
        } else if (percentage > 60 && percentage <= 80) {
            pngSrc = "assets://" + "apng/" + "pt_progress_4.png";
        } else {
            pngSrc = "assets://" + "apng/" + "pt_progress_5.png";
        }
        ImageLoader.DisplayOptions options = new ImageLoader.DisplayOptions(2, true, true);
        // The chosen asset is loaded into pointImage, whose size was fixed in onCreateView.
        imageLoader.displayImage(pngSrc, pointImage, options);

    }

    /**
     * ボタン押下イベントのリスナー.
     *
     * @see View.OnClickListener#onClick(View)
     */
    @Override
    public void onClick(View view) {

        // NULLチェック
        if (view == null) {
            // A null view has no id to switch on, so nothing is started.
            return;
        }

        // 起動URLに付与するクエリ
        SharedPreferences sharedPref;
        sharedPref = getMainActivity().getSharedPreferences(getString(R.string.shared_preference_name), Context.MODE_PRIVATE);
        // One bundle serves all three buttons; the history screen receives it empty.
        Bundle bundle = new Bundle();

        // リソースIDを元に対象判定
        switch (view.getId()) {

            // プレゼントをもらえる時
            case R.id.btn_point_present_enable:
                // プレゼント応募時の画面遷移
                String pointApplicationURL = sharedPref.getString("pointApplicationURL", "");

                // Intentを作る
                Intent presentTabNext = new Intent(view.getContext(), ApplyPresentActivity.class);
                // URLパラメータを付与する
                bundle.putSerializable("dispurl", pointApplicationURL);
                // Intentにセットする
                presentTabNext.putExtra("values", bundle);
                // Activityを呼び出す
                startActivity(presentTabNext);
                break;

            // ポイントの履歴を見る時
            case R.id.btn_present1:
                // ポイント履歴画面への遷移
                Intent intent = new Intent(view.getContext(), PointHistoryActivity.class);
                // The history screen gets no URL. Its data was stored under pointHistories by
                // onPoints.
                intent.putExtra("values", bundle);
                startActivity(intent);
                break;

            // プレゼントについて知りたい時
            case R.id.btn_present2:
                // プレゼントについての画面遷移
                String pointListURL = sharedPref.getString("pointListURL", "");

                // URLを読み込ませる
                Intent aboutOfPresentTabNext = new Intent(view.getContext(), AboutPresentActivity.class);
                // URLパラメタを付与する
                bundle.putSerializable("dispurl", pointListURL);
                // This uses the same dispurl key as the present-application screen, but with
                // pointListURL as the value.
                aboutOfPresentTabNext.putExtra("values", bundle);
                // Activityを呼び出す
                startActivity(aboutOfPresentTabNext);
                break;
            default:
                // Unknown ids return here, so setLaunchType is reached only after one of the three
                // screens was started.
                return;
        }
        // Launch type 1 is recorded on MainActivity after each of the three screen starts.
        getMainActivity().setLaunchType(1);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The table is sent empty, so the screen event carries only the tracking_pointcard name.
        Hashtable<String, String> dimensions = new Hashtable<>();
        // 画面トラッキング送信
        Analytics.trackScreen(getString(R.string.tracking_pointcard), dimensions);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             Bundle savedInstanceState) {

        // レイアウトを適用する。
        View view;
        view = inflater.inflate(R.layout.contents_point, container, false);
        pointImage = view.findViewById(R.id.main_img);

        // 表示フラグを更新する
        MainActivity mainActivity = getMainActivity();
        // The first-launch flag on MainActivity is set to true every time this view is built.
        mainActivity.setFirstLaunch(true);

        // 画像の幅と高さを取得する。
        BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds set, only the width and height of pt_progress_1 are read; no
        // bitmap is kept in memory.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(getResources(), R.drawable.pt_progress_1, options);
        int imageWidth = options.outWidth;
        int imageHeight = options.outHeight;

        // ImageViewの大きさに、画像サイズを適用する。
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(imageWidth, imageHeight);
        pointImage.setLayoutParams(layoutParams);

        return view;
    }

    /**
     * Only delegates to the base class.
     */
    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Nothing is saved here, so the point values are restored from the next onPoints call and not
     * from saved state.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The disabled present button gets no listener, so tapping it does nothing.
        view.findViewById(R.id.btn_point_present_enable).setOnClickListener(this);
        view.findViewById(R.id.btn_present1).setOnClickListener(this);
        view.findViewById(R.id.btn_present2).setOnClickListener(this);

        MainActivity mainActivity = getMainActivity();
        // Points are requested only after the views exist, because onPoints reaches its views
        // through getView and pointImage.
        mainActivity.loadPoints();
    }
}
