/*
 * Scans barcodes with the camera and looks up each scanned text in a list of bundles, passed in
 * the arguments under janUrl, that pair a jan value with a productUrl. The host activity must
 * implement ScanJanCodeListener, which is told when a product URL is found, when the scan is reset
 * after a not-found dialog, or when camera permission is denied. onViewCreated sizes the scanner
 * view, starts continuous decoding and resumes the camera once permission is granted. Each result
 * pauses scanning. It restarts after the not-found dialog is confirmed, after permission is
 * granted, or in onResume unless confirmShowing says that dialog is still waiting.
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

import analytics.Analytics;
import app.data.AppUtils;
import app.data.ScreenUtils;

import com.google.zxing.ResultPoint;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import jp.fentevia.curel.R;

/**
 * カメラ起動によるバーコードスキャン画面のFragment.
 */
public class ScanJanCodeFragment extends BaseFragment {
    /** Fragment間通信を行うためのリスナー */
    public interface ScanJanCodeListener {
        // カメラ権限のリクエストを拒否した時に呼ばれる
        void onCameraPermissionDenied();
        // JANコードが検出され、該当する商品が見つかった時に呼ばれる
        void onProductFound(String productUrl);
        // バーコードのスキャンをリセットした時に呼ばれる
        void onScanReset();
    }

    /** Fragment間通信を行うためのリスナー */
    private ScanJanCodeListener listener = null;
    /** バーコードビューオブジェクト */
    private DecoratedBarcodeView barcodeView;
    /** バーコードスキャン時に呼び出すコールバック */
    private final BarcodeCallback barcodeCallback = new BarcodeCallback() {
        /**
         * バーコードスキャンの結果が返ってきた時に呼び出される.
         *
         * @param barcodeResult {@link BarcodeResult}
         */
        @Override
        public void barcodeResult(BarcodeResult barcodeResult) {
            // 一旦スキャンを停止
            pauseScanning();

            // 読み込みデータがない場合、スキャン再開して終了
            // 何か読み込んだなら以下の処理に進む
            if (barcodeResult == null) {
                // A null result is treated as nothing read, and scanning restarts at once.
                resumeScanning();
                return;
            }

            // 読み込み結果からJANコードを取得する
            String jan = barcodeResult.getText();

            // JANコードが読み込めなかった場合
            if (!canLookUp(jan)) {
                // The flag is set before the dialog opens, so an onResume while the dialog waits
                // keeps the camera paused.
                confirmShowing = true;
                // The dialog has a message and no title. Confirming it notifies the host, clears
                // the flag and restarts scanning.
                AppUtils.showConfirmDialogInFragment(
                        ScanJanCodeFragment.this,
                        getString(R.string.v_jan_code_scan_text_01),
                        null,
                        new MessageDialogFragment.ConfirmListener() {
                            @Override
                            public void onConfirmed(DialogFragment dialog) {
                                if (listener != null) {
                                    listener.onScanReset();
                                }

                                // スキャン再開
                                confirmShowing = false;
                                // The flag is cleared before resuming, so later onResume calls
                                // restart scanning again.
                                resumeScanning();
                            }
                        }
                );
                // canLookUp is false when the scan had no text or no list arrived in the
                // arguments. Both cases get the same dialog as an unknown code.
                return;
            }

            // JANコードからURLを取得する
            String url = findProductUrl(jan);

            // URLがない場合
            if (url == null) {
                // The code was read but no bundle has a matching jan, so the same not-found dialog
                // and reset path is used.
                confirmShowing = true;
                AppUtils.showConfirmDialogInFragment(
                        ScanJanCodeFragment.this,
                        getString(R.string.v_jan_code_scan_text_01),
                        null,
                        new MessageDialogFragment.ConfirmListener() {
                            @Override
                            public void onConfirmed(DialogFragment dialog) {
                                if (listener != null) {
                                    listener.onScanReset();
                                }

                                // スキャン再開
                                confirmShowing = false;
                                resumeScanning();
                            }
                        }
                );
                return;
            }

            // URLが取得できた場合リスナーに通知する
            listener.onProductFound(url);
        }

        /**
         * このバーコードスキャンで検出された可能性のある結果ポイントのリストが返ってくる時
         *
         * @param list 結果点
         */
        @Override
        public void possibleResultPoints(List<ResultPoint> list) {
        }
    };
    /** JANコードから内包するURLを持つリスト */
    private ArrayList<Bundle> productBundles = null;
    /** 該当なしダイアログの確認待ちの間 true (画面が戻ってもスキャンは再開しない) */
    private boolean confirmShowing = false;
    /**
     * コンストラクタ
     */
    public ScanJanCodeFragment() {
    }

    /**
     * カメラ権限の確認を行う.
     *
     * @param context Activity
     * @return カメラに関する権限が確認できればtrue
     */
    private boolean checkCameraPermission(Context context) {
        // This returns true only when the permission is already granted. Otherwise it starts the
        // request and returns false, and scanning is then started from onRequestPermissionsResult.
        if (context.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            // カメラの権限がある場合
            return true;
        }

        // カメラ権限リクエスト
        // Request code 21 must match the check in onRequestPermissionsResult, where scanning
        // starts once access is granted. Context.checkSelfPermission needs API 23 or later.
        requestPermissions(new String[] { Manifest.permission.CAMERA }, 21);

        // false tells onViewCreated not to resume the camera now.
        return false;
    }

    /**
     * JANコードから商品詳細のURLを取得する.
     *
     * @param jan JANコード
     * @return JANコードに該当する商品詳細URL
     */
    private String findProductUrl(String jan) {
        // This is a linear search, and the first bundle whose jan equals the code wins, so a
        // repeated jan later in the list is never used. Bundles without a jan never match, because
        // equals(null) is false.
        for (Bundle bundle : productBundles) {
            String janStr = bundle.getString("jan");
            if (jan.equals(janStr)) {
                return bundle.getString("productUrl");
            }
        }

        // null sends the callback to the not-found dialog.
        return null;
    }

    /**
     * スキャンを一時停止する.
     */
    private void pauseScanning() {
        // barcodeView is set only in onViewCreated, so calls made before that do nothing.
        if (barcodeView != null) {
            barcodeView.pause();
        }
    }

    /**
     * スキャンを再開する.
     */
    private void resumeScanning() {
        if (barcodeView != null) {
            barcodeView.resume();
        }
    }

    /**
     * JANコードとJANコードリストが取得できているかを返す.
     *
     * @param jan JANコード
     * @return どちらも取得できていればtrue、なければfalse
     */
    private boolean canLookUp(String jan) {
        // productBundles is null when the fragment had no arguments or they held no janUrl list.
        return jan != null && productBundles != null;
    }

    /**
     * アタッチ時に呼ばれる.
     *
     * @param context Context
     */
    @Override
    public void onAttach(Context context) {
        // The host activity must implement the listener; any other host makes onAttach throw, so
        // the fragment cannot be attached there.
        super.onAttach(context);

        // リスナー実装チェック
        if (context instanceof ScanJanCodeListener) {
            listener = (ScanJanCodeListener) context;
            return;
        }

        throw new UnsupportedOperationException("ScanJanCodeFragmentListener is not Implements.");
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 画面トラッキング送信
        Hashtable<String, String> dimensions = new Hashtable<>();
        Analytics.trackScreen(getString(R.string.tracking_scan_jan_code), dimensions);

        // 画面初期化に必要なデータを準備
        Bundle bundle = getArguments();
        // Without arguments productBundles stays null, and every later scan ends in the not-found
        // dialog through canLookUp.
        if (bundle == null) {
            return;
        }

        // getParcelableArrayList returns null when the key is absent, which canLookUp then treats
        // as no list.
        productBundles = bundle.getParcelableArrayList("janUrl");
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The inflated layout must contain decorated_barcode_view, which onViewCreated looks up.
        return inflater.inflate(R.layout.contents_scan_jan_code, container, false);
    }

    /**
     * 一時停止時に呼ばれる.
     */
    @Override
    public void onPause() {
        // The camera is paused before the base class handles the pause, so it stops whenever the
        // fragment leaves the foreground.
        pauseScanning();
        super.onPause();
    }

    /**
     * onRequestPermissionsResult()
     *
     * @param requestCode  requestCode
     * @param permissions  permissions リクエストする権限の一覧
     * @param grantResults grantResults ユーザーにより権限付与されたか否か
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == 21) {
            // An interrupted request comes back with no results and counts as neither answer.
            if (grantResults.length == 0) {
                return;
            }
            // Only CAMERA was requested, so the first result is the only one that matters.
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // 許可された場合、バーコードスキャン開始
                resumeScanning();
            } else {
                // 拒否された
                if (listener != null) {
                    // On denial the host is told and the camera stays paused.
                    listener.onCameraPermissionDenied();
                }
            }
        }
    }

    /**
     * 画面が再開された時に呼ばれる.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Restarts scanning each time the fragment returns to the foreground, matching the pause
        // in onPause, unless the not-found dialog still waits for its OK.
        if (!confirmShowing) {
            resumeScanning();
        }
    }

    /**
     * 表示完了時に呼ばれる.
     *
     * @param view               {@link View}
     * @param savedInstanceState a reference to the {@link Bundle} object that is passed into the
     *                           onCreateView
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // バーコードビューを取得する
        barcodeView = view.findViewById(R.id.decorated_barcode_view);
        // バーコードビューレイアウトパラメータ（カメラフレーム高さ）
        ViewGroup.LayoutParams barcodeViewLayoutParams = barcodeView.getLayoutParams();
        // The scanner fills the screen below the tool bar and the status bar; for example, a 1920
        // px display with a 168 px tool bar and a 72 px status bar gives 1920 − 168 − 72 = 1680
        // px.
        Activity activity = getActivity();
        if (activity != null) {
            View toolBar = activity.findViewById(R.id.tool_bar);
            barcodeViewLayoutParams.height = ScreenUtils.getDisplayHeight(activity) - toolBar.getHeight() - ScreenUtils.getStatusBarHeight(activity);
        } else {
            // With no activity, a fixed height of 500 px is used.
            barcodeViewLayoutParams.height = 500;
        }
        barcodeView.setLayoutParams(barcodeViewLayoutParams);
        // An empty status text clears the prompt line the scanner view shows over the preview.
        barcodeView.setStatusText("");
        // decodeContinuous registers barcodeCallback for every decoded result; the camera itself
        // runs only between resume and pause calls.
        barcodeView.decodeContinuous(barcodeCallback);

        // カメラプレビューが許可されているかを判定
        if (checkCameraPermission(getContext())) {
            // スキャン開始
            resumeScanning();
        }
    }
}
