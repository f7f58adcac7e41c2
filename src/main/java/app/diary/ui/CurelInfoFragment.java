/*
 * Shows a web page in a WebView, requested with the user's id and token as URL parameters, and
 * switches between loading, error and page views as loads start, fail and finish. onCreateView
 * configures the WebView, loads the URL and installs a WebViewClient whose callbacks share the
 * loadError flag. Links pass through handleUrl. Phone and mail links go to other apps, and links
 * under the info URL stay in the WebView except those under its q/ path. Every other link opens
 * through ACTION_VIEW. Screen views, page titles and campaign link parameters are reported through
 * Analytics.track.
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

public class CurelInfoFragment extends BaseFragment {
	private View rootView     = null;
	private WebView webView = null;
	private View loadingView  = null;
	private View errorView    = null;
	private TextView errorText = null;
	private Button retryButton = null;
	/**
	 * onReceivedError sets this and onPageStarted clears it. onPageFinished also runs after a
	 * failed load, and this flag keeps the error view showing instead of the blank page.
	 */
	private boolean loadError = false;

	/**
	 * Returns null until onCreateView has run.
	 */
	public WebView getWebView() {
		return this.webView;
	}

	public CurelInfoFragment() {
		super();
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Only the screen name is tracked here; the context data is left empty.
		Hashtable contextData = new Hashtable();

		Analytics.track(getString(R.string.tracking_curel_info), contextData);
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.contents_curel_info, container, false);
		webView = rootView.findViewById(R.id.web_view_curel_info);

		WebSettings webSetting = this.webView.getSettings();

		webSetting.setJavaScriptEnabled(true);
		webSetting.setSupportZoom(false);
		this.webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		this.webView.getSettings().setBuiltInZoomControls(false);

		// The id and token are URL-encoded as UTF-8 so that characters such as & or = in them
		// cannot split the query string.
		HashMap<String, String> paramMap = AppUtils.paramsWithUser(getActivity().getApplicationContext());
		String userId = null;
		String token = null;

		try {
			userId = URLEncoder.encode(paramMap.get("userId"), "UTF-8");
			token = URLEncoder.encode(paramMap.get("token"), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		// The URL is the info base URL, then "?", then the url_param format filled with the
		// encoded id and token, in that order.
		String url = getString(R.string.url_curel_info) +
			"?" +
			String.format(Locale.getDefault(), getString(R.string.url_param),
				userId,
				token);

		this.webView.loadUrl(url);
		// Every key event is reported as handled. Only the release of the back key does anything,
		// and it hands the press to the activity.
		this.webView.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					if (keyEvent.getAction() == KeyEvent.ACTION_UP) {
						// This cast requires the host activity to be a MainActivity.
						MainActivity activity = (MainActivity) getActivity();
						activity.handleBackPress();
					}
				}
				return true;
			}
		});

		this.webView.setWebViewClient(new WebViewClient() {
			// URLs starting with any of these prefixes are opened outside, even though they also
			// start with the info base URL.
			private final String prefixes[] = {
				getString(R.string.url_curel_info) + "q/",
			};

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				// Each load start resets the error flag and shows only the loading view.
				loadError = false;
				webView.setVisibility(View.GONE);
				loadingView.setVisibility(View.VISIBLE);
				errorView.setVisibility(View.GONE);
			}

			@SuppressWarnings("deprecation")
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				// 読み込み失敗時はエラー表示（リトライ可）
				loadError = true;
				webView.setVisibility(View.GONE);
				loadingView.setVisibility(View.GONE);
				errorView.setVisibility(View.VISIBLE);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// The title is read once the page has loaded. getString needs the fragment to be
				// attached.
				if (getActivity() != null) {
					Hashtable contextData = new Hashtable();
					Analytics.track(getString(R.string.tracking_web_view_curel_info) + view.getTitle(), contextData);
				}
				if (!loadError) {
					webView.setVisibility(View.VISIBLE);
					loadingView.setVisibility(View.GONE);
					errorView.setVisibility(View.GONE);
				}
			}

			// Both callback forms, request-based and string-based, route through handleUrl so
			// links are handled the same way either way.
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
				return handleUrl(view, request.getUrl().toString());
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				return handleUrl(view, url);				
			}

			private boolean handleUrl(WebView view, String url) {
				Uri uri = Uri.parse(url);

				// ACTION_DIAL opens the dialer with the number filled in; it does not place the
				// call.
				if (url.startsWith("tel:")) {
					Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
					try {
						startActivity(intent);
					} catch (ActivityNotFoundException e) {
						Toast.makeText(getActivity(), getString(R.string.toast_msg_not_found_activity), Toast.LENGTH_SHORT).show();
					}
					view.reload();
					return true;
				}

				// ACTION_SENDTO with the mailto URI opens a mail app addressed from the link.
				if (url.startsWith("mailto:")) {
					Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
					try {
						startActivity(intent);
					} catch (ActivityNotFoundException e) {
						Toast.makeText(getActivity(), getString(R.string.toast_msg_not_found_activity), Toast.LENGTH_SHORT).show();
					}
					return true;
				}

				//計測のため
				String targetKey = uri.getQueryParameter(getString(R.string.tracking_campaign_target_param_key));
				// Only links carrying the campaign parameter are tracked, with its value as
				// context data. Tracking does not change the routing below.
				if (targetKey != null) {
					Hashtable contextData = new Hashtable();
					contextData.put(getString(R.string.tracking_campaign_context_data_key), targetKey);
					Analytics.track(getString(R.string.tracking_campaign_curel_info), contextData);
				}

				// Returning false lets the WebView load the link itself. With base URL B, B +
				// "page" stays in the WebView, while B + "q/1" or a URL on another host falls
				// through to ACTION_VIEW.
				if (!startsWithPrefix(url) && url.startsWith(getString(R.string.url_curel_info))) {
					return false;
				}

				// Even when no app can open the link, a toast is shown and true is still returned,
				// so the WebView never loads these URLs.
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					Toast.makeText(getActivity(), getString(R.string.toast_msg_not_found_activity), Toast.LENGTH_SHORT).show();
				}
				return true;
			}

			private boolean startsWithPrefix(String url) {
				for (String prefix: this.prefixes) {
					if (url.startsWith(prefix)) {
						return true;
					}
				}
				return false;
			}
		});

		loadingView = rootView.findViewById(R.id.loading_layout);
		errorView = rootView.findViewById(R.id.error_layout);

		errorText = rootView.findViewById(R.id.text_error);
		// The same communication-failure text is shown for every load error, whatever the error
		// code.
		errorText.setText(getString(R.string.err_msg_communication_failure));

		retryButton = rootView.findViewById(R.id.btn_error_retry);
		// Reloading fires onPageStarted again, which clears loadError and brings back the loading
		// view until the retry finishes or fails.
		retryButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				webView.reload(); // ページをリロード
			}
		});

		webView.setVisibility(View.GONE); // 最初は非表示にしてから画面を表示
		loadingView.setVisibility(View.VISIBLE);
		errorView.setVisibility(View.GONE);

        return rootView;
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}
}
