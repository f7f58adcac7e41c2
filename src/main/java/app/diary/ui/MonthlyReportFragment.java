/*
 * Shows the monthly report as a web page in a WebView and switches between three panes: the page,
 * a loading pane and an error pane with a retry button. onCreateView builds the report URL from
 * the user id and token returned by AppUtils.paramsWithUser, encodes both, and starts the load.
 * The WebViewClient installed afterwards drives the panes. onPageStarted shows loading,
 * onReceivedError sets hasLoadError and shows the error pane, and onPageFinished reveals the page
 * only if no error was flagged since the last start. Links outside the report prefix, and tel: and
 * mailto: links, go to other apps, and the back key goes to MainActivity instead of the WebView
 * history.
 */
package app.diary.ui;

import android.annotation.SuppressLint;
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
import androidx.annotation.RequiresApi;

import analytics.Analytics;
import app.data.AppUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;

import jp.fentevia.curel.MainActivity;
import jp.fentevia.curel.R;

/**
 * 月間レポート画面のFragment.
 */
public class MonthlyReportFragment extends BaseFragment {

    /** このFragmentのレイアウトルート */
    private View rootView = null;
    /** WebView */
    private WebView webView = null;
    /** ステータス状態変更エリア(ローディング) */
    private View loadingLayout = null;
    /** ステータス状態変更エリア(エラー) */
    private View errorLayout = null;
    /** エラー状態選択時のテキスト領域 */
    private TextView errorText = null;
    /** エラー状態選択時のボタン */
    private Button retryButton = null;
    /** エラー状態のフラグ */
    private boolean hasLoadError = false;

    /**
     * コンストラクタ
     */
    public MonthlyReportFragment() {
    }

    /**
     * Only delegates to the base class; this fragment takes no listener or other reference from
     * the context.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The table is sent empty, so the screen event carries only the screen name from the
        // tracking_monthly_report resource.
        Hashtable<String, String> dimensions = new Hashtable<>();
        // 画面トラッキング送信
        Analytics.trackScreen(getString(R.string.tracking_monthly_report), dimensions);
    }

    /**
     * JavaScript is enabled for the report page, which is why the lint check is suppressed; the
     * deprecation suppression covers the older shouldOverrideUrlLoading(WebView, String) and
     * onReceivedError overloads used below.
     */
    @SuppressLint({"SetJavaScriptEnabled", "ClickableViewAccessibility"})
    @SuppressWarnings("deprecation")
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.contents_monthly_report, container, false);
        webView = rootView.findViewById(R.id.web_view_monthly_report);

        WebSettings webSettings = webView.getSettings();
        // JavaScript実行をは許可する
        webSettings.setJavaScriptEnabled(true);
        // ズーム機能設定は削除する
        webSettings.setSupportZoom(false);
        // スクロールバーは内側にオーバーレイ表示する
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        // ズームコントロールは表示しない
        webView.getSettings().setBuiltInZoomControls(false);

        // WEBページのダウンロードと表示
        String fullUrl = null;
        // The user id and token are URL-encoded as UTF-8, so characters such as &, = or + in them
        // cannot split the query string.
        HashMap<String, String> paramsWithUser = AppUtils.paramsWithUser(getActivity().getApplicationContext());
        String userId = null;
        String token = null;
        // UTF-8 is a charset every Java platform must support, so the catch branch is not expected
        // to run.
        try {
            userId = URLEncoder.encode(paramsWithUser.get("userId"), "UTF-8");
            token = URLEncoder.encode(paramsWithUser.get("token"), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // The URL is the report base, a literal "?", and the url_param resource formatted with
        // userId then token; for example, a base B, a pattern u=%s&t=%s, userId abc and token x+y
        // give B?u=abc&t=x%2By, because URLEncoder turns + into %2B.
        fullUrl = getString(R.string.url_monthly_report) + "?" + String.format(Locale.getDefault(), getString(R.string.url_param), userId, token);
        webView.loadUrl(fullUrl);

        // 端末のhardware/softwareバッグボタン押下後の処理を指定する。
        webView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                // Only the key-up of BACK calls MainActivity.handleBackPress, so one press acts
                // once and not on both down and up. Returning true for every key consumes all key
                // events, so the WebView never runs its own history back.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                    ((MainActivity) getActivity()).handleBackPress();
                }

                // WebViewで戻る動作はさせない！あくまでタブ画面そのものの戻る動作を行う
                return true;
            }
        });

        /**
         * WebViewが保持するポリシーを設定します.
         * ホワイトリスト以外のURLがタッチされた場合、外部ブラウザで表示します。
         */
        webView.setWebViewClient(new WebViewClient() {
            // The whitelist holds one prefix, the report base URL. matchesAnyUrl tests links
            // against it with startsWith.
            private final String[] urls = {getString(R.string.url_monthly_report)};

            /**
             * 外部ブラウザでの表示処理を行います.
             *
             * @param webView WebView
             * @param url タッチされたURL
             * @return 本メソッドの呼び出しが親WebViewの中断をもたらす場合はtrue、処理を自身で行う場合はfalse
             */
            private boolean handleUrl(WebView webView, String url) {
                // The parsed Uri is only used by the external-browser branch at the end; the tel:
                // and mailto: branches parse the URL again.
                Uri uri = Uri.parse(url);
                // ACTION_DIAL opens the dialer with the number filled in but does not place the
                // call. The page is then reloaded, and true stops the WebView from trying to load
                // the tel: link itself.
                if (url.startsWith("tel:")) {
                    // 電話アプリ(ダイアラー)の場合は"android.intent.action.DIAL"で起動する
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        // 該当アクティビティが存在しない場合はトーストを表示する
                        Toast.makeText(getActivity(), getString(R.string.toast_msg_not_found_activity), Toast.LENGTH_SHORT).show();
                    }
                    // webView.loadUrl()を実行すると、直前のwebViewが上書きされる為、reloadメソッドを実行する
                    webView.reload();
                    return true;
                }
                // mailto: links open a mail app through ACTION_SENDTO. Unlike the tel: branch, no
                // reload follows, and true keeps the WebView on the current page.
                if (url.startsWith("mailto:")) {
                    // メールアプリの場合は"android.intent.action.SENDTO"で起動する
                    Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        // 該当アクティビティが存在しない場合はトーストを表示する
                        Toast.makeText(getActivity(), getString(R.string.toast_msg_not_found_activity), Toast.LENGTH_SHORT).show();
                    }
                    return true;
                }
                // レポート自身のページはWebView内で表示する
                if (matchesAnyUrl(url)) {
                    // Returning false lets the WebView load report pages itself, so in-report
                    // navigation stays in this view and passes through onPageStarted and
                    // onPageFinished.
                    return false;
                } else {
                    // ホワイトリスト以外のURLは外部ブラウザで表示させる
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    // Any other link, such as an https page on another host, goes to whatever app
                    // handles ACTION_VIEW. If no app can handle it, a toast is shown instead of
                    // letting ActivityNotFoundException escape.
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        // 該当アクティビティが存在しない場合はトーストを表示する
                        Toast.makeText(getActivity(), getString(R.string.toast_msg_not_found_activity), Toast.LENGTH_SHORT).show();
                    }
                    return true;
                }
            }

            /**
             * ホワイトリストのURLに一致するか確認します.
             *
             * @param url URL
             * @return ホワイトリストのURLに一致した場合はtrue
             */
            private boolean matchesAnyUrl(String url) {
                // This is a plain, case-sensitive string prefix test. With base B, both B and
                // B?month=3 stay in the WebView, while a link that differs from B only in letter
                // case is sent outside.
                for (String prefix : urls) {
                    if (url.startsWith(prefix)) {
                        return true;
                    }
                }
                return false;
            }

            /**
             * ページ読み込みに失敗した時に呼ばれる.
             */
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // This runs when the WebView reports a failed load. It hides the page and shows
                // the error pane, and the flag stops the onPageFinished call that follows the
                // error from showing the broken page again.
                super.onReceivedError(view, errorCode, description, failingUrl);
                // エラー表示にしてリトライボタンを出す
                hasLoadError = true;
                webView.setVisibility(View.GONE);
                loadingLayout.setVisibility(View.GONE);
                errorLayout.setVisibility(View.VISIBLE);
            }

            /**
             * ページ読み込みが完了した時に呼ばれる.
             *
             * @param view WebView
             * @param url 完了したURL
             */
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // The order is onPageStarted clears the flag, onReceivedError may set it, and
                // onPageFinished checks it, so the page becomes visible only for a load that
                // finished without an error report.
                if (!hasLoadError) {
                    webView.setVisibility(View.VISIBLE);
                    loadingLayout.setVisibility(View.GONE);
                    errorLayout.setVisibility(View.GONE);
                }
            }

            /**
             * ページ読み込みが開始された時に呼ばれる.
             *
             * @param view WebView
             * @param url 開始したURL
             * @param favicon favicon
             */
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // The flag is reset at every start, so a retry after an error can show the page
                // again if the new load succeeds.
                hasLoadError = false;
                webView.setVisibility(View.GONE);
                loadingLayout.setVisibility(View.VISIBLE);
                errorLayout.setVisibility(View.GONE);
            }

            /**
             * リクエストされたURLがホワイトリストのものでない場合、デフォルトブラウザーで開く。
             *
             * @param view WebView
             * @param req WebResourceRequest リクエスト
             * @return 本メソッドの呼び出しが親WebViewの中断をもたらす場合はtrue、処理を自身で行う場合はfalse
             */
            @RequiresApi(api = 24)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest req) {
                // This API 24+ overload only converts the request URI to a string, so both
                // overloads share the same handleUrl decision.
                return handleUrl(view, req.getUrl().toString());
            }

            /**
             * リクエストされたURLがホワイトリストのものでない場合、デフォルトブラウザーで開く。
             *
             * @param webview 呼び出し元のWebView
             * @param url 呼び出し元のURL
             * @return 本メソッドの呼び出しが親WebViewの中断をもたらす場合はtrue、処理を自身で行う場合はfalse
             */
            @Override
            public boolean shouldOverrideUrlLoading(WebView webview, String url) {
                // This is the older overload, which devices below API 24 call.
                return handleUrl(webview, url);
            }
        });

        // ステータス状態変更エリアの取得
        loadingLayout = rootView.findViewById(R.id.loading_layout);
        // These pane lookups happen after the client was installed, but they are still in this
        // method, and the client reads the fields only when load callbacks arrive.
        errorLayout = rootView.findViewById(R.id.error_layout);
        // エラー状態でのメッセージ設定とボタン設定
        errorText = rootView.findViewById(R.id.text_error);
        // The same communication-failure text is shown for every errorCode; the code and
        // description from onReceivedError are not displayed.
        errorText.setText(getString(R.string.err_msg_communication_failure));
        retryButton = rootView.findViewById(R.id.btn_error_retry);
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // reload re-requests the current page. The resulting onPageStarted clears
                // hasLoadError and swaps the error pane for the loading pane.
                webView.reload();
            }
        });

        // 初期状態ではWebViewは表示しない
        webView.setVisibility(View.GONE);
        // The view starts in the loading state, and the first page callbacks then switch to the
        // page or the error pane.
        loadingLayout.setVisibility(View.VISIBLE);
        errorLayout.setVisibility(View.GONE);

        return rootView;
    }

    /**
     * Only delegates to the base class. All view setup is done in onCreateView.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }
}
