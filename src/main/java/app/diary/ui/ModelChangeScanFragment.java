/*
 * Scans a QR code with the camera to receive a transfer code. The scanner view is sized to fill
 * the screen below the toolbar. It decodes a single result: text starting with "dcc=" has the
 * prefix stripped and, after the user confirms, is passed to the host. Any other text shows a
 * message and then reports cancellation. The camera only starts once the camera permission is
 * granted, either at once in onViewCreated or later in onRequestPermissionsResult. onPause and
 * onResume stop and restart it.
 */
package app.diary.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.google.zxing.ResultPoint;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import java.util.Hashtable;
import java.util.List;

import jp.fentevia.curel.R;
import analytics.Analytics;
import app.data.AppUtils;
import app.data.ScreenUtils;

public class ModelChangeScanFragment extends BaseFragment {

    public interface ModelChangeScanListener {
        void onScanCancelled();

        void onCodeConfirmed(String code);
    }

    /**
     * Set in onAttach, and each call is null-guarded. The host must implement
     * ModelChangeScanListener or attaching throws.
     */
    private ModelChangeScanListener listener = null;
    /**
     * Assigned in onViewCreated. The pause and resume helpers check for null because lifecycle
     * callbacks can call them before the view exists.
     */
    private DecoratedBarcodeView barcodeView;

    /**
     * Returns true only when the permission is already granted. Otherwise it starts the request as
     * a side effect and returns false. The answer arrives asynchronously in
     * onRequestPermissionsResult under the same request code, 21.
     */
    private boolean hasCameraPermission(Context context) {  //カメラ権限取得処理
        boolean result;

        if (context.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            result = true;
        } else {
            // 許可されていない場合、許可ダイアログを表示する
            requestPermissions(new String[]{Manifest.permission.CAMERA}, 21);
            result = false;
        }

        return result;
    }

    private void pauseScanner() {
        if (barcodeView != null) {
            barcodeView.pause();
        }
    }

    private void resumeScanner() {
        if (barcodeView != null) {
            barcodeView.resume();
        }
    }

    private boolean isDccCode(String code) {
        // The prefix is the one ModelChangeOrgIssueFragment writes into its QR payload, so only
        // codes produced there pass this check.
        return code != null && code.startsWith("dcc=");
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        if (context instanceof ModelChangeScanListener) {
            listener = (ModelChangeScanListener) context;
        } else {
            throw new UnsupportedOperationException("ModelChangeScanFragmentListener is not Implements.");
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Hashtable<String, String> map = new Hashtable<>();
        Analytics.track(getString(R.string.tracking_device_change_3), map);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.contents_model_change_scan, container, false);

        return view;
    }

    @Override
    public void onPause() {
        // The camera is released before the superclass pause runs, so the preview does not keep
        // running while the fragment is in the background.
        pauseScanner();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The camera paused in onPause restarts when the fragment comes back.
        resumeScanner();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only this fragment's own request code is handled. A denial or an empty result array, as
        // when the request is interrupted, reports cancellation to the host.
        if (requestCode == 21) {
            // 権限を取得できたかを確認
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                resumeScanner();
            } else {
                if (listener != null) listener.onScanCancelled();
            }
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        barcodeView = view.findViewById(R.id.decorated_barcode_view);

        ViewGroup.LayoutParams barcodeParams = barcodeView.getLayoutParams();

        Activity activity = getActivity();
        if (activity != null) {
            View toolBar = activity.findViewById(R.id.tool_bar);

            int screenHeight = ScreenUtils.getDisplayHeight(activity);
            int toolBarHeight = toolBar.getHeight();
            int navigationBarHeight = ScreenUtils.getNavigationBarHeight(activity);

            // The scanner fills what remains of the display after the toolbar and navigation bar.
            // For example, 1920 - 168 - 126 = 1626 pixels.
            barcodeParams.height = screenHeight - toolBarHeight - navigationBarHeight;
        } else {
            // A fixed 500 pixel height is used when the fragment has no activity to measure
            // against.
            barcodeParams.height = 500;
        }

        barcodeView.setLayoutParams(barcodeParams);
        // Clears the scanner's default prompt text.
        barcodeView.setStatusText("");

        // decodeSingle delivers one result and then stops decoding, so a new scan needs a fresh
        // decode request.
        barcodeView.decodeSingle(new BarcodeCallback() {
            @Override
            public void barcodeResult(BarcodeResult result) {
                // The camera is paused before any dialog is shown. It is restarted here only for a
                // null result; after a real result it stays paused and the host decides what comes
                // next.
                pauseScanner();
                if (result == null) {
                    resumeScanner();
                } else {
                    String code = result.getText();
                    if (isDccCode(code)) {
                        // Drops the four-character "dcc=" prefix. For example, "dcc=ABC" becomes
                        // the transfer code "ABC".
                        final String transferCode = code.substring(4);
                        AppUtils.showMessageDialogInFragment(ModelChangeScanFragment.this,
                                getString(R.string.v_model_change_dialog_title),
                                getString(R.string.v_model_change_dialog_message),
                                R.string.v_model_change_new_btn_02,
                                new ConfirmDialogFragment.ConfirmListener() {
                                    // Declining the confirmation ends the scan as cancelled rather
                                    // than resuming the camera.
                                    @Override
                                    public void onNegative(DialogFragment dialogFragment) {
                                        // キャンセルを選択した場合
                                        if (listener != null) {
                                            listener.onScanCancelled();
                                        }
                                    }

                                    @Override
                                    public void onPositive(DialogFragment dialogFragment) {
                                        // Only a positive answer delivers the stripped code to the
                                        // host.
                                        if (listener != null) {
                                            listener.onCodeConfirmed(transferCode);
                                        }
                                    }
                                });
                    } else {
                        // 移行コードの形式ではない場合
                        AppUtils.showConfirmDialogInFragment(ModelChangeScanFragment.this,
                                getString(R.string.v_model_change_new_label_03),
                                null,
                                new MessageDialogFragment.ConfirmListener() {
                                    @Override
                                    public void onConfirmed(DialogFragment dialog) {
                                        if (listener != null) {
                                            listener.onScanCancelled();
                                        }
                                    }
                                });
                    }
                }
            }

            @Override
            public void possibleResultPoints(List<ResultPoint> resultPoints) {

            }
        });

        // カメラ権限の取得
        boolean hasPermission = hasCameraPermission(getContext());
        // Without the permission the camera is not started here; onRequestPermissionsResult
        // resumes it once the permission is granted.
        if (!hasPermission) return;

        resumeScanner();
    }
}
