/*
 * Reads pixel sizes of the screen and of the system bars from an Activity. The display height
 * comes from the default display's metrics. The navigation bar and status bar heights are looked
 * up by name among the platform's dimension resources, through one shared helper.
 */
package app.data;

import android.app.Activity;
import android.content.res.Resources;
import android.util.DisplayMetrics;

/**
 * 画面サイズ関連のユーティリティ。値はすべてピクセル。
 */
public class ScreenUtils {
    /**
     * ディスプレイの高さを返します。
     * @param activity Activity
     * @return 高さ(px)
     */
    public static int getDisplayHeight(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return metrics.heightPixels;
    }

    /**
     * ナビゲーションバーの高さを返します。
     * @param activity Activity
     * @return 高さ(px)、無い場合は0
     */
    public static int getNavigationBarHeight(Activity activity) {
        return getSystemDimension(activity, "navigation_bar_height");
    }

    /**
     * ステータスバーの高さを返します。
     * @param activity Activity
     * @return 高さ(px)、無い場合は0
     */
    public static int getStatusBarHeight(Activity activity) {
        return getSystemDimension(activity, "status_bar_height");
    }

    private static int getSystemDimension(Activity activity, String name) {
        Resources resources = activity.getResources();
        int resourceId = resources.getIdentifier(name, "dimen", "android");
        // getIdentifier returns 0 when the platform has no dimension of that name, so that case
        // yields 0 instead of a resource lookup that would fail.
        return resourceId > 0 ? resources.getDimensionPixelSize(resourceId) : 0;
    }
}
