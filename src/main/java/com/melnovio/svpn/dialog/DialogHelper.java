/*
 * Builds two AlertDialogs whose content comes from app layouts: a redeem-code prompt and a
 * two-button confirmation. Each call records the activity's default Display, shows the dialog,
 * then sizes its window to 80 percent of the display width and installs the layout, wiring clicks
 * that dismiss the dialog before notifying the listener. The helper is a lazily created
 * process-wide singleton, so display always reflects the activity of the most recent call.
 */
package com.melnovio.svpn.dialog;

import android.app.AlertDialog;
import android.graphics.Point;
import android.text.TextUtils;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.tordevio.core.util.ToastUtils;
import com.melnovio.core.base.BaseTikActivity;
import com.melnovio.svpn.R;

import java.util.Objects;

public class DialogHelper {
  /**
   * volatile makes the double-checked creation in getInstance publish a fully constructed
   * instance.
   */
  private static volatile DialogHelper sInstance;
  private Display display;
  private WindowManager windowManager;

  private void initDisplay(BaseTikActivity activity) {
    WindowManager windowManager = activity.getWindowManager();
    display = windowManager.getDefaultDisplay();
  }

  public static DialogHelper getInstance() {
    if (sInstance == null) {
      synchronized (DialogHelper.class) {
        if (sInstance == null) {
          sInstance = new DialogHelper();
        }
      }
    }
    return sInstance;
  }

  public void showRedeemDialog(BaseTikActivity activity, RedeemListener listener) {
    initDisplay(activity);
    AlertDialog dialog = new AlertDialog.Builder(activity, AlertDialog.THEME_HOLO_LIGHT).create();
    // 如果点击其他区域是否消失
    dialog.setCanceledOnTouchOutside(true);
    // 点击系统Back是否消失
    dialog.setCancelable(true);
    // The window is configured after this call even when show was skipped for a finishing
    // activity.
    if (!activity.isFinishing()) {
      dialog.show();
    }
    Window window = dialog.getWindow();
    Objects.requireNonNull(window);
    WindowManager.LayoutParams params = window.getAttributes();
    Point point = new Point();
    display.getSize(point);
    // Example: a display 1080 pixels wide gives a dialog 864 pixels wide; the fraction is
    // truncated to int.
    params.width = (int) (point.x * 0.80);
    window.setAttributes(params);
    // Content is installed after show, so the findViewById calls below search the dialog_redeem
    // layout.
    window.setContentView(R.layout.dialog_redeem);
    // Clearing FLAG_ALT_FOCUSABLE_IM lets the code field take keyboard input, and the soft-input
    // mode opens the keyboard and pans the window to keep the field visible.
    window.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
    window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE
        | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    EditText input = window.findViewById(R.id.et_redeem);
    TextView confirm = window.findViewById(R.id.tv_confirm);
    confirm.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // An empty code shows a hint toast and leaves the dialog open; any non-empty text,
        // whitespace included, is passed on as typed.
        if (TextUtils.isEmpty(input.getText().toString())) {
          ToastUtils.show(R.string.redeem_code_input_tips);
          return;
        }
        dialog.dismiss();
        listener.onRedeem(input.getText().toString());
      }
    });
  }

  public void showConfirmDialog(BaseTikActivity activity, boolean cancelable, String title,
      String content, String confirmString, String cancelString, ConfirmListener listener) {
    initDisplay(activity);
    AlertDialog dialog = new AlertDialog.Builder(activity, AlertDialog.THEME_HOLO_LIGHT).create();
    // 如果点击其他区域是否消失
    dialog.setCanceledOnTouchOutside(cancelable);
    // 点击系统Back是否消失
    dialog.setCancelable(cancelable);
    if (!activity.isFinishing()) {
      dialog.show();
    }
    Window window = dialog.getWindow();
    Objects.requireNonNull(window);
    WindowManager.LayoutParams params = window.getAttributes();
    Point point = new Point();
    display.getSize(point);
    params.width = (int) (point.x * 0.80);
    window.setAttributes(params);
    window.setContentView(R.layout.dialog_vertical_confirm);
    TextView tvTitle = window.findViewById(R.id.tv_title);
    TextView tvContent = window.findViewById(R.id.tv_content);
    TextView tvConfirm = window.findViewById(R.id.tv_confirm);
    TextView tvCancel = window.findViewById(R.id.tv_cancel);
    // Empty title or button labels keep the texts from dialog_vertical_confirm, while content is
    // always set.
    if (!TextUtils.isEmpty(title)) {
      tvTitle.setText(title);
    }
    if (!TextUtils.isEmpty(confirmString)) {
      tvConfirm.setText(confirmString);
    }
    if (!TextUtils.isEmpty(cancelString)) {
      tvCancel.setText(cancelString);
    }
    tvContent.setText(content);

    tvConfirm.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        dialog.dismiss();
        listener.onConfirm();
      }
    });
    // Cancel only dismisses; the listener is not told.
    tvCancel.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        dialog.dismiss();
      }
    });
  }

  public interface RedeemListener {
    void onRedeem(String code);
  }

  public interface ConfirmListener {
    void onConfirm();
  }
}
