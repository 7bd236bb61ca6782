/*
 * Builds an AlertDialog from the given texts, an optional content view and two button listeners,
 * and returns it without showing it.
 */
package com.calsatro.phonetic.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

/** A confirm dialog with a title, a message or view, and two buttons; the caller shows it. */
public class BaseDialog {
    public static Dialog getDialog(Context context, String title, String message, View view,
                                   String positive, DialogInterface.OnClickListener onPositive,
                                   String negative, DialogInterface.OnClickListener onNegative) {
        // A null listener gives a button that only dismisses the dialog. create does not show it,
        // so the caller must call show.
        return new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setView(view)
                .setPositiveButton(positive, onPositive)
                .setNegativeButton(negative, onNegative)
                .create();
    }
}
