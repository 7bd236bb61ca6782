/*
 * Shows the combined size of the app's cache directory and its yinbiao folder. The action button
 * empties both and refreshes the figure. cacheDirs names the two roots, size walks them
 * recursively, and delete removes everything below each root while keeping the roots themselves.
 */
package com.calsatro.phonetic.set;

import android.view.View;

import com.calsatro.phonetic.R;
import com.calsatro.phonetic.TextPageActivity;
import com.calsatro.phonetic.view.ToastMaker;

import java.io.File;
import java.util.Locale;

import org.xutils.view.annotation.Event;
import org.xutils.x;

/** Shows what the app has cached (cache dir with the image cache, and the recordings) and clears it. */
public class ClearActivity extends TextPageActivity {
    @Override
    protected void initView() {
        title_tv.setText("清除缓存");
        action_bt.setText("清除缓存");
        action_bt.setVisibility(View.VISIBLE);
        showSize();
    }

    @Event(R.id.action_bt)
    private void clear(View view) {
        // Drops the xUtils in-memory image cache as well, which deleting files alone would leave
        // in place.
        x.image().clearMemCache();
        for (File dir : cacheDirs()) {
            delete(dir);
        }
        showSize();
        ToastMaker.showShortToast("缓存已清除");
    }

    private File[] cacheDirs() {
        return new File[]{getCacheDir(), new File(getFilesDir(), "yinbiao")};
    }

    private void showSize() {
        long size = 0;
        for (File dir : cacheDirs()) {
            size += size(dir);
        }
        // Converts bytes to MB, e.g. 3145728 bytes shows "3.00 MB".
        content_tv.setText(String.format(Locale.getDefault(), "缓存大小：%.2f MB", size / 1024.0 / 1024.0));
    }

    private static long size(File file) {
        File[] children = file.listFiles();
        if (children == null) {
            // listFiles gives null for a plain file or an unreadable directory; only a real file
            // adds its length.
            return file.isFile() ? file.length() : 0;
        }
        long size = 0;
        for (File child : children) {
            size += size(child);
        }
        return size;
    }

    /** Deletes what is inside dir, keeping dir itself. */
    private static void delete(File dir) {
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
                // Runs after the recursive call because File.delete fails on a directory that
                // still has contents.
                child.delete();
            }
        }
    }
}
