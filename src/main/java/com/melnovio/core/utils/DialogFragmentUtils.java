/*
 * Shows and dismisses dialog fragments by tag through a BaseTikActivity's support FragmentManager,
 * logging and returning early when the tag, activity or manager is unusable. showDialog and
 * showDialogWithBundle both call showUniqueDialog with updateTag true, so each call gets a fresh
 * tag from a shared counter. The generated tag is stored in the fragment's arguments under
 * DIALOG_TAG, and getDialogTag reads it back. isDialogShowing and dismissDialog need that
 * generated tag, not the base name.
 */
package com.melnovio.core.utils;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.tordevio.core.log.LogUtils;
import com.melnovio.core.base.BaseDialogFragment;
import com.melnovio.core.base.BaseTikActivity;

import java.lang.reflect.Field;
import java.util.Locale;

/**
 * 工具类
 */

public class DialogFragmentUtils {
    private static final String TAG = "DialogFragmentUtils";

    /**
     * Shared by every makeUniqueTag call with updateTag true; it starts at 0 and only grows, so
     * tags are not reused while the process lives.
     */
    private static int tagCounter = 0;

    /**
     * Bundle key where showUniqueDialog stores the generated tag for getDialogTag.
     */
    public static final String DIALOG_TAG = "dialog_tag";


    // 执行挂起事务失败时，通过反射重置 mExecutingActions 标志
    private static void executePendingTransactionsSafely(String tag, FragmentManager manager) {
        if (manager == null) {
            LogUtils.e("executePendingTransactionsSafely fragmentManager == null");
            return;
        }
        try {
            manager.executePendingTransactions();
        } catch (Exception e) {
            LogUtils.e(tag, e);
            try {
                // If executing throws, the manager can stay marked as mid-execution; clearing this
                // private flag by reflection lets later transactions run. The field is looked up
                // on the runtime class only, and a failure there is only logged.
                Field f = manager.getClass().getDeclaredField("mExecutingActions");
                f.setAccessible(true);
                f.set(manager, Boolean.FALSE);
            } catch (Exception e2) {
                LogUtils.e(tag, "set field value fail", e2);
            }
            LogUtils.e(e, "executePendingTransactionsSafely");
        }
    }

    public static boolean isDialogShowing(String fragmentTag, Activity activity) {
        if (activity == null || activity.isFinishing() || !(activity instanceof BaseTikActivity)) {
            return false;
        }
        if (activity.isDestroyed()) {
            return false;
        }
        // Only a BaseTikActivity gets here, so the cast holds.
        BaseTikActivity supportActivity = (BaseTikActivity) activity;
        FragmentManager fragmentManager = supportActivity.getSupportFragmentManager();
        if (fragmentManager == null) {
            return false;
        }

        Fragment fragment = fragmentManager.findFragmentByTag(fragmentTag);
        if (fragment == null) {
            return false;
        } else {
            // A DialogFragment counts as showing only when its Dialog exists and is on screen; any
            // other fragment falls back to isVisible.
            if (fragment instanceof DialogFragment) {
                Dialog dialog = ((DialogFragment) fragment).getDialog();
                return dialog != null && dialog.isShowing();
            } else {
                return fragment.isVisible();
            }
        }
    }

    public static BaseDialogFragment showDialog(String fragmentTag, Activity activity, Class<? extends BaseDialogFragment> fragmentClazz) {
        return showUniqueDialog(fragmentTag, activity, fragmentClazz, null, true);
    }

    public static BaseDialogFragment showDialogWithBundle(String fragmentTag, Activity activity,
                                                          Class<? extends BaseDialogFragment> fragmentClazz, Bundle bundle) {
        return showUniqueDialog(fragmentTag, activity, fragmentClazz, bundle, true);
    }

    public static void dismissDialog(String fragTag, Activity activity) {
        if (TextUtils.isEmpty(fragTag)) {
            LogUtils.e(TAG, "dismiss dialog failure, fragmentTag = null");
            return;
        }

        if (activity == null) {
            LogUtils.e(TAG, "dismiss %s dialog failure, Activity = null", fragTag);
            return;
        }

        if (activity.isFinishing()) {
            LogUtils.e(TAG, "dismiss %s dialog failure, Activity is finish", fragTag);
            return;
        }

        if (!(activity instanceof BaseTikActivity)) {
            LogUtils.d(TAG, "dismiss %s dialog failure, Activity is not SupportActivity", fragTag);
            return;
        }

        if (activity.isDestroyed()) {
            LogUtils.d(TAG, "dismiss %s dialog failure, Activity is null", fragTag);
            return;
        }

        BaseTikActivity supportActivity = (BaseTikActivity) activity;
        FragmentManager fragmentManager = supportActivity.getSupportFragmentManager();
        if (fragmentManager == null) {
            LogUtils.d(TAG, "dismiss %s dialog failure, FragmentManager = null", fragTag);
            return;
        }

        // Commits still queued, such as a show() called just before, are flushed first so that the
        // lookup below can find the fragment.
        executePendingTransactionsSafely(fragTag, fragmentManager);
        Fragment fragment = fragmentManager.findFragmentByTag(fragTag);
        if (fragment == null) {
            LogUtils.d(TAG, "dismiss %s dialog failure, Fragment = null", fragTag);
        } else {
            // The found fragment is cast to DialogFragment; dismissAllowingStateLoss lets the
            // dismiss go through even after the activity has saved its state.
            LogUtils.d(TAG, "closeDialog %s", fragTag);
            ((DialogFragment) fragment).dismissAllowingStateLoss();
        }
    }

    public static BaseDialogFragment showUniqueDialog(String fragmentTag, Activity activity,
                                                      Class<? extends BaseDialogFragment> fragmentClazz, Bundle args, boolean updateTag) {
        if (TextUtils.isEmpty(fragmentTag)) {
            LogUtils.e(TAG, "show dialog failure, fragmentTag = null");
            return null;
        }

        if (activity == null || activity.isFinishing() || !(activity instanceof BaseTikActivity)) {
            LogUtils.e(TAG, "show dialog failure, activity = null");
            return null;
        }

        BaseTikActivity supportActivity = (BaseTikActivity) activity;
        FragmentManager fragmentManager = supportActivity.getSupportFragmentManager();
        if (fragmentManager == null) {
            LogUtils.e(TAG, "show %s dialog failure, FragmentManager = null", fragmentTag);
            return null;
        }

        // 如果 args 为 null，创建一个新的 Bundle 对象
        if (args == null) {
            args = new Bundle();
        }

        // With updateTag true the lookup below uses a brand-new tag, so it usually finds nothing
        // and a new instance is made. With false, a dialog already under the base tag is reused.
        String tagName = makeUniqueTag(fragmentTag, updateTag);
        LogUtils.d(TAG, "showDialog %s", tagName);
        BaseDialogFragment dialogFragment;
        Fragment fragment = fragmentManager.findFragmentByTag(tagName);
        if (fragment == null) {
            try {
                // Reflective creation needs an accessible no-argument constructor; an access or
                // instantiation failure leaves the result null, and nothing is shown.
                dialogFragment = fragmentClazz.newInstance();

                /**
                 *   用于fragment detach 和 attach 之后从arguments恢复出原来的参数
                 */
                args.putString(DIALOG_TAG, tagName);
                dialogFragment.setArguments(args);

            } catch (IllegalAccessException e) {
                dialogFragment = null;
                LogUtils.e(TAG, e);
            } catch (InstantiationException e) {
                e.printStackTrace();
                dialogFragment = null;
            }
        } else {
            // An existing fragment under this tag is dismissed, then the same instance is shown
            // again below, so its arguments carry over.
            dialogFragment = (BaseDialogFragment) fragment;
            dialogFragment.dismissAllowingStateLoss();
        }

        if (dialogFragment != null) {
            try {

                // Exceptions from show are logged, and the fragment is still returned to the
                // caller.
                dialogFragment.show(fragmentManager, tagName);

            } catch (Exception e) {
                LogUtils.e(TAG, e);
            }
        }
        return dialogFragment;
    }


    // updateTag 为 true 时生成带序号的新 tag
    public static String makeUniqueTag(String tag, boolean updateTag) {
        // makeUniqueTag("rate", true) gives "rate_0" and then "rate_1"; the fixed locale keeps
        // ASCII digits whatever the device locale. With false the tag comes back unchanged.
        return updateTag ? String.format(Locale.CHINA, "%s_%d", tag, tagCounter++) : tag;
    }

    public static String getDialogTag(Bundle dialogBundle) {
        // Returns null when the bundle has no DIALOG_TAG entry.
        return dialogBundle.getString(DIALOG_TAG);
    }
}
