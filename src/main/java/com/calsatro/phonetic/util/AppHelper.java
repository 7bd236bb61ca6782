/*
 * Holds small Activity helpers: a liveness check, and a dialog showing an app's details.
 */
package com.calsatro.phonetic.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;

import java.util.Locale;

public class AppHelper {
    /**
     * True only for a non-null activity that is neither finishing nor destroyed.
     */
    public static boolean isActivityAlive(Activity activity) {
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }

    /** A dialog with an app's numbers and its link; "打开" opens the link. */
    public static void showAppDetail(Activity activity, String url, int versionCode, int fileSize, int rating, int price, int downloadCount) {
        // fileSize is in bytes and price in hundredths, e.g. 5242880 shows 5.0 MB and 1990 shows
        // ￥19.90.
        String message = String.format(Locale.getDefault(),
                "版本号：%d\n大小：%.1f MB\n评分：%d\n价格：￥%.2f\n下载次数：%d\n地址：%s",
                versionCode, fileSize / 1024.0 / 1024.0, rating, price / 100.0, downloadCount, url);
        new AlertDialog.Builder(activity)
                .setTitle("应用详情")
                .setMessage(message)
                .setPositiveButton("打开", (dialog, which) -> activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))))
                .setNegativeButton("关闭", null)
                .show();
    }
}
