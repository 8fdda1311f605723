package com.melnovio.network.available.socket;

import android.content.Context;

import java.util.concurrent.ExecutorService;

/**
 * Socket 客户端的接口定义。
 *
 * <p>该接口定义了 Socket 客户端的基本功能：开始通信和关闭通信；设置 Socket 读写操作
 * 使用的线程池；设置 Socket 读写事件监听器；设置写操作请求，并发送出去。</p>
 *
 */
public interface SocketClient {

    /**
     * 设置用于处理读写操作的线程池。
     *
     * @param executor Socket 线程池对象。
     */
    void setExecutor(ExecutorService executor);

    /**
     * 发送写操作请求。
     *
     * @param data 写操作请求包含的数据。
     */
    void write(byte[] data);

    /**
     * 关闭 {@code SocketClient} 对象。
     */
    void close();

    /**
     * 将写请求放入写操作队列。
     *
     * @param data 写操作请求包含的数据。
     * @param offset 数据偏移量。
     * @param length 数据长度。
     */
    void enqueue(byte[] data, int offset, int length);

    /**
     * 设置监听器对象。
     *
     * @param listener Socket 读写事件监听器。
     */
    void setListener(SocketListener listener);

    /**
     * True only once a socket exists and has been closed.
     */
    boolean isClosed();

    /**
     * Connects asynchronously on the executor. setExecutor must be called first, otherwise this
     * only logs and returns.
     */
    void connect(Context context);
}
