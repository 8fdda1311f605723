package com.melnovio.report;

/**
 * Ping results; kept for TikReport.getPingBuilder, which nothing reports through.
 */
public class PingBuilder extends DataBuilder {
}
