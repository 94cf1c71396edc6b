package com.hypixel.hytale.server.core.modules.entitystats;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.modules.entitystats.asset.EntityStatType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.HashMap;
import java.util.Map;
import java.util.function.ToDoubleFunction;

/**
 * Stand-in for the game server's stats of an entity. Each stat starts from its stat type; its
 * maximum is the type's plus what the entity's modifier source (the held weapon for a player)
 * adds. Values are kept within the bounds: one above a maximum that dropped (the weapon was put
 * away) is cut down when next read.
 */
public class EntityStatMap {
    private static final ComponentType<EntityStore, EntityStatMap> COMPONENT_TYPE = new ComponentType<>(EntityStatMap.class);

    private final Map<Integer, Float> values = new HashMap<>();
    private final ToDoubleFunction<String> maxModifier;

    public EntityStatMap(ToDoubleFunction<String> maxModifier) {
        this.maxModifier = maxModifier;
    }

    public static ComponentType<EntityStore, EntityStatMap> getComponentType() {
        return COMPONENT_TYPE;
    }

    /**
     * Null for an index that names no stat type.
     */
    public synchronized EntityStatValue get(int index) {
        EntityStatType type = EntityStatType.getAssetMap().getAsset(index);
        if (type == null) {
            return null;
        }
        float max = type.getMax() + (float) maxModifier.applyAsDouble(type.getId());
        float value = Math.max(type.getMin(), Math.min(max, values.getOrDefault(index, type.getInitialValue())));
        if (values.containsKey(index)) {
            values.put(index, value);
        }
        return new EntityStatValue(type.getId(), value, type.getMin(), max);
    }

    public synchronized float setStatValue(int index, float value) {
        EntityStatValue current = get(index);
        if (current == null) {
            return 0.0F;
        }
        float clamped = Math.max(current.getMin(), Math.min(current.getMax(), value));
        values.put(index, clamped);
        return clamped;
    }

    public synchronized float addStatValue(int index, float amount) {
        EntityStatValue current = get(index);
        return current == null ? 0.0F : setStatValue(index, current.get() + amount);
    }

    public synchronized float subtractStatValue(int index, float amount) {
        return addStatValue(index, -amount);
    }
}
