package com.hypixel.hytale.server.core.entity.effect;

import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.asset.type.entityeffect.config.EntityEffect;
import com.hypixel.hytale.server.core.asset.type.entityeffect.config.RemovalBehavior;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the game server's active entity effects of an entity, by effect index. A finite
 * effect ends when the world's game time passes its end; adding an active effect again starts its
 * duration anew. The entity is invulnerable while an effect that grants it is active, or until
 * setInvulnerable(false).
 */
public class EffectControllerComponent {
    private static final ComponentType<EntityStore, EffectControllerComponent> COMPONENT_TYPE =
            new ComponentType<>(EffectControllerComponent.class);

    private final Map<Integer, ActiveEffect> activeEffects = new LinkedHashMap<>();
    private boolean invulnerable;

    /**
     * The end is in the game time of the world the effect was added in.
     */
    private static final class ActiveEffect {
        private final EntityEffect effect;
        private final World world;
        private long endNanos;
        private boolean infinite;

        private ActiveEffect(EntityEffect effect, World world, long endNanos, boolean infinite) {
            this.effect = effect;
            this.world = world;
            this.endNanos = endNanos;
            this.infinite = infinite;
        }
    }

    public static ComponentType<EntityStore, EffectControllerComponent> getComponentType() {
        return COMPONENT_TYPE;
    }

    /**
     * Starts the effect on the entity, or starts its duration anew. False for an effect that is
     * not loaded.
     */
    public synchronized boolean addEffect(Ref<EntityStore> ref, EntityEffect effect, ComponentAccessor<EntityStore> accessor) {
        int index = effect == null ? -1 : EntityEffect.getAssetMap().getIndexOrDefault(effect.getId(), -1);
        if (index < 0) {
            return false;
        }
        World world = accessor.getExternalData().getWorld();
        long endNanos = world.getGameTimeNanos() + (long) (effect.getDuration() * TimeUnit.SECONDS.toNanos(1L));
        activeEffects.put(index, new ActiveEffect(effect, world, endNanos, effect.isInfinite()));
        if (effect.isInvulnerable()) {
            invulnerable = true;
        }
        world.record("effect " + effect.getId() + " added" + (effect.isInfinite() ? " (infinite)" : " for " + effect.getDuration() + " s"));
        return true;
    }

    /**
     * Removes the effect in the way its asset names.
     */
    public synchronized void removeEffect(Ref<EntityStore> ref, int effectIndex, ComponentAccessor<EntityStore> accessor) {
        ActiveEffect active = activeEffects.get(effectIndex);
        if (active != null) {
            removeEffect(ref, effectIndex, active.effect.getRemovalBehavior(), accessor);
        }
    }

    public synchronized void removeEffect(Ref<EntityStore> ref, int effectIndex, RemovalBehavior removalBehavior,
                                          ComponentAccessor<EntityStore> accessor) {
        ActiveEffect active = activeEffects.get(effectIndex);
        if (active == null) {
            return;
        }
        switch (removalBehavior) {
            case COMPLETE -> activeEffects.remove(effectIndex);
            case DURATION -> active.endNanos = active.world.getGameTimeNanos();
            case INFINITE -> active.infinite = false;
        }
        expire();
        if (!activeEffects.containsKey(effectIndex)) {
            if (active.effect.isInvulnerable() && activeEffects.values().stream().noneMatch(other -> other.effect.isInvulnerable())) {
                invulnerable = false;
            }
            accessor.getExternalData().getWorld().record("effect " + active.effect.getId() + " removed");
        }
    }

    public synchronized boolean hasEffect(int effectIndex) {
        expire();
        return activeEffects.containsKey(effectIndex);
    }

    public synchronized int[] getActiveEffectIndexes() {
        expire();
        return activeEffects.keySet().stream().mapToInt(Integer::intValue).toArray();
    }

    /**
     * Seconds left of the active effect; infinite effects and inactive ones give 0.
     */
    public synchronized float getRemainingSeconds(int effectIndex) {
        expire();
        ActiveEffect active = activeEffects.get(effectIndex);
        if (active == null || active.infinite) {
            return 0.0F;
        }
        return (active.endNanos - active.world.getGameTimeNanos()) / (float) TimeUnit.SECONDS.toNanos(1L);
    }

    public synchronized boolean isInvulnerable() {
        expire();
        return invulnerable;
    }

    public synchronized void setInvulnerable(boolean invulnerable) {
        this.invulnerable = invulnerable;
    }

    /**
     * Drops the finite effects whose end has passed; when the last invulnerable effect goes, so
     * does the invulnerability.
     */
    private void expire() {
        boolean removedInvulnerable = false;
        var iterator = activeEffects.values().iterator();
        while (iterator.hasNext()) {
            ActiveEffect active = iterator.next();
            if (!active.infinite && active.endNanos <= active.world.getGameTimeNanos()) {
                iterator.remove();
                removedInvulnerable |= active.effect.isInvulnerable();
            }
        }
        if (removedInvulnerable && activeEffects.values().stream().noneMatch(active -> active.effect.isInvulnerable())) {
            invulnerable = false;
        }
    }
}
