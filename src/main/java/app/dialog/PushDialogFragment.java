/*
 * Shows an alert dialog titled with the app's label and passes its outcome to the hosting
 * activity. onAttach stores the activity as the listener only when it is an AlertActivity. The OK
 * and Cancel buttons reach onClick and Back reaches the key listener, and these turn into
 * onPositive or onNegative calls. onCreateDialog builds the dialog through createDialog and falls
 * back to the base dialog when that returns null; the message comes from the fragment arguments
 * under "message".
 */
package app.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.KeyEvent;

import androidx.fragment.app.DialogFragment;

import com.growthpush.view.AlertActivity;

public class PushDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {
    /**
     * Null unless the host is an AlertActivity, so every call through it is guarded.
     */
    protected DialogListener listener;

    /**
     * Returns null only when the app's own package info cannot be found.
     */
    protected Dialog createDialog() {
        Activity activity = getActivity();
        PackageManager manager = activity.getPackageManager();
        ApplicationInfo applicationInfo;
        try {
            // Without GET_META_DATA metaData is null and the icon override below is never seen.
            applicationInfo = manager.getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
        // The app icon is the default; a "com.growthpush.dialog.icon" meta-data entry replaces it.
        int icon = applicationInfo.icon;
        Bundle metaData = applicationInfo.metaData;
        if (metaData != null && metaData.containsKey("com.growthpush.dialog.icon")) {
            icon = applicationInfo.metaData.getInt("com.growthpush.dialog.icon");
        }
        // Both buttons report to onClick, and the arguments bundle must be set before this runs.
        Dialog dialog = new AlertDialog.Builder(activity).setIcon(icon).setTitle(manager.getApplicationLabel(applicationInfo)).setMessage(getArguments().getString("message")).setPositiveButton("OK", this).setNegativeButton("Cancel", this).create();
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Back is reported once, on its key up, as a negative choice. Returning false leaves
                // the key to the dialog's normal handling.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && listener != null) {
                    listener.onNegative(dialog);
                }
                return false;
            }
        });
        // A transparent window background, so only the alert content is drawn.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Outside taps are ignored, so a choice comes only from a button or Back.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast needs AlertActivity to implement DialogListener.
        if (activity instanceof AlertActivity) {
            listener = (DialogListener) activity;
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Any other button value, such as neutral, is ignored.
        if (which == DialogInterface.BUTTON_POSITIVE) {
            if (listener != null) {
                listener.onPositive(dialog);
            }
        } else if (which == DialogInterface.BUTTON_NEGATIVE) {
            if (listener != null) {
                listener.onNegative(dialog);
            }
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = createDialog();
        if (dialog == null) {
            return super.onCreateDialog(savedInstanceState);
        }
        return dialog;
    }
}
