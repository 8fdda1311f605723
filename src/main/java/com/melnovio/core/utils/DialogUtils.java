/*
 * Wraps MaterialDialog.Builder in static helpers that each build and show one dialog in a single
 * call. A dialog can have an optional title and message, one or two buttons and optional click
 * callbacks, and some variants add key blocking or a cancelable flag. A null or empty text
 * argument is skipped, so that part of the dialog is left out, and a callback is attached only
 * when it is non-null. Every builder sequence runs inside a try block that prints any exception's
 * stack trace and returns, so a bad context or a failing show never reaches the caller. The
 * helpers share no state apart from the lazily created singleton.
 */
package com.melnovio.core.utils;

import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;

import com.afollestad.materialdialogs.MaterialDialog;
import com.melnovio.core.R;

public class DialogUtils {

    /**
     * Created on the first getInstance call and then kept; the dialog helpers are all static and
     * never read it.
     */
    private static DialogUtils instance;

    /**
     * synchronized makes the null check and the assignment one step, so concurrent first calls
     * still create only one instance.
     */
    public synchronized static DialogUtils getInstance() {
        if (instance == null) {
            instance = new DialogUtils();
        }
        return instance;
    }

    public static void showCustomView(Context context, View customView){
        try{
            MaterialDialog.Builder builder = new MaterialDialog.Builder(context);
            // false is the library's wrapInScrollView flag, so the view is shown as given; a view
            // that needs scrolling must supply its own scroll container.
            builder.customView(customView, false);
            builder.show();
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    public static void showUpdateDialog(Context context, String msg, MaterialDialog.SingleButtonCallback singleButtonCallback){
        // Only this helper checks the context up front; the other helpers rely on their catch
        // block when the context is null.
        if (context == null){
            return;
        }
        try{
            MaterialDialog.Builder builder = new MaterialDialog.Builder(context);
            if (msg != null && !msg.isEmpty()){
                builder.content(msg);
            }
            // The label comes from R.string.update_confirm rather than an argument, so this dialog
            // always gets a confirm button, even when msg is skipped.
            builder.positiveText(context.getString(R.string.update_confirm));
            builder.positiveColor(context.getResources().getColor(R.color.colorPrimary));
            if (singleButtonCallback != null){
                builder.onPositive(singleButtonCallback);
            }
            builder.show();
        }catch (Exception e){
            e.printStackTrace();
        }
    }


    public static void showMessageDialog(Context context,  String msg,  String button,  MaterialDialog.SingleButtonCallback singleButtonCallback){
        try{
            MaterialDialog.Builder builder = new MaterialDialog.Builder(context);
            if (msg != null && !msg.isEmpty()){
                builder.content(msg);
            }
            // The color is applied only together with the label, so an empty label sets neither of
            // them.
            if (button != null && !button.isEmpty()){
                builder.positiveText(button);
                builder.positiveColor(context.getResources().getColor(R.color.colorPrimary));
            }
            if (singleButtonCallback != null){
                builder.onPositive(singleButtonCallback);
            }
            builder.show();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Follows the showMessageDialog setup and adds an optional title before the message.
     */
    public static void showTitledDialog(Context context, String titled, String msg, String button, MaterialDialog.SingleButtonCallback singleButtonCallback){
        try{
            MaterialDialog.Builder builder = new MaterialDialog.Builder(context);
            if (titled != null && !titled.isEmpty()){
                builder.title(titled);
            }
            if (msg != null && !msg.isEmpty()){
                builder.content(msg);
            }
            if (button != null && !button.isEmpty()){
                builder.positiveText(button);
                builder.positiveColor(context.getResources().getColor(R.color.colorPrimary));
            }
            if (singleButtonCallback != null){
                builder.onPositive(singleButtonCallback);
            }
            builder.show();
        }catch (Exception e){
            e.printStackTrace();
        }
    }



    /**
     * The positive and negative sides are checked independently: each label gets its own color,
     * and each callback is attached even when its button label was skipped.
     */
    public static void showDoubleButtonDialog(Context context, String title, String msg, String button, String buttonCancel, MaterialDialog.SingleButtonCallback positiveCallback,MaterialDialog.SingleButtonCallback negativeCallback ){
        try{
            MaterialDialog.Builder builder = new MaterialDialog.Builder(context);

            if (title != null && !title.isEmpty()){
                builder.title(title);
            }
            if (msg != null && !msg.isEmpty()){
                builder.content(msg);
            }
            if (button != null && !button.isEmpty()){
                builder.positiveText(button);
                builder.positiveColor(context.getResources().getColor(R.color.colorPrimary));
            }
            if (buttonCancel != null && !buttonCancel.isEmpty()){
                builder.negativeText(buttonCancel);
                // The cancel button uses text_gray, which sets it apart from the colorPrimary
                // confirm button.
                builder.negativeColor(context.getResources().getColor(R.color.text_gray));
            }
            if (positiveCallback != null){
                builder.onPositive(positiveCallback);
            }
            if (negativeCallback != null){
                builder.onNegative(negativeCallback);
            }
            builder.show();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * isBack and isModal are independent: isBack consumes key events, and isModal makes the
     * cancelable(false) call.
     */
    public static void showOptionsDialog(Context context, String tittle, String msg, boolean isBack, final boolean isModal, String button, MaterialDialog.SingleButtonCallback singleButtonCallback){
        try{
            MaterialDialog.Builder builder = new MaterialDialog.Builder(context);
            if (isBack){
                builder.keyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        // Returning true marks every key event as handled, Back included, so no
                        // key press reaches the dialog; an outside tap is not a key event, so only
                        // isModal's cancelable(false) can block that.
                        return true;
                    }
                });
            }
            if (isModal){
                builder.cancelable(false);
            }
            if (tittle != null && !tittle.isEmpty()){
                builder.title(tittle);
            }
            if (msg != null && !msg.isEmpty()){
                builder.content(msg);
            }
            if (button != null && !button.isEmpty()){
                builder.positiveText(button);
                // positiveFocus(true) is called only here, and only when a button label is given.
                builder.positiveFocus(true);
                builder.positiveColor(context.getResources().getColor(R.color.colorPrimary));
            }
            if (singleButtonCallback != null){
                builder.onPositive(singleButtonCallback);
            }
            builder.show();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * This uses the same key and cancelable(false) handling as showOptionsDialog, with the two-button setup
     * of showDoubleButtonDialog.
     */
    public static void showOptionsDoubleButtonDialog(Context context, String tittle, String msg, boolean isBack, boolean isModal,String button, String buttonCancel, MaterialDialog.SingleButtonCallback positiveCallback,MaterialDialog.SingleButtonCallback negativeCallback ){
        try{
            MaterialDialog.Builder builder = new MaterialDialog.Builder(context);
            if (isBack){
                builder.keyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        // This is the same key-swallowing listener as in showOptionsDialog: with
                        // isBack true, every key press is consumed before the dialog can act on
                        // it.
                        return true;
                    }
                });
            }
            if (isModal){
                builder.cancelable(false);
            }
            if (tittle != null && !tittle.isEmpty()){
                builder.title(tittle);
            }
            if (msg != null && !msg.isEmpty()){
                builder.content(msg);
            }
            // Unlike showOptionsDialog, this method makes no positiveFocus call.
            if (button != null && !button.isEmpty()){
                builder.positiveText(button);
                builder.positiveColor(context.getResources().getColor(R.color.colorPrimary));
            }
            if (buttonCancel != null && !buttonCancel.isEmpty()){
                builder.negativeText(buttonCancel);
                builder.negativeColor(context.getResources().getColor(R.color.text_gray));
            }
            if (positiveCallback != null){
                builder.onPositive(positiveCallback);
            }
            if (negativeCallback != null){
                builder.onNegative(negativeCallback);
            }
            builder.show();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public static void showNonCancelableDialog(Context context, String msg, boolean isModal, MaterialDialog.SingleButtonCallback singleButtonCallback){
        try{
            MaterialDialog.Builder builder = new MaterialDialog.Builder(context);
            // cancelable(false) is called only when isModal is true. When it is false, cancelable is
            // not called at all.
            if (isModal){
                builder.cancelable(false);
            }
            if (msg != null && !msg.isEmpty()){
                builder.content(msg);
            }
            // The color is applied unconditionally here, because there is no label argument to
            // gate it as in the other helpers.
            builder.positiveColor(context.getResources().getColor(R.color.colorPrimary));
            if (singleButtonCallback != null){
                builder.onPositive(singleButtonCallback);
            }
            builder.show();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public static void showCancelableDialog(Context context, String msg, boolean isModal, String button, MaterialDialog.SingleButtonCallback singleButtonCallback){
        try{
            MaterialDialog.Builder builder = new MaterialDialog.Builder(context);
            // Unlike the other methods, isModal is passed straight to cancelable. So true here gives
            // cancelable(true), not cancelable(false).
            builder.cancelable(isModal);
            if (msg != null && !msg.isEmpty()){
                builder.content(msg);
            }
            if (button != null && !button.isEmpty()){
                builder.positiveText(button);
                builder.positiveColor(context.getResources().getColor(R.color.colorPrimary));
            }

            if (singleButtonCallback != null){
                builder.onPositive(singleButtonCallback);
            }
            builder.show();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public static void showNegativeButtonDialog(Context context, String msg, boolean isModal, String button, String buttonCancel, MaterialDialog.SingleButtonCallback singleButtonCallback){
        try{
            MaterialDialog.Builder builder = new MaterialDialog.Builder(context);
            // As in showCancelableDialog, isModal goes straight to cancelable, so passing false
            // makes this dialog non-cancelable.
            builder.cancelable(isModal);
            if (msg != null && !msg.isEmpty()){
                builder.content(msg);
            }
            if (button != null && !button.isEmpty()){
                builder.positiveText(button);
                builder.positiveColor(context.getResources().getColor(R.color.colorPrimary));
            }
            if (buttonCancel != null && !buttonCancel.isEmpty()){
                // The cancel label gets no color and no callback here; only the positive button is
                // colored and wired to singleButtonCallback.
                builder.negativeText(buttonCancel);
            }
            if (singleButtonCallback != null){
                builder.onPositive(singleButtonCallback);
            }
            builder.show();
        }catch (Exception e){
            e.printStackTrace();
        }
    }
}
