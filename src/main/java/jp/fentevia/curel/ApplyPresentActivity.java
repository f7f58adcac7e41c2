/*
 * Web screen whose page URL is the "dispurl" string; AboutPresentActivity extends it and changes
 * only the title and tracking id.
 */
package jp.fentevia.curel;

import android.os.Bundle;

import androidx.annotation.Nullable;

/**
 * プレゼント応募 WEB 表示画面。"values" の "dispurl" で起動される。
 */
public class ApplyPresentActivity extends BirthdayPushWebActivity {

	@Override
	protected String getPageUrl(@Nullable Bundle values) {
		return values != null ? values.getString("dispurl") : null;
	}

	@Override
	protected int getTitleId() {
		return R.string.v_title_apply_present;
	}

	@Override
	protected int getTrackingId() {
		return R.string.tracking_apply_present;
	}
}
