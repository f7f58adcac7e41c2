/*
 * Forwards straight to MainActivity with the skin weather tab selected and then finishes, so this
 * activity never shows a screen of its own.
 */
package jp.fentevia.curel;

import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Nullable;

/**
 * 天気アラート画面。プッシュ通知 (weatherfb=1) から起動され、メイン画面の肌天気タブを表示する。
 */
public class WeatherAlertActivity extends BaseLoadActivity {

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = new Intent(this, MainActivity.class);
		// Activities above an existing MainActivity in the task are cleared instead of another
		// copy being stacked.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		Bundle values = new Bundle();
		values.putSerializable("displayType", MainActivity.DisplayType.SkinWeather);
		intent.putExtra("values", values);
		startActivity(intent);
		finish();
	}
}
