/*
 * Web screen that supplies its page URL, title and tracking id to BirthdayPushWebActivity.
 */
package jp.fentevia.curel;

import android.os.Bundle;

import androidx.annotation.Nullable;

import app.diary.chart.AnnounceEvent;

/**
 * イベント告知 WEB 表示画面。"values" の "keyAnnounceEvent" (イベント ID と URL) で起動される。
 */
public class AnnounceEventActivity extends BirthdayPushWebActivity {

	@Override
	protected String getPageUrl(@Nullable Bundle values) {
		// A missing bundle or key, or an event without a URL, gives a null page URL.
		AnnounceEvent announceEvent = values != null ? (AnnounceEvent) values.getSerializable("keyAnnounceEvent") : null;
		return announceEvent != null ? announceEvent.getEventUrl() : null;
	}

	@Override
	protected int getTitleId() {
		return R.string.v_title_announce_event;
	}

	@Override
	protected int getTrackingId() {
		return R.string.tracking_announce_event;
	}
}
