/*
 * Base for dialog fragments shown as a full-width panel along the bottom of the screen with the
 * AnimationFromBottom window animation and no title. Subclasses supply only a layout id;
 * onCreateView adjusts the dialog window before inflating that layout.
 */
package com.melnovio.svpn.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.melnovio.svpn.R;

public abstract class BaseDialogFragment extends DialogFragment {
  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // setStyle has to run in onCreate, before the dialog is built, for the no-title style and
    // Widget_Dialog theme to apply.
    setStyle(STYLE_NO_TITLE, R.style.Widget_Dialog);
  }

  @LayoutRes
  protected abstract int getLayoutId();

  @Nullable
  @Override
  public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
      @Nullable Bundle savedInstanceState) {
    Window window = getDialog() == null ? null : getDialog().getWindow();
    View decorView = window == null ? null : window.getDecorView();
    // Removing the decor padding lets the content reach the screen edges.
    if (decorView != null) {
      decorView.setPadding(0, 0, 0, 0);
    }
    if (window != null) {
      WindowManager.LayoutParams lp = window.getAttributes();
      // MATCH_PARENT width with WRAP_CONTENT height makes the panel span the width and size itself
      // to its content.
      lp.width = WindowManager.LayoutParams.MATCH_PARENT;
      lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
      lp.gravity = Gravity.BOTTOM;
      lp.windowAnimations = R.style.AnimationFromBottom;
      window.setAttributes(lp);
    }

    return inflater.inflate(getLayoutId(), container, true);
  }

  @NonNull
  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    return super.onCreateDialog(savedInstanceState);
  }
}
