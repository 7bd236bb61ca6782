/*
 * Exercises AppMarketActivity, whose rows come from the server's "market" array. Entries with bad
 * icon paths are dropped, and icons are cached under files/app. Tests cover QR enlarging, link
 * opening, the detail text and APK download through DownloadManager. NATIVE graphics gives real
 * bitmaps, so drawables can be compared. market() builds the screen and waits for its first row,
 * and most tests then act on that row's buttons. A download's end is simulated by editing the
 * shadow request and broadcasting ACTION_DOWNLOAD_COMPLETE.
 */
package com.calsatro.phonetic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.calsatro.phonetic.user.AppMarketActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;

/** Job 15: the app market screen, started as Android would start it. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MarketTest extends AppTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Waits until the ListView has laid out a first row, which needs the server's answer.
     */
    private AppMarketActivity market() {
        AppMarketActivity market = Robolectric.buildActivity(AppMarketActivity.class).setup().get();
        ListView list = market.findViewById(R.id.list_view);
        waitFor(() -> list.getChildCount() > 0);
        return market;
    }

    private static View firstRow(AppMarketActivity market) {
        return ((ListView) market.findViewById(R.id.list_view)).getChildAt(0);
    }

    @Test
    public void listShowsTheAppsAndLeavesOutBadEntries() {
        // The bad entries are clones of the first, differing only in title and icon: one icon is
        // empty, the other climbs out with "..".
        JSONObject bad = (JSONObject) server.data().getJSONArray("market").getJSONObject(0).clone();
        server.data().getJSONArray("market").add(((JSONObject) bad.clone()).fluentPut("title", "no icon").fluentPut("icon", ""));
        server.data().getJSONArray("market").add(((JSONObject) bad.clone()).fluentPut("title", "outside").fluentPut("icon", "../outside.png"));

        AppMarketActivity market = Robolectric.buildActivity(AppMarketActivity.class).setup().get();
        // Taken right after setup, this is the loading dialog; it must be gone once rows appear.
        Dialog loading = ShadowDialog.getLatestDialog();
        ListView list = market.findViewById(R.id.list_view);
        waitFor(() -> list.getChildCount() > 0);
        assertFalse(loading.isShowing());
        // Both listed titles are the server's own entries, so neither added entry made it in.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("英语单词", ((TextView) firstRow(market).findViewById(R.id.app_title)).getText().toString());
        assertEquals("英语听力", ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.app_title)).getText().toString());
        // The field is cleared to null, not just hidden.
        assertEquals(null, market.loadingDialog);

        // Icons are cached under files/app by file name, and nothing may be written above that
        // folder.
        File icon = new File(context.getFilesDir(), "app/words_icon.png");
        waitFor(icon::isFile);
        assertFalse(new File(context.getFilesDir(), "outside.png").exists());
        // A row view built afresh loads the cached icon as a real bitmap.
        ImageView shown = list.getAdapter().getView(0, null, list).findViewById(R.id.app_icon);
        assertNotNull(((BitmapDrawable) shown.getDrawable()).getBitmap());
    }

    @Test
    public void qrCodeEnlargesOnTap() {
        TextView qr = firstRow(market()).findViewById(R.id.qrcode_text);
        // Index 3 is the bottom drawable, set once the row's QR code has been made.
        waitFor(() -> qr.getCompoundDrawables()[3] != null);
        Drawable code = qr.getCompoundDrawables()[3];
        qr.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The dialog shows the very same Drawable as the row.
        assertEquals(code, ((ImageView) dialog.findViewById(R.id.qrcode_image)).getDrawable());
    }

    @Test
    public void linkOpensWhenSomethingCanElseToasts() {
        View link = firstRow(market()).findViewById(R.id.link_button);
        // With no app able to open the link, a toast is shown instead.
        link.performClick();
        assertEquals("\u60a8\u7684\u7cfb\u7edf\u6ca1\u6709\u53ef\u7528\u6d4f\u89c8\u5668\u3002", lastToast());

        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.vendor.example/Ufiles/wxlink?appid=com.calsatro.words"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "org.example.browser";
        browser.activityInfo.name = "Browser";
        // Registering a resolver for this exact address makes the next click start it.
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(view, browser);
        link.performClick();
        assertEquals(view.getData(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getData());
    }

    @Test
    public void detailShowsTheRowsNumbers() {
        firstRow(market()).findViewById(R.id.detail_button).performClick();
        String message = shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
        // The detail message must carry the row's figures.
        assertTrue(message, message.contains("20100") && message.contains("8.5 MB") && message.contains("12034"));
    }

    @Test
    public void updateDownloadsTheApkAndShowsItsProgress() {
        AppMarketActivity market = market();
        firstRow(market).findViewById(R.id.update_button).performClick();
        assertEquals(View.VISIBLE, market.findViewById(R.id.progress_container).getVisibility());
        DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        // The request is found by the id updateManager holds, and its URL and file name follow the
        // row's APK.
        ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(manager).getRequest(market.updateManager.downloadId));
        assertEquals(server.url() + "files/words-2.1.0.apk", request.getUri().toString());
        assertTrue(request.getDestination().toString().endsWith("/words-2.1.0.apk"));

        // Completes the request with 1000 of 1000 bytes and a successful status, then sends the
        // broadcast the screen listens for.
        request.setTotalSize(1000);
        request.setBytesSoFar(1000);
        request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        context.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        // Idles without moving the clock: the progress poll, 100 ms on, needs Cursor.isLast,
        // which Robolectric's download cursor lacks.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, market.findViewById(R.id.progress_container).getVisibility());
        // 1000 of 1000 bytes shows as 100 on the bar and "100%" in the text.
        assertEquals(100, ((ProgressBar) market.findViewById(R.id.progress_bar)).getProgress());
        assertEquals("100%", ((TextView) market.findViewById(R.id.progress_text)).getText().toString());

        // An empty address is refused with a toast.
        market.startUpdate("", "none.apk");
        assertEquals("\u66f4\u65b0\u5730\u5740\u65e0\u6548", lastToast());

        firstRow(market).findViewById(R.id.update_button).performClick();
        // A second download is marked failed, so the progress hides and a failure toast shows.
        long failed = market.updateManager.downloadId;
        shadowOf(shadowOf(manager).getRequest(failed)).setStatus(DownloadManager.STATUS_FAILED);
        context.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, market.findViewById(R.id.progress_container).getVisibility());
        assertEquals("下载失败", lastToast());
        // A retry queues a new request under a new id.
        market.updateManager.startDownload(false);
        assertNotEquals(failed, market.updateManager.downloadId);
        assertNotNull(shadowOf(manager).getRequest(market.updateManager.downloadId));
    }

    @Test
    public void marketThatCannotBeReachedSaysSoAndDropsTheDialog() {
        // Even with no server, the loading dialog is dismissed once the error toast shows.
        server.stop();
        Robolectric.buildActivity(AppMarketActivity.class).setup();
        Dialog loading = ShadowDialog.getLatestDialog();
        waitFor(() -> lastToast() != null);
        assertFalse(loading.isShowing());
    }
}
