/*
 * Connects a blocking socket to host and port on a caller-supplied executor, hands each chunk read
 * to the listener, and drains a queue of write requests in order on a second executor task.
 * setExecutor must be called first, or connect and close only log and return. The connect task
 * runs openSocket, which subclasses may override, and then readLoop. readLoop gets the streams,
 * fires onConnect, starts the write loop unless a stop was requested, and reads until end of
 * stream or an exception. Writes enqueued before the connection is made wait in the queue until
 * the write loop starts.
 */
package com.melnovio.network.available.socket;

import android.content.Context;

import com.tordevio.core.log.LogUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * SocketClient 的默认实现类。
 *
 * <p>主要使用阻塞模式的 Socket 对象进行通信。</p>
 *
 * <p>其中，数据的读和写由线程池中的两个独立线程分别完成，读操作为阻塞模式，使用的缓存为
 * 3000 字节；写操作也为阻塞模式，缓存大小依实际请求的大小而定。</p>
 *
 */
public class BaseSocketClient implements SocketClient {

    /**
     * getClass gives the runtime class, so a subclass logs under its own simple name.
     */
    protected String TAG = getClass().getSimpleName();

    /**
     * Each onData call carries at most this many bytes.
     */
    protected final int READ_BUFFER_SIZE = 3000;

    /**
     * Milliseconds, passed to Socket.connect; the constructors always overwrite this default.
     */
    protected int connectTimeout = 3000;

    /**
     * Kept so releaseResources can cancel both tasks with interruption.
     */
    private Future connectFuture;
    private Future writeFuture;

    /**
     * 需要连接的服务器 ip 或域名
     */
    protected String host;


    /**
     * 需要连接的服务器端口号。
     */
    protected int port;

    /**
     * Socket 对象。
     */
    protected Socket socket;

    /**
     * Socket 的输入流。
     */
    protected InputStream input;

    /**
     * Socket 的输出流
     */
    protected OutputStream output;

    /**
     * 程序中用于和 Socket 相关的读写事件的监听器对象，该对象接收并处理处理相应事件。
     */
    protected SocketListener listener;


    /**
     * 2 * 1024 * 1024 = 2097152 bytes are requested; the platform may apply a different size.
     */
    protected final int RECEIVE_BUFFER_SIZE = 2 * 1024 * 1024;

    /**
     * 用于处理 Socket 读写事件的线程池对象。
     */
    private ExecutorService executor = null;

    /**
     * 由写操作请求组成的队列，用这个阻塞队列来串行化 Socket 的写操作。
     * 队列中的写请求由一个独立线程负责异步处理。
     */
    private LinkedBlockingQueue<WriteRequest> writeQueue = new LinkedBlockingQueue<>();

    /**
     * Read once in readLoop, after onConnect; if true, readLoop returns without starting the write
     * loop or reading.
     */
    private boolean stopRequested;

    private boolean isExecutorMissing() {
        if (executor == null) {
            LogUtils.w(TAG, "esSocket not setting");
            return true;
        }
        return false;
    }

    /**
     * 关闭和 Socket 相关的所有资源，包括 Socket 对象本身及输入、输出流，同时取消
     * 读写任务。如果调用此方法前没有设置线程池，则该方法立即返回，不执行任何动作。
     */
    private void releaseResources() {
        if (isExecutorMissing()) {
            return;
        }
        // The streams and socket are closed on an executor thread, not on the caller's thread;
        // closing the socket makes a read blocked in readLoop throw.
        executor.execute(new Runnable() {
            public void run() {
                try {
                    if (input != null) {
                        input.close();
                    }
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }

                try {
                    if (output != null) {
                        output.close();
                    }
                } catch (Exception ioe) {
                    ioe.printStackTrace();
                }

                try {
                    if (socket != null) {
                        socket.close();
                    }
                } catch (Exception ioe) {
                    ioe.printStackTrace();
                }
            }
        });
        // Interrupting the write thread ends its blocking take, after which the write loop clears
        // the queue.
        if (writeFuture != null) {
            writeFuture.cancel(true);
        }
        if (connectFuture != null) {
            connectFuture.cancel(true);
        }
    }

    /**
     * 获取 Socket 的输入、输出流，启动写循环，然后循环从 Socket 读入数据。
     */
    private void readLoop() {
        try {
            // Both streams must be set before startWriteLoop, because the write task writes to
            // output.
            output = socket.getOutputStream();
            input = socket.getInputStream();

            if (listener != null) {
                listener.onConnect();
            }

            if (stopRequested) {
                return;
            }

            // 先启动写循环，再开始读
            startWriteLoop();

            byte[] buffer = new byte[READ_BUFFER_SIZE];

            while (true) {
                // Blocks until data arrives, end of stream or an error; with the read timeout
                // SslSocketClient sets, a timeout throws into the catch below.
                int n = input.read(buffer, 0, READ_BUFFER_SIZE);
                // At end of stream the peer has closed: the client closes too, and onClose fires.
                if (n == -1) {
                    close();
                    break;
                }

                // The same buffer is reused, so a listener must copy any bytes it keeps before the
                // next read overwrites them.
                if (listener != null) {
                    listener.onData(buffer, 0, n);
                }
            }
        } catch (Exception exc) {
            // Any exception here, including one thrown by a listener callback, releases resources
            // and then reports onError.
            releaseResources();
            if (listener != null) {
                listener.onError(exc);
            }
        }
    }

    /**
     * 开始发送请求。
     */
    private void startWriteLoop() {
        // At most one write loop runs; a new one is submitted only if none exists or the last has
        // finished.
        if (writeFuture == null || writeFuture.isDone()) {
            writeFuture = executor.submit(new Runnable() {
                public void run() {
                    try {
                        while (true) {
                            // Requests leave the queue in the order they were enqueued, so writes
                            // reach the socket in that order.
                            WriteRequest req = writeQueue.take();

                            if (req == null)
                                break;

                            output.write(req.data, req.offset, req.length);

                            if (listener != null) {
                                // The whole array is passed, not only the offset and length slice
                                // that was written.
                                listener.onWrite(req.data);
                            }

                        }
                    } catch (InterruptedException ex) {
                    } catch (IOException ex) {

                    }
                    // Reached once the loop ends by interruption or an IOException; requests still
                    // queued are dropped.
                    writeQueue.clear();
                }
            });
        }
    }


    @Override
    public void setExecutor(ExecutorService executor) {
        // The read task holds one thread for the whole connection, so the write loop only runs if
        // the executor can run another task at the same time.
        this.executor = executor;
    }

    /**
     * 构建一个 BaseSocketClient 对象。指定要连接的主机地址和端口号。
     *
     * @param host              服务器端 ip 地址或域名。
     * @param port              服务器端端口号。
     * @param connectionTimeout 链接服务器超时的时间
     */
    public BaseSocketClient(String host, int port, int connectionTimeout) {
        // The listener starts as null and can be set later with setListener.
        this(host, port, connectionTimeout, null);
    }

    /**
     * 构建一个 BaseSocketClient 对象。指定要连接的主机地址和端口号和改对象的监听器，
     * 监听器可以事后使用 setListener() 方法进行设置。
     *
     * @param host     服务器端 ip 地址或域名。
     * @param port     服务器端端口号。
     * @param listener 请求监听器。
     */
    public BaseSocketClient(String host, int port, int connectionTimeout, SocketListener listener) {
        this.listener = listener;
        this.connectTimeout = connectionTimeout;
        this.host = host;
        this.port = port;
    }

    @Override
    public void write(byte[] data) {
        // A 10-byte array becomes one request with offset 0 and length 10.
        enqueue(data, 0, data.length);
    }

    @Override
    public void enqueue(byte[] data, int offset, int length) {
        try {
            // The array is stored by reference, so changing it before the write thread sends it
            // changes what is sent.
            writeQueue.put(new WriteRequest(data, offset, length));
        } catch (InterruptedException ex) {
        }
    }

    @Override
    public void setListener(SocketListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean isClosed() {
        // False until a connect task has created the socket.
        return socket != null && socket.isClosed();
    }

    public void setStopRequested(boolean stopRequested) {
        this.stopRequested = stopRequested;
    }

    @Override
    public void connect(final Context context) {
        if (isExecutorMissing()) {
            return;
        }
        LogUtils.d("connect start !!!!");
        // openSocket and readLoop run on the same executor thread, which stays busy until reading
        // ends.
        connectFuture = executor.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    openSocket(context);
                    LogUtils.d("run isConnect => " + socket.isConnected() + " | isClosed =>" + socket.isClosed());
                    if (socket.isConnected() && !socket.isClosed()) {
                        readLoop();
                    } else {
                        LogUtils.i(TAG, "socket connect error");
                        throw new SocketException("not connect");
                    }
                } catch (Exception e) {
                    // Failures from openSocket, such as a connect timeout, are reported only
                    // through onError.
                    if (listener != null) {
                        listener.onError(e);
                    }
                }
            }
        });

    }

    @Override
    public void close() {
        releaseResources();
        // The listener is cleared after onClose, so callbacks checked later against it, such as
        // onError from the closed read, are not delivered.
        if (listener != null) {
            listener.onClose();
            listener = null;
        }
    }

    protected void openSocket(Context context) throws Exception {
        socket = new Socket();
        InetSocketAddress address = new InetSocketAddress(host, port);
        // Set before connecting, so the requested size is in place when the connection is
        // established.
        socket.setReceiveBufferSize(RECEIVE_BUFFER_SIZE);
        socket.connect(address, connectTimeout);
    }
}
