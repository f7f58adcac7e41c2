/*
 * Activity with no layout of its own: it checks the extra and, for a swipe message, places
 * BannerFragment straight into android.R.id.content. Anything else closes it at once.
 */
package banner;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import message.Message;

/**
 * Shows the message passed under the "message" extra: BannerFragment for a swipe message.
 */
public class MessageActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Message message = (Message) getIntent().getSerializableExtra("message");
        if (message == null || message.getType() != Message.MessageType.swipe) {
            finish();
            return;
        }
        // After recreation the fragment manager restores the fragment it already holds, so adding
        // it again would stack a second banner.
        if (savedInstanceState == null) {
            BannerFragment fragment = new BannerFragment();
            Bundle args = new Bundle();
            args.putSerializable("message", message);
            fragment.setArguments(args);
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
        }
    }
}
