/*
 * Callback pair for reporting a dialog's positive or negative choice.
 */
package app.dialog;

import android.content.DialogInterface;

public interface DialogListener {
  public void onPositive(DialogInterface dialog);
  public void onNegative(DialogInterface dialog);
}
