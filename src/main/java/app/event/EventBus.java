package app.event;

import java.util.concurrent.Executor;

/**
 * Listeners are typed with ? super T, so a handler written for a supertype can subscribe to a
 * narrower event type.
 */
public interface EventBus {
    /**
     * Subscribe to events of this type.
     */
    <T> void subscribe(Class<T> type, EventHandler<? super T> listener);

    /**
     * Subscribe to events of this type using the given executor.
     */
    <T> void subscribeOn(Class<T> type, Executor thread,
                         EventHandler<? super T> listener);

    /**
     * Unsubscribe to events of this type.
     */
    <T> void unsubscribe(Class<T> type, EventHandler<? super T> listener);
}
