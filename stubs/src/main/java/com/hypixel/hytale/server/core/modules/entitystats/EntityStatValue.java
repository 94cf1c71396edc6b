package com.hypixel.hytale.server.core.modules.entitystats;

/**
 * Stand-in for the game server's value of one stat of an entity, with its bounds.
 */
public class EntityStatValue {
    private final String id;
    private final float min;
    private final float max;
    private final float value;

    public EntityStatValue(String id, float value, float min, float max) {
        this.id = id;
        this.value = value;
        this.min = min;
        this.max = max;
    }

    public String getId() {
        return id;
    }

    public float get() {
        return value;
    }

    public float getMin() {
        return min;
    }

    public float getMax() {
        return max;
    }
}
