/*
 * Shows short or long toasts through the application instance from MyApplication.getInstance, so
 * callers need no Context of their own.
 */
package com.calsatro.phonetic.view;

import android.widget.Toast;

import com.calsatro.phonetic.application.MyApplication;

public class ToastMaker {
    public static void showShortToast(String text) {
        Toast.makeText(MyApplication.getInstance(), text, Toast.LENGTH_SHORT).show();
    }

    public static void showLongToast(String text) {
        Toast.makeText(MyApplication.getInstance(), text, Toast.LENGTH_LONG).show();
    }
}
