/*
 * Shows an alert with an optional title and a message read from the arguments. On OK it calls
 * every registered ConfirmListener in the order added, passing this fragment.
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

public class MessageDialogFragment extends DialogFragment {

    /**
     * Kept only in this instance, so a recreated fragment gets a fresh empty list from onCreate.
     */
    List<ConfirmListener> listeners;

    public MessageDialogFragment() {
    }

    /**
     * Null is ignored, and adding the same listener twice makes it fire twice.
     */
    public void addConfirmListener(ConfirmListener listener) {
        if (listener == null) {
            return;
        }

        if (this.listeners == null) {
            this.listeners = new ArrayList<>();
        }
        this.listeners.add(listener);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (this.listeners == null) {
            this.listeners = new ArrayList<>();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Arguments must be set; the title is optional and the message is read as given.
        if (getArguments().getString("title") != null) {
            builder.setTitle(getArguments().getString("title"));
        }
        builder.setMessage(getArguments().getString("message"))
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {

                        // AlertDialog closes itself after a button click, so the listeners are
                        // only notified here.
                        if (listeners != null) {
                            for (ConfirmListener listener : listeners) {
                                listener.onConfirmed(MessageDialogFragment.this);
                            }
                        }
                    }
                });

        return builder.create();
    }

    public interface ConfirmListener {
        void onConfirmed(DialogFragment fragment);
    }
}
