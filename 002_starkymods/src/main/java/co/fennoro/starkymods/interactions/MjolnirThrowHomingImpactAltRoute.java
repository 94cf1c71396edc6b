/*
 * Routes an Alt homing throw hit. Every hit is passed to
 * MjolnirThrowHomingServiceAlt.handleProjectileHit, and damage roots follow only when the hit is
 * not a repeat. Two static maps, shared by all instances and threads, hold the state. HIT_UNTIL_MS
 * marks a projectile-target pair as recently hit, and PROJECTILE_HIT_MEMORY counts distinct
 * targets per projectile. Both are keyed by UUID strings when a UUIDComponent exists, otherwise by
 * the ref's toString. clearProjectileMemory lets other package code drop one projectile's entries
 * from both maps.
 */
package co.fennoro.starkymods.interactions;

import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.entity.UUIDComponent;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.modules.interaction.interaction.CooldownHandler;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.RootInteraction;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.SimpleInstantInteraction;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;

public final class MjolnirThrowHomingImpactAltRoute extends SimpleInstantInteraction {
    /**
     * One window serves both maps. It bounds how long a pair counts as a repeat and how long a
     * projectile's target count survives without a new target.
     */
    private static final long HIT_MEMORY_MS = 5000L;
    private static final String FULL_ROOT_ID = "Root_Mjolnir_Throw_Hit_Alt_Full_Internal";
    private static final String FIRST_FULL_ROOT_ID =
            "Root_Mjolnir_Throw_Hit_Alt_First_Full_Internal";
    private static final String DAMAGE_ONLY_ROOT_ID =
            "Root_Mjolnir_Throw_Hit_Alt_Damage_Only_Internal";
    private static final String DAMAGE_CONFIG_KEY = "Throw";
    private static final long[] EXTRA_DAMAGE_DELAY_MS = {400L, 800L};
    /**
     * Maps a projectile-target pair to its expiry time. An expired entry is overwritten on that
     * pair's next hit, and entries are removed only by clearProjectileMemory.
     */
    private static final Map<ProjectileTargetKey, Long> HIT_UNTIL_MS = new ConcurrentHashMap<>();
    /**
     * Maps a projectile key to its distinct-target count and expiry. Like HIT_UNTIL_MS, it shrinks
     * only through clearProjectileMemory.
     */
    private static final Map<String, ProjectileHitMemory> PROJECTILE_HIT_MEMORY =
            new ConcurrentHashMap<>();

    @Nonnull
    public static final BuilderCodec<MjolnirThrowHomingImpactAltRoute> CODEC = BuilderCodec.builder(
            MjolnirThrowHomingImpactAltRoute.class,
            MjolnirThrowHomingImpactAltRoute::new,
            SimpleInstantInteraction.CODEC)
            .documentation("Routes Alt throw hits with one-hit-per-target-per-launch and instance-specific bonus damage.")
            .build();

    @Override
    protected void firstRun(
            @Nonnull InteractionType type,
            @Nonnull InteractionContext context,
            @Nonnull CooldownHandler cooldownHandler) {
        String projectileKey = getProjectileKey(context);
        String targetKey = getTargetKey(context);
        long now = System.currentTimeMillis();
        // A repeat hit on the same target by the same projectile only chains the homing, without damage roots.
        boolean duplicateHit = false;
        // If either key is missing, nothing is recorded, so every such hit counts as new and
        // reaches the damage roots. Example: a hit at t=1000 stores 6000. A second hit at 6000 is
        // a repeat because the test is inclusive. A hit at 6001 is new and stores 11001.
        if (projectileKey != null && targetKey != null) {
            ProjectileTargetKey key = new ProjectileTargetKey(projectileKey, targetKey);
            Long validUntilMs = HIT_UNTIL_MS.get(key);
            if (validUntilMs != null && now <= validUntilMs) {
                duplicateHit = true;
            } else {
                HIT_UNTIL_MS.put(key, now + HIT_MEMORY_MS);
            }
        }
        if (duplicateHit) {
            MjolnirThrowHomingServiceAlt.handleProjectileHit(context);
            return;
        }

        // The homing hand-off runs before any damage root, just as in the repeat branch.
        MjolnirThrowHomingServiceAlt.handleProjectileHit(context);

        // In supported worlds, the first distinct target of a projectile gets the bonus damage.
        boolean isSupportedBonusWorld = MjolnirWorldUtil.isSupportedThrowBonusContextWorld(context);
        // A missing projectile key or an unsupported world skips the count and falls through to
        // the plain full root.
        if (projectileKey != null && isSupportedBonusWorld) {
            // compute is atomic per key, so two concurrent new targets cannot both read a count of
            // 1. An absent or expired record restarts at 1; otherwise each new target adds one and
            // extends the window. Example: target A at t=0 gives a count of 1 and the bonus.
            // Target B at t=2000 gives 2 and extends the window to 7000. A new target at t=8000
            // starts again at 1 and gets the bonus.
            ProjectileHitMemory memory = PROJECTILE_HIT_MEMORY.compute(projectileKey, (ignored, existing) -> {
                if (existing == null || now > existing.validUntilMs) {
                    return new ProjectileHitMemory(1, now + HIT_MEMORY_MS);
                }

                existing.uniqueTargetHits++;
                existing.validUntilMs = now + HIT_MEMORY_MS;
                return existing;
            });

            boolean firstTargetInSupportedBonusWorld = memory.uniqueTargetHits == 1;
            if (firstTargetInSupportedBonusWorld) {
                // Delayed damage is queued before the first-target root runs, and the return stops
                // the normal full root from also running.
                scheduleExtraDamage(context, DAMAGE_CONFIG_KEY);
                executeRoot(context, FIRST_FULL_ROOT_ID);
                return;
            }

            executeRoot(context, FULL_ROOT_ID);
            return;
        }

        executeRoot(context, FULL_ROOT_ID);
    }

    private void executeRoot(@Nonnull InteractionContext context, @Nonnull String rootId) {
        RootInteraction rootInteraction = RootInteraction.getAssetMap().getAsset(rootId);
        if (rootInteraction != null) {
            context.execute(rootInteraction);
        }
    }

    /**
     * Static and package-private so other classes in the package can call it without an instance.
     * An invalid ref or a missing store clears nothing.
     */
    static void clearProjectileMemory(Ref<EntityStore> projectileRef, EntityStore entityStore) {
        if (projectileRef == null || !projectileRef.isValid() || entityStore == null) {
            return;
        }

        String projectileKey = getProjectileKey(projectileRef, entityStore);
        if (projectileKey == null) {
            return;
        }

        PROJECTILE_HIT_MEMORY.remove(projectileKey);
        // Scans the whole map and removes every pair of this projectile, whatever the target.
        HIT_UNTIL_MS.entrySet().removeIf(entry -> projectileKey.equals(entry.getKey().projectileKey));
    }

    private void scheduleExtraDamage(
            @Nonnull InteractionContext context, @Nonnull String damageConfigKey) {
        // The source may be null or invalid and is passed on as is. Only a valid non-player target
        // is scheduled, with one hit per entry of EXTRA_DAMAGE_DELAY_MS.
        Ref<EntityStore> ownerRef = getDamageSourceRef(context);
        Ref<EntityStore> targetRef = getTargetRef(context);
        if (context.getCommandBuffer() == null || targetRef == null) {
            return;
        }

        if (isPlayerRef(context, targetRef)) {
            return;
        }

        for (long delayMs : EXTRA_DAMAGE_DELAY_MS) {
            MjolnirThrowDelayedDamageService.scheduleDamage(
                    context.getCommandBuffer(),
                    ownerRef,
                    targetRef,
                    DAMAGE_ONLY_ROOT_ID,
                    damageConfigKey,
                    delayMs);
        }
    }

    /**
     * The order is: the owner if it is a player, the context entity if it is a player, the owner
     * if valid, and otherwise the context entity.
     */
    private Ref<EntityStore> getDamageSourceRef(@Nonnull InteractionContext context) {
        Ref<EntityStore> owningRef = context.getOwningEntity();
        if (isPlayerRef(context, owningRef)) {
            return owningRef;
        }

        Ref<EntityStore> entityRef = context.getEntity();
        if (isPlayerRef(context, entityRef)) {
            return entityRef;
        }

        return owningRef != null && owningRef.isValid() ? owningRef : entityRef;
    }

    private boolean isPlayerRef(@Nonnull InteractionContext context, Ref<EntityStore> ref) {
        return context.getCommandBuffer() != null
                && ref != null
                && ref.isValid()
                && context.getCommandBuffer().getComponent(ref, Player.getComponentType()) != null;
    }

    /**
     * Treats the context entity as the projectile and falls back to the owning entity. Returns
     * null when neither is valid, which disables both memory maps for that hit.
     */
    private Ref<EntityStore> getProjectileRef(@Nonnull InteractionContext context) {
        Ref<EntityStore> projectileRef = context.getEntity();
        if (projectileRef == null || !projectileRef.isValid()) {
            projectileRef = context.getOwningEntity();
        }

        return projectileRef != null && projectileRef.isValid() ? projectileRef : null;
    }

    private Ref<EntityStore> getTargetRef(@Nonnull InteractionContext context) {
        Ref<EntityStore> targetRef = context.getTargetEntity();
        return targetRef != null && targetRef.isValid() ? targetRef : null;
    }

    private String getProjectileKey(@Nonnull InteractionContext context) {
        Ref<EntityStore> projectileRef = getProjectileRef(context);
        if (context.getCommandBuffer() == null || projectileRef == null) {
            return null;
        }

        return getProjectileKey(projectileRef, context.getCommandBuffer().getStore().getExternalData());
    }

    /**
     * Reads the UUID through projectileRef.getStore(), so entityStore matters only for its null
     * check. Without a UUID, the ref's toString becomes the key.
     */
    private static String getProjectileKey(Ref<EntityStore> projectileRef, EntityStore entityStore) {
        if (projectileRef == null || entityStore == null) {
            return null;
        }

        UUIDComponent uuidComponent = projectileRef.getStore()
                .getComponent(projectileRef, UUIDComponent.getComponentType());
        if (uuidComponent != null && uuidComponent.getUuid() != null) {
            return uuidComponent.getUuid().toString();
        }

        return projectileRef.toString();
    }

    private String getTargetKey(@Nonnull InteractionContext context) {
        Ref<EntityStore> targetRef = getTargetRef(context);
        if (context.getCommandBuffer() == null || targetRef == null) {
            return null;
        }

        // Unlike the projectile key, the target's UUID is read through the command buffer.
        UUIDComponent uuidComponent = context.getCommandBuffer()
                .getComponent(targetRef, UUIDComponent.getComponentType());
        if (uuidComponent != null && uuidComponent.getUuid() != null) {
            return uuidComponent.getUuid().toString();
        }

        return targetRef.toString();
    }

    /**
     * Record equality over both strings makes one key match exactly one projectile on one target.
     */
    private record ProjectileTargetKey(String projectileKey, String targetKey) {
    }

    /**
     * The fields are mutable and are changed only inside the atomic compute call in firstRun.
     */
    private static final class ProjectileHitMemory {
        private int uniqueTargetHits;
        private long validUntilMs;

        private ProjectileHitMemory(int uniqueTargetHits, long validUntilMs) {
            this.uniqueTargetHits = uniqueTargetHits;
            this.validUntilMs = validUntilMs;
        }
    }
}
