package app.event;

/**
 * Receives events of any payload type; check getType before casting the payload.
 */
public interface EventListener2 {
    /**
     * Receives an event.
     */
    void onEvent(Event<?> event);
}
