/*
 * Posted on the default EventBus by BaseDetector.finish; it carries the detector's tag, its result
 * and the detector itself.
 */
package com.melnovio.network.available.entity;

public class DetectEvent {

    public String tag;
    public AvailableResult result;
    public BaseDetector detector;

    public DetectEvent(String key, AvailableResult result, BaseDetector detector) {
        this.tag = key;
        this.result = result;
        this.detector = detector;
    }
}
