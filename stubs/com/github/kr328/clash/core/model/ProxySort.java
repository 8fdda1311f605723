package com.github.kr328.clash.core.model;

/**
 * Stand-in for the Clash core's proxy order (outside code): Default keeps the profile's order.
 */
public enum ProxySort {
    /**
     * Only Default exists here; the real enum also sorts by title or delay.
     */
    Default
}
