/*
 * Runs image downloads on a pool of two threads, writing each image to a file. load also decodes
 * that file and posts the bitmap and a status code back to the main thread. init must run before
 * download or load, since both hand work to executor. All fetches share one class-wide lock, so
 * one fetch's file check and download never overlap with another fetch.
 */
package com.calsatro.phonetic.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import com.calsatro.phonetic.application.MediaProxy;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Fetches images into files on a background thread, and loads them as bitmaps. */
public class ImageLoader {
    /** Error codes of LoadCallback: 0 loaded, 1 not fetched, 2 not an image. */
    public static final int OK = 0;
    public static final int ERROR_FETCH = 1;
    public static final int ERROR_DECODE = 2;

    private static ImageLoader instance;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private ExecutorService executor;

    public interface LoadCallback {
        void onLoaded(Bitmap bitmap, int errorCode);
    }

    public static synchronized ImageLoader getInstance() {
        if (instance == null) {
            instance = new ImageLoader();
        }
        return instance;
    }

    public synchronized void init() {
        if (executor == null || executor.isShutdown()) {
            executor = Executors.newFixedThreadPool(2);
        }
    }

    /** Saves url as dir/name, unless that file is there already. */
    public void download(String url, String dir, String name) {
        executor.execute(() -> fetch(url, new File(dir, name)));
    }

    /** Fetches url into dir/name when missing, and hands its bitmap to the callback on the main thread. */
    public void load(String url, String dir, String name, LoadCallback callback) {
        executor.execute(() -> {
            File file = new File(dir, name);
            Bitmap bitmap = fetch(url, file) ? BitmapFactory.decodeFile(file.getAbsolutePath()) : null;
            // A null bitmap with the file present means the file did not decode; with no file, the
            // download failed.
            int code = bitmap != null ? OK : file.isFile() ? ERROR_DECODE : ERROR_FETCH;
            mainHandler.post(() -> callback.onLoaded(bitmap, code));
        });
    }

    /**
     * static synchronized makes every fetch run one at a time across threads, so two requests for
     * the same file download it at most once.
     */
    private static synchronized boolean fetch(String url, File file) {
        return file.isFile() || MediaProxy.download(url, file);
    }
}
