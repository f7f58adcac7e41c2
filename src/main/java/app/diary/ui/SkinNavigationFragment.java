/*
 * Shows the skin navigation web page in a WebView, signed in through userId and token query
 * parameters taken from AppUtils.paramsWithUser. A WebViewClient keeps links under the skin
 * navigation base URL inside the view and hands tel:, mailto: and all other links to outside apps.
 * Its page callbacks switch between three layouts (the page, loading and error). The loadError
 * flag carries a failure from onReceivedError past the following onPageFinished, and the retry
 * button reloads the page.
 */
package app.diary.ui;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;

import analytics.Analytics;
import app.data.AppUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;

import jp.fentevia.curel.MainActivity;
import jp.fentevia.curel.R;

public class SkinNavigationFragment extends BaseFragment {
	private View rootView = null;
	private WebView webView = null;
	private View loadingLayout = null;
	private View errorLayout = null;
	private TextView errorText = null;
	private Button retryButton = null;
	/**
	 * Set by onReceivedError and cleared by onPageStarted; onPageFinished also fires after a
	 * failed load, and this flag stops it from replacing the error layout with the page.
	 */
	private boolean loadError = false;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Hashtable<String, String> data = new Hashtable<>();
		Analytics.track(getString(R.string.tracking_skin_navigation), data);
	}

	@Nullable
	@Override
	public View onCreateView(@Nullable LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.contents_curel_info, container, false);

		webView = rootView.findViewById(R.id.web_view_curel_info);
		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setSupportZoom(false);
		webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		webView.getSettings().setBuiltInZoomControls(false);

		String userId = null;
		String token = null;
		HashMap<String, String> params = AppUtils.paramsWithUser(getActivity().getApplicationContext());
		try {
			// Both values are URL-encoded as UTF-8 before going into the query string, so reserved
			// characters in them cannot break the URL.
			userId = URLEncoder.encode(params.get("userId"), "UTF-8");
			token = URLEncoder.encode(params.get("token"), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// Built from the base URL resource plus a format resource, filled with the encoded userId
		// and token in that order.
		String url = getString(R.string.url_skin_navigation) + "?" + String.format(Locale.getDefault(), getString(R.string.url_param), userId, token);
		webView.loadUrl(url);
		// On key release, the back key is delegated to MainActivity.handleBackPress; the listener
		// returns true for every key, so the WebView processes no key events of its own.
		webView.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_UP)) {
					((MainActivity) getActivity()).handleBackPress();
				}
				return true;
			}
		});
		webView.setWebViewClient(new WebViewClient() {
			// Both overloads funnel into handleUrl: the request-based one is called on newer
			// Android versions, the string one on older ones. Returning true means the URL was
			// handled outside the WebView, and false lets the WebView load it.
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
				return handleUrl(view, request.getUrl().toString());
			}
			@Override
			public boolean shouldOverrideUrlLoading(WebView webView, String url) {
				return handleUrl(webView, url);
			}
			private boolean handleUrl(WebView webView, String url) {
				Uri uri = Uri.parse(url);
				// Phone links open the dialer with the number filled in; the page reloads
				// afterwards whether or not a dialer was found.
				if (url.startsWith("tel:")) {
					Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
					try {
						startActivity(intent);
					} catch (ActivityNotFoundException e) {
						Toast.makeText(getActivity(), getString(R.string.toast_msg_not_found_activity), Toast.LENGTH_SHORT).show();
					}
					// telが開いたらwebViewをリロード
					webView.reload();
					return true;
				}
				// ACTION_SENDTO with the mailto: URI is answered by apps that handle mail links;
				// if there is none, a toast is shown.
				if (url.startsWith("mailto:")) {
					Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
					try {
						startActivity(intent);
					} catch (ActivityNotFoundException e) {
						Toast.makeText(getActivity(), getString(R.string.toast_msg_not_found_activity), Toast.LENGTH_SHORT).show();
					}
					return true;
				}
				else if(!url.startsWith(getString(R.string.url_skin_navigation))) {
					// Any URL that does not start with the skin navigation base URL (a plain
					// string-prefix match) opens in an external app; a missing handler shows a
					// toast instead of throwing.
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					// Intent で外部アプリ（ブラウザ）を起動
					try {
						startActivity(intent);
					} catch (ActivityNotFoundException e) {
						Toast.makeText(getActivity(), getString(R.string.toast_msg_not_found_activity), Toast.LENGTH_SHORT).show();
					}
					return true;
				}
				// それ以外のURLの場合は、return false;
				return false;
			}

			@SuppressWarnings("deprecation")
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				// This deprecated overload is the one overridden for load failures: it marks the
				// error and shows only the error layout.
				super.onReceivedError(view, errorCode, description, failingUrl);
				// 読み込み失敗時はエラー表示
				loadError = true;
				webView.setVisibility(View.GONE);
				loadingLayout.setVisibility(View.GONE);
				errorLayout.setVisibility(View.VISIBLE);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// The title is read once the page has loaded. The fragment may be detached when
				// this fires, and getString needs an attached fragment.
				if (getActivity() != null) {
					Hashtable<String, String> data = new Hashtable<>();
					// ページのタイトルをラベルに加えて送信
					Analytics.track(getString(R.string.tracking_web_view_skin_navigation) + view.getTitle(), data);
				}
				// Skipped after a failure, so the error layout stays up until a retry starts a new
				// load.
				if (!loadError) {
					webView.setVisibility(View.VISIBLE);
					loadingLayout.setVisibility(View.GONE);
					errorLayout.setVisibility(View.GONE);
				}
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				// Each new load, including retries and in-view navigations under the base URL,
				// clears the error flag and shows only the loading layout.
				loadError = false;
				webView.setVisibility(View.GONE);
				loadingLayout.setVisibility(View.VISIBLE);
				errorLayout.setVisibility(View.GONE);
			}
		});

		loadingLayout = rootView.findViewById(R.id.loading_layout);
		errorLayout = rootView.findViewById(R.id.error_layout);
		errorText = rootView.findViewById(R.id.text_error);
		errorText.setText(getString(R.string.err_msg_communication_failure));
		retryButton = rootView.findViewById(R.id.btn_error_retry);
		retryButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reloading restarts the cycle: onPageStarted clears loadError and shows the
				// loading layout again.
				webView.reload();
			}
		});

		// Initial state before any client callback fires: only the loading layout is visible.
		webView.setVisibility(View.GONE);
		loadingLayout.setVisibility(View.VISIBLE);
		errorLayout.setVisibility(View.GONE);

		return rootView;
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}
}
