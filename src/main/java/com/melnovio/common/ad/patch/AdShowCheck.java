package com.melnovio.common.ad.patch;

import android.content.Context;

/**
 * Returns true to block the ad. AdShowBlocker.INSTANCE is a shared implementation.
 */
public interface AdShowCheck {
    /**
     * 检查是否应屏蔽广告。
     *
     * @param context 应用上下文。
     * @param type 广告类型，用于区分不同类型的广告。
     * @return 如果应该屏蔽广告，则返回true；否则返回false。
     */
    boolean shouldBlockAd(Context context, String type);
}
