/*
 * Shows a seasonal-greeting web page whose URL arrives in the "values" bundle, with the user id
 * and token appended as URL-encoded query parameters. onCreate sets up the toolbar and WebView
 * before loading. The WebViewClient then switches between the loading, error and page layouts,
 * using loadError to keep a failed page hidden when its load finishes. Leaving through back (once
 * WebView history is used up) or the home button opens MainActivity on its diary graph and closes
 * this screen.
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

import androidx.annotation.NonNull;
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
 * 季節プッシュWEBページ
 */
public class SeasonPushWebActivity extends BaseLoadActivity {

	/**
	 * WEBビュー
	 */
	private WebView webView = null;

	/**
	 * ローディングレイアウト
	 */
	private View loadingLayout = null;

	/**
	 * エラーレイアウト
	 */
	private View errorLayout = null;

	/**
	 * URL
	 */
	private String url = null;

	/**
	 * アクセスログ
	 */
	private String trackingPrefix = "";

	/**
	 * 読み込みエラー
	 */
	private boolean loadError = false;

	/** {@inheritDoc} */
	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle bundle = getIntent().getBundleExtra("values");
		if (bundle != null) {
			url = bundle.getString("url");
		}

		// Without a URL it returns before any layout, tracking or loading is set up; webView then
		// stays null, which onKeyDown checks for.
		if (bundle == null || url == null || "".equals(url)) {
			return;
		}

		Hashtable<String, String> contentSource = new Hashtable<String, String>();
		// The assignment inside the call stores the prefix; onPageStarted later tracks each page
		// as this prefix plus the page title.
		Analytics.trackState(trackingPrefix = getString(R.string.tracking_season_push), contentSource);

		setContentView(R.layout.activity_web_view);

		setupToolbar();

		setupWebView();

		// URLにパラメータを付加
		HashMap<String, String> params = AppUtils.paramsWithUser(getApplicationContext());

		String userId = null;
		String token = null;
		try {
			// Values are UTF-8 URL-encoded so that reserved characters in them cannot break the
			// query string.
			userId = URLEncoder.encode(params.get("userId"), "UTF-8");
			token = URLEncoder.encode(params.get("token"), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		setTitle(getString(R.string.v_title_seasons_greetings));

		// The url_param format receives userId first and token second.
		String urlParam = String.format(Locale.getDefault(), getString(R.string.url_param), userId, token);
		webView.loadUrl(url + "?" + urlParam);
	}

	/** {@inheritDoc} */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				// Back first walks the WebView's own history; only when none is left does it go to
				// the diary graph.
				if (webView != null && webView.canGoBack()) {
					webView.goBack();
					return true;
				}
				openDiaryGraph();
				finish();
				break;
		}

		return super.onKeyDown(keyCode, event);
	}

	/** {@inheritDoc} */
	@Override
	public boolean onOptionsItemSelected(@NonNull MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				// Unlike back, the home button skips WebView history and leaves at once.
				openDiaryGraph();
				finish();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/** {@inheritDoc} */
	@Override
	protected void onPause() {
		super.onPause();

		Analytics.pauseLifecycle();
	}

	/** {@inheritDoc} */
	@Override
	public void onResume() {
		super.onResume();

		Analytics.resumeLifecycle(this);
	}

	/**
	 * ツールバーを設定
	 */
	private void setupToolbar() {
		final Toolbar toolbar = findViewById(R.id.tool_bar);
		setSupportActionBar(toolbar);

		final ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
	}

	/**
	 * WEBビューを設定
	 */
	private void setupWebView() {
		webView = findViewById(R.id.web_view);

		loadingLayout = findViewById(R.id.loading_layout);
		errorLayout = findViewById(R.id.error_layout);

		TextView textError = findViewById(R.id.text_error);
		textError.setText(getString(R.string.err_msg_communication_failure));
		Button btnRetry = findViewById(R.id.btn_error_retry);
		btnRetry.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// reload triggers onPageStarted again, which clears loadError and shows the
				// loading layout.
				webView.reload();
			}
		});

		// The page starts hidden behind the loading layout until the first load finishes without
		// an error.
		webView.setVisibility(View.GONE);
		loadingLayout.setVisibility(View.VISIBLE);
		errorLayout.setVisibility(View.GONE);

		webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);

		WebSettings webSettings = webView.getSettings();
		// JavaScript is enabled and zoom is turned off, including the built-in zoom controls.
		webSettings.setJavaScriptEnabled(true);
		webSettings.setSupportZoom(false);
		webSettings.setBuiltInZoomControls(false);

		webView.setWebViewClient(webViewClient);
	}

	/**
	 * 日記グラフ画面を表示
	 */
	private void openDiaryGraph() {
		Intent intent = new Intent(this, MainActivity.class);
		// FLAG_ACTIVITY_CLEAR_TOP clears activities above an existing MainActivity in the task
		// instead of stacking a new one on top.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		Bundle bundle = new Bundle();
		bundle.putSerializable("displayType", MainActivity.DisplayType.DiaryGraph);

		intent.putExtra("values", bundle);
		startActivity(intent);

		finish();
	}

	/**
	 * WebViewClient
	 */
	private WebViewClient webViewClient = new WebViewClient() {
		@SuppressWarnings("deprecation")
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			// loadError is set because onPageFinished is still called after a failed load, and the
			// flag stops it from showing the broken page.
			loadError = true;
			webView.setVisibility(View.GONE);
			loadingLayout.setVisibility(View.GONE);
			errorLayout.setVisibility(View.VISIBLE);
		}
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);

			Hashtable<String, String> contentSource = new Hashtable<String, String>();
			// Each page start is tracked under the prefix, using the title the WebView reports at
			// that moment.
			Analytics.trackState(trackingPrefix + view.getTitle(), contentSource);

			// Resetting the flag here lets a retry via reload show the page again if it succeeds.
			loadError = false;

			webView.setVisibility(View.GONE);
			loadingLayout.setVisibility(View.VISIBLE);
			errorLayout.setVisibility(View.GONE);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);

			// The page is shown only when no error was reported since the last onPageStarted.
			if (!loadError) {
				webView.setVisibility(View.VISIBLE);
				loadingLayout.setVisibility(View.GONE);
				errorLayout.setVisibility(View.GONE);
			}
		}
	};
}
