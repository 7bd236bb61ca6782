/*
 * Base setup shared by the app's screens. Each screen is added to the application's activity list
 * when created and removed when destroyed, so MyApplication can finish them all. After xUtils
 * injection the init hooks run in a fixed order, and initToolbar waits for onPostCreate. The class
 * keeps one wait dialog and one pending permission request with its listener. It plays the right
 * and error sounds, each with its own short-lived MediaPlayer.
 */
package com.calsatro.phonetic;

import android.app.Dialog;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.calsatro.phonetic.application.MyApplication;
import com.gyf.barlibrary.ImmersionBar;
import com.calsatro.phonetic.view.DialogMaker;

import org.xutils.x;

/**
 * Base of every screen: registers it with the application, injects the xUtils annotations
 * (@ContentView, @ViewInject, @Event), then runs initImmersionBar, initView, initData and
 * setListener in that order.
 */
public abstract class BaseActivity extends AppCompatActivity {
    /**
     * Kept by showWaitDialog, so a second call while it is still showing returns this dialog
     * instead of opening another.
     */
    protected Dialog dialog;
    /**
     * Set to true as the last step of onCreate; initToolbar and isActivityReady depend on it.
     */
    private boolean ready;
    /**
     * Only one request is pending at a time: a later requestPermission replaces both code and
     * listener, and the earlier request's answer then goes unheard unless its code matches.
     */
    private int permissionRequestCode;
    private AndroidBasePermissionListener permissionListener;

    public interface AndroidBasePermissionListener {
        void permissionResult(int requestCode, int[] grantResults);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered first; onDestroy removes it again, so the application's list holds only
        // screens not yet destroyed.
        MyApplication.getInstance().addActivity(this);
        // Injection sets the @ContentView layout and fills the @ViewInject fields, so it must come
        // before initImmersionBar, which looks up R.id.toolbar, and before the hooks that use
        // those fields.
        x.view().inject(this);
        initImmersionBar();
        initView();
        initData();
        setListener();
        ready = true;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // After the subclass's onCreate, so the toolbar it looked up is set.
        if (ready) {
            initToolbar();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        MyApplication.getInstance().removeActivity(this);
    }

    /** Pads the layout's own title bar (id toolbar) below the status bar. */
    protected void initImmersionBar() {
        ImmersionBar.with(this).titleBar(R.id.toolbar).keyboardEnable(true).init();
    }

    protected void initView() {
    }

    protected void initData() {
    }

    protected void setListener() {
    }

    protected void initToolbar() {
    }

    /** True once the base setup of onCreate has run. */
    protected boolean isActivityReady() {
        return ready;
    }

    public Dialog showWaitDialog(String text, boolean cancelable, Object keyObj) {
        if (dialog == null || !dialog.isShowing()) {
            dialog = DialogMaker.showCommenWaitDialog(this, text, null, cancelable, keyObj);
        }
        return dialog;
    }

    /**
     * Always opens a new dialog and does not store it in dialog, so the caller must dismiss the
     * one returned.
     */
    public Dialog showLoadingDialog(String text, boolean cancelable, Object keyObj) {
        return DialogMaker.showCommenWaitDialog(this, text, null, cancelable, keyObj);
    }

    /** Answers at once when every permission is held; otherwise asks, and answers from onRequestPermissionsResult. */
    public void requestPermission(int requestCode, AndroidBasePermissionListener listener, String... permissions) {
        // An empty permissions array leaves granted true and answers at once with an empty array.
        boolean granted = true;
        for (String permission : permissions) {
            granted &= ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
        }
        if (granted) {
            // A new int array is all zeros, which equals PERMISSION_GRANTED, so every entry reads
            // as granted.
            int[] results = new int[permissions.length];
            listener.permissionResult(requestCode, results);
        } else {
            permissionRequestCode = requestCode;
            permissionListener = listener;
            ActivityCompat.requestPermissions(this, permissions, requestCode);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the pending request's code reaches the listener; other codes go to super alone.
        if (permissionListener != null && requestCode == permissionRequestCode) {
            AndroidBasePermissionListener listener = permissionListener;
            // Cleared before the call, so the listener may start a new request from inside
            // permissionResult without it being wiped afterwards.
            permissionListener = null;
            listener.permissionResult(requestCode, grantResults);
        }
    }

    public void playRightAudio() {
        playEffect(R.raw.right);
    }

    public void playErrorAudio() {
        playEffect(R.raw.error);
    }

    private void playEffect(int resId) {
        // create returns null when the resource cannot be prepared; then nothing plays.
        MediaPlayer player = MediaPlayer.create(this, resId);
        if (player != null) {
            // Each sound gets its own player, released when it finishes, so quick repeated calls
            // overlap instead of cutting each other off.
            player.setOnCompletionListener(MediaPlayer::release);
            player.start();
        }
    }
}
