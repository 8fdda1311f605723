/*
 * Provides a base for bottom-sheet style dialog fragments. onCreate picks a title-less style,
 * onCreateView applies the window parameters from setWindowParams and then inflates the subclass
 * layout from getLayoutId and binds it with ButterKnife, and onViewCreated then calls initViews.
 * Because binding happens first, subclasses can use bound views in initViews. The shared
 * main-thread handler and any OkGo requests tagged with this fragment are cleared in
 * onDestroyView, so posted work and network callbacks stop once the view is gone. Activity starts
 * for a result go through the host activity when one is attached.
 */
package com.melnovio.core.base;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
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

import butterknife.ButterKnife;

import com.tordevio.core.FobApp;
import com.lzy.okgo.OkGo;
import com.melnovio.core.R;

public abstract class BaseDialogFragment extends DialogFragment {
    /**
     * Bound to the main looper, so posted runnables run on the UI thread. Everything still pending
     * is removed in onDestroyView.
     */
    protected Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Falls back to the application's resources when the fragment is not attached to an activity,
     * because the fragment's own getResources needs an attached context.
     */
    public Resources getAppResources() {
        if (getActivity() != null) {
            return getResources();
        }
        return FobApp.getAppContext().getResources();
    }

    /**
     * Sets the default window layout: full width, height fitted to content, pinned to the bottom
     * edge and animated in from the bottom. onCreateView passes in the dialog's current attributes
     * and writes them back afterwards, so subclasses override this to change the layout.
     */
    protected void setWindowParams(WindowManager.LayoutParams addition) {
        addition.width = WindowManager.LayoutParams.MATCH_PARENT;
        addition.height = WindowManager.LayoutParams.WRAP_CONTENT;
        addition.gravity = Gravity.BOTTOM;
        addition.windowAnimations = R.style.AnimationFromBottom;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, R.style.Widget_Dialog);
    }

    @LayoutRes
    protected abstract int getLayoutId();

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Each lookup is null-guarded because a DialogFragment can run without a dialog or window.
        Dialog dialog = getDialog();
        Window window = dialog == null ? null : dialog.getWindow();
        View decorView = window == null ? null : window.getDecorView();
        if (decorView != null) {
            // Clears the decor view's default padding so that a MATCH_PARENT width reaches the
            // screen edges.
            decorView.setPadding(0, 0, 0, 0);
        }
        if (window != null) {
            WindowManager.LayoutParams param = window.getAttributes();
            setWindowParams(param);
            window.setAttributes(param);
        }
        // With attachToRoot false, the returned view is the inflated layout, which the fragment
        // manager itself adds to a passed container. ButterKnife binds against that view.
        final View view = inflater.inflate(getLayoutId(), container, false);
        ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (handler != null) {
            // Passing null removes every pending callback and message, so nothing a subclass
            // posted runs against a destroyed view.
            handler.removeCallbacksAndMessages(null);
        }
        // Cancels requests tagged with this fragment so that their callbacks do not reach released
        // views.
        OkGo.getInstance().cancelTag(this);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews();
    }

    protected abstract void initViews();

    /**
     * Returns the host activity, or null while the fragment is detached.
     */
    @Override
    public Context getContext() {
        return getActivity();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return super.onCreateDialog(savedInstanceState);
    }

    /**
     * Looks the id up in the fragment's root view and returns null before onCreateView or after
     * the view is destroyed. The cast to T is unchecked.
     */
    protected <T extends View> T findView(int id) {
        if (getView() != null) {
            return getView().findViewById(id);
        }
        return null;
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        // Starting through the activity means the result is delivered to the activity's
        // onActivityResult rather than this fragment's. The fragment's own path is used only when
        // it is detached.
        if (getActivity() != null) {
            getActivity().startActivityForResult(intent, requestCode);
        } else {
            super.startActivityForResult(intent, requestCode);
        }
    }

    @SuppressLint("RestrictedApi")
    @Override
    public void startActivityForResult(Intent intent, int requestCode, @Nullable Bundle options) {
        if (getActivity() != null) {
            getActivity().startActivityForResult(intent, requestCode, options);
        } else {
            super.startActivityForResult(intent, requestCode, options);
        }
    }
}
