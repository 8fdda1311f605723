/*
 * Posted on the default EventBus when a PingTask runs without a callback; it carries the task's
 * source as tag, the pinged line and the success flag.
 */
package com.melnovio.network.available.ping;

import com.melnovio.network.entity.line.LineInfo;

public class PingEvent {

    public String tag;
    public LineInfo line;
    public boolean success;

    public PingEvent(String tag, LineInfo lineInfo, boolean success) {
        this.tag = tag;
        this.line = lineInfo;
        this.success = success;
    }

}
