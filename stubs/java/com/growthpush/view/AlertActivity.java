// Stand-in for the push SDK's dialog activity (the SDK is not served on any registry): shows the
// push text in PushDialogFragment while the app is in the foreground; OK opens the push.
package com.growthpush.view;

import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.growthpush.GrowthPush;

import app.dialog.DialogListener;
import app.dialog.PushDialogFragment;

public class AlertActivity extends FragmentActivity implements DialogListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            return;
        }
        Bundle args = new Bundle();
        args.putString("message", getIntent().getStringExtra("message"));
        PushDialogFragment fragment = new PushDialogFragment();
        fragment.setArguments(args);
        fragment.show(getSupportFragmentManager(), "growthpush_dialog");
    }

    @Override
    public void onPositive(DialogInterface dialog) {
        Bundle extras = getIntent().getExtras();
        GrowthPush.getInstance().open(this, extras != null ? extras : new Bundle());
        finish();
    }

    @Override
    public void onNegative(DialogInterface dialog) {
        finish();
    }
}
