package com.github.kr328.clash.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.github.kr328.clash.core.Clash;
import com.github.kr328.clash.core.model.ProxyGroup;
import com.github.kr328.clash.core.model.ProxySort;
import com.github.kr328.clash.service.remote.IClashManager;
import com.github.kr328.clash.service.remote.RemoteClient;
import com.github.kr328.clash.service.remote.RemoteClientStub;

import java.util.List;

/**
 * Stand-in for the Clash remote service (outside code): the app binds it for IClashManager, which
 * answers from the running core. Requests the app never sends (config building, proxy start) answer
 * null; remove and reload change nothing, as no traffic passes through the stand-in core.
 */
public class RemoteService extends Service {
    private final IClashManager clashManager = new ClashManager();

    @Override
    public IBinder onBind(Intent intent) {
        return new RemoteClientStub(new RemoteClient() {
            @Override
            public IClashManager getClashManager() {
                return clashManager;
            }
        });
    }

    private static class ClashManager extends Binder implements IClashManager {
        @Override
        public String buildConfig(String credential, int udpPort, int tcpPort, int httpPort, int dnsPort, boolean global) {
            return null;
        }

        @Override
        public String generateProfile(String device, int healthPort, int radioPort, int httpPort) {
            return null;
        }

        @Override
        public void setPort(int port) {
        }

        @Override
        public void startProxy(String key, int param, int tun, int dns, boolean ipv6, StringCallback callback) {
            callback.call(null);
        }

        @Override
        public List<String> queryGroupNames(boolean excludeNotSelectable) {
            return Clash.queryGroupNames(excludeNotSelectable);
        }

        @Override
        public ProxyGroup queryGroup(String name, ProxySort sort) {
            return Clash.queryGroup(name, sort);
        }

        @Override
        public void remove(String address) {
        }

        @Override
        public void reload() {
        }
    }
}
