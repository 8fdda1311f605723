/*
 * Connects the Clash service's start and stop hooks to a delegate built by ServiceFactory.
 * ClashManager.init installs AdapterFactory as the hooks factory; each create call builds a fresh
 * delegate whose stop callback stops the Clash service with the same context.
 */
package com.melnovio.vpn.clash;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.github.kr328.clash.service.expose.ClashKt;

import service.ServiceFactory;

public class ClashServiceAdapter implements com.github.kr328.clash.service.expose.ServiceHooks {
    private final ServiceFactory delegate;

    public ClashServiceAdapter(@NonNull ServiceFactory serviceFactory) {
        this.delegate = serviceFactory;
    }

    @Override
    public void onStarted(@NonNull Context context) {
        delegate.start(context);
    }

    @Override
    public void onStopped(@Nullable Context context) {
        // The context may be null here and is passed on unchanged.
        delegate.stop(context);
    }

    public static class AdapterFactory implements com.github.kr328.clash.service.expose.ServiceHooks.Factory {

        @Override
        public com.github.kr328.clash.service.expose.ServiceHooks create(Context context) {
            // Each call builds a new adapter and delegate. The factory callback calls ClashKt.stopClashService
            // with this same context.
            return new ClashServiceAdapter(ServiceFactory.Holder.getInstance().create(context, () -> {
                ClashKt.stopClashService(context);
            }));
        }
    }
}
