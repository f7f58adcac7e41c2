/*
 * Shows a dialog offering a sample. The dialog has a title, an optional subtitle, a stamp image, a
 * close button and a button that opens a web screen with the given URL. newInstance stores the URL
 * and a flag in the arguments, and onCreateView copies them into fields. The flag decides both the
 * text set and, in onStart, which asset image is loaded. onStart relies on onCreateView having
 * already set imageView and sampleFlag.
 */
package app.diary.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import image.ImageLoader;
import jp.fentevia.curel.GetSampleWebActivity;
import jp.fentevia.curel.R;

/**
 * サンプル配布ダイアログ
 */
public class GetSampleDialog extends DialogFragment {

    /**
     * Held as a field because the view is found in onCreateView but the image is only loaded
     * later, in onStart.
     */
    ImageView imageView;
    private Context context;
    private String url;
    private int sampleFlag;

    public GetSampleDialog() {
    }

    /**
     * The keys "url" and "get_sample_flag" must match the ones read in onCreateView. A flag of 1
     * selects the normal variant, and every other value, including 0, selects the alternate one.
     */
    public static GetSampleDialog newInstance(String url, int sampleFlag) {
        GetSampleDialog fragment = new GetSampleDialog();

        Bundle args = new Bundle();
        args.putString("url", url);
        args.putInt("get_sample_flag", sampleFlag);
        fragment.setArguments(args);

        return fragment;
    }


    /**
     * サンプル請求Web画面へ
     */
    private void openSampleWeb() {
        // The URL is wrapped in a nested Bundle under the extra "values", so the receiving
        // activity must unpack it from there. context is the one captured in onCreateView.
        Intent intent = new Intent(context, GetSampleWebActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("url", url);
        intent.putExtra("values", bundle);
        startActivity(intent);
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    // このフラグメントのビューを実体化する.
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Kept so that openSampleWeb, which runs later from a click, has a context for its Intent.
        context = getContext();
        View view = inflater.inflate(R.layout.fragment_get_sample_dialog_layout, container, false);
        url = getArguments().getString("url");
        sampleFlag = getArguments().getInt("get_sample_flag");

        // ダイアログの設定.
        Dialog dialog = getDialog();
        Window window = dialog.getWindow();
        // Window.requestFeature must come before content is set on the window, so the title bar is
        // removed here, during view creation.
        window.requestFeature(Window.FEATURE_NO_TITLE);

        // 外側クリックでのクローズはFalse
        dialog.setCanceledOnTouchOutside(false);

        TextView textTitle = view.findViewById(R.id.text_title);
        TextView textSubTitle = view.findViewById(R.id.text_sub_title);
        imageView = view.findViewById(R.id.main_img);

        // mainImageの画像サイズ
        BitmapFactory.Options resizeOpts = new BitmapFactory.Options();
        // 画像サイズの取得のみのフラグを立てる
        resizeOpts.inJustDecodeBounds = true;
        // 画像ファイルの読み込み
        BitmapFactory.decodeResource(getResources(), R.drawable.pu_stamp_normal, resizeOpts);

        // The decode above only fills outWidth and outHeight without producing a bitmap. The view
        // is sized to the normal stamp's dimensions, so both variants display in the same box.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(resizeOpts.outWidth, resizeOpts.outHeight);
        imageView.setLayoutParams(lp);

        int colorCode;
        // 取得フラグが1のとき
        if (sampleFlag == 1) {
            // Flag 1 hides the subtitle and uses the first title text. Every other flag shows the
            // subtitle and uses the second title text.
            textSubTitle.setVisibility(View.GONE);
            textTitle.setText(R.string.get_sample_text01);
            colorCode = 0xFF00B2BF;
        } else {
            textSubTitle.setText(R.string.get_sample_text03);
            textTitle.setText(R.string.get_sample_text02);
            colorCode = 0xFFFF9EAE;
        }

        // テキストの色を設定
        textTitle.setTextColor(Color.parseColor(String.format("#%08X", colorCode)));

        ImageButton btnCancel = view.findViewById(R.id.btn_close);
        ImageButton btnGetSample = view.findViewById(R.id.btn_get_sample);

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        btnGetSample.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The web screen is started before the dialog is dismissed, while the fragment
                // still has its host to start the activity from.
                openSampleWeb();
                dismiss();
            }
        });

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Uses the same flag rule as the texts, so the image always matches the text variant
        // shown.
        String imageName = (sampleFlag == 1 ? "pu_stamp_normal.png" : "pu_stamp_rare.png");
        String imgUri = "assets://apng/" + imageName;

        ImageLoader.DisplayOptions displayOptions = new ImageLoader.DisplayOptions(1, true, false);
        ImageLoader.getInstance().displayImage(imgUri, imageView, displayOptions);
    }
}
