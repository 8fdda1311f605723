/*
 * Listens to Clash traffic callbacks and persists, at a slowing sample rate, the peak per-callback
 * rates, running totals, session duration and the selected proxy of the first proxy group.
 * onProfileLoaded zeroes the in-memory state. onTraffic uses shouldSample to decide when to write,
 * creates the session key once, may call recordActiveProxy and then calls saveMemo. On the static
 * side, readStoredMemo decodes the five-long record written by saveMemo, and takeStoredMemo reads
 * it and then clears it. The write order in saveMemo and the read order in readStoredMemo must
 * stay the same.
 */
package com.melnovio.vpn.clash;

import android.app.Service;
import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import app.proxy.ProxyModels;
import com.github.kr328.clash.common.util.Traffic;
import com.github.kr328.clash.core.Clash;
import com.github.kr328.clash.core.model.Proxy;
import com.github.kr328.clash.core.model.ProxyGroup;
import com.github.kr328.clash.core.model.ProxySort;
import com.github.kr328.clash.service.expose.NotificationHooks;
import com.melnovio.data.preference.PreferenceProvider2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * Keeps per-session traffic totals and proxy switches in PreferenceProvider2 so readStoredMemo can
 * rebuild a ServerNode later. onProfileLoaded resets the session on each service start.
 */
public class TrafficRecorder implements NotificationHooks, NotificationHooks.Callback {

    /**
     * clearStoredMemo removes only SESSION_KEY and BYTES_KEY, so the active-proxy values and
     * change lists outlive a clear.
     */
    private static final String SESSION_KEY = "memo_key"; // 会话标识
    private static final String BYTES_KEY = "memo_bytes"; // 流量数据
    private static final String ACTIVE_KEY = "memo_active"; // 最后激活代理名称
    private static final String ACTIVE_TYPE_KEY = "memo_active_type"; // 最后激活代理类型
    private static final String ACTIVE_DELAY_KEY = "memo_active_delay"; // 最后激活代理延迟
    private static final String ACTIVE_TIME_KEY = "memo_active_t"; // 最后激活代理时机
    private static final String ACTIVE_CHANGES_KEY = "memo_active_changes"; // 代理切换列表
    private static final String S_ACTIVE_CHANGES_KEY = "memo_s_active_changes"; // 代理切换序号列表

    private static final long KB_THRESHOLD = 100 * 1024; // 100KB in bytes
    private static final long MB_THRESHOLD = 100 * 1024 * 1024; // 100MB in bytes
    private static final long GB_THRESHOLD = 100 * 1024 * 1024 * 1024L; // 100GB in bytes

    // ========= 核心配置：渐进采样 =========
    // 微量计数用，先密集一点点，然后逐渐稀疏
    private final long[] intervalsMs = {
            TimeUnit.SECONDS.toMillis(30),
            TimeUnit.SECONDS.toMillis(10),
            TimeUnit.SECONDS.toMillis(5),
            TimeUnit.SECONDS.toMillis(3),
            TimeUnit.SECONDS.toMillis(2),
    };

    private volatile String sessionUuid;
    private volatile int intervalIndex = intervalsMs.length - 1; // 从2秒开始
    private volatile long lastSampleTime = 0L;      // 上一次采样完成时间（elapsedRealtime）
    /**
     * Holds the previous callback's total upload; while it is zero or less, onTraffic writes on
     * every callback regardless of the interval.
     */
    private volatile long lastTrafficValue = 0L;

    /**
     * Largest per-callback download and upload seen this session; they only grow until
     * onProfileLoaded resets them.
     */
    private volatile long peakDownload = 0L;
    private volatile long peakUpload = 0;

    private volatile long firstActiveTime = 0;  // 从第一次流量回调开始计时
    private volatile String lastActiveProxy; // 最后激活代理名称
    // 最后激活代理变更记录
    private volatile StringBuilder memoBuilder = new StringBuilder();
    /**
     * Comma-separated positions in proxyNames of each newly active proxy, with -1 when the name is
     * absent.
     */
    private volatile StringBuilder indexBuilder = new StringBuilder();

    /**
     * Names of the first group in the order of the first successful query after a reset;
     * indexBuilder positions refer to this order.
     */
    private final List<String> proxyNames = new ArrayList<>();

    public TrafficRecorder() {
    }


    public static void clearStoredMemo() {
        PreferenceProvider2.getInstance().remove(BYTES_KEY);
        PreferenceProvider2.getInstance().remove(SESSION_KEY);
    }

    /**
     * Reading before clearing returns the last saved state; after the clear, readStoredMemo gives
     * null because the session key is gone.
     */
    public static ProxyModels.ServerNode takeStoredMemo() {
        ProxyModels.ServerNode memo = readStoredMemo();
        clearStoredMemo();
        return memo;
    }

    private String formatBytes(long bytes) {
        if (bytes > GB_THRESHOLD) {
            return String.format(Locale.ROOT, "%.2f GB", bytes / (100f * 1024f * 1024f * 1024f));
        } else if (bytes > MB_THRESHOLD) {
            return String.format(Locale.ROOT, "%.2f MB", bytes / (100f * 1024f * 1024f));
        } else if (bytes > KB_THRESHOLD) {
            return String.format(Locale.ROOT, "%.2f KB", bytes / (100f * 1024f));
        } else {
            return String.format(Locale.ROOT, "%s Bytes", bytes);
        }
    }

    /**
     * Returns null when no session key or no record bytes are stored. A missing delay reads as
     * 65535, the same fallback recordActiveProxy uses.
     */
    public static @Nullable ProxyModels.ServerNode readStoredMemo() {
        String sessionKey = PreferenceProvider2.getInstance().getString(SESSION_KEY, "");
        if (TextUtils.isEmpty(sessionKey))
            return null;

        byte[] bytes = PreferenceProvider2.getInstance().getBytes(BYTES_KEY, new byte[0]);
        if (bytes == null || bytes.length <= 0)
            return null;

        String lastActive = PreferenceProvider2.getInstance().getString(ACTIVE_KEY, "");
        String lastActiveType = PreferenceProvider2.getInstance().getString(ACTIVE_TYPE_KEY, "");
        int lastActiveDelay = PreferenceProvider2.getInstance().getInt(ACTIVE_DELAY_KEY, 65535);
        String memoChanges = PreferenceProvider2.getInstance().getString(ACTIVE_CHANGES_KEY, "");
        String sChanges = PreferenceProvider2.getInstance().getString(S_ACTIVE_CHANGES_KEY, "");
        if (!TextUtils.isEmpty(lastActive))
            lastActive = ClashManager.substringFromColon(lastActive);
        try (ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(bytes);
             DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream)) {
            // The first four longs go through toKilobytes and the fifth, the duration in
            // milliseconds, is passed raw. A record shorter than five longs (40 bytes) makes
            // readLong throw, which is caught and yields null.
            return new ProxyModels.ServerNode(lastActive,
                    lastActiveType,
                    lastActiveDelay,
                    memoChanges,
                    sChanges,
                    toKilobytes(dataInputStream.readLong()),
                    toKilobytes(dataInputStream.readLong()),
                    toKilobytes(dataInputStream.readLong()),
                    toKilobytes(dataInputStream.readLong()),
                    dataInputStream.readLong());
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
        return null;
    }

    /**
     * The active-proxy keys are rewritten on every successful lookup, but the change lists grow
     * only when the name differs from lastActiveProxy. A failure partway through the lookup keeps
     * the values already gathered, so type may stay null and latency 65535.
     */
    private void recordActiveProxy(long now, long duration, long total) {
        String active = null;
        String type = null;
        int latency = 65535;
        try {
            List<String> groupNames = Clash.queryGroupNames(false);
            if (groupNames.isEmpty()) return;
            ProxyGroup proxyGroup = Clash.queryGroup(groupNames.get(0), ProxySort.Default);
            active = proxyGroup.getNow();
            // proxyNames is filled only while it is empty, which fixes the index order for the
            // session; a first group with no proxies is tried again next time.
            boolean firstInit = proxyNames.isEmpty();
            for (Proxy proxy : proxyGroup.getProxies()) {
                if (firstInit) {
                    proxyNames.add(proxy.getName());
                }
                if (TextUtils.equals(proxy.getName(), active)) {
                    type = String.valueOf(proxy.getType());
                    latency = proxy.getDelay();
                }
            }
        } catch (Throwable throwable) {
            // 查询失败时保留已取得的值
        }
        // If the query failed before getNow() returned, nothing is written.
        if (TextUtils.isEmpty(active)) return;
        boolean changed = false;
        if (!TextUtils.equals(active, lastActiveProxy)) {
            int index = proxyNames.indexOf(active);
            synchronized (this) {
                indexBuilder.append(index).append(',');
                // Example: a switch to HK at position 2 with total 5000 and duration 12000 appends
                // {i=HK,r=5000,t=12000}; here and "2," to indexBuilder. A duration of 0 or 1
                // leaves out the t part.
                memoBuilder.append("{").append("i").append("=").append(active).append(",").append("r").append("=").append(total);
                if (duration > 1L) {
                    memoBuilder.append(",").append("t").append("=").append(duration);
                }
                memoBuilder.append("}").append(';');
                changed = true;
            }
        }
        lastActiveProxy = active;
        saveActiveProxy(active, type, latency, now);
        // Both lists are rewritten in full, and only after a switch.
        if (changed) {
            synchronized (this) {
                PreferenceProvider2.getInstance().putString(ACTIVE_CHANGES_KEY, memoBuilder.toString());
                PreferenceProvider2.getInstance().putString(S_ACTIVE_CHANGES_KEY, indexBuilder.toString());
            }
        }
    }


    /**
     * Samples once the current interval has passed since the last sample, then steps intervalIndex
     * toward 0. Because lastSampleTime is 0 after a reset, the first call samples at once; later
     * gaps are 3 s, 5 s, 10 s, then 30 s from then on.
     */
    private boolean shouldSample(long now) {
        final int i = intervalIndex;
        // 决定采样的间隔
        final long sampleIntervalMs = intervalsMs[i];
        if (now - lastSampleTime < sampleIntervalMs) {
            return false;
        }
        int ni = (i > 0) ? (i - 1) : i; // 渐进到下一更稀疏的档位（如 3s）
        lastSampleTime = now;
        intervalIndex = ni; // 向更稀疏推进
        return true;
    }


    private static void saveActiveProxy(String proxy, String type, int latency, long now) {
        PreferenceProvider2.getInstance().putString(ACTIVE_KEY, proxy);
        PreferenceProvider2.getInstance().putString(ACTIVE_TYPE_KEY, type);
        PreferenceProvider2.getInstance().putInt(ACTIVE_DELAY_KEY, latency);
        PreferenceProvider2.getInstance().putLong(ACTIVE_TIME_KEY, now);
    }

    /**
     * Writes peak download, peak upload, total download, total upload and duration, each as an
     * eight-byte big-endian long. Returns false when writing fails, and onTraffic ignores the
     * result.
     */
    private static boolean saveMemo(long download, long upload, long total, long traffic, long duration) {
        try (ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
             DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream)) {
            dataOutputStream.writeLong(download);
            dataOutputStream.writeLong(upload);
            dataOutputStream.writeLong(total);
            dataOutputStream.writeLong(traffic);
            dataOutputStream.writeLong(duration);
            dataOutputStream.flush();
            PreferenceProvider2.getInstance().putBytes(BYTES_KEY,
                    byteArrayOutputStream.toByteArray());
            return true;
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
        return false;
    }

    // 服务启动时重置会话状态
    @Override
    public void onProfileLoaded(Context context, UUID uuid, String name) {
        // Persisted values are left in place; the first sampled callback afterwards creates a new
        // session key and overwrites the record.
        peakDownload = 0L;
        peakUpload = 0L;
        lastSampleTime = 0L;
        memoBuilder = new StringBuilder();
        indexBuilder = new StringBuilder();
        proxyNames.clear();
        // Empty makes the next sample query the active proxy.
        lastActiveProxy = "";
        intervalIndex = intervalsMs.length - 1; // 从2秒开始
        lastTrafficValue = 0L;
        sessionUuid = null;
        firstActiveTime = 0L;
    }

    // 流量回调，按采样间隔记录
    @Override
    public void onTraffic(Context context, long trafficNow, long trafficTotal) {
        long now = SystemClock.elapsedRealtime();
        // shouldSample is evaluated before the upload check, so it steps toward longer intervals
        // whenever its own interval has passed. While the previous total upload is zero or less,
        // every callback samples.
        boolean sample = shouldSample(now) || lastTrafficValue <= 0;
        // trafficNow gives the per-callback download and upload used for the peaks; trafficTotal
        // gives the running totals.
        long downloadDelta = Traffic.download(trafficNow);
        long uploadDelta = Traffic.upload(trafficNow);
        long totalDown = Traffic.download(trafficTotal);
        long totalUp = Traffic.upload(trafficTotal);
        lastTrafficValue = totalUp;

        if (downloadDelta > peakDownload)
            peakDownload = downloadDelta;
        if (uploadDelta > peakUpload)
            peakUpload = uploadDelta;

        if (firstActiveTime == 0L) {
            firstActiveTime = now;
        }

        if (sample) {
            String uuid = sessionUuid;
            boolean save = false;
            // The key is written only once per session. After clearStoredMemo it stays absent, and
            // readStoredMemo returns null, until onProfileLoaded resets sessionUuid.
            if (uuid == null) {
                uuid = UUID.randomUUID().toString();
                sessionUuid = uuid;
                save = true;
            }
            if (save) {
                saveSessionKey(uuid);
            }
            long duration = now - firstActiveTime;
            // The proxy is rechecked only once sampling has reached the 30 s step, or while no
            // proxy has been recorded yet. The r value in a change entry is the total upload at
            // that moment.
            if (intervalIndex <= 0 || TextUtils.isEmpty(lastActiveProxy))
                recordActiveProxy(now, duration, totalUp);
            saveMemo(peakDownload, peakUpload, totalDown, totalUp, duration);
        }
    }

    /**
     * Divides by 102400 (1024 * 100), dropping any remainder: 204800 gives 2 and 102399 gives 0.
     */
    public static long toKilobytes(long bytes) {
        return bytes / (1024 * 100);
    }

    private static void saveSessionKey(String key) {
        PreferenceProvider2.getInstance().putString(SESSION_KEY, key);
    }

    @Override
    public void onForeground(Service service) {

    }

    /**
     * Stopping writes and clears nothing, so the last saved record stays readable.
     */
    @Override
    public void onStop(Context context) {

    }

    /**
     * The recorder itself is the callback, so every service created through this hook shares one
     * session state.
     */
    @Override
    public NotificationHooks.Callback create(Service service) {
        return this;
    }
}
