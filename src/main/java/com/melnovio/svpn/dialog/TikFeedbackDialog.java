package com.melnovio.svpn.dialog;

import android.widget.EditText;

import butterknife.BindView;
import butterknife.OnClick;

import com.melnovio.core.dialog.FeedbackDialog;
import com.melnovio.svpn.R;

/**
 * Feedback dialog on the dialog_feedback layout: submitting passes the feedback and mail texts to
 * the inherited submitFeedback, and the ll_line view closes it.
 */
public class TikFeedbackDialog extends FeedbackDialog {

  @BindView(R.id.et_feedback)
  EditText etFeedback;
  @BindView(R.id.et_mail)
  EditText etMail;

  @Override
  protected int getLayoutId() {
    return R.layout.dialog_feedback;
  }

  @Override
  protected void initViews() {
  }

  @OnClick(R.id.btn_submit)
  public void onFeedbackSubmitClicked() {
    // Both texts are passed as typed, with no check here for empty input.
    submitFeedback(etFeedback.getText().toString(), etMail.getText().toString());
  }

  @OnClick(R.id.ll_line)
  public void onDialogCloseClicked() {
    dismiss();
  }

  @OnClick(R.id.tv_live_chat)
  public void onLiveChatClicked() {
  }
}
