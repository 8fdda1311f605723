/*
 * Adds feedback submission to the bottom-sheet dialog fragment base. Subclasses still supply the
 * layout and initViews, and call submitFeedback with the user's text and email address. Input is
 * checked in order, a loading dialog then covers the network call, and the callbacks close it on
 * both success and error.
 */
package com.melnovio.core.dialog;

import android.app.Dialog;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.WindowManager;

import com.tordevio.core.util.LoadingDialogs;
import com.tordevio.core.util.ResUtils;
import com.tordevio.core.util.ToastUtils;
import com.melnovio.core.R;
import com.melnovio.core.base.BaseDialogFragment;
import com.melnovio.core.utils.CommonUtils;
import com.melnovio.network.api.SpeedApiImpl;
import com.melnovio.network.api.base.BaseResponse;
import com.melnovio.network.functions.ResponseObserver;
import com.melnovio.report.TikReport;

public abstract class FeedbackDialog extends BaseDialogFragment {
    private Dialog loadingDialog;

    @Override
    protected void setWindowParams(WindowManager.LayoutParams addition) {
        addition.width = WindowManager.LayoutParams.MATCH_PARENT;
        addition.height = WindowManager.LayoutParams.WRAP_CONTENT;
        addition.gravity = Gravity.BOTTOM;
        addition.windowAnimations = R.style.AnimationFromBottom;
    }

    protected void submitFeedback(String feedback, String address) {
        // Checks run in order: empty feedback, empty address, then email format. Each failure
        // returns before any network work, and the first two show a toast.
        if (TextUtils.isEmpty(feedback)) {
            ToastUtils.show(ResUtils.getString(R.string.question_input_tips));
            return;
        }
        if (TextUtils.isEmpty(address)) {
            ToastUtils.show(ResUtils.getString(R.string.input_email));
            return;
        }
        if (!CommonUtils.isValidEmail(address)) {
            return;
        }
        // Cancelable, so the user can hide the spinner while the request continues.
        loadingDialog = LoadingDialogs.show(getContext(), ResUtils.getString(R.string.loading), true);
        SpeedApiImpl.getInstance().submitFeedback(address, feedback, new ResponseObserver<BaseResponse>() {
            @Override
            public void onNext(BaseResponse response) {
                TikReport.getInstance().getFeedbackBuilder().start()
                        .setFeedback(feedback, address)
                        .build().send();
                ToastUtils.show(ResUtils.getString(R.string.submit_success));
                LoadingDialogs.dismiss(loadingDialog);
                FeedbackDialog.this.dismiss();
            }

            @Override
            public void onError(Throwable t) {
                LoadingDialogs.dismiss(loadingDialog);
                // Shows the throwable's message as the toast text. The dialog stays open, so the
                // user can submit again.
                ToastUtils.show(t.getMessage());
            }
        });
    }
}
