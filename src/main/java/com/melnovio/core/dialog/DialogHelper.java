/*
 * Builds centered dialogs from views the caller supplies, and wraps one of them into a
 * three-action choice dialog. createDialog returns a LifecycleDialog that is not yet shown, while
 * showDialog and showChoiceDialog show it before returning. In the choice dialog each action only
 * forwards to its listener, so dismissing is up to the caller's listeners.
 */
package com.melnovio.core.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.melnovio.core.R;

public class DialogHelper {
    /**
     * touchCancel controls only back-key cancelling; taps outside never cancel. The view fills the
     * dialog window in both directions.
     */
    public static LifecycleDialog createDialog(Context context, View view, boolean touchCancel) {
        LifecycleDialog dialog = new LifecycleDialog(context, R.style.CustomDialog);
        dialog.setCancelable(touchCancel);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        Window dialogWindow = dialog.getWindow();
        WindowManager.LayoutParams layoutParams = dialogWindow.getAttributes();
        // Centers the window, and the animation style sets its enter and exit transitions.
        dialogWindow.setGravity(Gravity.CENTER);
        dialogWindow.setAttributes(layoutParams);
        dialogWindow.setWindowAnimations(R.style.PopWindowAnimStyle);
        return dialog;
    }

    @SuppressLint("SetTextI18n")
    public static Dialog showChoiceDialog(Activity activity, CharSequence msg, CharSequence textA, DialogInterface.OnClickListener onClickA,
                                          CharSequence textB, DialogInterface.OnClickListener onClickB, DialogInterface.OnCancelListener onCancel) {
        // Inflated with no parent, so the root view gets the MATCH_PARENT params that createDialog
        // sets.
        View view = LayoutInflater.from(activity).inflate(R.layout.dialog_choice, null, false);
        TextView dialogTitle = view.findViewById(R.id.dialog_title);
        TextView dialogMessage = view.findViewById(R.id.dialog_message);
        TextView dialogActionA = view.findViewById(R.id.dialog_action_choose_a);
        TextView dialogActionB = view.findViewById(R.id.dialog_action_choose_b);
        TextView dialogCancel = view.findViewById(R.id.dialog_action_cancel);
        // The title is always the application name, whatever message is passed.
        dialogTitle.setText(R.string.app_name);
        dialogMessage.setText(msg);
        dialogActionA.setText(textA);
        dialogActionB.setText(textB);

        // The back key does not cancel this dialog, so its three actions are the ways out, each
        // through its listener.
        final Dialog dialog = DialogHelper.createDialog(activity, view, false);
        dialogActionA.setOnClickListener(v -> invokePositive(onClickA, dialog, v));
        dialogActionB.setOnClickListener(v -> invokeNegative(onClickB, dialog, v));
        dialogCancel.setOnClickListener(v -> invokeCancel(onCancel, dialog, v));
        dialog.show();
        return dialog;
    }

    public static LifecycleDialog showDialog(Context context, View contentView, boolean touchCancel) {
        LifecycleDialog dialog = createDialog(context, contentView, touchCancel);
        dialog.show();
        return dialog;
    }

    /**
     * Option A reports BUTTON_POSITIVE. With a null listener, a tap does nothing.
     */
    private static void invokePositive(DialogInterface.OnClickListener listener, Dialog dialog, View view) {
        if (listener != null) {
            listener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
        }
    }

    /**
     * Option B reports BUTTON_NEUTRAL, not BUTTON_NEGATIVE, so listeners that switch on the code
     * must test for NEUTRAL.
     */
    private static void invokeNegative(DialogInterface.OnClickListener listener, Dialog dialog, View view) {
        if (listener != null) {
            listener.onClick(dialog, DialogInterface.BUTTON_NEUTRAL);
        }
    }

    /**
     * Calls onCancel directly rather than cancelling the dialog, so the dialog stays visible
     * unless the listener dismisses it.
     */
    private static void invokeCancel(DialogInterface.OnCancelListener listener, Dialog dialog, View view) {
        if (listener != null) {
            listener.onCancel(dialog);
        }
    }
}
