/*
 * Shows a non-cancelable progress dialog with a custom loading layout, a transparent background
 * and no dimming, and dismisses it on hide.
 */
package app.data;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.WindowManager;

import jp.fentevia.curel.R;

public class LoadingDialog {
    Context context;
    ProgressDialog progressDialog;

    public LoadingDialog(Context context) {
        this.context = context;
        progressDialog = new ProgressDialog(context);
    }

    public void hide() {
        progressDialog.dismiss();
    }

    public void show() {
        progressDialog.show();
        // Set after show because showing the dialog installs its own content, which would replace
        // a layout set earlier.
        progressDialog.setContentView(R.layout.loading_layout);
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // 背景の暗転を解除する
        progressDialog.getWindow().setFlags(0, WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        progressDialog.setCancelable(false);
    }
}
