/*
 * Robolectric tests for ModelChangeActivity, which moves an account between devices. One device
 * issues a code that is shown as a QR image and mailed as a JPEG; the other scans it with a "dcc="
 * prefix and, after a confirm dialog, takes over that user. Each test builds the activity and
 * drives its fragments through clicks on the main looper. It then checks the fragment in
 * R.id.contents, the latest AlertDialog, the started intents and the shared preferences. The scan
 * helpers skip the camera by calling the scanner's own callback with a made-up result, so no
 * decoding ever runs.
 */
package jp.fentevia.curel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;

import app.diary.ui.ModelChangeMenuFragment;
import app.diary.ui.ModelChangeOrgIssueFragment;
import app.diary.ui.ModelChangeScanFragment;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import java.io.File;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/** Moving the account to a new device: the QR code issued on one device and scanned on another. */
@RunWith(RobolectricTestRunner.class)
public class ModelChangeActivityTest {

    private Context context;

    @Before
    public void setUp() {
        // The application context owns the same preference file the activity reads and writes, so
        // prefs() sees the values the screens store.
        context = RuntimeEnvironment.getApplication();
        // The server must be running before any test registers a user or posts, since every server
        // call goes through TestSupport.
        TestSupport.startServer();
    }

    private SharedPreferences prefs() {
        // This is the app's own preference file, named by a string resource; the tests clear it or
        // read userId from it.
        return context.getSharedPreferences(context.getString(R.string.shared_preference_name), Context.MODE_PRIVATE);
    }

    private static Fragment contents(ModelChangeActivity activity) {
        // Returns the fragment currently shown in R.id.contents; tests check its type to tell the
        // menu, scanner and issue screens apart.
        return activity.getSupportFragmentManager().findFragmentById(R.id.contents);
    }

    private static ModelChangeScanFragment openScanner(ModelChangeActivity activity) {
        activity.findViewById(R.id.btn_scan_code).performClick();
        // The fragment transaction started by the click is posted, so without this idle contents()
        // would still return the menu and the cast would fail.
        shadowOf(Looper.getMainLooper()).idle();
        return (ModelChangeScanFragment) contents(activity);
    }

    /** Hands the decoded text to the callback the fragment gave the scanner. */
    private static void scan(ModelChangeScanFragment fragment, String text) {
        DecoratedBarcodeView view = fragment.getView().findViewById(R.id.decorated_barcode_view);
        // The fragment hands this callback to the BarcodeView when it starts decoding, and
        // reflection reads it back so a result can be delivered without a camera frame.
        BarcodeCallback callback = ReflectionHelpers.getField(view.getBarcodeView(), "callback");
        // Only the text and the QR_CODE format are set; the raw bytes, result points and source
        // image are all null.
        callback.barcodeResult(new BarcodeResult(new Result(text, null, null, BarcodeFormat.QR_CODE), null));
        // The callback's dialog or fragment change is posted, so the looper is drained before
        // callers inspect it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String dialogMessage() {
        // String.valueOf turns a null message into the text "null", so a missing message shows up
        // as an assertEquals mismatch rather than an exception.
        return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    private static void clickDialog(int which) {
        // which is one of AlertDialog's BUTTON_ constants; the click's follow-up work is posted,
        // hence the idle.
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void scannedCodeMovesTheIssuingUserToThisDevice() throws Exception {
        JSONObject user = TestSupport.registerUser();
        // The code is issued for the registered user while its credentials are still in the
        // preferences, before they are wiped.
        String code = TestSupport.post(R.string.endpoint_device_change_create).getString("deviceChangeCode");
        // Clearing the preferences makes this device look freshly installed, so the userId
        // asserted later can only come from the scan; commit writes synchronously.
        prefs().edit().clear().commit();
        // Granting the camera up front lets the scan fragment start decoding without going through
        // the permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);

        ModelChangeActivity activity = Robolectric.buildActivity(ModelChangeActivity.class).setup().get();
        // The "dcc=" prefix marks the text as a device-change code; the rest of the text is the
        // code itself.
        scan(openScanner(activity), "dcc=" + code);
        assertEquals(context.getString(R.string.v_model_change_dialog_message), dialogMessage());
        clickDialog(AlertDialog.BUTTON_POSITIVE);

        // The move finishes after a server call off the main thread, so the test polls until the
        // activity finishes instead of asserting at once.
        TestSupport.waitFor(activity::isFinishing);
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // 0 is only the default for a missing key, so a match proves the move wrote the issuing
        // account's userId.
        assertEquals(user.getInt("userId"), prefs().getInt("userId", 0));
        // The stored token is the account's new one: the stand-in accepts it.
        assertEquals("success", TestSupport.post(R.string.endpoint_user_setting).getString("status"));
    }

    @Test
    public void refusesARefusedCameraTextWithoutPrefixAndAnUnknownCode() throws Exception {
        // The user registered here stays in the preferences; the last assertion checks that the
        // failed scans did not replace this userId.
        int userId = TestSupport.registerUser().getInt("userId");
        String invalid = context.getString(R.string.v_model_change_new_label_03);
        ModelChangeActivity activity = Robolectric.buildActivity(ModelChangeActivity.class).setup().get();

        // The denial is handed straight to the fragment as if the system dialog had returned; the
        // request code 21 is passed as given.
        openScanner(activity).onRequestPermissionsResult(21, new String[] {Manifest.permission.CAMERA},
                new int[] {PackageManager.PERMISSION_DENIED});
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(contents(activity) instanceof ModelChangeMenuFragment);

        // Text without the "dcc=" prefix is refused without a server call, so the invalid message
        // is already there after the idle.
        scan(openScanner(activity), "https://example.com/");
        assertEquals(invalid, dialogMessage());
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        assertTrue(contents(activity) instanceof ModelChangeMenuFragment);

        // An unknown code, like an expired one, comes back with null ids.
        scan(openScanner(activity), "dcc=NOSUCHCODE");
        // This first click only confirms the move; the server's answer for the unknown code
        // arrives afterwards.
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        // Polls until the invalid message replaces the confirmation dialog.
        TestSupport.waitFor(() -> invalid.equals(dialogMessage()));
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        // Unlike the missing-prefix case, dismissing the invalid-code message finishes the
        // activity instead of returning to the menu.
        assertTrue(activity.isFinishing());
        assertEquals(userId, prefs().getInt("userId", 0));
        // Drains every intent the activity started, so no component-targeted screen launch can
        // hide behind the permission requests.
        for (Intent started = shadowOf(activity).getNextStartedActivity(); started != null; started = shadowOf(activity).getNextStartedActivity()) {
            assertNull(started.getComponent());  // only the camera permission requests
        }
    }

    @Test
    public void scannerResumesWhenTheScreenComesBack() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ActivityController<ModelChangeActivity> controller = Robolectric.buildActivity(ModelChangeActivity.class).setup();
        DecoratedBarcodeView view = openScanner(controller.get()).getView().findViewById(R.id.decorated_barcode_view);
        // Pausing must release the camera, which shows up as a null instance; resuming must open
        // it again.
        controller.pause();
        assertNull(view.getBarcodeView().getCameraInstance());
        controller.resume();
        assertNotNull(view.getBarcodeView().getCameraInstance());
    }

    @Test
    public void rotationKeepsTheCodeIssuedAtStart() throws Exception {
        TestSupport.registerUser();
        Intent intent = new Intent(context, ModelChangeActivity.class)
                .putExtra("start_fragment", ModelChangeActivity.StartFragment.FRAGMENT_ORG);
        ActivityController<ModelChangeActivity> controller = Robolectric.buildActivity(ModelChangeActivity.class, intent).setup();
        // The code is fetched before the fragment is added, so the test waits for the fragment
        // rather than expecting it right after setup.
        TestSupport.waitFor(() -> contents(controller.get()) instanceof ModelChangeOrgIssueFragment);
        // The issued code is kept in the fragment's arguments under "values".
        String code = contents(controller.get()).getArguments().getString("values");

        controller.recreate();
        // After recreate the activity's loaders may run again, so the test waits until none are
        // running before comparing; a freshly issued code would show up as a mismatch here.
        TestSupport.waitFor(() -> !LoaderManager.getInstance(controller.get()).hasRunningLoaders());
        assertEquals(code, contents(controller.get()).getArguments().getString("values"));
    }

    @Test
    public void issuedCodeIsShownAsQrAndMailedAsJpeg() throws Exception {
        TestSupport.registerUser();
        ModelChangeActivity activity = Robolectric.buildActivity(ModelChangeActivity.class).setup().get();
        activity.findViewById(R.id.btn_issue_code).performClick();
        // Both the fragment and its view are awaited, because the QR ImageView exists only once
        // the view is created.
        TestSupport.waitFor(() -> contents(activity) instanceof ModelChangeOrgIssueFragment
                && contents(activity).getView() != null);
        ImageView qr = activity.findViewById(R.id.qr_code);
        // A non-null bitmap in the drawable shows the QR image was rendered into the view.
        assertNotNull(((BitmapDrawable) qr.getDrawable()).getBitmap());

        activity.findViewById(R.id.btn_send_mail).performClick();
        // The send button starts the mail intent directly, so it is the next intent in the
        // activity's queue.
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("mailto:", mail.getDataString());
        assertEquals("image/jpg", mail.getType());
        String code = contents(activity).getArguments().getString("values");
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains(code));
        Uri attached = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        // The attachment is a content URI under the app's fileprovider authority rather than a
        // file path.
        assertEquals("content://jp.fentevia.curel.fileprovider/qr/QR.jpg", attached.toString());
        // The JPEG behind that URI must already be written under filesDir/docs/qr when the intent
        // is sent, hence the non-empty length.
        assertTrue(new File(context.getFilesDir(), "docs/qr/QR.jpg").length() > 0);
    }
}
