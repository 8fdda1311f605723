/*
 * Implements a reusable alert dialog with a title, a message that can carry a clickable link, and
 * either one button or a pair of left and right buttons. Callers configure it only through
 * Builder, whose build passes every setting to the private constructor. The constructor sets the
 * layout, and initViews then applies the settings to the views once. Empty texts keep the layout's
 * defaults on buttons and hide the title or message. Button clicks go to onClick, which dismisses
 * the dialog when no listener is set and otherwise leaves dismissing to the listener.
 */
package com.melnovio.core.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.StringRes;

import com.melnovio.core.R;
import com.melnovio.core.widget.AutoLinkStyleTextView;

import java.util.Map;

public class CommonAlertDialog extends Dialog implements View.OnClickListener {

    /**
     * Codes passed to ButtonClickListener: the single and left buttons both report 0, and the
     * right button reports 1.
     */
    private final static int BUTTON_SINGLE = 0;
    private final static int BUTTON_POSITIVE = 1;
    private final static int BUTTON_NEGATIVE = 0;

    private Context context;
    private AutoLinkStyleTextView contentText;
    private TextView titleText;
    private TextView rightText;
    private TextView leftText;
    private View dualContainer;
    private TextView singleText;
    private ButtonClickListener singleListener;
    private ButtonClickListener rightListener;
    private ButtonClickListener leftListener;
    private String singleButtonText;
    private String rightButtonText;//确定按钮文字
    private String leftButtonText;
    private String titleString;
    private String contentString;
    private boolean singleMode;
    private String linkText;
    private int gravity;
    private Map<String, String> extras;
    private int textSize;
    private AutoLinkStyleTextView.OnClickCallBack linkCallback;

    /**
     * Replaces the message after construction; an empty or null string leaves the current text. It
     * only sets the text, so a message view hidden at build time for empty content stays hidden.
     */
    public Dialog updateContent(String desc) {
        if (!TextUtils.isEmpty(desc)) {
            contentString = desc;
            contentText.setText(contentString);
        }
        return this;
    }

    /**
     * Receives the dialog and one of the button codes above. When a listener is present, the
     * dialog is not dismissed automatically.
     */
    public interface ButtonClickListener {
        void onClick(DialogInterface dialog, int button);
    }

    private CommonAlertDialog(Context context, ButtonClickListener leftListener, ButtonClickListener rightListener,
                              String titleString, String contentString, ButtonClickListener singleListener,
                              String singleButtonText, String leftButtonText, String rightButtonText,
                              boolean singleMode, String linkText, AutoLinkStyleTextView.OnClickCallBack linkCallback,int gravity,int textSize) {
        // Outside touches never cancel the dialog. The content view must be set before initViews
        // so that its findViewById calls find the layout's views.
        super(context, R.style.alert_dialog);
        setCanceledOnTouchOutside(false);
        setContentView(R.layout.dialog_common_alert);
        this.context = context;
        this.singleListener = singleListener;
        this.rightListener = rightListener;
        this.leftListener = leftListener;
        this.singleButtonText = singleButtonText;
        this.rightButtonText = rightButtonText;
        this.leftButtonText = leftButtonText;
        this.contentString = contentString;
        this.singleMode = singleMode;
        this.titleString = titleString;
        this.linkText = linkText;
        this.linkCallback = linkCallback;
        this.gravity = gravity;
        this.textSize = textSize;
        initViews();
    }

    private void initViews() {
        contentText = findViewById(R.id.common_alert_dialog_content_text);
        titleText = findViewById(R.id.common_alert_dialog_title_text);
        rightText = findViewById(R.id.common_alert_dialog_right_text);
        leftText = findViewById(R.id.common_alert_dialog_left_text);
        singleText = findViewById(R.id.common_alert_dialog_single_text);
        dualContainer = findViewById(R.id.common_alert_dialog_dual_container);
        // singleMode decides which button area is shown; the other area stays in the view tree but
        // is GONE.
        singleText.setVisibility(singleMode ? View.VISIBLE : View.GONE);
        dualContainer.setVisibility(singleMode ? View.GONE : View.VISIBLE);
        // Listeners are attached to all three buttons in either mode, so every click is routed
        // through onClick.
        singleText.setOnClickListener(this);
        rightText.setOnClickListener(this);
        leftText.setOnClickListener(this);
        if (!TextUtils.isEmpty(leftButtonText)) {
            leftText.setText(leftButtonText);
        }
        if (!TextUtils.isEmpty(rightButtonText)) {
            rightText.setText(rightButtonText);
        }
        if (!TextUtils.isEmpty(singleButtonText)) {
            singleText.setText(singleButtonText);
        }
        if (!TextUtils.isEmpty(contentString)) {
            contentText.setText(contentString);
            // Link styling and its callback are applied only when there is message text to hold
            // them.
            if (!TextUtils.isEmpty(linkText)) {
                contentText.setLinkText(linkText);
                contentText.setOnClickCallBack(linkCallback);
            }
            // Zero keeps the layout's gravity; any other value, such as Gravity.CENTER, replaces
            // it.
            if (gravity != 0) {
                contentText.setGravity(gravity);
            }
        } else {
            contentText.setVisibility(View.GONE);
        }
        if (!TextUtils.isEmpty(titleString)) {
            titleText.setText(titleString);
        } else {
            titleText.setVisibility(View.GONE);
        }
        // Applied in scaled pixels by TextView.setTextSize; for example, 16 gives 16sp. Zero or a
        // negative value keeps the layout size.
        if (textSize > 0) {
            contentText.setTextSize(textSize);
        }
    }


    @Override
    public void onClick(View v) {

        // Dispatches on the clicked view id; a button without a listener just closes the dialog.
        if (v.getId() == R.id.common_alert_dialog_right_text) {
            if (rightListener == null) {
                dismiss();
            } else {
                rightListener.onClick(this, BUTTON_POSITIVE);
            }
        } else if (v.getId() == R.id.common_alert_dialog_left_text) {
            if (leftListener == null) {
                dismiss();
            } else {
                leftListener.onClick(this, BUTTON_NEGATIVE);
            }
        } else if (v.getId() == R.id.common_alert_dialog_single_text) {
            if (singleListener == null) {
                dismiss();
            } else {
                singleListener.onClick(this, BUTTON_SINGLE);
            }
        }
    }

    /**
     * Collects settings and creates a new dialog on each build call, so one Builder can produce
     * several dialogs with the same settings.
     */
    public static class Builder {
        private Context context;

        private ButtonClickListener singleListener;
        private ButtonClickListener rightListener;
        private String singleButtonText;
        private String rightButtonText;//确定按钮文字
        private String leftButtonText;

        private ButtonClickListener leftListener;

        private String contentString;
        private String linkText;
        private String titleString;
        private int gravity;
        private boolean singleMode = false;
        private AutoLinkStyleTextView.OnClickCallBack linkCallback;
        private int textSize;

        public Builder(Context context) {
            this.context = context;
        }

        /**
         * Resource-based setters resolve the string immediately through the Builder's context.
         */
        public Builder setContent(@StringRes int contentId) {
            this.contentString = context.getResources().getString(contentId);
            return this;
        }

        public Builder setContent(String content) {
            this.contentString = content;
            return this;
        }

        public Builder setGravity(int gravity) {
            this.gravity = gravity;
            return this;
        }

        public Builder setTextSize(int size){
          this.textSize = size;
            return this;
        }
        public Builder setLeftButton(@StringRes int textId, ButtonClickListener listener) {
            this.leftButtonText = context.getResources().getString(textId);
            this.leftListener = listener;
            return this;
        }

        public Builder setLeftButton(String text, ButtonClickListener listener) {
            this.leftListener = listener;
            this.leftButtonText = text;
            return this;
        }

        /**
         * Changes only the listener and keeps any text set earlier, or the layout default.
         */
        public Builder setLeftListener(ButtonClickListener listener) {
            this.leftListener = listener;
            return this;
        }

        public Builder setLinkCallback(AutoLinkStyleTextView.OnClickCallBack callback) {
            this.linkCallback = callback;
            return this;
        }

        public Builder setLinkText(String text) {
            this.linkText = text;
            return this;
        }

        public Builder setRightButton(@StringRes int textId, ButtonClickListener listener) {
            this.rightButtonText = context.getResources().getString(textId);
            this.rightListener = listener;
            return this;
        }

        public Builder setRightButton(String text, ButtonClickListener listener) {
            this.rightListener = listener;
            this.rightButtonText = text;
            return this;
        }


        public Builder setRightListener(ButtonClickListener listener) {
            this.rightListener = listener;
            return this;
        }


        /**
         * Every setSingleButton overload and setSingleMode turn single mode on, and no setter
         * turns it off. After that, left and right settings are kept, but their buttons stay
         * hidden.
         */
        public Builder setSingleButton(@StringRes int textId, ButtonClickListener listener) {
            this.singleButtonText = context.getResources().getString(textId);
            this.singleListener = listener;
            this.singleMode = true;
            return this;
        }

        public Builder setSingleButton(ButtonClickListener listener) {
            this.singleListener = listener;
            this.singleMode = true;
            return this;
        }

        public Builder setSingleButton(String text, ButtonClickListener listener) {
            this.singleListener = listener;
            this.singleButtonText = text;
            this.singleMode = true;
            return this;
        }

        public Builder setSingleMode() {
            this.singleMode = true;
            return this;
        }

        public Builder setTitle(@StringRes int titleId) {
            this.titleString = context.getResources().getString(titleId);
            return this;
        }

        public Builder setTitle(String title) {
            this.titleString = title;
            return this;
        }

        /**
         * Arguments follow the constructor's order, which differs from the field order here.
         * Swapping two String arguments would still compile but put text on the wrong button.
         */
        public CommonAlertDialog build() {
            return new CommonAlertDialog(context, leftListener, rightListener,
                    titleString, contentString, singleListener, singleButtonText, leftButtonText, rightButtonText, singleMode, linkText, linkCallback,gravity,textSize);
        }

    }
}
