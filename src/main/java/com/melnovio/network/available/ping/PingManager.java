package com.melnovio.network.available.ping;

import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.tordevio.core.log.LogUtils;
import com.tordevio.core.util.CollectionUtils;
import com.melnovio.network.ConnectManager;
import com.melnovio.network.NetworkListener;
import com.melnovio.network.entity.line.LineInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Ping 管理器，使用单例模式，管理多个 Ping 任务组。
 * 支持按组启动 Ping 测试、全量 Ping、单条线路 Ping。
 * 内置线程池和事件总线机制，处理任务调度与结果回调。
 */
public class PingManager {

    /** 当前设备 CPU 核心数 */
    private static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();
    /** 线程池核心线程数（CPU 核心数 + 1） */
    private static final int CORE_POOL_SIZE = CPU_COUNT + 1;
    /** 线程池最大线程数 */
    private static final int MAX_POOL_SIZE = CPU_COUNT * 2 + 1;
    /** 空闲线程存活时间（秒） */
    private static final int KEEP_ALIVE_SECONDS = 10;

    /** 单例实例 */
    private static volatile PingManager instance = null;
    /** 日志 TAG */
    private final String TAG = getClass().getSimpleName();

    /** Ping 组映射表，key 为组名 */
    private Map<String, PingGroup> groups;
    /** 当前正在执行的任务列表 */
    private List<PingTask> tasks;
    /** 任务执行线程池 */
    private Executor executor;

    /**
     * 私有构造函数，初始化线程池和集合，并注册事件总线。
     */
    private PingManager() {
        // Registering here lets onPingResult receive PingEvent on the main thread. Nothing in this
        // class unregisters, so the singleton stays subscribed.
        EventBus.getDefault().register(this);
        LinkedBlockingQueue<Runnable> queue = new LinkedBlockingQueue<>();
        ThreadFactory thread = new ThreadFactory() {

            private final AtomicInteger counter = new AtomicInteger(1);

            @Override
            public Thread newThread(Runnable runnable) {
                return new Thread(runnable, "PingTask #" + counter.getAndIncrement());
            }
        };
        // The queue is unbounded, so every task waits for a core thread and none is dropped (a
        // dropped task would never post its PingEvent, and its group would never complete). On 4
        // cores the pool has 5 core threads.
        executor =
            new ThreadPoolExecutor(CORE_POOL_SIZE, MAX_POOL_SIZE, KEEP_ALIVE_SECONDS, TimeUnit.SECONDS, queue, thread, new ThreadPoolExecutor.DiscardOldestPolicy());

        groups = new ConcurrentHashMap<>();
        tasks = new CopyOnWriteArrayList<>();
    }

    /**
     * 提交单个 Ping 任务到线程池执行。
     *
     * @param groupName Ping 组名称。
     * @param info      线路信息。
     */
    private void submitTask(@NonNull String groupName, LineInfo info) {
        // Uses ipaddr, falling back to https_host when ipaddr is null or empty.
        String host = TextUtils.isEmpty(info.ipaddr) ? info.https_host : info.ipaddr;
        PingTask task = new PingTask(host, info, groupName);
        // Tasks are recorded so cancelAll can mark them. Each entry is removed when its task has
        // run, or by cancelAll.
        tasks.add(task);
        executor.execute(() -> {
            task.run();
            tasks.remove(task);
        });
    }

    /**
     * 获取 Ping 管理器单例实例。
     *
     * @return PingManager 单例。
     */
    public static PingManager getInstance() {
        if (instance == null) {
            synchronized (PingManager.class) {
                if (instance == null) {
                    instance = new PingManager();
                }
            }
        }
        return instance;
    }

    /**
     * 取消所有正在执行的 Ping 任务，并清空任务和组映射。
     */
    public void cancelAll() {
        for (PingTask task : tasks) {
            if (task != null) {
                task.setCancelled(true);
            }
        }
        tasks.clear();
        groups.clear();
    }

    /**
     * 启动指定组的 Ping 测试。
     * 先测试 isLowPriority 为 false 的线路，再测试 isLowPriority 为 true 的线路。
     *
     * @param tag      Ping 组名称。
     * @param lines    要测试的线路列表。
     * @param callback Ping 完成回调。
     */
    public void startPingGroup(@NonNull String tag, List<LineInfo> lines, PingCallback callback) {
        // Does nothing while ConnectManager reports the proxy running and isGts true. The
        // callback is never invoked on this or the other early returns.
        if (ConnectManager.getInstance().isProxyRunning() && ConnectManager.getInstance().isGts()) {
            LogUtils.w(TAG, "startPingGroup but is Connected");
            return;
        }

        if (CollectionUtils.isEmpty(lines)) {
            LogUtils.w(TAG, "startPingGroup but Lines is empty groupName = " + tag);
            return;
        }

        // A second request with a tag that is still pending is dropped, and its callback never
        // fires. For startPingAll this means a full ping is ignored until the previous one
        // completes.
        if (groups.get(tag) != null) {
            LogUtils.w(TAG, String.format("startPingGroup same groupName %s not finish = ", tag));
            return;
        }

        LogUtils.i(TAG, String.format(Locale.US, "startPingGroup groupName %s ping size = %d ", tag, lines.size()));

        // remaining starts at lines.size(), so the group completes only after one PingEvent
        // arrives per submitted line.
        PingGroup group = new PingGroup(lines, callback, lines.size());
        groups.put(tag, group);

        List<LineInfo> waitQueue = new ArrayList<>();

        // Lines that are not low priority reach the executor first. This affects only queue order;
        // pool threads may still finish them in any order.
        for (LineInfo line : lines) {
            if (!line.getQuality().hasAliveResult()) {
                submitTask(tag, line);
            } else {
                waitQueue.add(line);
            }
        }

        for (LineInfo line : waitQueue) {
            submitTask(tag, line);
        }
    }

    /**
     * 处理 Ping 结果事件：转发给网络监听器，组内任务全部完成后回调并移除该组。
     *
     * @param event Ping 事件。
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPingResult(PingEvent event) {
        // The group can be null after cancelAll or clearGroups. The listener is still notified in
        // that case.
        PingGroup group = groups.get(event.tag);

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            NetworkListener.ListenerHolder.getListener().onPingResult(event);
        }

        if (group != null) {
            // remaining is a plain int. It is only decremented here, on the main thread, so
            // decrements do not race.
            group.remaining--;
            if (group.remaining == 0) {
                if (group.callback != null) {
                    group.callback.onComplete();
                }
                groups.remove(event.tag);
            }
        } else {
            groups.remove(event.tag);
        }
    }

    /**
     * 清空所有 Ping 组映射。
     */
    public void clearGroups() {
        groups.clear();
    }

    /**
     * 全量 Ping 所有线路。
     *
     * @param data     线路列表。
     * @param callback Ping 完成回调。
     */
    public void startPingAll(List<LineInfo> data, PingCallback callback) {
        startPingGroup("allLines", data, callback);
    }

    /**
     * Ping 单条线路。
     *
     * @param lineInfo 线路信息。
     * @param callback Ping 完成回调。
     */
    public void startPingLine(LineInfo lineInfo, PingCallback callback) {
        // The tag is the line id. Pinging the same id again before it finishes is ignored by the
        // same-tag check.
        startPingGroup(String.valueOf(lineInfo.id), Collections.singletonList(lineInfo), callback);
    }

    /**
     * Ping 组，记录线路列表、回调和剩余任务数。
     */
    private static class PingGroup {

        /** 组内线路列表 */
        List<LineInfo> lines;
        /** 完成回调 */
        PingCallback   callback;
        /** 剩余未完成任务数 */
        int            remaining;

        PingGroup(List<LineInfo> lines, PingCallback callback, int remaining) {
            this.lines = lines;
            this.callback = callback;
            this.remaining = remaining;
        }
    }

    public interface PingCallback {

        void onComplete();
    }
}
