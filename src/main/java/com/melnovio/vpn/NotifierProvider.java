/*
 * Builds VpnNotifier instances by reflectively instantiating a configured NotifierFactory class
 * and delegating to it. create relies on getFactory, which makes a fresh factory on every call and
 * yields null when no class is set or instantiation throws, so create then returns null.
 */
package com.melnovio.vpn;

import android.content.Context;

public class NotifierProvider {
    public final Class<? extends VpnNotifier.NotifierFactory> factoryClass;

    public NotifierProvider(Class<? extends VpnNotifier.NotifierFactory> factoryClass) {
        this.factoryClass = factoryClass;
    }

    public VpnNotifier create(Context context) {
        VpnNotifier.NotifierFactory factory = getFactory();
        if (factory != null) {
            return factory.create(context);
        } else {
            return null;
        }
    }

    public VpnNotifier.NotifierFactory getFactory() {
        VpnNotifier.NotifierFactory factory = null;
        if (factoryClass == null) {
            return factory;
        }
        try {
            // Needs a public no-argument constructor; any failure is printed and swallowed,
            // leaving null.
            factory = factoryClass.newInstance();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return factory;
    }
}
