/*
 * Shows a confirmation dialog built from the fragment's arguments and reports the pressed button
 * to registered listeners. Listeners are added with addListener and kept in memory. Each listener
 * receives the fragment itself from either button. The arguments must hold "title" and "message"
 * strings and a "buttonLabel" string resource id for the positive button. The negative button
 * always uses the cancel label.
 */
package app.diary.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;
import java.util.List;

import jp.fentevia.curel.R;

public class ConfirmDialogFragment extends DialogFragment {
    /**
     * Listeners live only in this field, not in the arguments or saved state, so a dialog the
     * framework recreates starts with the empty list made in onCreate.
     */
    List<ConfirmListener> listeners;

    public interface ConfirmListener {
        void onPositive(DialogFragment dialog);
        void onNegative(DialogFragment dialog);
    }

    public ConfirmDialogFragment() {
        super();
    }

    /**
     * A null listener is ignored, and a listener added twice is called twice per click.
     */
    public void addListener(ConfirmListener listener) {
        if (listener == null) {
            return;
        }

        if (listeners == null) {
            listeners = new ArrayList<>();
        }
        
        listeners.add(listener);
    }

    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (listeners == null) {
            listeners = new ArrayList<>();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // getArguments() must be non-null here, since all three button and text values are read
        // from it without a check.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(getArguments().getString("title"))
               .setMessage(getArguments().getString("message"))
               .setPositiveButton(getArguments().getInt("buttonLabel"), new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int which) {
                       if (listeners != null) {
                           for (ConfirmListener listener : listeners) {
                               listener.onPositive(ConfirmDialogFragment.this);
                           }
                       }
                   }
               }).setNegativeButton(getString(R.string.btn_lbl_cancel), new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int which) {
                       if (listeners != null) {
                           for (ConfirmListener listener : listeners) {
                               listener.onNegative(ConfirmDialogFragment.this);
                           }
                       }
                   }
        });

        return builder.create();
    }
}
