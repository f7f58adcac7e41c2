/*
 * Shows a web page in a WebView and returns to the main screen when the user leaves. onCreate gets
 * the URL, title and tracking name from getPageUrl, getTitleId and getTrackingId, which a subclass
 * can override. It then loads the URL with the URL-encoded user id and token appended as a query.
 * The webViewClient switches between the loading, error and page layouts, using the loadError flag
 * set on error and cleared at each page start. No link handling is overridden, so links load
 * inside the WebView.
 */
package jp.fentevia.curel;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import app.data.AppUtils;
import analytics.Analytics;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;

/**
 * 誕生日プッシュ WEB 表示画面。
 */
public class BirthdayPushWebActivity extends BaseLoadActivity {
	// フィールド =================================================================================
	/** WEBVIEW インスタンス */
	private WebView webView = null;

	/** ロード中レイアウト */
	private View loadingLayout = null;

	/** エラーレイアウト */
	private View errorLayout = null;

	/** ロードURL */
	private String url = null;

	/** トラッキング名 */
	private String trackingName = "";

	/** ロードエラーフラグ */
	private boolean loadError = false;

	// private メソッド ============================================================================

	/**
	 * Toolbar を設定する。
	 */
	private void setupToolbar() {
		Toolbar toolbar = findViewById(R.id.tool_bar);
		setSupportActionBar(toolbar);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar!= null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
	}

	/**
	 * メイン画面へ遷移する。
	 */
	private void navigateToMain() {
		// FLAG_ACTIVITY_CLEAR_TOP removes the activities above an existing MainActivity in the
		// task, and the bundle asks it to show DiaryGraph.
		Intent intent = new Intent(this, MainActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		Bundle values = new Bundle();
		values.putSerializable("displayType", MainActivity.DisplayType.DiaryGraph);
		intent.putExtra("values", values);
		startActivity(intent);
		finish();
	}

	/**
	 * WebView を構成する。
	 */
	private void setupWebView() {
		// Only the loading layout is visible at first; onPageFinished swaps in the page once it
		// loads.
		webView = findViewById(R.id.web_view);
		loadingLayout = findViewById(R.id.loading_layout);
		errorLayout = findViewById(R.id.error_layout);

		// エラーレイアウト ============================
		TextView errorText = findViewById(R.id.text_error);
		errorText.setText(getString(R.string.err_msg_communication_failure));
		Button retryButton = findViewById(R.id.btn_error_retry);
		retryButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reloading triggers onPageStarted again, which clears loadError and shows the
				// loading layout.
				webView.reload();
			}
		});

		webView.setVisibility(View.GONE);
		loadingLayout.setVisibility(View.VISIBLE);
		errorLayout.setVisibility(View.GONE);

		webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setSupportZoom(false);
		webSettings.setBuiltInZoomControls(false);
		webView.setWebViewClient(webViewClient);
	}

	/**
	 * 表示する URL を取り出す。
	 */
	protected String getPageUrl(@Nullable Bundle values) {
		// A missing bundle gives null, so onCreate returns before building the layout.
		return values != null ? values.getString("url") : null;
	}

	/**
	 * 画面タイトルの文字列 ID。
	 */
	protected int getTitleId() {
		// Subclasses can override this to show a different title; onCreate passes it to setTitle.
		return R.string.v_title_birthday_sample_distribution;
	}

	/**
	 * トラッキング名の文字列 ID。
	 */
	protected int getTrackingId() {
		// Subclasses can override this; the tracking name is used for the activity state and as
		// the prefix for each page.
		return R.string.tracking_birthday_push;
	}

	// WEB　クライアント =======================================================================

	private WebViewClient webViewClient = new WebViewClient() {
		@SuppressWarnings("deprecation")
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			// エラーレイアウト
			loadError = true;
			webView.setVisibility(View.GONE);
			loadingLayout.setVisibility(View.GONE);
			errorLayout.setVisibility(View.VISIBLE);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			// ページ読み込み完了レイアウト
			if (!loadError) {
				webView.setVisibility(View.VISIBLE);
				loadingLayout.setVisibility(View.GONE);
				errorLayout.setVisibility(View.GONE);
			}
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			// Analytics のトラッキング: 画面 ============================
			Hashtable<String, String> params = new Hashtable<>();
			// The title is joined directly to trackingName with no separator between them.
			Analytics.trackState(trackingName + view.getTitle(), params);
			// Reset on every load so that a successful retry can show the page.
			loadError = false;
			// ローディングレイアウト
			webView.setVisibility(View.GONE);
			loadingLayout.setVisibility(View.VISIBLE);
			errorLayout.setVisibility(View.GONE);
		}
	};

	// public オーバーライドメソッド =====================================================================

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle values = getIntent().getBundleExtra("values");
		// A null or empty URL returns here before setContentView, leaving webView null; onKeyDown
		// checks for null for this case.
		url = getPageUrl(values);
		if (url == null || "".equals(url)) {
			return;
		}

		// Analytics のトラッキング: アクティビティ ============================
		Hashtable<String, String> params = new Hashtable<>();
		trackingName = getString(getTrackingId());
		Analytics.trackState(trackingName, params);

		setContentView(R.layout.activity_web_view);
		setupToolbar();
		setupWebView();
		HashMap<String, String> authParams = AppUtils.paramsWithUser(getApplicationContext());
		String encodeUserId = null;
		String encodeToken = null;
		// The checked UnsupportedEncodingException must be caught; if it is thrown, both values
		// stay null when they are formatted into the query.
		try {
			encodeUserId = URLEncoder.encode(authParams.get("userId"), "UTF-8");
			encodeToken = URLEncoder.encode(authParams.get("token"), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		setTitle(getString(getTitleId()));
		// url_param receives the encoded user id first and the token second, and the result is
		// joined to url with "?".
		String paramUrl = String.format(Locale.getDefault(), getString(R.string.url_param), encodeUserId, encodeToken);
		webView.loadUrl(url + "?" + paramUrl);
	}

	@Override
	public boolean onKeyDown(int keyCode,KeyEvent event){
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back steps through WebView history first, and goes to the main screen only when none
			// is left; the default key handling still runs afterwards.
			if (webView != null && webView.canGoBack()) {
				webView.goBack();
				return true;
			}
			navigateToMain();
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				// Up goes to the main screen, the same as Back with no WebView history.
				navigateToMain();
				finish();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		Analytics.pauseTracking(); /* 利用状況を記録 */
	}

	@Override
	public void onResume() {
		super.onResume();
		Analytics.resumeTracking(this); /* 使用状況調査 タグ付け */
	}

}
