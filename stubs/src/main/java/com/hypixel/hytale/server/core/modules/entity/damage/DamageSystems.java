package com.hypixel.hytale.server.core.modules.entity.damage;

import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.entity.LivingEntity;
import com.hypixel.hytale.server.core.modules.entity.EntityModule;
import com.hypixel.hytale.server.core.modules.entity.component.Invulnerable;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatMap;
import com.hypixel.hytale.server.core.modules.entitystats.asset.DefaultEntityStatTypes;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

/**
 * Stand-in for the game server's damage pipeline: a damage event lowers the target's Health
 * unless it was cancelled or the target is invulnerable. The world records each hit.
 */
public final class DamageSystems {
    private DamageSystems() {
    }

    /**
     * The step that applies damage; event systems order themselves before or after it.
     */
    public static final class ApplyDamage {
        private ApplyDamage() {
        }
    }

    public static void executeDamage(Ref<EntityStore> ref, ComponentAccessor<EntityStore> accessor, Damage damage) {
        if (ref == null || !ref.isValid() || damage.isCancelled() || damage.getAmount() <= 0.0F
                || accessor.getComponent(ref, Invulnerable.getComponentType()) != null) {
            return;
        }
        EntityStatMap stats = accessor.getComponent(ref, EntityStatMap.getComponentType());
        if (stats == null) {
            return;
        }
        float health = stats.subtractStatValue(DefaultEntityStatTypes.getHealth(), damage.getAmount());
        LivingEntity living = accessor.getComponent(ref, EntityModule.get().getComponentType(LivingEntity.class));
        accessor.getExternalData().getWorld().record(String.format("%s took %.1f damage, health %.1f",
                living == null ? ref : living.getName(), damage.getAmount(), health));
    }
}
