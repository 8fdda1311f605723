/*
 * Drives a VPN service over AIDL: bindService stores the context and binds, the ServiceConnection
 * keeps the IShadowsocksService proxy and registers a StatusCallback, and startVpn turns the
 * current ClashProfile into an SsConfig passed to service.start. State changes come back through
 * StatusCallback, which updates the notifier on the calling thread through updateState, then on
 * the main thread posts EventBus events, sets the local proxy flag and calls stopVpn on error
 * states. Process output and last-session live and traffic records are sent to TikReport.
 * setConfig and init must run before startVpn and notifier updates can do their work.
 */
package com.melnovio.vpn.ss;

import app.executor.ThreadHelper;
import app.proxy.EventHelper;
import app.proxy.LocalProxyManager;
import app.proxy.ProxyModels;
import app.proxy.VpnController;
import app.proxy.VpnErrorEvent;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import com.tordevio.core.FobApp;
import com.tordevio.core.log.LogUtils;
import com.tordevio.core.util.ResUtils;
import com.dralarex.shadowsocks.Constants;
import com.dralarex.shadowsocks.FobSs;
import com.dralarex.shadowsocks.IShadowsocksCallback;
import com.dralarex.shadowsocks.IShadowsocksService;
import com.dralarex.shadowsocks.ShadowsocksVpnService;
import com.dralarex.shadowsocks.database.SsConfig;
import com.dralarex.shadowsocks.database.TrafficUploadInfo;
import com.dralarex.shadowsocks.database.VpnLiveInfo;
import com.melnovio.network.entity.BoostInfo;
import com.melnovio.network.entity.ProxyAppInfo;
import com.melnovio.report.TikReport;
import com.melnovio.vpn.NotifierProvider;
import com.melnovio.vpn.VpnNotifier;

import java.util.UUID;

import org.greenrobot.eventbus.EventBus;

import config.ClashProfile;

public class ShadowsocksVpnConnector implements VpnController {
  /**
   * Null until onServiceConnected delivers the binder, and reset to null on disconnect or
   * unbindService; startVpn treats null as not ready.
   */
  private IShadowsocksService service = null;
  private StatusCallback callback = null;
  private ClashProfile config;
  /**
   * Set by bindService and cleared by unbindService; used for notifier updates, starting the
   * service and rebinding.
   */
  private Context context;
  /**
   * Created in init; while it is null, updateState ignores every state.
   */
  private VpnNotifier helper;
  /**
   * One random id per connector instance, passed to every onProfileLoaded call, so the notifier
   * gets the same id across reconnects.
   */
  private final UUID sessionId = UUID.randomUUID();
  /**
   * Counts failed readiness checks in startVpn and is reset to 0 only when a check passes.
   */
  private int retryCount = 0;

  private class StatusCallback extends IShadowsocksCallback.Stub {

    @Override
    public void onLastLiveInfo(VpnLiveInfo liveInfo) throws RemoteException {
      LogUtils.i("onLastLiveInfo => " + liveInfo);
      // Reported 2 s after arrival through ThreadHelper, not inside the remote call; the traffic
      // record below waits 3 s.
      ThreadHelper.postDelayed(() -> uploadLiveInfo(liveInfo), 2000);
    }

    @Override
    public void onLastTimeTraffic(TrafficUploadInfo uploadInfo) throws RemoteException {
      LogUtils.i("onLastTimeTraffic => " + uploadInfo);
      ThreadHelper.postDelayed(() -> uploadTraffic(uploadInfo), 3000);
    }

    @Override
    public void onProcessChanged(String stderr) throws RemoteException {
      LogUtils.i("onProcessChanged ==> " + stderr);
      // Only lines with one of these two prefixes are reported, with the prefix kept in the text;
      // any other output is only logged.
      if (stderr.startsWith("error:")) {
        ThreadHelper.runOnMainThread(() -> reportConnectError(stderr));
      } else if (stderr.startsWith("ssw-error:")) {
        ThreadHelper.runOnMainThread(() -> reportSswError(stderr));
      }
    }

    @Override
    public void onStatusChanged(int state) throws RemoteException {
      // The notifier update finishes on the calling thread before the event work is queued for the
      // main thread.
      updateState(state);
      ThreadHelper.runOnMainThread(() -> handleStatusChanged(state));
    }

    private static void uploadLiveInfo(VpnLiveInfo liveInfo) {
      TikReport.getInstance()
          .getLiveCheckBuilder()
          .setLiveInfo(new LiveInfoAdapter(liveInfo))
          .build()
          .report();
    }

    private static void uploadTraffic(TrafficUploadInfo uploadInfo) {
      TikReport.getInstance()
          .getTrafficBuilder()
          .setTraffic(new TrafficReportAdapter(uploadInfo))
          .build()
          .report();
    }

    private void handleStatusChanged(int state) {
      LogUtils.i("onStatusChanged.State : " + state);
      // Every state, unknown ones included, is first broadcast as a PortHolder carrying the raw
      // value.
      EventBus.getDefault().post(new ProxyModels.PortHolder(state));
      boolean isRunning = false;
      if (state == Constants.State.CONNECTED) {
        LogUtils.i("Connected...");
        isRunning = true;
        EventBus.getDefault().post(new ProxyModels.EnabledFlag());
      }

      // Any state other than CONNECTED, CONNECTING included, marks the local proxy as not running.
      LocalProxyManager.setProxyRunning(isRunning);

      if (state == Constants.State.STOPPED) {
        EventBus.getDefault().post(new ProxyModels.Flags());
      }
      if (state == Constants.State.CONNECTING) {
        EventBus.getDefault().post(new ProxyModels.NameHolder(ResUtils.getString(R.string.traning)));
      }

      // stopVpn re-reads the service state and calls stop only if that state is CONNECTED, ERROR,
      // SYSTEM_ERROR or SSW_TIME_OUT.
      if (state == Constants.State.ERROR
          || state == Constants.State.DEAD
          || state == Constants.State.SYSTEM_ERROR
          || state == Constants.State.SSW_TIME_OUT) {
        LogUtils.w("vpn error : " + state);
        EventBus.getDefault().post(new VpnErrorEvent());
        stopVpn();
      }
    }

    private static void reportConnectError(String stderr) {
      TikReport.getInstance()
          .getConnectBuilder()
          .connectError()
          .error(stderr)
          .build()
          .report();
    }

    private static void reportSswError(String stderr) {
      TikReport.getInstance().getConnectBuilder().sswBuildError(stderr);
    }
  }

  private ServiceConnection connection = new ServiceConnection() {

    @Override
    public void onServiceConnected(ComponentName className, IBinder binder) {
      LogUtils.i("onServiceConnected");
      // Calls through this proxy can throw RemoteException if the service process goes away.
      service = IShadowsocksService.Stub.asInterface(binder);

      callback = new StatusCallback();
      try {
        int curState = service.getState();
        if (curState == Constants.State.CONNECTED) {
          LocalProxyManager.setProxyRunning(true);
        }
        service.registerCallback(callback);
        // Replays the current state through the callback directly, so the notifier and listeners
        // sync at once instead of waiting for the next change. If any remote call here throws, the
        // exception is swallowed and the later steps are skipped, while service stays set.
        callback.onStatusChanged(curState);
      } catch (RemoteException ignore) {
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {

      LogUtils.i("onServiceDisconnected");
      // Android calls this when the connection to the service is lost, not on a normal
      // unbindService call.
      if (service != null) {
        try {
          service.unregisterCallback();
        } catch (RemoteException e) {
          e.printStackTrace();
        }
      }

      callback = null;
      EventBus.getDefault().post(new ProxyModels.Flags());

      service = null;
    }
  };

  /** @return true-检测不通过 false-检测通过 */
  private boolean checkNotReady(Context context) {
    // service is null until the asynchronous bind completes, config until setConfig runs, context
    // until bindService runs.
    if (service == null || config == null || context == null) {
      LogUtils.w(
          "checkBeforeConnect but not success , ss = "
              + service
              + " | config = "
              + config
              + " | context = "
              + context);
      return true;
    }
    return false;
  }

  /**
   * Synchronized, so overlapping callbacks update the notifier one at a time.
   */
  private synchronized void updateState(int state) {
    if (helper == null) {
      return;
    }
    // Example: CHANGE_TO_UDP maps to 10 and shows notifier status 4, like STOPPED and the error
    // states; an unknown state maps to 0. Codes 1 and 2 read config.getName(), so config must be
    // set before CONNECTING or CONNECTED arrives.
    switch (mapState(state)) {
      case 1:
        helper.onProfileLoaded(context, sessionId, config.getName());
        helper.updateStatus(context, 1);
        break;
      case 2:
        helper.onProfileLoaded(context, sessionId, config.getName());
        helper.updateStatus(context, 2);
        break;
      case 4:
      case 5:
      case 6:
      case 8:
      case 9:
      case 10:
        helper.updateStatus(context, 4);
        break;
      default:
        helper.updateStatus(context, 0);
        break;
    }
  }

  /**
   * The checks run in this order and the first matching constant wins; any other value gives 0.
   */
  private static int mapState(int state) {
    if (state == Constants.State.ERROR) {
      return 5;
    } else if (state == Constants.State.DEAD) {
      return 6;
    } else if (state == Constants.State.SYSTEM_ERROR) {
      return 8;
    } else if (state == Constants.State.SSW_TIME_OUT) {
      return 9;
    } else if (state == Constants.State.CHANGE_TO_UDP) {
      return 10;
    } else if (state == Constants.State.STOPPED) {
      return 4;
    } else if (state == Constants.State.CONNECTED) {
      return 2;
    } else {
      return state == Constants.State.CONNECTING ? 1 : 0;
    }
  }

  public ShadowsocksVpnConnector() {}

  @Override
  public void setConfig(ClashProfile config) {
    this.config = config;
  }

  @Override
  public void init(
      Application application,
      boolean mainProcess,
      Class<?> activityClass,
      Class<?> notificationActivityClass,
      NotifierProvider notifierProvider) {
    FobSs.init(application, notificationActivityClass, activityClass);
    // updateState uses this notifier for every later state.
    this.helper = notifierProvider.create(application);
  }

  @Override
  public void bindVpnHelper(NotifierProvider factory) {
    // Hands this connector and the factory to EventHelper; this call sets no field of the
    // connector.
    EventHelper.handle(this, factory);
  }

  @Override
  public ClashProfile getConfig() {
    return config;
  }

  @Override
  public void bindService(Context context) {
    this.context = context;
    Intent intent = new Intent(context, ShadowsocksVpnService.class);
    intent.setAction(Constants.Action.SERVICE);
    // BIND_AUTO_CREATE creates the service if needed; the bind completes asynchronously, so
    // service stays null until onServiceConnected runs.
    context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
  }

  @Override
  public void unbindService() {
    LogUtils.i("unbindService...");
    Context context = this.context;
    // A null context means bindService was never called or the connector is already unbound, and
    // Android throws IllegalArgumentException when a connection is unbound twice.
    if (context == null) {
      LogUtils.w("unbindService but context is null");
      return;
    }
    context.unbindService(connection);
    service = null;
    // With the context cleared, a later startVpn posts its errors at once instead of retrying.
    this.context = null;
  }

  /**
   * 开启VPN
   */
  @Override
  public void startVpn() {
    // Retry timeline: failed checks raise retryCount 0→1→2→3, each followed by a rebind and a
    // re-entry 1 s later. The fourth failed check posts the errors. The count is not reset then,
    // so later calls fail at once until a check passes. A check with no context posts them at once.
    Context context = this.context;
    // Example: a startVpn made right after bindService finds service null if the bind has not
    // completed, so this branch rebinds and re-enters after 1 s until onServiceConnected has run.
    if (checkNotReady(context)) {
      if (isRetryExceeded() || context == null) {
        EventBus.getDefault()
            .post(
                new Error(
                    "checkBeforeConnect but not success , ss = "
                        + service
                        + " | config = "
                        + config
                        + " | context = "
                        + context));

        EventBus.getDefault().post(new VpnErrorEvent());
        return;
      }
      retryCount++;
      bindService(context);
      if (context != null) {
        LogUtils.w("retry bind Service");
        ThreadHelper.postDelayed(this::startVpn, 1000);
      }
    } else {
      // A passing check resets the count, so a later failure gets all three retries again.
      retryCount = 0;
      // 启动服务
      context.startService(new Intent(context, ShadowsocksVpnService.class));

      String directs = config.getDirects(",");
      LogUtils.i("directs = " + directs);
      BoostInfo bo = config.getPrimaryBoost();
      // The service is already started at this point; without a primary boost entry only an Error
      // event is posted and no config is sent.
      if (bo == null) {
        EventBus.getDefault().post(new Error("No configs"));
        return;
      }

      try {
        // A new ProxyAppInfo supplies its default bypass and proxyApps values; the profile is not
        // consulted for them.
        ProxyAppInfo app = new ProxyAppInfo();
        SsConfig ssConfig =
            new SsConfig(
                FobApp.channel,
                bo.server,
                bo.password,
                bo.method,
                bo.port);
        ssConfig.bypass = app.bypass;
        ssConfig.proxyApps = app.proxyApps;
        // Example: with directs "a,b" and isSupportBt() false, directApps becomes "a,b"; with BT
        // support or empty directs, directApps keeps whatever the SsConfig constructor set.
        if (! TextUtils.isEmpty(directs) && ! config.isSupportBt()) {
          // 线路不支持bt
          LogUtils.i("线路不支持bt。。。");
          ssConfig.directApps = directs;
        }
        ssConfig.route = Constants.Route.ALL;

        ssConfig.isEnableLog = config.isEnableLog();
        ssConfig.isKillSwitch = false;
        ssConfig.udpdns = Boolean.TRUE;

        // The protocol checks are independent and run in order, so if more than one matches, the
        // later block's proto, udpdns and isUseGo win.
        if (bo.isSS()) {
          ssConfig.route_path = Constants.Route_PATH.ALL;
        }

        if (bo.isSSW()) {
          ssConfig.proto = "SSW";
          // An empty host falls back to the server address.
          ssConfig.host = TextUtils.isEmpty(bo.host) ? bo.server : bo.host;
          ssConfig.isEnableMpx = bo.enableMpx;
          ssConfig.username = bo.username;
          ssConfig.url = bo.url;
          ssConfig.sswTimeout = 10;
          ssConfig.isUseGo = Boolean.TRUE;
          ssConfig.udpdns = Boolean.TRUE;
        }

        if (bo.isTrojan()) {
          ssConfig.proto = "TROJAN";
          ssConfig.udpdns = Boolean.TRUE;
          ssConfig.isUseGo = Boolean.FALSE;
          ssConfig.trojanJson = bo.trojanJson;
          // The backup option overrides host, remotePort and password, while trojanJson still
          // comes from the boost entry.
          if (config.isUseBackupServer()) {
            // 固定的备用服务器
            ssConfig.host = ResUtils.getString(R.string.trojan_backup_host);
            ssConfig.remotePort = 443;
            ssConfig.password = "PASSWORD_PLACEHOLDER";
          }
        }

        if (bo.isGts()) {
          ssConfig.proto = "GTS";
          ssConfig.udpdns = Boolean.TRUE;
          ssConfig.isUseGo = Boolean.FALSE;
          ssConfig.gtsJson = bo.gtsJson;
        }

        LogUtils.i("start..ss config = " + ssConfig.toString());
        // The default local port is recorded before the start request is sent.
        LocalProxyManager.setLocalPort(Constants.Default.LOCAL_PORT);
        service.start(ssConfig);
        // Counted as a connect success once service.start returns without a RemoteException,
        // whatever states later reach StatusCallback.
        TikReport.getInstance().getConnectBuilder().connectSuccess();
      } catch (RemoteException e) {
        LogUtils.e("realStartService exception " + e);
        EventBus.getDefault().post(new Error("RemoteException e = " + e));
      }
    }
  }

  /**
   * 停止VPN
   *
   * @return boolean true 已发起停止 false 当前状态无需停止或停止出错
   */
  @Override
  public boolean stopVpn() {
    boolean res = false;
    try {
      // Returns false with no remote call when not bound.
      if (service != null) {
        int state = service.getState();
        // Example: CONNECTING, STOPPED or DEAD return false with no stop call; CONNECTED leads to
        // stop, a Flags event and true. A RemoteException is logged and also gives false.
        if (state == Constants.State.CONNECTED
            || state == Constants.State.ERROR
            || state == Constants.State.SYSTEM_ERROR
            || state == Constants.State.SSW_TIME_OUT) {
          LogUtils.i("stopSS");
          service.stop();
          EventBus.getDefault().post(new ProxyModels.Flags());
          res = true;
        }
      }
    } catch (RemoteException e) {
      LogUtils.e("stopSS() e = > " + e);
    }

    return res;
  }

  private boolean isRetryExceeded() {
    // True once three retries are used, meaning retryCount has reached 3.
    return retryCount > 2;
  }
}
