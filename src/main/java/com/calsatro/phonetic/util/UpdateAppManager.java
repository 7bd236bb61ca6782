/*
 * Downloads a new APK with the system DownloadManager into the app's external Downloads folder,
 * reports its progress and then starts the installer. startDownload enqueues the request,
 * registers a completion receiver and starts a Handler loop that polls progress. When the receiver
 * sees success, it copies the file into the cache, shares it through a FileProvider URI and opens
 * the package installer. On failure it reports an error. The receiver and poller share downloadId,
 * downloadManager and downloading. Listener callbacks are always posted to the main thread.
 * cleanup unregisters the receiver, deletes the cached copy and removes the download.
 */
package com.calsatro.phonetic.util;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 应用自动更新：通过 DownloadManager 下载新版本APK并安装
 */
public class UpdateAppManager {
    public final Context context;
    public final String fileName; // 新APK文件名
    public final String url; // 下载链接
    public DownloadManager downloadManager;
    /**
     * Id returned by enqueue; both the receiver and the poller filter their queries by it. It
     * stays 0 if the service could not be obtained.
     */
    public long downloadId;
    /**
     * Set true when a download starts and false once the receiver sees success or failure; while
     * it is true, startDownload returns at once.
     */
    public boolean downloading = false;
    // 下载完成广播接收器
    public BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The broadcast fires for any finished download, so the status is read back by
            // downloadId. Any other status leaves the receiver registered.
            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(downloadId);
            Cursor cursor = downloadManager.query(query);
            if (cursor.moveToFirst()) {
                int status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
                if (status == DownloadManager.STATUS_SUCCESSFUL) {
                    downloading = false;
                    if (listener != null) {
                        // Forces a final 100 whatever the poller last reported, then onSuccess;
                        // both are queued in this order on the main thread.
                        postToMainThread(() -> listener.onProgress(100));
                        postToMainThread(() -> listener.onSuccess());
                    }
                    Uri uriForDownloadedFile = downloadManager.getUriForDownloadedFile(downloadId);
                    installApk(uriForDownloadedFile);
                    // Unregistered after one terminal status, so a later download relies on
                    // startDownload to register it again.
                    context.unregisterReceiver(receiver);
                } else if (status == DownloadManager.STATUS_FAILED) {
                    downloading = false;
                    if (listener != null) {
                        postToMainThread(() -> listener.onError(new Exception("下载失败")));
                    }
                    context.unregisterReceiver(receiver);
                }
            }
            cursor.close();
        }
    };
    public UpdateListener listener;

    public UpdateAppManager(Context context, String url, String fileName) {
        this.context = context;
        this.url = url;
        this.fileName = fileName;
    }

    public void setListener(UpdateListener listener) {
        this.listener = listener;
    }

    /**
     * Returns an open cursor for downloadId that the caller must close. It needs downloadManager
     * to be set first by startDownload.
     */
    public Cursor queryDownloadCursor() {
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(downloadId);
        return downloadManager.query(query);
    }

    // 开始下载
    public void startDownload(boolean isDelay) {
        // A null or empty URL is rejected before any state changes, so downloading stays false.
        if (url == null || url.isEmpty()) {
            if (listener != null) {postToMainThread(() -> listener.onError(new Exception("无效的下载地址")));}
            return;
        }
        if (downloading) return;  // 避免重复触发

        downloading = true;

        // 删除旧文件
        deleteOldFile();

        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setAllowedOverRoaming(true);
        if (isDelay) {
            // 不显示下载通知
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);
        } else {
            // 下载中及完成后显示通知
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        }

        // 设置 VisibleInDownloadsUi（仅 Android 9 及以下可用）
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            request.setVisibleInDownloadsUi(false);
        }

        request.setTitle("应用更新");
        request.setDescription("正在下载新版本...");
        // Target is the Downloads folder under external files with fileName, the same path
        // deleteOldFile clears before each request.
        request.setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS, fileName);

        // The service is fetched lazily and reused. If it is unavailable, nothing is enqueued and
        // downloadId keeps its previous value.
        if (downloadManager == null) {
            downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        }
        if (downloadManager != null) {
            downloadId = downloadManager.enqueue(request);
        }

        // 注册广播接收器
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // From Android 13, registerReceiver needs an export flag; the completion broadcast
            // comes from the system, so the receiver is registered as exported.
            context.registerReceiver(receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE), Context.RECEIVER_EXPORTED);
        } else {
            context.registerReceiver(receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        }

        // new Handler() binds to the calling thread's Looper, so startDownload must run on a
        // thread that has one, normally the main thread.
        final Handler handler = new Handler();
        // Polls first after 100 ms, then every 200 ms until a stop condition is met, independently
        // of the receiver.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Cursor cursor = queryDownloadCursor();
                boolean shouldStop = false;
                if (cursor.moveToFirst()) {
                    do {
                        int totalSizeIndex = cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES);
                        int downloadedSizeIndex = cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);

                        long totalSize = cursor.getLong(totalSizeIndex);
                        long downloadedSize = cursor.getLong(downloadedSizeIndex);

                        // Integer percent: for example, 512 of 2048 bytes gives 51200 / 2048 = 25.
                        // A non-positive total, as before the size is known, reports 0.
                        int progress = totalSize > 0 ? (int) (downloadedSize * 100 / totalSize) : 0;

                        // 获取下载状态
                        int status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));

                        // 在主线程更新进度
                        if (listener != null) {
                            UpdateAppManager.postToMainThread(() -> listener.onProgress(progress));
                        }

                        // 进度达到100时停止轮询
                        if (progress == 100) {
                            shouldStop = true;
                        }
                        // 检查下载完成或失败
                        if (status == DownloadManager.STATUS_SUCCESSFUL || status == DownloadManager.STATUS_FAILED) {
                            shouldStop = true;
                        }
                    } while (!cursor.isLast() && cursor.moveToNext());
                }
                cursor.close();

                // 只有在未完成时才继续轮询
                if (!shouldStop) {
                    handler.postDelayed(this, 200);
                }
            }
        }, 100);
    }

    // 安装APK
    public final void installApk(Uri apkUri) {
        // The authority must match a FileProvider registered under the package name plus
        // ".fileprovider".
        String authority = context.getPackageName() + ".fileprovider";
        try {
            // The download is reachable only through a content URI, so it is copied into the cache
            // to get a File that FileProvider can share.
            File apkFile = copyUriToCache(context, apkUri);
            Uri fileUri = FileProvider.getUriForFile(context, authority, apkFile);

            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(fileUri, "application/vnd.android.package-archive");
            // Without this grant the installer could not read the shared content URI.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            context.startActivity(intent);

        } catch (Exception e) {
            Log.e("installApk", "安装失败", e);
            if (listener != null) {postToMainThread(() -> listener.onError(e));}
        }
    }

    public final File copyUriToCache(Context context, Uri uri) throws IOException {
        // Always the same name, so each copy overwrites the last one and cleanup can find it.
        File cacheFile = new File(context.getCacheDir(), fileName);

        // try-with-resources closes both streams even if the copy throws; a partly written file
        // may remain.
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            if (in == null) throw new IOException("无法打开文件流");
            try (FileOutputStream out = new FileOutputStream(cacheFile)) {
                // Copies in 1024-byte chunks until read returns -1 at the end of the stream.
                byte[] buffer = new byte[1024];
                int len;
                while ((len = in.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                }
            }
        }

        return cacheFile;
    }
    // 删除旧文件（如果存在）
    public final void deleteOldFile() {
        File file = new File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), fileName);
        // A failed delete is only logged; the download still proceeds.
        if (file.exists() && !file.delete()) {
            Log.e("UpdateAppManager", "旧文件删除失败: " + file.getAbsolutePath());
        }
    }

    // 清理资源
    public void cleanup() {
        // receiver is nulled after a successful unregister, so a second cleanup skips it. If
        // onReceive already unregistered it, the call throws and the error is logged.
        if (receiver != null) {
            try {
                context.unregisterReceiver(receiver);
                receiver = null;
            } catch (Exception e) {
                Log.e("UpdateAppManager", "unregisterReceiver error", e);
            }
        }

        // 删除缓存文件
        File cacheFile = new File(context.getCacheDir(), fileName);
        if (cacheFile.exists() && !cacheFile.delete()) {
            Log.e("UpdateAppManager", "缓存APK删除失败: " + cacheFile.getAbsolutePath());
        }

        if (downloadId != -1 && downloadManager != null) {
            // Removing cancels the download if it is still running and deletes its file from
            // DownloadManager.
            downloadManager.remove(downloadId);
        }
    }

    /**
     * Callbacks arrive on the main thread because every call site wraps them in postToMainThread.
     */
    public interface UpdateListener {
        void onProgress(int progress); // 下载进度 (0~100)
        void onSuccess();              // 下载成功
        void onError(Throwable e);     // 下载或安装失败
    }

    public static void postToMainThread(Runnable runnable) {
        // Each call makes a main-looper Handler, so runnables run later on the main thread in the
        // order they were posted.
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
