package com.github.kr328.clash.core.model;

/**
 * Stand-in for the Clash core's proxy model (outside code). delay is in ms, 0 until checked.
 */
public class Proxy {
    private final String name;
    private final Type type;
    private final int delay;

    public Proxy(String name, Type type, int delay) {
        this.name = name;
        this.type = type;
        this.delay = delay;
    }

    public String getName() {
        return name;
    }

    public Type getType() {
        return type;
    }

    public int getDelay() {
        return delay;
    }

    public enum Type {
        Shadowsocks, Trojan, Unknown;

        public static Type of(String type) {
            if ("ss".equals(type)) {
                return Shadowsocks;
            }
            if ("trojan".equals(type)) {
                return Trojan;
            }
            // Other types, such as vmess, fall to Unknown here; the real model names many more.
            return Unknown;
        }
    }
}
