/*
 * Displays a transfer code as a QR image along with its expiration text. The send-mail button
 * hands the code, its creation time and the QR bitmap to the host. The code, creation time and
 * expiration come from the arguments under "values", "createDatetime" and "expirationDateTime".
 * The QR payload is the code prefixed with "dcc=", the same prefix ModelChangeScanFragment checks
 * for and strips.
 */
package app.diary.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.journeyapps.barcodescanner.BarcodeEncoder;

import java.util.Hashtable;

import jp.fentevia.curel.R;
import analytics.Analytics;

public class ModelChangeOrgIssueFragment extends BaseFragment {

    public interface ModelChangeOrgIssueListener {
        void onSendMail(String code, String createDatetime, Bitmap qrCode);
    }

    /**
     * Set in onAttach; the host must implement ModelChangeOrgIssueListener or attaching throws.
     */
    private ModelChangeOrgIssueListener listener = null;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof ModelChangeOrgIssueListener) {
            listener = (ModelChangeOrgIssueListener) context;
        } else {
            throw new UnsupportedOperationException("ModelChangeOrgIssueFragmentListener is not Implements.");
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Hashtable<String, String> map = new Hashtable<>();
        // Records the screen view with an empty property map each time the fragment is created.
        Analytics.track(getString(R.string.tracking_device_change_2), map);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.contents_model_change_org_issue, container, false);

        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // 移行コードを取得
        String code = getArguments().getString("values");

        BarcodeEncoder barcodeEncoder = new BarcodeEncoder();
        Bitmap bitmap = null;

        try {
            // Encodes "dcc=" plus the code as a 400 by 400 pixel QR bitmap. For example, code
            // "ABC" yields the payload "dcc=ABC".
            bitmap = barcodeEncoder.encodeBitmap("dcc=" + code, BarcodeFormat.QR_CODE, 400, 400);
            ImageView qrCodeImage = view.findViewById(R.id.qr_code);
            qrCodeImage.setImageBitmap(bitmap);
        } catch (WriterException e) {
            // If encoding fails, bitmap stays null, the image view is left unchanged, and null is
            // later passed to onSendMail.
            e.printStackTrace();
        }

        // The creation time is not shown on screen; it is only forwarded to the listener.
        String createDatetime = getArguments().getString("createDatetime");
        String expirationDate = getArguments().getString("expirationDateTime");

        TextView expirationText = view.findViewById(R.id.model_change_code_create_datetime);
        // Only the expiration date is formatted into the label, even though the view id names the
        // creation time.
        expirationText.setText(String.format(getString(R.string.model_change_create_expiration_date_text), expirationDate));
        expirationText.setVisibility(View.VISIBLE);

        // Copied into an unassigned local because bitmap is reassigned inside the try, and the
        // anonymous listener can only capture effectively final variables.
        Bitmap qrCode = bitmap;
        view.findViewById(R.id.btn_send_mail).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onSendMail(code, createDatetime, qrCode);
                }
            }
        });
    }
}
