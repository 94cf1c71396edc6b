/*
 * Keeps a process-wide, time-limited record of which Mjolnir projectiles have hit enemies, keyed
 * by entity UUID. registerUniqueEnemyHit counts each projectile/target pair at most once per
 * window and marks the projectile. hasEnemyHit reports that mark and removes expired entries as it
 * reads them. The clear methods drop every entry for one projectile. The projectile is taken from
 * the context entity or else the owning entity, and only non-player entities with a projectile or
 * physics component count.
 */
package co.fennoro.starkymods.interactions;

import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.entity.UUIDComponent;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.entities.ProjectileComponent;
import com.hypixel.hytale.server.core.modules.projectile.ProjectileModule;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;

final class MjolnirThrowProjectileImpactState {
    /**
     * Each recorded hit stays in memory for 5,000 ms from the time it is stored.
     */
    private static final long HIT_MEMORY_MS = 5_000L;
    /**
     * Projectile UUID mapped to the expiry time in epoch milliseconds.
     */
    private static final Map<UUID, Long> ENEMY_HIT_UNTIL_MS = new ConcurrentHashMap<>();
    /**
     * Projectile/target pair mapped to the expiry time of that pair's counted hit.
     */
    private static final Map<ProjectileTargetKey, Long> PROJECTILE_TARGET_HIT_UNTIL_MS = new ConcurrentHashMap<>();

    private MjolnirThrowProjectileImpactState() {
    }

    /**
     * Refreshes the projectile's mark to now plus the window; it does nothing if the projectile
     * UUID cannot be resolved.
     */
    static void markEnemyHit(@Nonnull InteractionContext context) {
        UUID projectileUuid = getProjectileUuid(context);
        if (projectileUuid == null) return;

        ENEMY_HIT_UNTIL_MS.put(projectileUuid, System.currentTimeMillis() + HIT_MEMORY_MS);
    }

    /**
     * Counts a projectile hit on a target at most once per projectile/target pair within HIT_MEMORY_MS,
     * and marks the projectile as having hit an enemy.
     *
     * @return false when this projectile/target pair was already counted within the memory window;
     *         true otherwise, including when either UUID cannot be resolved.
     */
    static boolean registerUniqueEnemyHit(@Nonnull InteractionContext context) {
        UUID projectileUuid = getProjectileUuid(context);
        UUID targetUuid = getTargetUuid(context);

        // With either UUID missing there is no pair key, so every such call counts as a new hit.
        if (projectileUuid == null || targetUuid == null) {
            markEnemyHit(context);
            return true;
        }

        long now = System.currentTimeMillis();
        ProjectileTargetKey key = new ProjectileTargetKey(projectileUuid, targetUuid);
        Long validUntilMs = PROJECTILE_TARGET_HIT_UNTIL_MS.get(key);
        // Worked example: a hit at 1,000 ms stores 6,000, so a repeat at 6,000 is rejected because
        // the check uses <=, and a repeat at 6,001 counts again.
        if (validUntilMs != null && now <= validUntilMs) return false;

        // Counting a hit renews both the pair record and the projectile's enemy-hit mark with the
        // same expiry.
        PROJECTILE_TARGET_HIT_UNTIL_MS.put(key, now + HIT_MEMORY_MS);
        ENEMY_HIT_UNTIL_MS.put(projectileUuid, now + HIT_MEMORY_MS);
        return true;
    }

    /**
     * Delegates to MjolnirWorldUtil and records nothing.
     */
    static boolean isThrowBonusWorldHit(@Nonnull InteractionContext context) {
        return MjolnirWorldUtil.isSupportedThrowBonusContextWorld(context);
    }

    static boolean hasEnemyHit(@Nonnull InteractionContext context) {
        UUID projectileUuid = getProjectileUuid(context);
        if (projectileUuid == null) return false;

        Long validUntilMs = ENEMY_HIT_UNTIL_MS.get(projectileUuid);
        if (validUntilMs == null) return false;

        // Removing by key and value leaves an expiry that another thread refreshed in the
        // meantime.
        if (System.currentTimeMillis() > validUntilMs) {
            ENEMY_HIT_UNTIL_MS.remove(projectileUuid, validUntilMs);
            return false;
        }

        return true;
    }

    static void clear(@Nonnull InteractionContext context) {
        UUID projectileUuid = getProjectileUuid(context);
        clearProjectileMemory(projectileUuid);
    }

    /**
     * Variant for callers that have a store and a projectile ref but no interaction context.
     */
    static void clear(Store<EntityStore> store, Ref<EntityStore> projectileRef) {
        clearProjectileMemory(getEntityUuid(store, projectileRef));
    }

    private static void clearProjectileMemory(UUID projectileUuid) {
        if (projectileUuid == null) return;

        ENEMY_HIT_UNTIL_MS.remove(projectileUuid);
        // Scans every pair key, so the cost grows with the number of remembered pairs across all
        // projectiles.
        PROJECTILE_TARGET_HIT_UNTIL_MS.entrySet().removeIf(entry ->
                projectileUuid.equals(entry.getKey().projectileUuid)
        );
    }

    /**
     * resolveProjectileRef already returns null for a null command buffer, so calling it before
     * the null check below is harmless.
     */
    private static UUID getProjectileUuid(@Nonnull InteractionContext context) {
        CommandBuffer<EntityStore> commandBuffer = context.getCommandBuffer();
        Ref<EntityStore> projectileRef = resolveProjectileRef(commandBuffer, context);
        if (commandBuffer == null || projectileRef == null || !projectileRef.isValid()) return null;

        UUIDComponent uuidComponent = commandBuffer.getComponent(projectileRef, UUIDComponent.getComponentType());
        return uuidComponent == null ? null : uuidComponent.getUuid();
    }

    private static UUID getTargetUuid(@Nonnull InteractionContext context) {
        CommandBuffer<EntityStore> commandBuffer = context.getCommandBuffer();
        Ref<EntityStore> targetRef = context.getTargetEntity();
        if (commandBuffer == null || targetRef == null || !targetRef.isValid()) return null;

        UUIDComponent uuidComponent = commandBuffer.getComponent(targetRef, UUIDComponent.getComponentType());
        return uuidComponent == null ? null : uuidComponent.getUuid();
    }

    private static UUID getEntityUuid(Store<EntityStore> store, Ref<EntityStore> ref) {
        if (store == null || ref == null || !ref.isValid()) return null;

        UUIDComponent uuidComponent = store.getComponent(ref, UUIDComponent.getComponentType());
        return uuidComponent == null ? null : uuidComponent.getUuid();
    }

    /**
     * The context entity is checked first and the owning entity second; if neither qualifies,
     * every memory operation becomes a no-op.
     */
    private static Ref<EntityStore> resolveProjectileRef(CommandBuffer<EntityStore> commandBuffer,
                                                         InteractionContext context) {
        if (commandBuffer == null) return null;

        Ref<EntityStore> entityRef = context.getEntity();
        if (isProjectileRef(commandBuffer, entityRef)) return entityRef;

        Ref<EntityStore> owningRef = context.getOwningEntity();
        if (isProjectileRef(commandBuffer, owningRef)) return owningRef;

        return null;
    }

    private static boolean isProjectileRef(CommandBuffer<EntityStore> commandBuffer,
                                           Ref<EntityStore> ref) {
        if (commandBuffer == null || ref == null || !ref.isValid()) return false;

        // A player never counts as a projectile, even when it carries one of the components below.
        if (commandBuffer.getComponent(ref, Player.getComponentType()) != null) return false;

        // Any one of the three components is enough to treat the entity as a projectile.
        return commandBuffer.getComponent(ref, ProjectileComponent.getComponentType()) != null
                || commandBuffer.getComponent(ref, ProjectileModule.get().getProjectileComponentType()) != null
                || commandBuffer.getComponent(ref, ProjectileModule.get().getStandardPhysicsProviderComponentType()) != null;
    }

    /**
     * Record equality uses both UUIDs, so the same projectile hitting two targets gives two
     * independent entries.
     */
    private record ProjectileTargetKey(UUID projectileUuid, UUID targetUuid) {
    }
}
