/*
 * Contract for one VPN engine: init receives the application, a main-process flag, two activity
 * classes and a notifier provider. The profile is stored with setConfig and read back with
 * getConfig, and bindService is paired with a later unbindService.
 */
package app.proxy;

import android.app.Application;
import android.content.Context;

import com.melnovio.vpn.NotifierProvider;

import config.ClashProfile;

/**
 * One VPN engine as VpnManager drives it: set up once per process, given a profile, bound, started
 * and stopped.
 */
public interface VpnController {
    void init(Application application, boolean mainProcess, Class<?> activityClass,
              Class<?> notificationActivityClass, NotifierProvider notifierProvider);

    void setConfig(ClashProfile config);

    ClashProfile getConfig();

    void bindVpnHelper(NotifierProvider notifierProvider);

    void bindService(Context context);

    void unbindService();

    void startVpn();

    /**
     * @return true when a running engine was asked to stop
     */
    boolean stopVpn();
}
