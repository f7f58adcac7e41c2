/*
 * Shows a web page whose address arrives as "url" inside the "values" bundle of the launching
 * intent. Addresses that pass isSkinNavigationUrl get a query string added, filled with the
 * URL-encoded user id and token from AppUtils.paramsWithUser. The WebViewClient switches between
 * three views (loading, page, error), and shares the loadFailed flag between onReceivedError and
 * onPageFinished so that an error screen stays up. Links that start with the skin-navigation
 * prefix load inside the WebView, and all others are handed to another app. Back steps through the
 * WebView history, then returns to MainActivity on its diary graph.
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

import analytics.Analytics;
import app.data.AppUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;

public class CareWebActivity extends BaseLoadActivity {

    // View
    private WebView webView = null;
    /**
     * Together with webView, these form three views of which the client callbacks keep exactly one
     * visible: loading while a page loads, the WebView once it finishes, and the error layout
     * after a failure.
     */
    private View loadingLayout = null;
    private View errorLayout = null;

    /**
     * Read from the intent in onCreate. When it is null or empty, onCreate sets no layout and
     * loads nothing, so webView also stays null.
     */
    private String url = null;
    /**
     * トラッキング用のページ名
     */
    private String trackingPageName = "";
    /**
     * WebView読み込み成功/失敗
     */
    private boolean loadFailed = false;

    /**
     * ツールバーセットアップ
     */
    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * メインへ戻る
     */
    private void returnToMainAndFinish() {
        // With FLAG_ACTIVITY_CLEAR_TOP, an existing MainActivity in the task gets the intent, and
        // the activities above it are removed instead of a new copy being stacked. The "values"
        // bundle carrying displayType DiaryGraph has the same shape the birthday push in
        // CurelApplication sends.
        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        Bundle bundle = new Bundle();
        bundle.putSerializable("displayType", MainActivity.DisplayType.DiaryGraph);
        intent.putExtra("values", bundle);
        startActivity(intent);
        finish();
    }

    /**
     * 画面設定
     */
    private void setupViews() {
        // WebView
        webView = findViewById(R.id.web_view);
        loadingLayout = findViewById(R.id.loading_layout);
        errorLayout = findViewById(R.id.error_layout);

        // エラーレイアウト設定
        final TextView textError = findViewById(R.id.text_error);
        textError.setText(getString(R.string.err_msg_communication_failure));
        final Button btnRetry = findViewById(R.id.btn_error_retry);
        btnRetry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reload repeats the last request. onPageStarted then clears loadFailed and swaps
                // the error layout for the loading layout.
                webView.reload();
            }
        });
        // 初期表示設定
        webView.setVisibility(View.GONE);
        // The page stays hidden until onPageFinished runs for a load that did not fail.
        loadingLayout.setVisibility(View.VISIBLE);
        errorLayout.setVisibility(View.GONE);

        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        final WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // ズームができないようにする
        webSettings.setSupportZoom(false);
        webSettings.setBuiltInZoomControls(false);
        // setupViews runs before loadUrl in onCreate, so this client already sees the very first
        // load.
        webView.setWebViewClient(webViewClient);
    }

    /**
     * WebView用クライアントインスタンス
     */
    private WebViewClient webViewClient = new WebViewClient() {

        @SuppressWarnings("deprecation")
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // onPageFinished still runs after a failed load. Setting loadFailed here makes it
            // return early, so the error layout is not replaced by a blank WebView.
            super.onReceivedError(view, errorCode, description, failingUrl);
            // 通信エラー表示
            loadFailed = true;
            webView.setVisibility(View.GONE);
            loadingLayout.setVisibility(View.GONE);
            errorLayout.setVisibility(View.VISIBLE);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            String url = request.getUrl().toString();
            // The request-based overload and the String overload both go through handleUrl, so
            // links follow the same rule on every API level.
            return handleUrl(url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return handleUrl(url);
        }

        /**
         * WebView内の他URL読み込み
         *
         * @param url 読み込み先URL
         * @return 読み込み成否判定
         */
        private boolean handleUrl(String url) {
            Uri uri = Uri.parse(url);
            // Returning false lets the WebView load the URL itself. Unlike isSkinNavigationUrl,
            // this test is only a text prefix match against the resource string.
            if (url.startsWith(getString(R.string.url_skin_navigation))) {
                // WebView内で再度読み込み
                return false;
            } else {
                // 他のアプリで表示
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                // If no installed app handles the URI, a toast is shown instead.
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // When no installed app can open the URI, only a short toast appears and the
                    // page stays as it is.
                    Toast.makeText(CareWebActivity.this, getString(R.string.toast_msg_not_found_activity), Toast.LENGTH_SHORT).show();
                }
            }
            // True is returned even when no app opened the link, so the WebView never navigates to
            // an outside address.
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            Hashtable<String, String> params = new Hashtable<String, String>();
            // The page name from onCreate and the WebView title are joined with ":", for example
            // name "care" with title "Top" gives "care:Top".
            Analytics.trackState(trackingPageName + ":" + view.getTitle(), params);
            // Each new load starts clean, so a retry after an error can show the page again.
            loadFailed = false;
            // 読み込み開始時は base を非表示、loadingを表示にしておく
            webView.setVisibility(View.GONE);
            loadingLayout.setVisibility(View.VISIBLE);
            errorLayout.setVisibility(View.GONE);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // WebViewエラー時の通信エラー表示
            if (loadFailed) {
                // The error layout set in onReceivedError stays visible.
                return;
            }
            webView.setVisibility(View.VISIBLE);
            loadingLayout.setVisibility(View.GONE);
            errorLayout.setVisibility(View.GONE);
        }

    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        Bundle bundle = intent.getBundleExtra("values");
        if (bundle != null) {
            this.url = bundle.getString("url");
        }
        // Tracking, layout and loading all need a non-empty url. Without one the activity shows no
        // content.
        if (bundle != null && this.url != null && !"".equals(this.url)) {
            Hashtable<String, String> params = new Hashtable<String, String>();
            this.trackingPageName = getString(R.string.tracking_skincare_notice);
            Analytics.trackState(this.trackingPageName, params);
            setContentView(R.layout.activity_web_view);
            setupToolbar();
            setupViews();
            // An empty title keeps the toolbar from showing the app or activity label above the
            // web content.
            setTitle("");

            String targetUrl = url;
            // Only addresses matching the skin-navigation scheme, host and port get the user id
            // and token, so other sites never receive them.
            if (isSkinNavigationUrl(url)) {
                // ユーザ情報付き
                HashMap<String, String> userParam = AppUtils.paramsWithUser(getApplicationContext());
                String userId = null;
                String userToken = null;
                try {
                    // The values are URL-encoded before they go into the query. For example, a
                    // token "a+b/c" becomes "a%2Bb%2Fc", and a space becomes "+".
                    userId = URLEncoder.encode(userParam.get("userId"), "UTF-8");
                    userToken = URLEncoder.encode(userParam.get("token"), "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                // パラメータ付加
                targetUrl = url + "?" + String.format(Locale.getDefault(), getString(R.string.url_param), userId, userToken);
            }
            // WebView起動、ページの読み込み
            webView.loadUrl(targetUrl);
        }

    }

    /**
     * スキンナビゲーションのURLか判定
     *
     * @param target 判定対象URL
     * @return スキンナビゲーションのURLであればtrue
     */
    private boolean isSkinNavigationUrl(String target) {
        // A URL matches only when it starts with the base text and also has the same scheme and
        // host (both compared ignoring case) and the same port. getPort gives -1 when no port is
        // written. So if the base has no port, a target with ":8443" fails the test (-1 against
        // 8443). A base without a scheme or host never matches anything.
        String base = getString(R.string.url_skin_navigation);
        Uri baseUri = Uri.parse(base);
        Uri targetUri = Uri.parse(target);
        return target.startsWith(base)
                && baseUri.getScheme() != null
                && baseUri.getScheme().equalsIgnoreCase(targetUri.getScheme())
                && baseUri.getHost() != null
                && baseUri.getHost().equalsIgnoreCase(targetUri.getHost())
                && baseUri.getPort() == targetUri.getPort();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first walks the WebView history. Only when no history remains does it return to the
        // main screen. Other keys are left to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // webView is null when onCreate found no url. In that case Back goes straight to the
            // main screen.
            if (webView != null && webView.canGoBack()) {
                webView.goBack();
                return true;
            }
            returnToMainAndFinish();
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The toolbar up arrow goes to the main screen directly, without walking the WebView
            // history the way Back does.
            returnToMainAndFinish();
            finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Lifecycle data collection is paused here and restarted in onResume, so it only runs
        // while this screen is in the foreground.
        Analytics.pauseCollectingLifecycleData();
    }

    @Override
    public void onResume() {
        super.onResume();
        Analytics.collectLifecycleData(this);
    }
}
