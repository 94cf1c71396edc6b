/*
 * Keeps a short-lived guard for each player that, while active, strikes the nearest eligible
 * entity around the player with a lightning arc, knockback and damage. arm records a GuardState in
 * the shared ACTIVE map, keyed by player UUID and replacing any earlier one. The tick system calls
 * tickStore with each store it ticks, and tickStore runs tickOne on every entry and drops those
 * that return false. tickOne revalidates the player, ends the guard at its deadline by stripping
 * the owner's invulnerability, and otherwise accumulates tick time until a pulse is due. pulse
 * picks one target through isEligibleTarget and the cooldowns, and zapTarget then draws the arc,
 * pushes the target and applies damage.
 */
package co.fennoro.starkymods.interactions;

import co.fennoro.starkymods.config.ConfigManager;
import co.fennoro.starkymods.util.MjolnirPlayerRefs;

import com.hypixel.hytale.assetstore.map.DefaultAssetMap;
import com.hypixel.hytale.assetstore.map.IndexedLookupTableAssetMap;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.spatial.SpatialResource;
import com.hypixel.hytale.protocol.ChangeVelocityType;
import com.hypixel.hytale.protocol.Color;
import com.hypixel.hytale.protocol.GameMode;
import com.hypixel.hytale.protocol.SoundCategory;
import com.hypixel.hytale.protocol.VelocityThresholdStyle;
import com.hypixel.hytale.protocol.packets.world.PlaySoundEvent3D;
import com.hypixel.hytale.server.core.asset.type.entityeffect.config.EntityEffect;
import com.hypixel.hytale.server.core.asset.type.particle.config.ParticleSystem;
import com.hypixel.hytale.server.core.asset.type.soundevent.config.SoundEvent;
import com.hypixel.hytale.server.core.entity.UUIDComponent;
import com.hypixel.hytale.server.core.entity.effect.EffectControllerComponent;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.knockback.KnockbackComponent;
import com.hypixel.hytale.server.core.modules.entity.EntityModule;
import com.hypixel.hytale.server.core.modules.entity.component.Invulnerable;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entity.damage.Damage;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageCause;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageSystems;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatMap;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatValue;
import com.hypixel.hytale.server.core.modules.entitystats.asset.DefaultEntityStatTypes;
import com.hypixel.hytale.server.core.modules.physics.component.Velocity;
import com.hypixel.hytale.server.core.modules.splitvelocity.VelocityConfig;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.ParticleUtil;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.WorldConfig;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.core.util.PositionUtil;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.joml.Vector3d;

public final class MjolnirGroundslamGuardService {
    /**
     * Shared by all stores, with one entry per player UUID. An entry stays until tickOne, run from
     * the store the guard was armed in, returns false.
     */
    private static final Map<UUID, GuardState> ACTIVE = new ConcurrentHashMap<>();
    private static final int HEALTH_STAT_ID = DefaultEntityStatTypes.getHealth();
    private static final String GUARD_HIT_PARTICLE = "Mjolnir_Groundslam_Guard_Impact";
    private static final String GUARD_ARC_SOUND = "SFX_Mjolnir_Lightning_Attack";
    private static final String GUARD_INVULNERABILITY_EFFECT_ID = "Mjolnir_Groundslam_Guard_Invulnerability";
    private static final double TARGET_HEIGHT_OFFSET = 1.0D;
    private static final double OWNER_HEIGHT_OFFSET = 1.2D;
    private static final double KNOCKBACK_FORCE = 6.0D;
    private static final double KNOCKBACK_VERTICAL_FORCE = 1.5D;
    private static final float KNOCKBACK_DURATION_SECONDS = 0.18F;
    private static final Color GUARD_LIGHTNING_COLOR = new Color((byte) -70, (byte) -9, (byte) -1);
    /**
     * The minimum gap between two strikes of one guard. It is also the upper clamp for the pulse
     * interval in arm, so a guard strikes at most ten times per second.
     */
    private static final float RAY_COOLDOWN_SECONDS = 0.1F;
    /**
     * One guard strikes a single target at most once per 1.2 s, even if that target stays the
     * nearest.
     */
    private static final long SAME_TARGET_COOLDOWN_MS = 1200L;

    private MjolnirGroundslamGuardService() {
    }

    /**
     * Starts or restarts the guard for a player. Inputs are clamped rather than rejected, and a
     * null UUID or an invalid ref returns before the put, leaving any existing guard untouched.
     */
    public static void arm(UUID playerUuid,
                           Ref<EntityStore> playerRef,
                           String damageConfigKey,
                           float radius,
                           float durationSeconds,
                           float pulseIntervalSeconds) {
        if (playerUuid == null || playerRef == null || !playerRef.isValid()) {
            return;
        }

        GuardState state = new GuardState();
        state.playerRef = playerRef;
        // Remembering the arming store lets tickOne ignore this entry while other stores tick.
        state.armedStore = playerRef.getStore();
        state.damageConfigKey = damageConfigKey == null || damageConfigKey.isBlank()
                ? "Groundslam Lightnings 1, 2 and 3"
                : damageConfigKey;
        state.radius = Math.max(0.5F, radius);
        state.radiusSq = state.radius * state.radius;
        state.durationSeconds = Math.max(0.1F, durationSeconds);
        // Clamps the pulse interval to the range 0.02 to 0.1 s, so 0.5 becomes 0.1 and 0.01
        // becomes 0.02.
        state.pulseIntervalSeconds = Math.max(0.02F, Math.min(pulseIntervalSeconds, RAY_COOLDOWN_SECONDS));
        // The deadline is wall-clock time, not a tick count. For example, a duration of 2.5 s puts
        // the deadline 2500 ms from now.
        state.expiresAtMs = System.currentTimeMillis() + (long) (state.durationSeconds * 1000.0F);
        ACTIVE.put(playerUuid, state);
    }

    /**
     * Called once per store tick. An empty ACTIVE map, or a missing or dead world, skips all work,
     * so deadlines are only checked while some store is ticking.
     */
    public static void tickStore(Store<EntityStore> store, float deltaTime) {
        if (store == null || ACTIVE.isEmpty()) {
            return;
        }

        EntityStore entityStore = store.getExternalData();
        if (entityStore == null) {
            return;
        }
        World world = entityStore.getWorld();
        if (world == null || !world.isAlive()) {
            return;
        }

        // removeIf drops each guard whose tickOne returns false, which happens when the guard has
        // expired or its player can no longer be found.
        ACTIVE.entrySet().removeIf(entry -> !tickOne(store, world, entry.getKey(), entry.getValue(), deltaTime));
    }

    /**
     * Returns true to keep the guard and false to discard it.
     */
    private static boolean tickOne(Store<EntityStore> store,
                                   World world,
                                   UUID playerUuid,
                                   GuardState state,
                                   float deltaTime) {
        // A guard armed in another store is left for that store's tick, so each guard advances
        // only once per tick of its own store.
        if (state.armedStore != null && state.armedStore != store) {
            return true;
        }

        Ref<EntityStore> playerRef = state.playerRef;
        // A stale ref is resolved again by UUID in this store's world. If the player can't be
        // found there, the guard is dropped without clearing protection.
        if (playerRef == null || playerRef.getStore() != store || !playerRef.isValid()) {
            playerRef = world.getEntityRef(playerUuid);
            if (playerRef == null || !playerRef.isValid()) {
                return false;
            }
            state.playerRef = playerRef;
            state.armedStore = store;
        }

        Player player = store.getComponent(playerRef, Player.getComponentType());
        if (player == null) {
            return false;
        }

        // Expiry is checked before the transform, so a guard still ends on time when the player
        // has no position.
        if (System.currentTimeMillis() >= state.expiresAtMs) {
            clearOwnerProtection(store, playerRef, player);
            return false;
        }

        TransformComponent playerTransform = store.getComponent(playerRef, EntityModule.get().getTransformComponentType());
        if (playerTransform == null || playerTransform.getPosition() == null) {
            // A missing position skips this tick but keeps the guard alive until its deadline.
            return true;
        }

        // Negative deltas are ignored. The remainder is discarded on reset: with a 0.1 s interval
        // and 0.06 s ticks, a pulse fires every second tick (0.12 s), not every 0.1 s.
        state.accumulator += Math.max(0.0F, deltaTime);
        if (state.accumulator < state.pulseIntervalSeconds) {
            return true;
        }
        state.accumulator = 0.0F;

        // The position is copied, so the later steps work on a snapshot taken this tick.
        pulse(store, world, playerUuid, playerRef, new Vector3d(playerTransform.getPosition()), state);
        return true;
    }

    /**
     * Strikes at most one target: the nearest eligible entity that has not been hit within
     * SAME_TARGET_COOLDOWN_MS. It strikes only if RAY_COOLDOWN_SECONDS have passed since this
     * guard's last strike.
     */
    private static void pulse(Store<EntityStore> store,
                              World world,
                              UUID ownerUuid,
                              Ref<EntityStore> ownerRef,
                              Vector3d ownerPos,
                              GuardState state) {
        SpatialResource<Ref<EntityStore>, EntityStore> spatial =
                store.getResource(EntityModule.get().getEntitySpatialResourceType());
        if (spatial == null || spatial.getSpatialStructure() == null) {
            return;
        }

        // The list is thread-local and shared, so it is cleared before the query and on each
        // return path after it.
        List<Ref<EntityStore>> refs = SpatialResource.getThreadLocalReferenceList();
        refs.clear();
        // Queries a cylinder of the guard radius around the owner, twice the radius tall.
        // isEligibleTarget then applies the spherical radius check.
        spatial.getSpatialStructure().collectCylinder(ownerPos, state.radius, state.radius * 2.0D, refs);

        long nowMs = System.currentTimeMillis();
        // The cooldown is checked after the query, so a pulse that falls inside the cooldown still
        // queries but strikes nothing. lastRayAtMs starts at 0, so the first pulse is never
        // blocked.
        if (nowMs - state.lastRayAtMs < (long) (RAY_COOLDOWN_SECONDS * 1000.0F)) {
            refs.clear();
            return;
        }

        Ref<EntityStore> bestTargetRef = null;
        Vector3d bestTargetPos = null;
        double bestDistanceSq = Double.MAX_VALUE;

        // Keeps the smallest squared distance. When two distances are equal, the entity returned
        // first wins.
        for (Ref<EntityStore> targetRef : refs) {
            if (!isEligibleTarget(store, world, ownerUuid, ownerRef, targetRef, ownerPos, state)) {
                continue;
            }

            UUID targetUuid = getEntityUuid(store, targetRef);
            if (targetUuid == null) {
                continue;
            }

            Long lastHitAtMs = state.targetLastZapAtMs.get(targetUuid);
            if (lastHitAtMs != null && nowMs - lastHitAtMs < SAME_TARGET_COOLDOWN_MS) {
                continue;
            }

            TransformComponent targetTransform = store.getComponent(targetRef, EntityModule.get().getTransformComponentType());
            if (targetTransform == null || targetTransform.getPosition() == null) {
                continue;
            }

            double distanceSq = distanceSquared(ownerPos, targetTransform.getPosition());
            if (distanceSq < bestDistanceSq) {
                bestDistanceSq = distanceSq;
                bestTargetRef = targetRef;
                bestTargetPos = new Vector3d(targetTransform.getPosition());
            }
        }

        // Only a strike starts the ray cooldown and records the target, so a pulse that finds no
        // target leaves both unchanged.
        if (bestTargetRef != null && bestTargetPos != null) {
            UUID targetUuid = getEntityUuid(store, bestTargetRef);
            zapTarget(store, world, ownerRef, bestTargetRef, ownerPos, state, bestTargetPos);
            if (targetUuid != null) {
                state.targetLastZapAtMs.put(targetUuid, nowMs);
            }
            state.lastRayAtMs = nowMs;
        }

        refs.clear();
    }

    /**
     * Rejects the owner (by ref, and for players also by UUID), anything without a position or
     * outside the radius, creative players, players while the world has PvP off, entities with
     * Invulnerable, and entities without a positive health stat. Non-player entities skip the
     * game-mode and PvP checks.
     */
    private static boolean isEligibleTarget(Store<EntityStore> store,
                                            World world,
                                            UUID ownerUuid,
                                            Ref<EntityStore> ownerRef,
                                            Ref<EntityStore> targetRef,
                                            Vector3d ownerPos,
                                            GuardState state) {
        if (targetRef == null || !targetRef.isValid()) {
            return false;
        }
        if (targetRef.equals(ownerRef)) {
            return false;
        }

        TransformComponent targetTransform = store.getComponent(targetRef, EntityModule.get().getTransformComponentType());
        if (targetTransform == null || targetTransform.getPosition() == null) {
            return false;
        }

        // Example: with radius 4, radiusSq is 16. A target 3 units out and 3 units up has a
        // squared distance of 18 and is rejected, even if the cylinder query returned it.
        if (distanceSquared(ownerPos, targetTransform.getPosition()) > state.radiusSq) {
            return false;
        }

        Player targetPlayer = store.getComponent(targetRef, Player.getComponentType());
        if (targetPlayer != null) {
            UUID targetUuid = MjolnirPlayerRefs.getUuid(targetPlayer);
            if (ownerUuid != null && ownerUuid.equals(targetUuid)) {
                return false;
            }
            if (targetPlayer.getGameMode() == GameMode.Creative) {
                return false;
            }
            if (!isPvpEnabled(world)) {
                return false;
            }
        }

        if (store.getComponent(targetRef, Invulnerable.getComponentType()) != null) {
            return false;
        }

        EntityStatMap statMap = store.getComponent(targetRef, EntityStatMap.getComponentType());
        if (statMap == null) {
            return false;
        }

        EntityStatValue health = statMap.get(HEALTH_STAT_ID);
        // An entity with no health entry, or with health at 0 or below, is not struck.
        return health != null && health.get() > 0.0F;
    }

    /**
     * The arc starts 1.2 above the owner and ends 1.0 above the target. Knockback uses the
     * positions read during the pulse, and damage is applied last.
     */
    private static void zapTarget(Store<EntityStore> store,
                                  World world,
                                  Ref<EntityStore> ownerRef,
                                  Ref<EntityStore> targetRef,
                                  Vector3d ownerPos,
                                  GuardState state,
                                  Vector3d targetPos) {
        Vector3d start = new Vector3d(ownerPos).add(0.0D, OWNER_HEIGHT_OFFSET, 0.0D);
        Vector3d end = new Vector3d(targetPos).add(0.0D, TARGET_HEIGHT_OFFSET, 0.0D);

        spawnLightningArc(store, world, start, end);
        applyKnockback(store, targetRef, ownerPos, targetPos);
        applyDamage(store, ownerRef, targetRef, state.damageConfigKey);
    }

    /**
     * Does nothing when the target has no stat map or the scaled damage is 0 or less. A missing
     * damage config counts as 0 raw damage.
     */
    private static void applyDamage(Store<EntityStore> store,
                                    Ref<EntityStore> ownerRef,
                                    Ref<EntityStore> targetRef,
                                    String damageConfigKey) {
        EntityStatMap statMap = store.getComponent(targetRef, EntityStatMap.getComponentType());
        if (statMap == null) {
            return;
        }

        double rawDamage = ConfigManager.getDamageConfig() != null
                ? ConfigManager.getDamageConfig().get(damageConfigKey)
                : 0.0D;
        // The scaled value decides whether either branch below runs, but only the direct-health
        // branch applies it.
        float damage = MjolnirWeatherDamageBonus.scaleDamage(store, ownerRef, rawDamage);
        if (damage <= 0.0F) {
            return;
        }

        DamageCause lightning = DamageCause.getAssetMap().getAsset("Lightning");
        // With the Lightning cause and a live owner, the hit goes through the damage pipeline
        // credited to the owner, which adds the weather bonus itself, so it carries the raw damage.
        // Otherwise health is reduced directly, outside that pipeline.
        if (lightning != null && ownerRef != null && ownerRef.isValid()) {
            DamageSystems.executeDamage(targetRef, store, new Damage(new Damage.EntitySource(ownerRef), lightning, (float) rawDamage));
            return;
        }

        statMap.subtractStatValue(HEALTH_STAT_ID, damage);
    }

    /**
     * The bolt, the particle and the sound are all skipped when no player in the world has a valid
     * ref. Otherwise the bolt is drawn first, then the impact particle at the target end, then the
     * sound.
     */
    private static void spawnLightningArc(Store<EntityStore> store,
                                          World world,
                                          Vector3d start,
                                          Vector3d end) {
        List<Ref<EntityStore>> viewers = getViewerRefs(world);
        if (viewers.isEmpty()) {
            return;
        }

        MjolnirBoltRenderer.drawBolt(store, world, start, end);

        // The particle ID is resolved on every strike, so a particle asset missing under both
        // spellings just leaves out the particle.
        String hitParticleId = resolveParticleSystemId(GUARD_HIT_PARTICLE);
        if (hitParticleId != null) {
            ParticleUtil.spawnParticleEffect(hitParticleId, end, 0.0F, 0.0F, 0.0F, 0.85F, GUARD_LIGHTNING_COLOR, viewers, store);
        }

        // Index 0 is treated as not found, and the sound is skipped in that case.
        int soundIndex = SoundEvent.getAssetMap().getIndexOrDefault(GUARD_ARC_SOUND, 0);
        if (soundIndex != 0) {
            PlaySoundEvent3D packet = new PlaySoundEvent3D(
                    soundIndex,
                    SoundCategory.SFX,
                    PositionUtil.toPositionPacket(end),
                    0.75F,
                    1.1F
            );
            // The packet goes through the world's notification handler, addressed to the chunk
            // column that holds the arc end by floored x and z.
            world.getNotificationHandler().sendPacketIfChunkLoaded(packet, (int) Math.floor(end.x), (int) Math.floor(end.z));
        }
    }

    /**
     * Pushes the target horizontally away from the owner at a fixed speed of 6. Example: dx 3 and
     * dz 4 give a length of 5, so the velocity is (3.6, y, 4.8).
     */
    private static void applyKnockback(Store<EntityStore> store,
                                       Ref<EntityStore> targetRef,
                                       Vector3d ownerPos,
                                       Vector3d targetPos) {
        Velocity velocity = store.getComponent(targetRef, EntityModule.get().getVelocityComponentType());
        if (velocity == null || velocity.getVelocity() == null) {
            return;
        }

        double dx = targetPos.x - ownerPos.x;
        double dz = targetPos.z - ownerPos.z;
        double horizontalLength = Math.sqrt((dx * dx) + (dz * dz));
        // A target directly above or below the owner has no horizontal direction, so it is pushed
        // along +z.
        if (horizontalLength < 1.0E-6D) {
            dx = 0.0D;
            dz = 1.0D;
            horizontalLength = 1.0D;
        }

        double normalX = dx / horizontalLength;
        double normalZ = dz / horizontalLength;

        Vector3d currentVelocity = velocity.getVelocity();
        // The vertical speed is at least 1.5, but a target already rising faster keeps its own
        // upward speed.
        Vector3d knockbackVelocity = new Vector3d(
                normalX * KNOCKBACK_FORCE,
                Math.max(currentVelocity.y, KNOCKBACK_VERTICAL_FORCE),
                normalZ * KNOCKBACK_FORCE
        );

        VelocityConfig velocityConfig = createKnockbackVelocityConfig();
        // The Set instruction replaces the target's current velocity. The same values are then put
        // on the target as a KnockbackComponent lasting 0.18 s, with its timer at 0.
        velocity.addInstruction(knockbackVelocity, velocityConfig, ChangeVelocityType.Set);

        KnockbackComponent knockback = new KnockbackComponent();
        knockback.setVelocity(knockbackVelocity);
        knockback.setVelocityType(ChangeVelocityType.Set);
        knockback.setVelocityConfig(velocityConfig);
        knockback.setDuration(KNOCKBACK_DURATION_SECONDS);
        knockback.setTimer(0.0F);
        store.putComponent(targetRef, KnockbackComponent.getComponentType(), knockback);
    }

    // VelocityConfig exposes no setters, so its fields are written reflectively.
    private static VelocityConfig createKnockbackVelocityConfig() {
        // A new config is built for every strike.
        VelocityConfig config = new VelocityConfig();
        setVelocityConfigFloat(config, "airResistance", 0.99F);
        setVelocityConfigFloat(config, "airResistanceMax", 0.98F);
        setVelocityConfigFloat(config, "groundResistance", 0.94F);
        setVelocityConfigFloat(config, "groundResistanceMax", 0.3F);
        setVelocityConfigFloat(config, "threshold", 3.0F);
        setVelocityConfigStyle(config, VelocityThresholdStyle.Linear);
        return config;
    }

    /**
     * If the field name is not found, the exception is swallowed and that field keeps its default
     * value.
     */
    private static void setVelocityConfigFloat(VelocityConfig config, String fieldName, float value) {
        try {
            Field field = VelocityConfig.class.getDeclaredField(fieldName);
            field.setAccessible(true);
            field.setFloat(config, value);
        } catch (ReflectiveOperationException ignored) {
        }
    }

    private static void setVelocityConfigStyle(VelocityConfig config, VelocityThresholdStyle style) {
        try {
            Field field = VelocityConfig.class.getDeclaredField("style");
            field.setAccessible(true);
            field.set(config, style);
        } catch (ReflectiveOperationException ignored) {
        }
    }

    /**
     * Builds a new list on each call, holding every player in the world whose ref is valid. These
     * players receive the impact particle.
     */
    private static List<Ref<EntityStore>> getViewerRefs(World world) {
        List<Ref<EntityStore>> refs = new ArrayList<>();
        Collection<PlayerRef> playerRefs = world.getPlayerRefs();
        if (playerRefs == null) {
            return refs;
        }

        for (PlayerRef playerRef : playerRefs) {
            if (playerRef == null) {
                continue;
            }
            Ref<EntityStore> ref = playerRef.getReference();
            if (ref != null && ref.isValid()) {
                refs.add(ref);
            }
        }
        return refs;
    }

    /**
     * Accepts IDs with or without the .particlesystem suffix. An exact match wins; otherwise the
     * other spelling is tried. Example: if X is missing but X.particlesystem exists,
     * X.particlesystem is returned; if neither exists, the result is null.
     */
    private static String resolveParticleSystemId(String requestedId) {
        DefaultAssetMap<String, ParticleSystem> particleSystems = ParticleSystem.getAssetMap();
        if (particleSystems == null || requestedId == null || requestedId.isBlank()) {
            return null;
        }

        if (particleSystems.getAsset(requestedId) != null) {
            return requestedId;
        }

        final String extension = ".particlesystem";
        if (requestedId.endsWith(extension)) {
            String stripped = requestedId.substring(0, requestedId.length() - extension.length());
            return particleSystems.getAsset(stripped) != null ? stripped : null;
        }

        String withExtension = requestedId + extension;
        return particleSystems.getAsset(withExtension) != null ? withExtension : null;
    }

    /**
     * A missing world or world config counts as PvP disabled, so player targets are not struck in
     * that case.
     */
    private static boolean isPvpEnabled(World world) {
        if (world == null) {
            return false;
        }
        WorldConfig config = world.getWorldConfig();
        return config != null && config.isPvpEnabled();
    }

    /**
     * Runs only at expiry. Creative players keep their Invulnerable component and the controller's
     * invulnerable flag. The guard invulnerability effect is removed in any game mode, if it is
     * active.
     */
    private static void clearOwnerProtection(Store<EntityStore> store, Ref<EntityStore> playerRef, Player player) {
        if (store == null || playerRef == null || !playerRef.isValid() || player == null) {
            return;
        }

        if (player.getGameMode() != GameMode.Creative) {
            if (store.getComponent(playerRef, Invulnerable.getComponentType()) != null) {
                store.tryRemoveComponent(playerRef, Invulnerable.getComponentType());
            }
        }

        EffectControllerComponent effectController = store.getComponent(playerRef, EffectControllerComponent.getComponentType());
        // Without an effect controller, the guard effect can't be removed either, so the method
        // stops here.
        if (effectController == null) {
            return;
        }

        if (player.getGameMode() != GameMode.Creative) {
            effectController.setInvulnerable(false);
        }

        IndexedLookupTableAssetMap<String, EntityEffect> effectMap = EntityEffect.getAssetMap();
        if (effectMap == null) {
            return;
        }

        // An unregistered effect ID gives -1, and the search is skipped.
        int effectIndex = effectMap.getIndexOrDefault(GUARD_INVULNERABILITY_EFFECT_ID, -1);
        if (effectIndex < 0) {
            return;
        }

        int[] activeEffectIndexes = effectController.getActiveEffectIndexes();
        if (activeEffectIndexes == null || activeEffectIndexes.length == 0) {
            return;
        }

        boolean hasEffect = false;
        for (int activeEffectIndex : activeEffectIndexes) {
            if (activeEffectIndex == effectIndex) {
                hasEffect = true;
                break;
            }
        }

        if (hasEffect) {
            effectController.removeEffect(playerRef, effectIndex, store);
        }
    }

    /**
     * Returns null for a missing store, an invalid ref or an entity with no UUID component. pulse
     * skips such entities.
     */
    private static UUID getEntityUuid(Store<EntityStore> store, Ref<EntityStore> ref) {
        if (store == null || ref == null || !ref.isValid()) {
            return null;
        }
        UUIDComponent uuidComponent = store.getComponent(ref, UUIDComponent.getComponentType());
        return uuidComponent == null ? null : uuidComponent.getUuid();
    }

    /**
     * Squared 3D distance, compared with radiusSq and between candidates, so no square root is
     * needed.
     */
    private static double distanceSquared(Vector3d a, Vector3d b) {
        double dx = a.x - b.x;
        double dy = a.y - b.y;
        double dz = a.z - b.z;
        return dx * dx + dy * dy + dz * dz;
    }

    /**
     * Per-guard state that arm builds and that tickOne and pulse then update.
     */
    private static final class GuardState {
        private Ref<EntityStore> playerRef;
        private Store<EntityStore> armedStore;
        private String damageConfigKey;
        private float radius;
        private double radiusSq;
        private float durationSeconds;
        private float pulseIntervalSeconds;
        /**
         * Seconds accumulated since the last pulse, reset to 0 when a pulse fires.
         */
        private float accumulator;
        private long expiresAtMs;
        /**
         * Wall-clock time of the last strike, 0 until the first one.
         */
        private long lastRayAtMs;
        /**
         * Last strike time per target UUID. Entries are never removed, so they last as long as the
         * guard and are dropped with it.
         */
        private final Map<UUID, Long> targetLastZapAtMs = new ConcurrentHashMap<>();
    }
}
