/*
 * One page of the update tutorial shown inside TutorialDialogFragment's pager. It reads tutorialId
 * from its arguments and loads the title image, subtitle and picture whose resource names end in
 * that id. Close-button taps go to the host activity's TutorialPageListener, and attaching to a
 * context that does not implement it throws.
 */
package app.diary.ui;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import jp.fentevia.curel.R;

public class TutorialPageFragment extends Fragment {

    /**
     * Stays 0 when no arguments were set; the id is used only to build resource names.
     */
    int tutorialId;
    TutorialPageListener listener = null;

    public interface TutorialPageListener {
        void onCloseClicked();
    }

    public static TutorialPageFragment newInstance(int pageId) {
        TutorialPageFragment fragment = new TutorialPageFragment();
        Bundle args = new Bundle();
        args.putInt("tutorial_id", pageId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The context here is the host activity even when the fragment lives in the dialog's child
        // fragment manager, so the activity, not the dialog, must implement the listener.
        if (context instanceof TutorialPageListener) {
            listener = (TutorialPageListener) context;
        } else {
            throw new UnsupportedOperationException("UpdateTutorialPagePartFragmentListener is not Implements.");
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            tutorialId = getArguments().getInt("tutorial_id");
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_update_tutorial_layout, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Resources res = getResources();
        // For id 4 the names are t_title4, v_update_tutorial_sub_title_4 and t_img4. An unknown
        // subtitle name yields 0, and getString then throws Resources.NotFoundException.
        int titleImgID = res.getIdentifier("t_title" + tutorialId, "drawable", getActivity().getPackageName());
        int subTitleResId = res.getIdentifier("v_update_tutorial_sub_title_" + tutorialId, "string", getActivity().getPackageName());
        String subTitle = res.getString(subTitleResId);
        int tutorialImgID = res.getIdentifier("t_img" + tutorialId, "drawable", getActivity().getPackageName());

        ((ImageView) view.findViewById(R.id.title_img)).setImageResource(titleImgID);
        ((TextView) view.findViewById(R.id.text_sub_title)).setText(subTitle);
        ((ImageView) view.findViewById(R.id.tutorial_img)).setImageResource(tutorialImgID);

        ImageButton button = view.findViewById(R.id.btn_close);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing is left to the listener; this fragment does not dismiss the dialog
                // itself.
                listener.onCloseClicked();
            }
        });
    }

}
