package com.melnovio.network.available.socket;

/**
 * Socket 读写事件的监听器。
 */
public interface SocketListener {

    /**
     * 当收到 Socket 数据时触发该方法。
     * 
     * @param data   Socket 读入的数据。
     * @param offset 数据偏移量。
     * @param length 数据长度。
     */
    void onData(byte[] data, int offset, int length);

    /**
     * 当数据写入 Socket 后触发该方法。
     * 
     * @param request 写入的数据。
     */
    void onWrite(byte[] request);

    /**
     * 连接或读 Socket 出错时，触发该方法。
     * 
     * @param cause 引起出错的异常对象。
     */
    void onError(Throwable cause);

    /**
     * 当 Socket 连接关闭时，触发该方法。
     */
    void onClose();

    /**
     * 当 Socket 连接成功时，触发该方法。
     */
    void onConnect();
}
