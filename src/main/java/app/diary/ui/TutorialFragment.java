/*
 * One page of the first-run tutorial: its title, subtitle and picture are looked up by names built
 * from pageIndex. Only the page whose index equals lastPageIndex shows the two start buttons. One
 * button opens area registration and finishes the host activity with RESULT_OK once that screen
 * returns; the other passes this fragment to the host's TutorialListener. The host activity must
 * implement TutorialListener, or attaching throws.
 */
package app.diary.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import app.diary.chart.DiaryChartModel;
import jp.fentevia.curel.R;
import jp.fentevia.curel.WeatherAreaRegisterActivity;

public class TutorialFragment extends Fragment {

    int pageIndex;
    /**
     * Static and overwritten by every newInstance call, so the size passed last applies to all
     * pages. With size 3, the page with pageIndex 3 counts as last, so page numbers are expected
     * to end at the size.
     */
    private static int lastPageIndex;
    TutorialListener listener = null;

    public interface TutorialListener {
        void onStartClicked(TutorialFragment fragment);
    }

    public static TutorialFragment newInstance(int pageIndex, int size) {
        TutorialFragment fragment = new TutorialFragment();
        Bundle args = new Bundle();
        args.putInt("arg", pageIndex);
        fragment.setArguments(args);
        lastPageIndex = size;
        return fragment;
    }

    /**
     * Any result, including a cancel, finishes the activity with RESULT_OK. requestCode is not
     * checked, and the only request started here uses 0.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent result) {
        super.onActivityResult(requestCode, resultCode, result);
        getActivity().setResult(Activity.RESULT_OK);
        getActivity().finish();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof TutorialListener) {
            listener = (TutorialListener) context;
        } else {
            throw new UnsupportedOperationException("TutorialFragmentListener is not Implements.");
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Without arguments, pageIndex stays 0.
            pageIndex = getArguments().getInt("arg");
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_tutorial_layout, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // チャートデータのリセット
        DiaryChartModel.reset();

        Resources res = getResources();

        // Resource names follow the page index, so pageIndex 2 reads tu_t_title2,
        // v_tutorial_sub_title_2 and tu_t_img2. A missing name gives id 0, and getString(0) throws
        // Resources.NotFoundException.
        int titleImgID = res.getIdentifier("tu_t_title" + pageIndex, "drawable", getActivity().getPackageName());
        int subTitleResId = res.getIdentifier("v_tutorial_sub_title_" + pageIndex, "string", getActivity().getPackageName());
        String subTitle = res.getString(subTitleResId);
        int tutorialImgID = res.getIdentifier("tu_t_img" + pageIndex, "drawable", getActivity().getPackageName());

        ((ImageView) view.findViewById(R.id.title_img)).setImageResource(titleImgID);
        ((TextView) view.findViewById(R.id.text_sub_title)).setText(subTitle);
        ((ImageView) view.findViewById(R.id.tutorial_img)).setImageResource(tutorialImgID);

        ImageButton btnStartWithRegistration = view.findViewById(R.id.btn_start_with_registration);
        Button btnStart = view.findViewById(R.id.btn_start);

        // Only the last page shows the buttons. Other pages remove the registration button
        // entirely but keep btnStart's layout space by making it INVISIBLE.
        if (pageIndex == lastPageIndex) {
            btnStartWithRegistration.setVisibility(View.VISIBLE);
            btnStart.setVisibility(View.VISIBLE);
            btnStartWithRegistration.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), WeatherAreaRegisterActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("displayType", WeatherAreaRegisterActivity.ScreenType.InitialRegister);
                    intent.putExtra("values", bundle);
                    // Started from this fragment, so the result comes back to onActivityResult
                    // here.
                    startActivityForResult(intent, 0);
                }
            });
            btnStart.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onStartClicked(TutorialFragment.this);
                }
            });
            // Adds the underline while keeping the button's existing paint flags.
            btnStart.setPaintFlags(btnStart.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        } else {
            btnStartWithRegistration.setVisibility(View.GONE);
            btnStart.setVisibility(View.INVISIBLE);
        }
    }
}
