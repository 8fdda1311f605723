package com.github.kr328.clash.service.util;

import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for the Clash service module's intent sender (outside code): opens one of the app's own
 * screens from any context.
 */
public final class IntentSender {
    private IntentSender() {
    }

    public static void send(Context context, Intent intent) {
        context.startActivity(intent.setPackage(context.getPackageName()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
