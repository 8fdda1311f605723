/*
 * Declares a remote proxy interface for setting a port, generating a profile from JSON, building a
 * named config, and starting a proxy that reports back through a StringCallback; both builder
 * methods may return null.
 */
package com.melnovio.vpn.clash;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public interface ClashRemoteApi {
    void setPort(int port);

    @Nullable
    String generateProfile(@NonNull String profileJson, int requireProxyGroup, int cfMode, int fallbackType);

    @Nullable
    String buildConfig(@NonNull String profileName, int time, int testUrlIndex, int strategyMode, int srvPort, boolean cachedFirst);

    void startProxy(@NonNull String profile, int group, int resolver, int mode, boolean check,
                    @NonNull com.github.kr328.clash.service.remote.IClashManager.StringCallback callback);
}
