package com.melnovio.network.available.socket;

/**
 * 写请求。保存要放入写队列、由写线程发送的数据。
 */
public class WriteRequest {

    /**
     * 写操作使用的数据包。
     */
    public byte[] data;

    /**
     * 数据偏移量。
     */
    public int offset;

    /**
     * 数据长度
     */
    public int length;


    /**
     * 用给定的数据建立一个写请求对象。
     *
     * @param data   传输的数据
     * @param offset 数据偏移量。
     * @param length 数据长度。
     */
    public WriteRequest(byte[] data, int offset, int length) {
        // The array is stored by reference. Changing it before the write thread sends it changes
        // what is written.
        this.data = data;
        this.offset = offset;
        this.length = length;
    }
}
