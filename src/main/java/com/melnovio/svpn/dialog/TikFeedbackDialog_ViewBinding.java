package com.melnovio.svpn.dialog;

import android.view.View;
import android.widget.EditText;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.melnovio.svpn.R;

/**
 * Connects a TikFeedbackDialog to its inflated views: the two EditText fields are assigned, and
 * three clickable views get listeners forwarding to the dialog's submit, close and live-chat
 * methods. The clickable views are kept in fields so unbind can detach their listeners and drop
 * every reference, which it may do only once.
 */
public class TikFeedbackDialog_ViewBinding implements Unbinder {
  private TikFeedbackDialog target;

  private View submitView;

  private View closeView;

  private View liveChatView;

  @UiThread
  public TikFeedbackDialog_ViewBinding(TikFeedbackDialog target, View source) {
    this.target = target;

    target.etFeedback = Utils.findRequiredViewAsType(source, R.id.et_feedback, "field 'etFeedback'", EditText.class);
    target.etMail = Utils.findRequiredViewAsType(source, R.id.et_mail, "field 'etMail'", EditText.class);
    View view;
    view = Utils.findRequiredView(source, R.id.btn_submit, "method 'onFeedbackSubmitClicked'");
    submitView = view;
    // DebouncingOnClickListener drops extra clicks arriving in quick succession, so a rapid double
    // tap runs the handler once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onFeedbackSubmitClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.ll_line, "method 'onDialogCloseClicked'");
    closeView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onDialogCloseClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.tv_live_chat, "method 'onLiveChatClicked'");
    liveChatView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onLiveChatClicked();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    TikFeedbackDialog target = this.target;
    // Calling unbind twice throws, because target is nulled on the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.etFeedback = null;
    target.etMail = null;

    // Listeners are removed before the view references are dropped, so the views no longer hold
    // the dialog through their anonymous listeners.
    submitView.setOnClickListener(null);
    submitView = null;
    closeView.setOnClickListener(null);
    closeView = null;
    liveChatView.setOnClickListener(null);
    liveChatView = null;
  }
}
