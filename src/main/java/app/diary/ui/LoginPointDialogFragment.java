/*
 * Shows the login point dialog, choosing one of three layouts by the pattern argument and, for the
 * stage layout, a title and main image by level. newInstance packs a RangeSetting's minimum,
 * maximum and unit into the arguments as pattern, level and url, and onCreateView reads them back.
 * The buttons hand off to the host MainActivity to open the diary input or the point card, or open
 * url in another app, and each then dismisses the dialog.
 */
package app.diary.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import app.diary.chart.RangeSetting;
import jp.fentevia.curel.MainActivity;
import jp.fentevia.curel.R;

public class LoginPointDialogFragment extends DialogFragment {

    /**
     * Copied from the arguments on each onCreateView, so they match what newInstance stored.
     */
    private int pattern;
    private int level;
    private String url;
    private Context context;

    /**
     * Casts the host, so the dialog must be shown from a MainActivity.
     */
    private MainActivity getMainActivity() {
        return (MainActivity) getActivity();
    }

    private void handleMakeDiary() {
        getMainActivity().openDiaryInput();
    }

    private void handleCheckPoint() {
        getMainActivity().selectPointCard();
    }

    /**
     * setting must be non-null: its minimum becomes the pattern, its maximum the level and its
     * unit the url. parent is recorded as the target fragment with request code 0.
     */
    public static LoginPointDialogFragment newInstance(RangeSetting setting, Fragment parent) {

        LoginPointDialogFragment fragment = new LoginPointDialogFragment();

        Bundle args = new Bundle();
        args.putInt("pattern", setting.getMinValue());
        args.putInt("level", setting.getMaxValue());
        args.putString("url", setting.getUnit());

        fragment.setArguments(args);

        fragment.setTargetFragment(parent, 0);

        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        context = getContext();

        url = getArguments().getString("url");
        pattern = getArguments().getInt("pattern");
        level = getArguments().getInt("level");

        // The three branches below cover every int pattern, so view is always set before the
        // lookups.
        View view = null;
        // Patterns 2 and 4 inflate the stage layout and 3 the Curel layout. Pattern 1, and any
        // pattern outside 1 to 4, inflate the plain layout, as the lookups below use the view.
        if (pattern < 2 || pattern > 4) {
            view = inflater.inflate(R.layout.fragment_login_point_dialog_layout, container, false);
        } else if (pattern == 2 || pattern == 4) {
            view = inflater.inflate(R.layout.fragment_login_point_stage_dialog_layout, container, false);
            // Levels outside 1 to 6 leave both ids at 0.
            int titleImgId = 0;
            int mainImgId = 0;
            if (level == 1) {
                titleImgId = R.drawable.pt_title_1;
                mainImgId = R.drawable.pt_main_1;
            } else if (level == 2) {
                titleImgId = R.drawable.pt_title_2;
                mainImgId = R.drawable.pt_main_2;
            } else if (level == 3) {
                titleImgId = R.drawable.pt_title_3;
                mainImgId = R.drawable.pt_main_3;
            } else if (level == 4) {
                titleImgId = R.drawable.pt_title_4;
                mainImgId = R.drawable.pt_main_4;
            } else if (level == 5) {
                titleImgId = R.drawable.pt_title_5;
                mainImgId = R.drawable.pt_main_5;
            } else if (level == 6) {
                titleImgId = R.drawable.pt_title_6;
                mainImgId = R.drawable.pt_main_6;
            }
            ImageView titleImgView = view.findViewById(R.id.title_img);
            titleImgView.setImageResource(titleImgId);
            ImageView mainImgView = view.findViewById(R.id.main_img);
            mainImgView.setImageResource(mainImgId);
        } else if (pattern == 3) {
            view = inflater.inflate(R.layout.fragment_login_point_curel_dialog_layout, container, false);
            TextView subTitleTextView = view.findViewById(R.id.text_sub_title);
            // The subtitle string resource is parsed as HTML, so markup in it is rendered as
            // styled text.
            subTitleTextView.setText(Html.fromHtml(getString(R.string.text_stage_modal)));
        }

        // タイトルなし
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        // ダイアログ外側をタッチしても閉じないように
        getDialog().setCanceledOnTouchOutside(false);

        // 閉じるボタン
        ImageButton closeBtn = view.findViewById(R.id.btn_close);
        // btn_close is looked up without a null check, so every layout chosen above must contain
        // it. The other three buttons are optional.
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // ポイントを確認するボタン
        ImageButton checkBtn = view.findViewById(R.id.btn_check_point);
        // Hands off to MainActivity.selectPointCard, then dismisses.
        if (checkBtn != null) {
            checkBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handleCheckPoint();
                    dismiss();
                }
            });
        }

        // プレゼントに応募するボタン
        ImageButton presentBtn = view.findViewById(R.id.btn_apply_present);
        if (presentBtn != null) {
            presentBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // url is the unit string the RangeSetting carried. It is parsed as a URI and
                    // opened with ACTION_VIEW by whichever app handles it.
                    Uri uri = Uri.parse(url);

                    // URLをブラウザなどで開く
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);

                    // ダイアログを閉じる
                    dismiss();

                }

            });
        }

        // 日記を作成するボタン
        ImageButton makeDiaryBtn = view.findViewById(R.id.btn_make_diary);
        // Only layouts that contain btn_make_diary offer this. It asks MainActivity to open the
        // diary input and then closes.
        if (makeDiaryBtn != null) {
            makeDiaryBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handleMakeDiary();
                    dismiss();
                }
            });
        }

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
    }
}
