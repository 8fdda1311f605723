/*
 * Shows, finds and dismisses DialogFragments by tag on a BaseTikActivity's support
 * FragmentManager. showDialogFull builds a tag, optionally made unique through a shared counter,
 * stores it in the fragment arguments under DIALOG_TAG_KEY and shows the fragment under it;
 * dismissDialog and isDialogShowing look the fragment up by that exact tag, so callers must keep
 * the tag that was generated. When the lookup misses, dismissDialog falls back to scanning
 * fragments' arguments for the stored tag.
 */
package com.melnovio.svpn.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.tordevio.core.log.LogUtils;
import com.melnovio.core.base.BaseTikActivity;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Locale;

public class DialogFragmentUtils {
  /**
   * Argument key holding a dialog's real tag, read back by getDialogTag during the fallback scan.
   */
  public static final String DIALOG_TAG_KEY = "dialog_tag";
  private static final String TAG = "DialogFragmentUtils";
  /**
   * Shared suffix counter for generated tags; it only grows and is never reset.
   */
  private static int sTagCounter = 0;

  //    ·关闭对话框，如果没有显示则忽略操作
  public static void dismissDialog(String fragmentTag, Activity activity) {
    if (TextUtils.isEmpty(fragmentTag)) {
      LogUtils.e(TAG, "dismiss dialog failure, fragmentTag = null");
      return;
    }

    if (activity == null) {
      LogUtils.e(TAG, "dismiss %s dialog failure, Activity = null", fragmentTag);
      return;
    }
    if (activity.isFinishing()) {
      LogUtils.e(TAG, "dismiss %s dialog failure, Activity is finish", fragmentTag);
      return;
    }
    if (activity.isDestroyed()) {
      LogUtils.d(TAG, "dismiss %s dialog failure, Activity is null", fragmentTag);
      return;
    }

    // The activity must be a BaseTikActivity here, since the cast is unconditional.
    FragmentManager fragmentManager = ((BaseTikActivity) activity).getSupportFragmentManager();
    if (fragmentManager == null) {
      LogUtils.d(TAG, "dismiss %s dialog failure, FragmentManager = null", fragmentTag);
      return;
    }

    // Pending transactions run first so a dialog whose show is still queued is found by tag.
    executePendingSafely(fragmentTag, fragmentManager);
    Fragment fragment = fragmentManager.findFragmentByTag(fragmentTag);
    if (fragment == null) {
      LogUtils.d(TAG, "dismiss %s dialog failure, Fragment = null", fragmentTag);
      // Fallback when the tag lookup misses: fragments are searched by the tag stored in their
      // arguments.
      tryCleanDialog(fragmentTag, fragmentManager);
      return;
    }

    // 关闭对话框
    LogUtils.d(TAG, "closeDialog %s", fragmentTag);
    ((DialogFragment) fragment).dismissAllowingStateLoss();
  }

  /**
   * Runs queued fragment transactions and logs any failure. On failure it also uses reflection to
   * set the manager's private mExecutingActions field back to false, so the manager no longer
   * treats itself as mid-execution for later transactions; if the reflection fails, that is only
   * logged.
   */
  private static void executePendingSafely(String fragmentTag, FragmentManager fragmentManager) {
    if (fragmentManager == null) {
      LogUtils.e("executePendingTransactionsSafely fragmentManager == null");
      return;
    }

    try {
      fragmentManager.executePendingTransactions();
    } catch (Exception e) {
      LogUtils.e(fragmentTag, e);
      try {
        Field field = fragmentManager.getClass().getDeclaredField("mExecutingActions");
        field.setAccessible(true);
        field.set(fragmentManager, false);
      } catch (Exception ex) {
        LogUtils.e(fragmentTag, "set field value fail", ex);
      }
      LogUtils.e(e, "executePendingTransactionsSafely");
    }
  }

  //    ·对话框是否正在显示，也就是说对话框尚未关闭
  public static boolean isDialogShowing(String fragmentTag, Activity activity) {
    if (activity == null || activity.isFinishing() || !(activity instanceof BaseTikActivity)) {
      return false;
    }
    if (activity.isDestroyed()) {
      return false;
    }

    FragmentManager fragmentManager = ((BaseTikActivity) activity).getSupportFragmentManager();
    if (fragmentManager == null) {
      return false;
    }
    Fragment fragment = fragmentManager.findFragmentByTag(fragmentTag);
    if (fragment == null) {
      return false;
    }
    // DialogFragments count as shown only while their Dialog exists and is showing; other
    // fragments use isVisible.
    if (fragment instanceof DialogFragment) {
      DialogFragment dialogFragment = (DialogFragment) fragment;
      if (dialogFragment.getDialog() != null && dialogFragment.getDialog().isShowing()) {
        return true;
      }
    } else if (fragment.isVisible()) {
      return true;
    }
    return false;
  }

  /**
   * Returns the fragment it tried to show, or null when the tag or activity rules it out or
   * instantiation fails. With createNew false the plain tag is reused, so an existing fragment
   * under it is dismissed and shown again.
   */
  public static BaseDialogFragment showDialogFull(String fragmentTag, Activity activity,
      Class<? extends BaseDialogFragment> fragmentClass, Bundle args, boolean createNew) {
    if (TextUtils.isEmpty(fragmentTag)) {
      LogUtils.e(TAG, "show dialog failure, fragmentTag = null");
      return null;
    }
    if (activity == null || activity.isFinishing()) {
      LogUtils.e(TAG, "show dialog failure, activity = null");
      return null;
    }

    if (activity instanceof BaseTikActivity) {
      FragmentManager fragmentManager = ((BaseTikActivity) activity).getSupportFragmentManager();
      if (fragmentManager == null) {
        LogUtils.e(TAG, "show %s dialog failure, FragmentManager = null", fragmentTag);
        return null;
      }

      String realTag = "";
      if (args == null) {
        args = new Bundle();
      }
      // Example: tag "rate" with the counter at 4 gives "rate_4" and leaves the counter at 5.
      realTag = generateTag(fragmentTag, createNew);
      LogUtils.d(TAG, "showDialog %s", realTag);
      BaseDialogFragment dialogFragment = null;
      Fragment oldFragment = fragmentManager.findFragmentByTag(realTag);
      if (oldFragment == null) {
        // 对话框尚未创建，创建新的对话框
        oldFragment = null;
        try {
          // newInstance needs an accessible no-argument constructor; if it fails, dialogFragment
          // stays null and nothing is shown.
          oldFragment = fragmentClass.newInstance();
          args.putString(DIALOG_TAG_KEY, realTag);
          oldFragment.setArguments(args);
        } catch (IllegalAccessException e) {
          LogUtils.e(TAG, e);
        } catch (InstantiationException e) {
          e.printStackTrace();
        }
        dialogFragment = (BaseDialogFragment) oldFragment;
      } else {
        // 关闭之前显示的对话框，重新打开该对话框
        dialogFragment = (BaseDialogFragment) oldFragment;
        dialogFragment.dismissAllowingStateLoss();
      }

      if (dialogFragment != null) {
        try {
          // 显示对话框
          dialogFragment.show(fragmentManager, realTag);
        } catch (Exception e) {
          LogUtils.e(TAG, e);
          // A failed show still returns the fragment, so callers cannot tell from the result
          // whether it appeared.
          return dialogFragment;
        }
      }

      return dialogFragment;
    } else {
      LogUtils.e(TAG, "show dialog failure, activity = null");
      return null;
    }
  }

  /**
   * Scans from the last registered fragment backwards and dismisses only the first DialogFragment
   * whose stored tag equals realTag.
   */
  private static void tryCleanDialog(String realTag, FragmentManager fragmentManager) {
    List<Fragment> fragmentList = fragmentManager.getFragments();
    if (fragmentList == null) {
      return;
    }
    int size = fragmentList.size();
    LogUtils.d("tryCleanDialogFragment size = " + size);
    for (int i = size - 1; i >= 0; i--) {
      Fragment fragment = fragmentList.get(i);
      if (fragment == null) {
        continue;
      }

      Bundle bundle = fragment.getArguments();
      if (bundle != null) {
        String tag = getDialogTag(bundle);
        if (!TextUtils.isEmpty(tag) && fragment instanceof DialogFragment) {
          if (tag.equals(realTag)) {
            LogUtils.d(TAG, "closeDialog %s by tryCleanDialogFragment", realTag);
            DialogFragment fragmentDialog = (DialogFragment) fragment;
            fragmentDialog.dismissAllowingStateLoss();
            return;
          }
        }
      }
    }
  }

  /**
   * Always asks for a fresh numbered tag and empty arguments.
   */
  public static BaseDialogFragment showDialog(String fragmentTag, Activity activity,
      Class<? extends BaseDialogFragment> fragmentClass) {
    return showDialogFull(fragmentTag, activity, fragmentClass, null, true);
  }

  public static String generateTag(String fragmentTag, boolean createNew) {
    return createNew ? String.format(Locale.CHINA, "%s_%d", fragmentTag, sTagCounter++)
        : fragmentTag;
  }

  public static String getDialogTag(Bundle bundle) {
    return bundle.getString(DIALOG_TAG_KEY);
  }

  public static BaseDialogFragment showDialogWithBundle(String fragmentTag, Activity activity,
      Class<? extends BaseDialogFragment> fragmentClass, Bundle bundle) {
    return showDialogFull(fragmentTag, activity, fragmentClass, bundle, true);
  }
}
