package com.tordevio.core.activity;

import android.app.Activity;

/**
 * Implemented by components that are handed a predicate selecting activities.
 */
public interface ActivityStackAware {

    /**
     * 判断 Activity 是否匹配
     */
    interface ActivityPredicate {
        boolean test(Activity activity);
    }

    /**
     * @param predicate Activity 判断条件
     */
    void attachStack(ActivityPredicate predicate);
}
