/*
 * Dialog-styled screen with two buttons: OK forwards the launch extra to the diary input screen
 * and closes, while Cancel only closes.
 */
package jp.fentevia.curel;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;

/**
 * 前日の日記が未記入であることを知らせるダイアログ形式のActivity
 * AlarmReceiverから extra "data" {diaryDate, prevActivityId} で起動され、OKでその日の日記入力を開く。
 */
public class AlertDialogActivity extends BaseLoadActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alert_dialog);
        // A touch outside the dialog does not close it, so the user has to press one of the
        // buttons.
        setFinishOnTouchOutside(false);

        findViewById(R.id.btn_alert_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AlertDialogActivity.this, InputDiaryActivity.class);
                // If the input screen is already in the back stack, the screens above it are
                // cleared and that instance receives the new intent instead of a second one being
                // created.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                // 日記入力画面は "values" を読む
                intent.putExtra("values", getIntent().getBundleExtra("data"));
                startActivity(intent);
                finish();
            }
        });

        findViewById(R.id.btn_alert_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
