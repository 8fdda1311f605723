/*
 * Makes a Dialog a LifecycleOwner by moving its registry through INITIALIZED, then CREATED in
 * onCreate, STARTED in onStart, RESUMED when shown and DESTROYED when dismissed. The show and
 * dismiss listener setters are final and always wrap the caller's listener, so those last two
 * transitions and the onShown and onDismissed hooks happen whatever listener a caller sets. Fluent
 * setters return the dialog for chaining, and handleClick gives subclasses a shared rule for
 * button taps.
 */
package com.melnovio.core.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StyleRes;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;

public class LifecycleDialog extends Dialog implements LifecycleOwner {
    private final LifecycleRegistry lifecycleRegistry = new LifecycleRegistry(this);
    /**
     * Read by handleClick: when true, a button without a listener closes the dialog.
     */
    protected boolean autoDismiss = true;
    /**
     * Shared by setShowListenerOnce, which resets it, and dispatchShowOnce, which sets it on the
     * first show.
     */
    private boolean showHandled = false;

    public LifecycleDialog(@NonNull Context context, @StyleRes int themeResId) {
        super(context, themeResId);
        lifecycleRegistry.setCurrentState(Lifecycle.State.INITIALIZED);
        // Installs the wrappers with no caller listener, so lifecycle transitions also happen for
        // dialogs that never set one.
        setOnShowListener(null);
        setOnDismissListener(null);
    }

    public LifecycleDialog(@NonNull Context context) {
        this(context, 0);
    }

    protected void onShown() {
    }

    protected void onDismissed() {

    }

    @Override
    public final void setOnShowListener(@Nullable OnShowListener listener) {
        // The caller's listener is wrapped rather than stored, so setting a new one replaces the
        // whole wrapper.
        super.setOnShowListener(dialog -> {
            dispatchShow(listener, dialog);
        });
    }

    // Forwards the show event to the listener only the first time it fires.
    private void dispatchShowOnce(final OnShowListener listener, final DialogInterface dialog) {
        // The check and the set happen together under the lock, so two racing shows cannot both
        // pass; the listener runs outside the lock.
        synchronized (this) {
            if (showHandled) {
                return;
            }
            showHandled = true;
        }
        listener.onShow(dialog);
    }

    private void dispatchShow(final OnShowListener listener, final DialogInterface dialog) {
        // RESUMED is set before the hook and the listener run, so both see the resumed state.
        lifecycleRegistry.setCurrentState(Lifecycle.State.RESUMED);
        onShown();
        if (listener != null) {
            listener.onShow(dialog);
        }
    }

    @Override
    public final void setOnDismissListener(@Nullable OnDismissListener listener) {
        super.setOnDismissListener(dialog -> dispatchDismiss(listener, dialog));
    }

    public LifecycleDialog setCanceledOnTouchOutsideFluent(boolean cancel) {
        setCanceledOnTouchOutside(cancel);
        return this;
    }

    public LifecycleDialog setCancelableFluent(boolean cancelable) {
        setCancelable(cancelable);
        return this;
    }

    /**
     * Re-arms the once flag on each call. For example, show, dismiss, then show again calls the
     * listener once, while the lifecycle update and onShown still run on both shows. Null clears
     * the caller's listener.
     */
    public LifecycleDialog setShowListenerOnce(@Nullable OnShowListener listener) {
        if (listener == null) {
            return setOnShowListenerChained(null);
        }
        showHandled = false;
        return setOnShowListenerChained(dialog -> dispatchShowOnce(listener, dialog));
    }

    public LifecycleDialog setOnShowListenerChained(@Nullable OnShowListener listener) {
        setOnShowListener(listener);
        return this;
    }

    public LifecycleDialog setOnDismissListenerChained(@Nullable OnDismissListener listener) {
        setOnDismissListener(listener);
        return this;
    }

    public LifecycleDialog disableAutoDismiss() {
        return setAutoDismissEnabled(false);
    }

    public LifecycleDialog setAutoDismissEnabled(boolean enable) {
        setAutoDismiss(enable);
        return this;
    }

    /**
     * When a listener is given, the listener decides whether to dismiss; without one, the dialog
     * closes only if autoDismiss is on.
     */
    protected void handleClick(@Nullable DialogInterface.OnClickListener listener, int id) {
        if (listener == null) {
            if (autoDismiss) {
                dismiss();
            }
        } else {
            notifyClick(listener, id);
        }

    }

    protected void notifyClick(@Nullable DialogInterface.OnClickListener listener, int id) {
        if (listener != null) {
            listener.onClick(this, id);
        }
    }

    private void dispatchDismiss(final OnDismissListener listener, final DialogInterface dialog) {
        // Set to DESTROYED before the hook and listener run, so lifecycle observers get the
        // destroy event before caller code does.
        lifecycleRegistry.setCurrentState(Lifecycle.State.DESTROYED);
        onDismissed();
        if (listener != null) {
            listener.onDismiss(dialog);
        }
    }

    public void setAutoDismiss(boolean autoDismiss) {
        this.autoDismiss = autoDismiss;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        lifecycleRegistry.setCurrentState(Lifecycle.State.CREATED);
    }

    @NonNull
    @Override
    public Lifecycle getLifecycle() {
        return lifecycleRegistry;
    }

    @Override
    protected void onStart() {
        lifecycleRegistry.setCurrentState(Lifecycle.State.STARTED);
        super.onStart();
    }
}
