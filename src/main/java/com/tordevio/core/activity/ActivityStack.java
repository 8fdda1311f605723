/*
 * Keeps every live Activity in creation order as weak references, so the list does not hold
 * activities in memory after they are destroyed. Its only writers are the lifecycle callbacks
 * registered by FobApp: they add on create, remove on destroy, count starts and stops, and record
 * the last resumed activity. Queries skip entries whose referent was collected or is finishing,
 * but the list can still hold such entries until removeActivity prunes them. Access goes through
 * the lazily built singleton from getInstance().
 */
package com.tordevio.core.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Build;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import com.tordevio.core.FobApp;
import com.tordevio.core.log.LogUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Activity 栈管理，基于 {@link android.app.Application.ActivityLifecycleCallbacks} 回调实现。
 * <p>
 * 通过 {@link ActivityStack} 单例可以获取前台、当前 Activity 等。
 *
 * @see android.app.Application.ActivityLifecycleCallbacks
 */
public class ActivityStack {
    /**
     * Oldest activity first, newest last; the last entry is the most recently created one.
     */
    private List<WeakReference<Activity>> activities = new ArrayList<>();
    /**
     * 记录已启动的 Activity 数量
     */
    private int startedCount = 0;
    /**
     * Cleared to null when the activity it holds is paused, so the field is null whenever no
     * activity is resumed.
     */
    private WeakReference<Activity> resumedRef;

    /**
     * The holder class is loaded only when getInstance first touches it, which gives lazy,
     * once-only creation without locking.
     */
    private static class InstanceHolder {
        private final static ActivityStack instance = new ActivityStack();
    }

    public void addActivity(Activity activity) {
        if (activity == null) {
            return;
        }

        // Re-adding an activity that is already present moves it to the end. The loop stops right
        // after the remove, so the iterator is never advanced after the list changes.
        for (WeakReference<Activity> ref : activities) {
            Activity act = ref.get();
            if (act != null && act == activity) {
                activities.remove(ref);
                break;
            }
        }
        activities.add(new WeakReference<>(activity));
    }

    /**
     * Walks from oldest to newest and finishes the matching activities from top onward, top
     * included. Example: with list [A, B, C], top B and a filter that accepts all, B and C are
     * finished and A is left. If top is not in the list, nothing is finished.
     */
    public void finishActivitiesAbove(ActivityFilter filter, Activity top){
        if(filter == null){
            return;
        }

        boolean finish = false;
        for (int i = 0; i < activities.size(); i ++){
            WeakReference<Activity> ref = activities.get(i);
            Activity activity = ref.get();
            if(activity == null) {
                continue;
            }

            if (activity == top) {
                finish = true;
            }
            if (finish && filter.matches(activity)) {
                activity.finish();
            }
        }
    }

    public int countActivities(Class<?> activityClass) {
        int count = 0;
        for (WeakReference<Activity> ref : activities) {
            // The class must be equal, so subclasses are not counted; finishing activities are not
            // counted either.
            if (isAlive(ref) && ref.get().getClass().equals(activityClass)) {
                count += 1;
            }
        }
        return count;
    }

    /**
     * 关闭所有未销毁的activity。
     */
    public void finishAll() {
        for (WeakReference<Activity> ref : activities) {
            if(isAlive(ref)){
                ref.get().finish();
            }
        }

        // The list is emptied right away; the later onActivityDestroyed calls then find nothing to
        // remove.
        activities.clear();
    }

    /**
     * 按过滤器条件关闭 Activity
     *
     * @param filter 过滤器
     */
    public void finishMatching(ActivityFilter filter) {
        LogUtils.i(this,"finishAllActivity");
        for (WeakReference<Activity> ref : activities) {
            if (isAlive(ref) && filter.matches(ref.get())) {
                ref.get().finish();
            }
        }
    }

    /**
     * Returns the oldest live match, or null if none.
     */
    public Context findActivity(Class<?> activityClass) {
        for (WeakReference<Activity> ref : activities) {
            if (isAlive(ref) && ref.get().getClass().equals(activityClass)) {
                return ref.get();
            }
        }
        return null;
    }

    /**
     * 获取上一个Activity。
     */
    public Activity getPreviousActivity() {
        // The size counts cleared references too, so the entry returned can be null even when the
        // count is two or more.
        if (getActivityCount() < 2) return null;
        return activities.get(activities.size() - 2).get();
    }

    /**
     * The index is a position in the raw list, which can include dead entries, so it is not a
     * count of live activities.
     */
    public int indexOfActivity(Class<?> activityClass) {
        for (int i = 0; i < activities.size(); i++) {
            WeakReference<Activity> ref = activities.get(i);
            if (isAlive(ref) && ref.get().getClass().equals(activityClass)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Falls back in order: the resumed activity, then the newest list entry (which may be
     * finishing), then the application context.
     */
    public Context getCurrentContext() {
        Context currentContext = null;
        if (isAlive(resumedRef)) {
            currentContext = resumedRef.get();
        } else if (activities.size() > 0) {
            currentContext = activities.get(activities.size() - 1).get();
        }

        if (currentContext == null) {
            currentContext = FobApp.getAppContext();
        }

        return currentContext;
    }

    public boolean containsActivity(Class<?> activityClass) {
        for (WeakReference<Activity> ref : activities) {
            if (isAlive(ref) && ref.get().getClass().equals(activityClass)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The class names must match exactly; when the fallback is the application context, this is
     * true only if cls is the application class.
     */
    public boolean isCurrentActivity(Class cls) {
        Context currentContext = getCurrentContext();
        if (currentContext != null) {
            String act = currentContext.getClass().getName();
            LogUtils.i(this, "currentActivity name = " + act + ", cls.getName = " + cls.getName());
            return act.equals(cls.getName());
        } else {
            return false;
        }
    }

    /**
     * Clears the record only when the paused activity is the one recorded, so a pause from any
     * other activity leaves it as it is.
     */
    public void clearResumed(Activity pause){
        if(resumedRef != null && resumedRef.get() == pause){
            resumedRef.clear();
            resumedRef = null;
        }
    }

    public void decrementStartedCount() {
        // Stays at zero instead of going negative when a stop arrives without a matching start.
        if(startedCount > 0) --startedCount;
    }

    /**
     * 移除Activity。
     */
    public void removeActivity(Activity activity) {
        if (activity == null) {
            return;
        }

        for (Iterator<WeakReference<Activity>> iterator = activities.iterator(); iterator.hasNext(); ) {
            WeakReference<Activity> ref = iterator.next();
            Activity act = ref.get();
            // Cleared references are removed in the same pass, so each destroy also prunes dead
            // entries.
            if (act == null || act == activity) {
                iterator.remove();
            }
        }
    }

    public static ActivityStack getInstance() {
        return InstanceHolder.instance;
    }

    private boolean isAlive(WeakReference<Activity> ref) {
        // Calls ref.get() more than once; each call is null-checked or guarded by the earlier
        // check, and a live entry means not collected and not finishing.
        return ref != null && ref.get() != null
                && !ref.get().isFinishing();
    }

    /**
     * 栈里 Activity 数量
     */
    public int getActivityCount() {
        return activities.size();
    }

    /**
     * Returns the internal list itself, so any change the caller makes alters the stack.
     */
    public List<WeakReference<Activity>> getActivities() {
        return activities;
    }

    /**
     * 获取已启动的Activity数量
     */
    public int getStartedCount() {
        return startedCount;
    }

    /**
     * 获取处理拿到焦点状态的Activity 即前台Activity。
     * <strong>注意该方法只能拿到App本身Resume过的Activity。</strong>
     *
     * @return Activity
     */
    @Nullable
    public Activity getResumedActivity() {
        return resumedRef == null ? null : resumedRef.get();
    }

    /**
     * isDestroyed needs API 17, which is why the annotation is there.
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
    public boolean isActivityAlive(Activity activity) {
        return activity != null && !activity.isDestroyed() && !activity.isFinishing();
    }

    public void setResumedActivity(Activity resumed) {
        this.resumedRef = new WeakReference<>(resumed);
    }

    public void incrementStartedCount() {
        ++startedCount;
    }

    /**
     * Callers subclass this to pick which activities finishMatching and finishActivitiesAbove will
     * finish.
     */
    public static abstract class ActivityFilter {
        /**
         * 判断 Activity 是否匹配
         *
         * @param activity Activity 对象
         * @return 如果匹配，则返回 true；否则返回 false
         */
        public abstract boolean matches(Activity activity);
    }
}
