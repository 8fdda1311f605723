/*
 * Wraps each occurrence of a substring in a ClickableSpan drawn underlined in the view's own text
 * color. LinkMovementMethod routes taps to the spans, and the callback receives the occurrence's
 * 0-based index. setLinkText reads the text already set on the view.
 */
package com.melnovio.core.widget;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatTextView;

/**
 * A TextView whose text marks each occurrence of a link text as a tappable link. The link text is
 * set after the text; each tap reports the index of the link tapped.
 */
public class AutoLinkStyleTextView extends AppCompatTextView {
    private OnClickCallBack onClickCallBack;

    public interface OnClickCallBack {
        void onClick(int position);
    }

    public AutoLinkStyleTextView(Context context) {
        super(context);
    }

    public AutoLinkStyleTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AutoLinkStyleTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnClickCallBack(OnClickCallBack onClickCallBack) {
        this.onClickCallBack = onClickCallBack;
    }

    public void setLinkText(String linkText) {
        CharSequence text = getText();
        // Returns early on empty text or an empty link text. An empty linkText would match at the
        // same index again and again, and the loop would never advance.
        if (TextUtils.isEmpty(text) || TextUtils.isEmpty(linkText)) {
            return;
        }
        SpannableString spannable = new SpannableString(text);
        String plain = text.toString();
        int index = 0;
        // Each search resumes at the end of the previous match, so matches never overlap. For
        // example, "aa" in "aaaa" gives spans at 0 and 2, reported as positions 0 and 1.
        for (int start = plain.indexOf(linkText); start >= 0; start = plain.indexOf(linkText, start + linkText.length())) {
            // A final copy is captured by each span, so every span keeps its own index.
            final int position = index++;
            spannable.setSpan(new ClickableSpan() {
                @Override
                public void onClick(@NonNull View widget) {
                    // The callback is read at tap time, so a callback set after setLinkText still
                    // receives clicks.
                    if (onClickCallBack != null) {
                        onClickCallBack.onClick(position);
                    }
                }

                @Override
                public void updateDrawState(@NonNull TextPaint ds) {
                    // Uses the current text color instead of the theme link color, so a link looks
                    // like the surrounding text plus an underline.
                    ds.setColor(getCurrentTextColor());
                    ds.setUnderlineText(true);
                }
            }, start, start + linkText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        setText(spannable);
        // Without a movement method the ClickableSpans would not receive taps.
        setMovementMethod(LinkMovementMethod.getInstance());
    }
}
