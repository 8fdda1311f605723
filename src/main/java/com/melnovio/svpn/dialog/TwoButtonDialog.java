/*
 * Shows a modal dialog with a title, two text buttons and a close icon, set up through the nested
 * Builder. Builder.create passes the collected strings and listeners to the private constructor,
 * which inflates the layout and wires both buttons to the dialog's own onClick. That method hands
 * a tap to the matching listener with code 1 for the top button and 0 for the bottom one. A button
 * without a listener just dismisses the dialog, while one with a listener leaves it open unless
 * the listener dismisses it through the DialogInterface it receives.
 */
package com.melnovio.svpn.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import androidx.annotation.StringRes;

import com.melnovio.svpn.R;

public class TwoButtonDialog extends Dialog implements View.OnClickListener {

    /**
     * These codes are the second argument of OnButtonClickListener.onClick, so one listener set on
     * both buttons can tell them apart.
     */
    private static final int TOP_BUTTON_CODE = 1;
    private static final int BOTTOM_BUTTON_CODE = 0;
    private OnButtonClickListener bottomListener;
    private OnButtonClickListener topListener;
    private Context context;

    public interface OnButtonClickListener {
        void onClick(DialogInterface dialog, int code);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.tv_top) {
            if (topListener == null) {
                dismiss();
            } else {
                topListener.onClick(this, TOP_BUTTON_CODE);
            }
        } else if (id == R.id.tv_bottom) {
            if (bottomListener == null) {
                dismiss();
            } else {
                bottomListener.onClick(this, BOTTOM_BUTTON_CODE);
            }
        }
    }

    private TwoButtonDialog(Context context, OnButtonClickListener bottomListener, OnButtonClickListener topListener, String title, String topText, String bottomText) {
        super(context, R.style.alert_dialog);
        // Touches outside the window do not cancel the dialog, so it closes through the close
        // icon, a button or the back key.
        setCanceledOnTouchOutside(false);
        setContentView(R.layout.dialog_tow_btn_alert);
        this.context = context;
        this.topListener = topListener;
        this.bottomListener = bottomListener;

        // The views are looked up only after setContentView, since findViewById has no layout to
        // search before that.
        android.widget.TextView tvTitle = findViewById(R.id.tv_title);
        android.widget.TextView tvTop = findViewById(R.id.tv_top);
        android.widget.TextView tvBottom = findViewById(R.id.tv_bottom);

        tvTitle.setText(title);
        tvBottom.setText(bottomText);
        tvTop.setText(topText);

        tvTop.setOnClickListener(this);
        tvBottom.setOnClickListener(this);
        // The close icon bypasses both listeners and always dismisses, so neither listener hears
        // of this route.
        findViewById(R.id.iv_close).setOnClickListener(this::onCloseClick);
    }

    private void onCloseClick(View view) {
        dismiss();
    }

    public static class Builder {
        private OnButtonClickListener bottomListener;
        private Context context;
        private String title;
        private String topText;
        private String bottomText;
        private OnButtonClickListener topListener;

        public Builder(Context context) {
            this.context = context;
        }

        /**
         * Fields never set reach the constructor as null, and the resource setters have already
         * turned their ids into strings through this builder's context.
         */
        public TwoButtonDialog create() {
            return new TwoButtonDialog(context, bottomListener, topListener, title, topText, bottomText);
        }

        public Builder setBottomListener(OnButtonClickListener bottomListener) {
            this.bottomListener = bottomListener;
            return this;
        }


        public Builder setBottomText(@StringRes int id) {
            this.bottomText = context.getResources().getString(id);
            return this;
        }


        public Builder setTitleRes(@StringRes int id) {
            this.title = context.getResources().getString(id);
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setTopListener(OnButtonClickListener topListener) {
            this.topListener = topListener;
            return this;
        }

        public Builder setTopText(@StringRes int id) {
            this.topText = context.getResources().getString(id);
            return this;
        }
    }
}
