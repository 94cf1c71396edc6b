package com.hypixel.hytale.server.core.meta;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the game server's meta store: values kept by key alongside something (here a
 * running interaction).
 */
public class MetaStore {
    private final Map<MetaKey<?>, Object> values = new ConcurrentHashMap<>();

    public <T> void putMetaObject(MetaKey<T> key, T value) {
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
    }

    @SuppressWarnings("unchecked")
    public <T> T getMetaObject(MetaKey<T> key) {
        return (T) values.get(key);
    }

    public void copyFrom(MetaStore other) {
        values.putAll(other.values);
    }
}
