package app.event;

import com.google.firebase.components.c0_2;

/**
 * An event which has a type and a payload.
 *
 * @param <T> Type of the payload.
 */
public class Event<T> {
    /**
     * Both fields are final and set only in the constructor, so an event never changes type or
     * payload.
     */
    private final Class<T> type;
    private final T payload;

    public Event(Class<T> type, T payload) {
        this.type = c0_2.b(type);
        this.payload = c0_2.b(payload);
    }

    public T getPayload() {
        return payload;
    }

    public Class<T> getType() {
        return type;
    }

    @Override
    public String toString() {
        return String.format("Event{type: %s, payload: %s}", type, payload);
    }
}
