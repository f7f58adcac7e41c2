/*
 * Shows the point reward dialog much like the login point dialog: pattern picks one of three
 * layouts, level picks the stage images, and url backs the present button. newInstance fills these
 * arguments from a RangeSetting. Here the close button also sets first launch on MainActivity and
 * switches it to the diary graph, and there is no diary button.
 */
package app.diary.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import app.diary.chart.RangeSetting;
import jp.fentevia.curel.MainActivity;
import jp.fentevia.curel.R;

public class PointRewardDialogFragment extends DialogFragment {

    /**
     * Refilled from the arguments each time onCreateView runs.
     */
    private int pattern;
    private int level;
    private String url;
    private Context context;

    /**
     * The host must be a MainActivity, or the cast throws.
     */
    private MainActivity getMainActivity() {
        return (MainActivity) getActivity();
    }

    private void handleClose() {
        getMainActivity().selectDiaryGraph();
    }

    private void handleCheckPoint() {
        getMainActivity().selectPointCard();
    }

    /**
     * Maps the setting as the login dialog does: minimum to pattern, maximum to level and unit to
     * url. parent becomes the target fragment with request code 0.
     */
    public static PointRewardDialogFragment newInstance(RangeSetting setting, Fragment parent) {

        PointRewardDialogFragment fragment = new PointRewardDialogFragment();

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

        // One of the three branches below runs for every int pattern, so view is set before the
        // lookups.
        View view = null;

        // Patterns 2 and 4 inflate the stage layout and 3 the Curel layout. Pattern 1, and any
        // pattern outside 1 to 4, inflate the plain layout, as the lookups below use the view.
        if (pattern < 2 || pattern > 4) {
            view = inflater.inflate(R.layout.fragment_diary_point_dialog_layout, container, false);
        } else if (pattern == 2 || pattern == 4) {
            view = inflater.inflate(R.layout.fragment_diary_point_stage_dialog_layout, container, false);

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
            // This layout gets no text set here, unlike its login counterpart.
            view = inflater.inflate(R.layout.fragment_diary_point_curel_dialog_layout, container, false);
        }

        // タイトルなし
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        // ダイアログ外側をタッチしても閉じないように
        getDialog().setCanceledOnTouchOutside(false);

        // 閉じるボタン
        ImageButton closeBtn = view.findViewById(R.id.btn_close);
        // btn_close is read without a null check, so each layout must have it. Clicking sets first
        // launch to true and selects the diary graph before dismissing, so the activity's state
        // changes even on close.
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getMainActivity().setFirstLaunch(true);
                handleClose();
                dismiss();
            }
        });

        // ポイントを確認するボタン
        ImageButton checkBtn = view.findViewById(R.id.btn_check_point);
        // This button is optional in the layouts; it switches MainActivity to the point card and
        // closes.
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

                    // url comes straight from the RangeSetting's unit and is opened with
                    // ACTION_VIEW by whichever app handles the URI.
                    Uri uri = Uri.parse(url);

                    // URLをブラウザなどで開く
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);

                    // ダイアログを閉じる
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
