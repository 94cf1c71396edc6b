/*
 * Decides what each hit of an Alt overcharged throw projectile does. A hit by the same projectile
 * on the same target within five seconds of an earlier hit counts as a duplicate: it is only
 * passed to MjolnirThrowHomingServiceAlt. For a new hit in a supported bonus world, the code
 * counts the distinct targets this projectile has hit. Only the first target gets two delayed
 * damage-only ticks and the first-hit root. Later targets, and hits where the world or projectile
 * key is unavailable, get the full root. Both hit maps are static and shared by every instance,
 * and clearProjectileMemory empties them for one projectile.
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

/**
 * Routes Alt overcharged throw hits with one-hit-per-target-per-launch and instance-specific
 * bonus damage.
 */
public final class MjolnirThrowHomingImpactOAltRoute extends SimpleInstantInteraction
{
    /**
     * Length of every hit window in milliseconds. A per-target entry and a per-projectile counter
     * both expire this long after they were last written.
     */
    private static final long HIT_MEMORY_MS = 5000L;
    /**
     * Root interaction asset IDs, looked up by name in RootInteraction's asset map each time a
     * root runs.
     */
    private static final String FULL_ROOT_ID = "Root_Mjolnir_Throw_Hit_O_Alt_Full_Internal";
    private static final String FIRST_FULL_ROOT_ID = "Root_Mjolnir_Throw_Hit_O_Alt_First_Full_Internal";
    private static final String DAMAGE_ONLY_ROOT_ID = "Root_Mjolnir_Throw_Hit_O_Alt_Damage_Only_Internal";
    /**
     * Damage config key handed to the delayed damage service for each extra tick.
     */
    private static final String DAMAGE_CONFIG_KEY = "Throw Overcharged";
    /**
     * One extra damage tick is scheduled per entry, so the first target takes two ticks, at 400 ms
     * and 800 ms.
     */
    private static final long[] EXTRA_DAMAGE_DELAY_MS = {400L, 800L};

    // Same projectile + same target should count only once for each launch.
    private static final Map<ProjectileTargetKey, Long> HIT_UNTIL_MS = new ConcurrentHashMap<>();

    // Same projectile may hit multiple targets, but only the first target gets the bonus damage.
    private static final Map<String, ProjectileHitMemory> PROJECTILE_HIT_MEMORY = new ConcurrentHashMap<>();

    /**
     * Adds no fields of its own, so it encodes exactly what the SimpleInstantInteraction codec
     * encodes.
     */
    @Nonnull
    public static final BuilderCodec<MjolnirThrowHomingImpactOAltRoute> CODEC = BuilderCodec.builder(
                    MjolnirThrowHomingImpactOAltRoute.class,
                    MjolnirThrowHomingImpactOAltRoute::new,
                    SimpleInstantInteraction.CODEC
            )
            .documentation("Routes Alt overcharged throw hits with one-hit-per-target-per-launch and instance-specific bonus damage.")
            .build();

    /**
     * Runs once per hit. The hit is always forwarded to the homing service first, and then at most
     * one root is executed.
     */
    @Override
    protected void firstRun(@Nonnull InteractionType type,
                            @Nonnull InteractionContext context,
                            @Nonnull CooldownHandler cooldownHandler)
    {
        // Both keys are UUID strings when the entity has a UUIDComponent, otherwise the ref's
        // toString. Either may be null when the command buffer or the ref is missing.
        String projectileKey = getProjectileKey(context);
        String targetKey = getTargetKey(context);
        // The same timestamp is used for the duplicate check and for both windows, so they stay
        // consistent within one hit.
        long now = System.currentTimeMillis();

        boolean duplicateHit = false;

        // Without both keys, duplicates cannot be detected, and the hit is treated as new.
        if (projectileKey != null && targetKey != null)
        {
            ProjectileTargetKey key = new ProjectileTargetKey(projectileKey, targetKey);
            Long validUntilMs = HIT_UNTIL_MS.get(key);

            // For example, a first hit at t=0 stores 5000, and a hit on the same target at t=3000
            // is a duplicate. At t=5001 the window is over, and a new 5000 ms window is written. A
            // duplicate does not extend the window.
            if (validUntilMs != null && now <= validUntilMs)
            {
                duplicateHit = true;
            }
            else
            {
                HIT_UNTIL_MS.put(key, now + HIT_MEMORY_MS);
            }
        }

        // A duplicate still reaches the homing service but runs no root and schedules no bonus.
        if (duplicateHit)
        {
            MjolnirThrowHomingServiceAlt.handleProjectileHit(context);
            return;
        }

        MjolnirThrowHomingServiceAlt.handleProjectileHit(context);

        // The bonus counting below only happens in worlds accepted by MjolnirWorldUtil.
        boolean isSupportedBonusWorld = MjolnirWorldUtil.isSupportedThrowBonusContextWorld(context);

        if (projectileKey != null && isSupportedBonusWorld)
        {
            // compute runs atomically per key on the ConcurrentHashMap, so the count and expiry
            // update together. Example: a first target at t=0 gives count 1, valid until 5000. A
            // second target at t=1200 gives count 2, valid until 6200. A hit after 6200 starts
            // again at 1.
            ProjectileHitMemory memory = PROJECTILE_HIT_MEMORY.compute(projectileKey, (ignored, existing) ->
            {
                if (existing != null && now <= existing.validUntilMs)
                {
                    existing.uniqueTargetHits++;
                    existing.validUntilMs = now + HIT_MEMORY_MS;
                    return existing;
                }

                return new ProjectileHitMemory(1, now + HIT_MEMORY_MS);
            });

            // The count only grows on non-duplicate hits, so 1 means this is the first distinct
            // target in the current window.
            boolean firstTargetInSupportedBonusWorld = memory != null && memory.uniqueTargetHits == 1;

            if (firstTargetInSupportedBonusWorld)
            {
                // First target: delayed extra damage ticks plus the first-hit root.
                scheduleExtraDamage(context, DAMAGE_CONFIG_KEY);
                // The first-hit root runs in addition to the ticks scheduled just above.
                executeRoot(context, FIRST_FULL_ROOT_ID);
                return;
            }

            // Additional target hit by the same projectile: base damage/effects only.
            executeRoot(context, FULL_ROOT_ID);
            return;
        }

        // Reached when the projectile key is null or the world is not a supported bonus world.
        executeRoot(context, FULL_ROOT_ID);
    }

    /**
     * Does nothing when no RootInteraction asset has this ID.
     */
    private void executeRoot(@Nonnull InteractionContext context, @Nonnull String rootId)
    {
        RootInteraction rootInteraction = RootInteraction.getAssetMap().getAsset(rootId);

        if (rootInteraction == null)
        {
            return;
        }

        context.execute(rootInteraction);
    }

    /**
     * Clears one-hit-per-target memory for a projectile.
     */
    static void clearProjectileMemory(Ref<EntityStore> projectileRef, EntityStore entityStore)
    {
        // Returns early when the ref or store is missing or the ref is no longer valid, because
        // the UUID-based key could not be read.
        if (projectileRef == null || !projectileRef.isValid() || entityStore == null)
        {
            return;
        }

        String projectileKey = getProjectileKey(projectileRef, entityStore);

        if (projectileKey == null)
        {
            return;
        }

        PROJECTILE_HIT_MEMORY.remove(projectileKey);
        // The per-target map is keyed by projectile and target, so it is scanned for every entry
        // of this projectile.
        HIT_UNTIL_MS.entrySet().removeIf(entry -> projectileKey.equals(entry.getKey().projectileKey));
    }

    /**
     * Schedules one DAMAGE_ONLY_ROOT_ID execution per delay in EXTRA_DAMAGE_DELAY_MS, from the
     * damage source to the hit target.
     */
    private void scheduleExtraDamage(@Nonnull InteractionContext context, @Nonnull String damageConfigKey)
    {
        Ref<EntityStore> ownerRef = getDamageSourceRef(context);
        Ref<EntityStore> targetRef = getTargetRef(context);

        // Skips all ticks when there is no command buffer or the target is missing or invalid.
        if (context.getCommandBuffer() == null || targetRef == null)
        {
            return;
        }

        // Player targets get no extra damage ticks.
        if (isPlayerRef(context, targetRef))
        {
            return;
        }

        for (long delayMs : EXTRA_DAMAGE_DELAY_MS)
        {
            MjolnirThrowDelayedDamageService.scheduleDamage(
                    context.getCommandBuffer(),
                    ownerRef,
                    targetRef,
                    DAMAGE_ONLY_ROOT_ID,
                    damageConfigKey,
                    delayMs
            );
        }
    }

    /**
     * Returns the first player among the owning entity and the context entity. If neither is a
     * player, it returns the owning entity when it is valid, and otherwise the context entity,
     * which may be null or invalid.
     */
    private Ref<EntityStore> getDamageSourceRef(@Nonnull InteractionContext context)
    {
        Ref<EntityStore> owningRef = context.getOwningEntity();

        if (isPlayerRef(context, owningRef))
        {
            return owningRef;
        }

        Ref<EntityStore> entityRef = context.getEntity();

        if (isPlayerRef(context, entityRef))
        {
            return entityRef;
        }

        return owningRef != null && owningRef.isValid() ? owningRef : entityRef;
    }

    /**
     * A ref counts as a player only if it is non-null and valid, and a Player component can be
     * read from it through the command buffer.
     */
    private boolean isPlayerRef(@Nonnull InteractionContext context, Ref<EntityStore> ref)
    {
        return context.getCommandBuffer() != null
                && ref != null
                && ref.isValid()
                && context.getCommandBuffer().getComponent(ref, Player.getComponentType()) != null;
    }

    /**
     * Uses the context entity, falling back to the owning entity when the context entity is absent
     * or invalid. Returns null when neither is valid.
     */
    private Ref<EntityStore> getProjectileRef(@Nonnull InteractionContext context)
    {
        Ref<EntityStore> projectileRef = context.getEntity();

        if (projectileRef == null || !projectileRef.isValid())
        {
            projectileRef = context.getOwningEntity();
        }

        return projectileRef != null && projectileRef.isValid() ? projectileRef : null;
    }

    private Ref<EntityStore> getTargetRef(@Nonnull InteractionContext context)
    {
        Ref<EntityStore> targetRef = context.getTargetEntity();

        return targetRef != null && targetRef.isValid() ? targetRef : null;
    }

    private String getProjectileKey(@Nonnull InteractionContext context)
    {
        Ref<EntityStore> projectileRef = getProjectileRef(context);

        if (context.getCommandBuffer() == null || projectileRef == null)
        {
            return null;
        }

        return getProjectileKey(projectileRef, context.getCommandBuffer().getStore().getExternalData());
    }

    /**
     * The store argument is only null-checked. The UUID is read through the ref's own store.
     */
    private static String getProjectileKey(Ref<EntityStore> projectileRef, EntityStore entityStore)
    {
        if (projectileRef == null || entityStore == null)
        {
            return null;
        }

        UUIDComponent uuidComponent = projectileRef.getStore().getComponent(projectileRef, UUIDComponent.getComponentType());

        if (uuidComponent != null && uuidComponent.getUuid() != null)
        {
            return uuidComponent.getUuid().toString();
        }

        // Falls back to the ref's string form, so the key is only as stable as Ref.toString.
        return projectileRef.toString();
    }

    private String getTargetKey(@Nonnull InteractionContext context)
    {
        Ref<EntityStore> targetRef = getTargetRef(context);

        if (context.getCommandBuffer() == null || targetRef == null)
        {
            return null;
        }

        // Unlike the projectile key, the target's UUID is read through the command buffer.
        UUIDComponent uuidComponent = context.getCommandBuffer().getComponent(targetRef, UUIDComponent.getComponentType());

        if (uuidComponent != null && uuidComponent.getUuid() != null)
        {
            return uuidComponent.getUuid().toString();
        }

        return targetRef.toString();
    }

    /**
     * Record equality compares both strings, so each projectile and target pair is tracked
     * separately.
     */
    private record ProjectileTargetKey(String projectileKey, String targetKey)
    {
    }

    /**
     * Mutable counter held in PROJECTILE_HIT_MEMORY and only changed inside compute.
     */
    private static final class ProjectileHitMemory
    {
        /**
         * Number of distinct targets this projectile has hit in the current window.
         */
        private int uniqueTargetHits;
        /**
         * Expiry in epoch milliseconds. It is refreshed on every counted hit.
         */
        private long validUntilMs;

        private ProjectileHitMemory(int uniqueTargetHits, long validUntilMs)
        {
            this.uniqueTargetHits = uniqueTargetHits;
            this.validUntilMs = validUntilMs;
        }
    }
}
