/*
 * Pairs a line with a success flag for one availability check. BaseDetector.finish builds one and
 * wraps it in a DetectEvent, and toString prints the line's ipaddr.
 */
package com.melnovio.network.available.entity;

import com.melnovio.network.entity.line.LineInfo;

public class AvailableResult {

    enum REASON {
        TCP_FAIL, TCP_TIMEOUT, UDP_FAIL, UDP_TIMEOUT
    }

    public boolean success;
    public LineInfo lineInfo;

    public AvailableResult(boolean isSuccess, LineInfo lineInfo) {
        this.lineInfo = lineInfo;
        this.success = isSuccess;
    }

    @Override
    public String toString() {
        return "AvailableResult{" +
                "success=" + success +
                ", ip='" + lineInfo.ipaddr +
                '}';
    }
}
