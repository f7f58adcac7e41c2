package banner;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

/**
 * Base of the banner fragments: the full-screen root the banner is built in, image decoding, and
 * closing the screen that hosts it.
 */
public abstract class BaseBannerFragment extends Fragment {
    protected DisplayMetrics displayMetrics;
    protected FrameLayout root;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        displayMetrics = context.getResources().getDisplayMetrics();
    }

    /**
     * A full-screen layout with the given background colour (ARGB).
     */
    protected FrameLayout buildView(int backgroundColor) {
        FrameLayout view = new FrameLayout(getActivity());
        view.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        view.setBackgroundColor(backgroundColor);
        return view;
    }

    /**
     * Null for missing or undecodable data.
     */
    protected Bitmap decodeImage(byte[] data) {
        if (data == null) {
            return null;
        }
        return BitmapFactory.decodeByteArray(data, 0, data.length);
    }

    protected void closeBanner() {
        if (getActivity() != null) {
            getActivity().finish();
        }
    }
}
