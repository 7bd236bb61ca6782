/*
 * Builds a wait dialog in code, a ProgressBar beside a TextView, shows it at once and returns it
 * so the caller can dismiss it later.
 */
package com.calsatro.phonetic.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/** The wait dialog: a spinner and a line of text, shown at once. */
public class DialogMaker {
    public interface DialogCallBack {
        void onCancelDialog(Dialog dialog, Object key);

        void onButtonClicked(Dialog dialog, int result, Object key);
    }

    public static Dialog showCommenWaitDialog(Context context, String text, final DialogCallBack callBack,
                                              boolean cancelable, final Object keyObj) {
        LinearLayout layout = new LinearLayout(context);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        // Padding is in raw pixels, not dp, so it looks smaller on denser screens.
        layout.setPadding(40, 40, 40, 40);
        layout.addView(new ProgressBar(context));
        TextView textView = new TextView(context);
        textView.setText(text);
        textView.setPadding(30, 0, 0, 0);
        layout.addView(textView);
        // When cancelable is false, back presses and outside taps do not close it, and only a call
        // from the caller does.
        final AlertDialog dialog = new AlertDialog.Builder(context).setView(layout).setCancelable(cancelable).create();
        if (callBack != null) {
            // Fires on cancel (back press, outside tap or cancel()), not on dismiss(), and hands
            // back this dialog together with keyObj.
            dialog.setOnCancelListener(d -> callBack.onCancelDialog(dialog, keyObj));
        }
        dialog.show();
        return dialog;
    }
}
