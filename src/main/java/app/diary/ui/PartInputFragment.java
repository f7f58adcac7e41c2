/*
 * Edits one body-part block, chosen by index, whose values live in the shared Part singleton's
 * data Bundle as 0 or 1 per part key. There are two ways to edit that stay in sync. One is a
 * column of toggle buttons, one per PartSpec. The other is touching the BlockView image. Each edit
 * writes the singleton first and then updates the other view. onViewCreated reads the index and
 * finds the views. onViewStateRestored builds the toggles and registers reset and active-block
 * listeners on the singleton, and onDestroyView unregisters them. BlockView rendering stays off
 * until the first layout pass gives usable sizes.
 */
package app.diary.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ToggleButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import geometry.BlockSize;
import jp.fentevia.curel.R;
import jp.fentevia.curel.lib.parts.BlockGroup;
import jp.fentevia.curel.lib.parts.BlockView;
import jp.fentevia.curel.lib.parts.Part;
import jp.fentevia.curel.lib.parts.PartSpec;

public class PartInputFragment extends BaseFragment {

    /**
     * Set in onAttach and cleared in onDetach; populateParts uses it to get a LayoutInflater.
     */
    private Context context;
    private int blockIndex;
    private View rootView = null;
    private BlockView blockView = null;
    private LinearLayout partsContainer = null;

    private final View.OnClickListener toggleListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag holds the part key set in populateParts. isChecked already reflects the new
            // state when the click fires, so a checked button stores 1 and an unchecked one stores
            // 0.
            String key = String.valueOf(v.getTag());
            int newValue = ((ToggleButton) v).isChecked() ? 1 : 0;
            Part.getInstance().setData(key, newValue);

            if (blockView != null) {
                blockView.putValue(key, newValue);
            }
        }
    };

    private final BlockView.TouchListener blockTouchListener = new BlockView.TouchListener() {
        @Override
        public void onTouch(BlockView blockView, MotionEvent event) {
            // Finds the part under the touch point and flips its stored value: 1 becomes 0, and
            // anything else becomes 1. A key missing from the Bundle reads as 0 through getInt, so
            // the first touch on an untouched part stores 1. refreshToggles then brings the
            // buttons in line.
            PartSpec part = blockView.findPartAt(event.getX(), event.getY());
            if (part != null) {
                Part wrapper = Part.getInstance();
                String key = part.key;
                int current = wrapper.getData().getInt(key);
                int newValue = (current == 1 ? 0 : 1);
                wrapper.setData(key, newValue);
                blockView.putValue(key, newValue);
                refreshToggles();
            }
        }
    };

    private final Part.ResetListener resetListener = new Part.ResetListener() {
        @Override
        public void onReset(int blockIndex) {
            // Reset events carry a block index, and only a reset of this fragment's own block
            // reloads the toggles and the image data.
            if (blockIndex == PartInputFragment.this.blockIndex) {
                refreshToggles();

                if (blockView != null) {
                    blockView.setData(Part.getInstance().getData());
                }
            }
        }
    };

    private final Part.ActiveBlockListener activeBlockListener = new Part.ActiveBlockListener() {
        @Override
        public void onActiveBlockChanged(int index) {
            // The block view is reset only when this fragment's block becomes the active one.
            if (index == blockIndex && blockView != null) {
                blockView.reset();
            }
        }
    };

    private final ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            if (blockView == null) return;

            int rootW = rootView.getWidth();
            int rootH = rootView.getHeight();
            int partsW = partsContainer.getWidth();
            int partsH = partsContainer.getHeight();

            // Waits until the root and the parts column both have nonzero sizes. The viewport is
            // the root minus the parts column width, with 16 pixels taken off each dimension. For
            // example, a 1080 by 1500 root with a 300-wide column gives 764 by 1484.
            if (rootW > 0 && rootH > 0 && partsW > 0 && partsH > 0) {
                int vpW = rootW - partsW - 16;
                int vpH = rootH - 16;
                blockView.setInitViewPortSize(new BlockSize(vpW, vpH));
                blockView.setAllowRender(true);

                // 1回のみ実行させる
                rootView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
            }
        }
    };

    public static PartInputFragment newInstance(int blockIndex) {
        PartInputFragment fragment = new PartInputFragment();
        Bundle args = new Bundle();
        // Stored under "block" and read back in onViewCreated. Without arguments, blockIndex stays
        // 0.
        args.putInt("block", blockIndex);
        fragment.setArguments(args);
        return fragment;
    }

    private void setTogglesEnabled(boolean enabled) {
        int childCount = partsContainer.getChildCount();

        for (int i = 0; i < childCount; i++) {
            View v = partsContainer.getChildAt(i);
            // Only RelativeLayout children that contain a btn_toggle are affected. Enabling
            // attaches the shared click listener and disabling removes it.
            if (v instanceof RelativeLayout) {
                ToggleButton toggleButton = v.findViewById(R.id.btn_toggle);
                if (toggleButton != null) {
                    toggleButton.setOnClickListener(enabled ? toggleListener : null);
                }
            }
        }
    }

    private void populateParts() {
        // blockIndex must be a valid index into Part.blocks, otherwise the array access throws.
        BlockGroup block = Part.blocks[blockIndex];

        // Rendering is switched off until the layout listener has set the viewport size.
        blockView.setAllowRender(false);
        blockView.setResource(block.fullImage);
        blockView.setBlock(block);
        blockView.setData(Part.getInstance().getData());
        blockView.setOnBlockViewTouchListener(blockTouchListener);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        setTogglesEnabled(false);

        // Clearing first keeps repeated calls, one per view-state restore, from duplicating the
        // buttons.
        partsContainer.removeAllViews();

        for (PartSpec part : block.parts) {
            RelativeLayout layout = (RelativeLayout) inflater.inflate(R.layout.btn_toggle, partsContainer, false);
            ToggleButton toggleButton = layout.findViewById(R.id.btn_toggle);

            toggleButton.setText(part.label);
            // The same label is used for the on and off texts, so the caption does not change with
            // the state. The tag carries the key that the click listener reads.
            toggleButton.setTextOn(part.label);
            toggleButton.setTextOff(part.label);
            toggleButton.setTag(part.key);

            partsContainer.addView(layout);
        }

        // Re-registers the one-shot sizing listener, which turns rendering back on after the next
        // layout with valid sizes.
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        setTogglesEnabled(true);
    }

    private void refreshToggles() {
        int childCount = partsContainer.getChildCount();
        Bundle data = Part.getInstance().getData();

        setTogglesEnabled(false);

        for (int i = 0; i < childCount; i++) {
            View v = partsContainer.getChildAt(i);

            if (v instanceof RelativeLayout) {
                ToggleButton button = v.findViewById(R.id.btn_toggle);
                if (button != null) {
                    String key = String.valueOf(button.getTag());
                    // A button is checked only when its key exists and holds exactly 1. Missing
                    // keys and any other value leave it unchecked.
                    boolean newValue = data.containsKey(key) && data.getInt(key) == 1;
                    button.setChecked(newValue);
                }
            }
        }

        setTogglesEnabled(true);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_input_diary_part, container, false);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        // The singleton outlives this view, so the listeners are removed here; they refer to views
        // that are being destroyed.
        super.onDestroyView();
        if (blockView != null) {
            blockView.recycle();
        }
        Part.getInstance().removeOnResetListener(resetListener);
        Part.getInstance().removeOnChangeActiveBlockListener(activeBlockListener);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        context = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each time the fragment resumes, the block view is reset.
        if (blockView != null) {
            blockView.reset();
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            blockIndex = args.getInt("block");
        }

        // Views are looked up on rootView, the view returned from onCreateView.
        blockView = rootView.findViewById(R.id.block);
        partsContainer = rootView.findViewById(R.id.parts);
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // Runs after onViewCreated, so blockView and partsContainer are set. The toggles are built
        // before being synced to the singleton, and the singleton listeners are registered last,
        // once the views they update exist.
        populateParts();
        refreshToggles();
        Part.getInstance().setOnResetListener(resetListener);
        Part.getInstance().setOnChangeActiveBlockListener(activeBlockListener);
    }
}
