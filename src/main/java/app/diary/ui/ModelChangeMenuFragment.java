/*
 * Shows the first menu of a device-change flow: it records an analytics event on creation, then
 * forwards taps on its two buttons to the host activity. The host has to implement
 * ModelChangeMenuListener, otherwise attaching throws. Screen switching is left entirely to the
 * host, which reacts to the two callbacks.
 */
package app.diary.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Hashtable;

import jp.fentevia.curel.R;
import analytics.Analytics;

public class ModelChangeMenuFragment extends BaseFragment {

    /**
     * Implemented by the host activity; each method is called once per tap on the matching button.
     */
    public interface ModelChangeMenuListener {
        void onScanCodeRequested();

        void onIssueCodeRequested();
    }

    private ModelChangeMenuListener listener = null;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        // Only the attaching context is checked, so a parent fragment implementing the interface
        // is not accepted.
        if (context instanceof ModelChangeMenuListener) {
            listener = (ModelChangeMenuListener) context;
        } else {
            throw new UnsupportedOperationException("ModelChangeMenuFragmentListener is not Implements.");
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Hashtable<String, String> map = new Hashtable<>();
        // The event is sent with an empty property map. Because it is sent in onCreate, it fires
        // again whenever the fragment is recreated.
        Analytics.track(getString(R.string.tracking_device_change_1), map);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.contents_model_change_menu, container, false);

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        view.findViewById(R.id.btn_issue_code).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Guards against a tap arriving when no listener has been set.
                if (listener != null) {
                    listener.onIssueCodeRequested();
                }
            }
        });

        view.findViewById(R.id.btn_scan_code).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onScanCodeRequested();
                }
            }
        });
    }
}
