package com.hypixel.hytale.event;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * Stand-in for the game server's event registry. Every plugin's registry feeds one bus: a handler
 * registered with a key gets the events fired with that key, one registered without a key gets
 * the unkeyed events, and a global one gets them all.
 */
public class EventRegistry {
    private static final List<Handler> HANDLERS = new CopyOnWriteArrayList<>();

    private record Handler(Class<?> eventClass, Object key, boolean global, Consumer<Object> consumer) {
    }

    public <E> void register(Class<? super E> eventClass, Consumer<E> consumer) {
        add(eventClass, null, false, consumer);
    }

    public <E> void register(Class<? super E> eventClass, Object key, Consumer<E> consumer) {
        add(eventClass, key, false, consumer);
    }

    public <E> void registerGlobal(Class<? super E> eventClass, Consumer<E> consumer) {
        add(eventClass, null, true, consumer);
    }

    @SuppressWarnings("unchecked")
    private static <E> void add(Class<?> eventClass, Object key, boolean global, Consumer<E> consumer) {
        HANDLERS.add(new Handler(eventClass, key, global, event -> consumer.accept((E) event)));
    }

    /**
     * Runs each handler of the event's class that listens to this key, in registration order.
     */
    public static void dispatch(Object key, Object event) {
        for (Handler handler : HANDLERS) {
            if (handler.eventClass().isInstance(event) && (handler.global() || Objects.equals(handler.key(), key))) {
                handler.consumer().accept(event);
            }
        }
    }
}
