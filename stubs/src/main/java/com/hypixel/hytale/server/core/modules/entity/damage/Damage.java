package com.hypixel.hytale.server.core.modules.entity.damage;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

/**
 * Stand-in for the game server's damage event: an amount, its cause and its source.
 */
public class Damage {
    private final Source source;
    private final int damageCauseIndex;
    private float amount;
    private boolean cancelled;

    public Damage(Source source, DamageCause cause, float amount) {
        this.source = source;
        this.damageCauseIndex = cause == null ? -1 : DamageCause.getAssetMap().getIndexOrDefault(cause.getId(), -1);
        this.amount = amount;
    }

    public Source getSource() {
        return source;
    }

    public int getDamageCauseIndex() {
        return damageCauseIndex;
    }

    public float getAmount() {
        return amount;
    }

    public void setAmount(float amount) {
        this.amount = amount;
    }

    /**
     * Nothing in this stub sets cancelled, so this is always false.
     */
    public boolean isCancelled() {
        return cancelled;
    }

    public abstract static class Source {
    }

    public static class EntitySource extends Source {
        private final Ref<EntityStore> ref;

        public EntitySource(Ref<EntityStore> ref) {
            this.ref = ref;
        }

        public Ref<EntityStore> getRef() {
            return ref;
        }
    }

    public static class ProjectileSource extends EntitySource {
        /**
         * The projectile is ignored in this stub, and getRef gives the shooter.
         */
        public ProjectileSource(Ref<EntityStore> shooter, Ref<EntityStore> projectile) {
            super(shooter);
        }
    }

    public static class EnvironmentSource extends Source {
        /**
         * The type is ignored in this stub.
         */
        public EnvironmentSource(String type) {
        }
    }
}
