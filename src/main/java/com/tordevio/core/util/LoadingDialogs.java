/*
 * Builds the dialog's view in code, a spinner with the message beside it. show displays it at once
 * and returns it so the caller can later pass it to dismiss.
 */
package com.tordevio.core.util;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * A small progress dialog with a message.
 */
public final class LoadingDialogs {
    private LoadingDialogs() {
    }

    public static Dialog show(Context context, String msg, boolean cancelable) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        // Puts 16 dp of padding around the row and the same gap between spinner and text.
        int pad = AppUtils.dp2px(context, 16);
        layout.setPadding(pad, pad, pad, pad);
        layout.addView(new ProgressBar(context));
        TextView text = new TextView(context);
        text.setText(msg);
        text.setPadding(pad, 0, 0, 0);
        layout.addView(text);
        Dialog dialog = new Dialog(context);
        dialog.setContentView(layout);
        dialog.setCancelable(cancelable);
        // Touching outside never closes the dialog, and a back press closes it only when
        // cancelable is true.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        return dialog;
    }

    public static void dismiss(Dialog dialog) {
        // Null or already hidden dialogs are ignored, so dismiss may be called more than once.
        if (dialog != null && dialog.isShowing()) {
            try {
                dialog.dismiss();
            } catch (Exception ignore) {
                // the window may already be gone with its activity
            }
        }
    }
}
