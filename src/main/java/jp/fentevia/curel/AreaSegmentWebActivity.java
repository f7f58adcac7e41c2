/*
 * Shows a web page inside this screen and sends the user back to the main screen when they leave.
 * onCreate reads a URL from the "values" extra bundle and returns before setting any layout when
 * the URL is missing. Otherwise it records an analytics state, builds the toolbar and WebView, and
 * loads the URL with the URL-encoded user id and token appended as a query string. The shared
 * webViewClient switches between the loading, error and page layouts, using the loadError flag so
 * a finished load cannot cover an error. Links that do not start with the url_skin_navigation
 * prefix are handed to an external app instead of the WebView.
 */
package jp.fentevia.curel;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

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
 * エリアセグメント WEB 表示画面。
 */
public class AreaSegmentWebActivity extends BaseLoadActivity {

	/** WebView インスタンス */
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

	/**
	 * {@inheritDoc}
	 * <p>
	 *     Activity 初期化時の処理。
	 * </p>
	 *
	 * @param savedInstanceState
	 */
	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle values = getIntent().getBundleExtra("values");
		if (values != null) {
			url = values.getString("url");
		}
		// An absent bundle, a null URL or an empty URL all end here, before setContentView, so
		// webView stays null; onKeyDown checks for null for this case.
		if (values == null || url == null || "".equals(url)) {
			return;
		}

		// Analytics のトラッキング: アクティビティ ============================
		Hashtable<String, String> params = new Hashtable<>();
		// trackingName is kept in a field because onPageStarted builds each page's tracking name
		// from it.
		trackingName = getString(R.string.tracking_skincare_notice);
		Analytics.trackState(trackingName, params);

		setContentView(R.layout.activity_web_view);
		setupToolbar();
		setupWebView();
		// paramsWithUser supplies the "userId" and "token" values that are sent to the page as
		// query parameters.
		HashMap<String, String> authParams = AppUtils.paramsWithUser(getApplicationContext());
		String encodeUserId = null;
		String encodeToken = null;
		// URLEncoder.encode(String, String) declares the checked UnsupportedEncodingException, so
		// the catch is required; if it is thrown, the values stay null when they are passed to the
		// format below.
		try {
			encodeUserId = URLEncoder.encode(authParams.get("userId"), "UTF-8");
			encodeToken = URLEncoder.encode(authParams.get("token"), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		setTitle("");
		// The url_param format receives the encoded user id first and the token second, and the
		// result is joined to url with "?".
		String paramUrl = String.format(Locale.getDefault(), getString(R.string.url_param), encodeUserId, encodeToken);
		webView.loadUrl(url + "?" + paramUrl);
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 *     キーが押された場合の処理。
	 * </p>
	 *
	 * @param keyCode
	 * @param event
	 */
	@Override
	public boolean onKeyDown(int keyCode,KeyEvent event){
		// Back first steps through WebView history. Only when there is no history left does it go
		// to the main screen. This branch does not return, so the default key handling still runs
		// afterwards.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (webView != null && webView.canGoBack()) {
				webView.goBack();
				return true;
			}
			navigateToMain();
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 *     オプションメニュー押下時の処理。
	 * </p>
	 *
	 * @param item
	 * @return true: 当クラスでイベントを処理した場合。
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The toolbar Up button goes to the main screen, the same as Back with no WebView history.
		switch (item.getItemId()) {
			case android.R.id.home:
				navigateToMain();
				finish();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 *     Activity　停止時の処理。
	 * </p>
	 */
	@Override
	protected void onPause() {
		super.onPause();
		Analytics.pauseTracking(); /* 利用状況を記録 */
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 *     Activity 再開時の処理。
	 * </p>
	 */
	@Override
	public void onResume() {
		super.onResume();
		Analytics.resumeTracking(this); /* 使用状況調査 タグ付け */
	}

	/**
	 * ツールバーを構成する。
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
		// The views start with only the loading layout visible; onPageFinished reveals the WebView
		// later.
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
				// Reloading fires onPageStarted again, which clears loadError and brings the
				// loading layout back.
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
	 * WEB View クライアント。
	 */
	private WebViewClient webViewClient = new WebViewClient() {
		@SuppressWarnings("deprecation")
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			// This is the deprecated errorCode overload. Setting loadError stops onPageFinished,
			// which still fires after a failed load, from replacing the error layout with the
			// page.
			super.onReceivedError(view, errorCode, description, failingUrl);
			loadError = true;
			webView.setVisibility(View.GONE);
			loadingLayout.setVisibility(View.GONE);
			errorLayout.setVisibility(View.VISIBLE);
		}
		/**
		 * 読み込む Web ページが独自のものでなければ、デフォルトの Web ブラウザで表示します。
		 *
		 * @param url
		 * @return boolean true: このメソッドを呼び出した主体がこのリクエストを処理する。false: WebViewがリクエストを処理する。
		 */
		private boolean handleUrl(String url) {
			// Returns true and opens the URL with ACTION_VIEW for anything outside the
			// url_skin_navigation prefix, and returns false so the WebView loads it otherwise. If
			// no app can handle the intent, a toast is shown and the result is still true, so the
			// WebView does not navigate.
			Uri uri = Uri.parse(url);

			boolean result = false;
			String appUrl = getString(R.string.url_skin_navigation);
			if (!url.startsWith(appUrl)) {
				result = true;
				// ブラウザ起動
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					Toast.makeText(AreaSegmentWebActivity.this, getString(R.string.toast_msg_not_found_activity), Toast.LENGTH_SHORT).show();
				}
			}
			return result;
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			// Both overloads send the URL through handleUrl, so links follow the same rule
			// whichever overload the WebView calls.
			String url = request.getUrl().toString();
			return handleUrl(url);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			return handleUrl(url);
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
			// Each page is tracked as trackingName, ":" and the WebView's current title.
			Analytics.trackState(trackingName + ":" + view.getTitle(), params);
			// The flag is reset on every load so that a retry after an error can show the page.
			loadError = false;
			// ローディングレイアウト
			webView.setVisibility(View.GONE);
			loadingLayout.setVisibility(View.VISIBLE);
			errorLayout.setVisibility(View.GONE);
		}
	};
}
