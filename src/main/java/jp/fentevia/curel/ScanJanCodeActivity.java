package jp.fentevia.curel;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.loader.content.Loader;

import app.data.AppUtils;
import app.diary.chart.ApiResult;
import app.diary.ui.ScanJanCodeFragment;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JANコードスキャン画面Activity。JANコード一覧を取得してからスキャン画面を表示する。
 */
public class ScanJanCodeActivity extends BaseLoadActivity implements ScanJanCodeFragment.ScanJanCodeListener {

    /**
     * JANコード一覧取得 API
     */
    private class JanCodeHandler extends BaseLoadActivity.LoaderCallback {

        public JanCodeHandler() {
            super(getString(R.string.endpoint_jan_code), BaseLoadActivity.DisplayMode.InContents);
        }

        @Override
        protected void onSuccess(Loader<ApiResult> loader, JSONObject response, JSONObject request) throws JSONException {
            final Fragment fragment = new ScanJanCodeFragment();
            Bundle bundle = new Bundle();
            bundle.putParcelableArrayList("janUrl", AppUtils.toBundleList(response.getJSONArray("janUrl")));
            fragment.setArguments(bundle);
            // ロード完了コールバックの外でフラグメントを表示する
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    getSupportFragmentManager().beginTransaction().replace(R.id.contents, fragment).commit();
                }
            });
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_jan_code);
        setSupportActionBar(findViewById(R.id.tool_bar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        loadData(AppUtils.paramsWithUser(this), new JanCodeHandler());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCameraPermissionDenied() {
        finish();
    }

    @Override
    public void onProductFound(String productUrl) {
        // 商品ページを表示
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(productUrl)));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, getString(R.string.toast_msg_not_found_activity), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onScanReset() {
        // スキャンの再開はフラグメントが行う
    }
}
