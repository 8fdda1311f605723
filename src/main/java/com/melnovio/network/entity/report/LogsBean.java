/*
 * Gson model for one log entry: a store name, a timestamp and a list of key-value pairs.
 */
package com.melnovio.network.entity.report;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import model.Copyable;

public class LogsBean implements Copyable {

    private String store;
    /**
     * The X-suffixed fields appear in JSON under the plain names timestamp and kv given by
     * SerializedName.
     */
    @SerializedName("timestamp")
    private long timestampX;
    @SerializedName("kv")
    private List<KvBean> kvX;

    public String getStore() {
        return store;
    }

    public void setStore(String store) {
        this.store = store;
    }

    public long getTimestampX() {
        return timestampX;
    }

    public void setTimestampX(long timestampX) {
        this.timestampX = timestampX;
    }

    public List<KvBean> getKvX() {
        return kvX;
    }

    public void setKvX(List<KvBean> kvX) {
        this.kvX = kvX;
    }

    public static class KvBean implements Copyable {

        private String value;
        private String key;

        /**
         * Arguments are key then value; both are strings, so swapping them still compiles.
         */
        public KvBean(String key, String value) {
            this.value = value;
            this.key = key;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }

        public String getKey() {
            return key;
        }

        public void setKey(String key) {
            this.key = key;
        }
    }
}
