/*
 * Dialog showing a swipeable series of update-tutorial pages, one TutorialPageFragment per id
 * passed to newInstance. A floating indicator slides under the page dots as the pager scrolls. The
 * host activity must implement DialogKeyListener, which is told when a key event dismisses the
 * dialog.
 */
package app.diary.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import jp.fentevia.curel.R;

public class TutorialDialogFragment extends DialogFragment implements ViewPager.OnPageChangeListener {

    /**
     * Host activity, set in onAttach; after attach it is never null, because a host that does not
     * implement the interface throws.
     */
    DialogKeyListener listener;
    private View indicatorView;
    /**
     * Pixel distance between neighbouring dots, margin plus dot size, set in setupIndicator before
     * any scroll callback.
     */
    private float indicatorOffset;

    public interface DialogKeyListener {
        void onDismissKey();
    }

    /**
     * The ids go into the arguments so they survive recreation; each id selects one page's
     * resources.
     */
    public static TutorialDialogFragment newInstance(int[] tutorialIds) {
        TutorialDialogFragment fragment = new TutorialDialogFragment();
        Bundle args = new Bundle();
        args.putIntArray("tutorial_ids", tutorialIds);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof DialogKeyListener) {
            listener = (DialogKeyListener) context;
        } else {
            throw new UnsupportedOperationException("UpdateTutorialDialogFragmentListener is not Implements.");
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_update_tutorial_dialog_layout, container, false);
        int[] tutorialIds = getArguments().getIntArray("tutorial_ids");
        ViewPager viewPager = layout.findViewById(R.id.view_pager);
        viewPager.setAdapter(new TutorialPagerAdapter(getChildFragmentManager(), tutorialIds));
        viewPager.addOnPageChangeListener(this);
        setupIndicator(layout);

        // requestFeature must run before the dialog's content is set, which DialogFragment does
        // after onCreateView returns. Touches outside the dialog do not cancel it.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().setCanceledOnTouchOutside(false);
        // Every key event that reaches the dialog, down or up, notifies the listener and dismisses
        // the dialog; returning false leaves the event unconsumed.
        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (listener != null) {
                    listener.onDismissKey();
                }
                dismiss();
                return false;
            }
        });

        return layout;
    }

    private void setupIndicator(View layout) {
        int margin = getResources().getDimensionPixelSize(R.dimen.middle_margin);
        int size = getResources().getDimensionPixelSize(R.dimen.tutorial_indicator_size);
        // With an 8 px margin and a 12 px dot, pages sit 20 px apart.
        indicatorOffset = margin + size;
        indicatorView = layout.findViewById(R.id.view_float_indicator);
        indicatorView.setScaleX(1.5f);
        indicatorView.setScaleY(1.5f);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Position plus the fractional offset, times the spacing: halfway from page 1 to page 2
        // with 20 px spacing gives 1.5 × 20 = 30 px.
        indicatorView.setTranslationX(position * indicatorOffset + positionOffset * indicatorOffset);
    }

    @Override
    public void onPageSelected(int position) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * Backs the pager with one page fragment per id; FragmentStatePagerAdapter keeps saved state
     * for off-screen pages rather than whole fragments.
     */
    class TutorialPagerAdapter extends FragmentStatePagerAdapter {

        int[] tutorialIds;

        public TutorialPagerAdapter(FragmentManager fm, int[] tutorialIds) {
            super(fm);
            this.tutorialIds = tutorialIds;
        }

        @Override
        public int getCount() {
            return tutorialIds.length;
        }

        @Override
        public Fragment getItem(int position) {
            // position is always below getCount, so it can index tutorialIds directly.
            return TutorialPageFragment.newInstance(tutorialIds[position]);
        }
    }
}
