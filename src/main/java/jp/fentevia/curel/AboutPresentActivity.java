package jp.fentevia.curel;

/**
 * プレゼント説明 WEB 表示画面。"values" の "dispurl" で起動される。
 */
public class AboutPresentActivity extends ApplyPresentActivity {

	@Override
	protected int getTitleId() {
		return R.string.v_title_about_present;
	}

	@Override
	protected int getTrackingId() {
		return R.string.tracking_about_present;
	}
}
