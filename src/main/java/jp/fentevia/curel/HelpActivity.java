package jp.fentevia.curel;

import android.os.Bundle;

import androidx.annotation.Nullable;

/**
 * 使い方説明 WEB 表示画面。
 */
public class HelpActivity extends BirthdayPushWebActivity {

	@Override
	protected String getPageUrl(@Nullable Bundle values) {
		return getString(R.string.url_help);
	}

	@Override
	protected int getTitleId() {
		return R.string.v_title_help;
	}

	@Override
	protected int getTrackingId() {
		return R.string.tracking_help;
	}
}
