/*
 * Holds two small holder classes: one with no fields, and one that carries a single key string.
 */
package com.melnovio.network.available.entity;

public class AvailableHolders {

    public static class EmptyHolder {

    }


    public static class KeyHolder {
        public String key;

        public KeyHolder(String key) {
            this.key = key;
        }
    }
}
