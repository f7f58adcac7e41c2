/*
 * Robolectric tests of ScanJanCodeActivity. A decoded JAN code found in the server's list becomes
 * a view intent for that product's URL; a code it cannot match shows a message; a refused camera
 * closes the screen. As in the device-move tests, scans skip the camera by calling the scanner's
 * callback directly with an EAN_13 result.
 */
package jp.fentevia.curel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import app.diary.ui.ScanJanCodeFragment;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/** The JAN scan: a decoded code of the stand-in's list opens its product page. */
@RunWith(RobolectricTestRunner.class)
public class ScanJanCodeActivityTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.registerUser();
    }

    private static ScanJanCodeFragment openScanner() {
        ScanJanCodeActivity activity = Robolectric.buildActivity(ScanJanCodeActivity.class).setup().get();
        // The fragment and its view appear only after setup returns, and scanning needs the view's
        // barcode widget, so the test waits for both.
        TestSupport.waitFor(() -> {
            Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.contents);
            return fragment != null && fragment.getView() != null;
        });
        return (ScanJanCodeFragment) activity.getSupportFragmentManager().findFragmentById(R.id.contents);
    }

    /** Hands the decoded text to the callback the fragment gave the scanner. */
    private static void scan(ScanJanCodeFragment fragment, String text) {
        DecoratedBarcodeView view = fragment.getView().findViewById(R.id.decorated_barcode_view);
        BarcodeCallback callback = ReflectionHelpers.getField(view.getBarcodeView(), "callback");
        // Only the text and the EAN_13 format are set; the other result fields are null.
        callback.barcodeResult(new BarcodeResult(new Result(text, null, null, BarcodeFormat.EAN_13), null));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void decodedCodeOpensItsProductAndAnUnknownOneSaysSo() throws Exception {
        // With the camera granted, the fragment starts decoding and sets the callback that scan()
        // reads.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // The first entry of the server's JAN list supplies both the code to scan and the URL to
        // expect.
        JSONObject product = TestSupport.post(R.string.endpoint_jan_code).getJSONArray("janUrl").getJSONObject(0);
        ScanJanCodeFragment fragment = openScanner();

        scan(fragment, "0000000000000");
        // The first scan must end in the message dialog and start no page.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.v_jan_code_scan_text_01),
                String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        // The dialog is dismissed so the second scan is handled from a clean state.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        scan(fragment, product.getString("jan"));
        Intent page = shadowOf(fragment.getActivity()).getNextStartedActivity();
        // The product page opens as an ACTION_VIEW intent for its productUrl, so another app shows
        // it.
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals(product.getString("productUrl"), page.getDataString());
    }

    @Test
    public void refusedCameraClosesTheScreen() {
        // The camera is not granted in this test, so the fragment waits on the permission result.
        ScanJanCodeFragment fragment = openScanner();
        assertFalse(fragment.getActivity().isFinishing());
        // The denial is delivered straight to the fragment; the request code 21 is passed as
        // given.
        fragment.onRequestPermissionsResult(21, new String[] {Manifest.permission.CAMERA},
                new int[] {PackageManager.PERMISSION_DENIED});
        assertTrue(fragment.getActivity().isFinishing());
    }
}
