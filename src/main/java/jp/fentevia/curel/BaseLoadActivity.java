/*
 * Base activity for screens that POST to an API through androidx loaders. A subclass calls
 * loadData with a LoaderCallback. loadData stores the parameters on the callback, gives it a fresh
 * loader id and shows the loading state, and onCreateLoader then builds an ApiLoader from them.
 * onLoadFinished hides the loading state, schedules the used loader for destruction, and sorts the
 * result by HTTP status into a communication error, a token error, an update request, a system
 * error, or a call to onSuccess with the parsed response and the sent parameters.
 */
package jp.fentevia.curel;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import app.data.ApiLoader;
import app.data.AppUtils;
import app.data.LoadingDialog;
import app.diary.chart.ApiResult;
import app.diary.ui.MessageDialogFragment;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * API を読み込む画面の基底クラス。
 * loadData で渡した LoaderCallback が、読み込み中の表示、エラー表示、成功時の onSuccess 呼び出しを受け持つ。
 */
public class BaseLoadActivity extends AppCompatActivity {

    /**
     * 読み込み中とエラーの表示先
     */
    public enum DisplayMode {
        /** 画面内の loading_layout / error_layout に表示する */
        InContents,
        /** LoadingDialog とダイアログで表示する */
        Dialog
    }

    /**
     * Loader ID。RegistrationFlow が使う 0 と重ならないよう、読み込みごとに新しい ID を使う。
     * 成功時の処理から次の読み込みを始めても、読み込み中の Loader を置き換えない。
     */
    private int nextLoaderId = 1000;

    /**
     * params を callback の URL に POST する。
     */
    protected void loadData(HashMap<String, String> params, LoaderCallback callback) {
        // params and loaderId are kept on the callback, so one callback reflects only its latest
        // loadData call; retries read params back from here.
        callback.params = params;
        callback.loaderId = nextLoaderId++;
        callback.showLoading();
        // The id has never been used, so restartLoader creates a new loader through
        // onCreateLoader: the first call gets 1000, the next 1001.
        LoaderManager.getInstance(this).restartLoader(callback.loaderId, null, callback);
    }

    /**
     * API 読み込みのコールバック。HTTP ステータスごとの共通処理を行い、200 の時だけ onSuccess を呼ぶ。
     */
    public abstract class LoaderCallback implements LoaderManager.LoaderCallbacks<ApiResult> {
        private final String url;
        private final DisplayMode displayMode;
        private HashMap<String, String> params;
        private int loaderId;
        private LoadingDialog loadingDialog = null;

        public LoaderCallback(String url, DisplayMode displayMode) {
            this.url = url;
            this.displayMode = displayMode;
        }

        /**
         * 200 の応答を受け取った時の処理。request は送ったパラメータ。
         */
        protected abstract void onSuccess(Loader<ApiResult> loader, JSONObject response, JSONObject request) throws JSONException;

        @NonNull
        @Override
        public Loader<ApiResult> onCreateLoader(int id, Bundle args) {
            return new ApiLoader(BaseLoadActivity.this, url, params);
        }

        @Override
        public void onLoadFinished(@NonNull Loader<ApiResult> loader, ApiResult result) {
            // Hidden first so the loading state ends on every branch below, errors included.
            hideLoading();
            // 画面に戻った時に同じ結果が再び届かないよう、使い終わった Loader を破棄する
            final int id = loaderId;
            // The id is copied now, so a later loadData that changes loaderId before the post runs
            // still destroys this loader.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    LoaderManager.getInstance(BaseLoadActivity.this).destroyLoader(id);
                }
            });

            // No response at all counts as a communication failure, and this is the only retryable
            // error.
            if (result.getError() != null || result.getData() == null) {
                showError(displayMode, getString(R.string.err_msg_communication_failure), true);
                return;
            }

            // Only 200 reaches onSuccess; for example, a 500 shows the system error without a
            // retry button.
            int statusCode = result.getData().getCode();
            if (statusCode == 403) {
                showAccessTokenError();
                return;
            } else if (statusCode == 426) {
                showAppVersionError();
                return;
            } else if (statusCode != 200) {
                showError(displayMode, getString(R.string.err_msg_system_error), false);
                return;
            }

            try {
                // The response text is parsed here, and a JSONException from parsing or from
                // onSuccess becomes the system error.
                onSuccess(loader, new JSONObject(result.getData().getText()), new JSONObject(params));
            } catch (JSONException e) {
                e.printStackTrace();
                showError(displayMode, getString(R.string.err_msg_system_error), false);
            }
        }

        @Override
        public void onLoaderReset(@NonNull Loader<ApiResult> loader) {
        }

        /**
         * エラーを表示する。retryable の時、InContents では再読み込みボタンを表示する。
         */
        protected void showError(DisplayMode errorDisplayMode, String message, boolean retryable) {
            View errorLayout = findViewById(R.id.error_layout);
            // Falls back to a dialog when the layout has no error_layout, even in InContents mode.
            // A layout that has error_layout must also have text_error and btn_error_retry.
            if (errorDisplayMode == DisplayMode.Dialog || errorLayout == null) {
                AppUtils.showDialog(BaseLoadActivity.this, message);
                return;
            }
            errorLayout.setVisibility(View.VISIBLE);
            TextView errorText = findViewById(R.id.text_error);
            errorText.setText(message);
            View retryButton = findViewById(R.id.btn_error_retry);
            retryButton.setVisibility(retryable ? View.VISIBLE : View.GONE);
            retryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Retry reuses the same params and callback: loadData takes a new id, and
                    // showLoading hides this error layout again.
                    loadData(params, LoaderCallback.this);
                }
            });
        }

        /**
         * アプリの更新を求める。確認するとストアを開き、更新するまで再び表示する。
         */
        protected void showAppVersionError() {
            AppUtils.showConfirmDialog(BaseLoadActivity.this, getString(R.string.err_msg_app_version_error), null, new MessageDialogFragment.ConfirmListener() {
                @Override
                public void onConfirmed(DialogFragment dialog) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(getString(R.string.google_play_market)));
                    startActivity(intent);
                    // Shows the dialog again right after opening the store, so returning to the
                    // app meets the same request. Each call only shows a dialog and waits, so this
                    // is not a loop.
                    showAppVersionError();
                }
            });
        }

        /**
         * 認証エラー。保存した設定をすべて消し、確認後に StartActivity からやり直す。
         */
        private void showAccessTokenError() {
            // Settings are cleared before the dialog appears, so they are gone even if the dialog
            // is never confirmed; apply writes the change in the background.
            getSharedPreferences(getString(R.string.shared_preference_name), Context.MODE_PRIVATE).edit().clear().apply();
            AppUtils.showConfirmDialog(BaseLoadActivity.this, getString(R.string.err_msg_access_token_error), null, new MessageDialogFragment.ConfirmListener() {
                @Override
                public void onConfirmed(DialogFragment dialog) {
                    Intent intent = new Intent(getApplicationContext(), StartActivity.class);
                    // Clearing the task removes every screen of the old session, so Back cannot
                    // return to them after the restart.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                    finish();
                }
            });
        }

        private void showLoading() {
            if (displayMode == DisplayMode.Dialog) {
                // A new dialog is made for each load; hideLoading drops the reference so a second
                // hide does nothing.
                loadingDialog = new LoadingDialog(BaseLoadActivity.this);
                loadingDialog.show();
                return;
            }
            setVisibility(R.id.error_layout, View.GONE);
            setVisibility(R.id.loading_layout, View.VISIBLE);
        }

        private void hideLoading() {
            if (loadingDialog != null) {
                loadingDialog.hide();
                loadingDialog = null;
            }
            // Runs in both modes; setVisibility skips ids that the layout lacks.
            setVisibility(R.id.loading_layout, View.GONE);
        }

        private void setVisibility(int id, int visibility) {
            View view = findViewById(id);
            if (view != null) {
                view.setVisibility(visibility);
            }
        }
    }
}
