/*
 * Runs a timed lightning guard for each player, which repeatedly strikes the nearest eligible
 * entity around that player. arm stores a GuardState under the player's UUID in a shared
 * concurrent map. tickStore is called for each store with a frame delta and passes every state to
 * tickOne, which drops states that are finished or whose player can no longer be found. While a
 * guard lasts, each tick re-resolves the player, ends the overcharged mode on expiry, logs effect
 * changes and re-adds overcharged effects that failed to attach. Once enough time has built up,
 * pulse picks the closest target that is off cooldown, and zapTarget draws an arc, knocks the
 * target back, damages it and grants signature energy.
 */
package co.fennoro.starkymods.interactions;

import co.fennoro.starkymods.config.ConfigManager;
import co.fennoro.starkymods.util.MjolnirPlayerRefs;

import com.hypixel.hytale.assetstore.map.DefaultAssetMap;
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
import com.hypixel.hytale.server.core.modules.entitystats.asset.EntityStatType;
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
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.joml.Vector3d;

public final class MjolnirOverchargedGuardService {
    /**
     * Holds one guard per player UUID, so arming again replaces the old state and resets its
     * timers and cooldowns. The concurrent map lets arm insert entries while tickStore's removeIf
     * walks the entries, without a ConcurrentModificationException.
     */
    private static final Map<UUID, GuardState> ACTIVE = new ConcurrentHashMap<>();
    /**
     * Added to the owner's signature energy only when applyDamage reports that damage was applied.
     */
    private static final float SIGNATURE_ENERGY_GAIN_PER_ZAP = 3.0f;
    private static final String GUARD_HIT_PARTICLE = "Mjolnir_Overcharged_Guard_Impact";
    private static final String GUARD_ARC_SOUND = "SFX_Mjolnir_Lightning_Attack";
    private static final String GUARD_INVULNERABILITY_EFFECT_ID = "Mjolnir_Groundslam_Guard_Invulnerability";
    private static final String OVERCHARGED_EFFECT_ID = "Mjolnir_Overcharged_Effect";
    private static final String OVERCHARGED_VISUAL_EFFECT_ID = "Mjolnir_Overcharged_VIsual";
    private static final String OVERCHARGED_SOUND_EFFECT_ID = "Mjolnir_Overcharged_Sound";
    private static final String OVERCHARGED_STATUS_STAT_ID = "MjolnirOverchargedStatus";
    private static final String OVERCHARGED_CASTING_STAT_ID = "MjolnirOverchargedCasting";

    private static final double TARGET_HEIGHT_OFFSET = 1.0;
    private static final double OWNER_HEIGHT_OFFSET = 1.2;
    private static final double KNOCKBACK_FORCE = 6.0;
    private static final double KNOCKBACK_VERTICAL_FORCE = 1.5;
    private static final float KNOCKBACK_DURATION_SECONDS = 0.18f;
    /**
     * Tint passed to the hit particle spawned at the arc's end point.
     */
    private static final Color GUARD_LIGHTNING_COLOR = new Color((byte) 186, (byte) 247, (byte) 255);
    /**
     * Minimum gap between two strikes of one guard, whatever the target. arm also uses it as the
     * upper bound of the pulse interval.
     */
    private static final float RAY_COOLDOWN_SECONDS = 3.0f;
    /**
     * Per-target gap, checked against targetLastZapAtMs for each candidate in pulse.
     */
    private static final long SAME_TARGET_COOLDOWN_MS = 3000L;
    /**
     * Delay after arming before the core overcharged effect is first checked and re-added if
     * missing.
     */
    private static final long INITIAL_EFFECT_RETRY_DELAY_MS = 250L;
    /**
     * Delay after arming before the visual and sound effects are first checked and re-added if
     * missing.
     */
    private static final long INITIAL_VISUAL_RETRY_DELAY_MS = 2150L;

    private MjolnirOverchargedGuardService() {
    }

    /**
     * Ignores the call when the UUID or ref is null or the ref is no longer valid. Inputs are
     * clamped rather than rejected: radius is at least 0.5, duration at least 0.1 s, and the pulse
     * interval lies between 0.02 and 3 s. For example, pulseIntervalSeconds 5 becomes 3 and 0
     * becomes 0.02. A null or blank damage key falls back to a fixed config key.
     */
    public static void arm(UUID playerUuid, Ref<EntityStore> playerRef, String damageConfigKey, float radius, float durationSeconds, float pulseIntervalSeconds) {
        if (playerUuid == null || playerRef == null || !playerRef.isValid()) {
            return;
        }
        GuardState state = new GuardState();
        state.playerRef = playerRef;
        // Remembers which store the guard belongs to, so ticks from other stores leave this state
        // alone.
        state.armedStore = playerRef.getStore();
        state.damageConfigKey = (damageConfigKey != null && !damageConfigKey.isBlank())
                ? damageConfigKey
                : "Groundslam Lightnings 1, 2 and 3";
        state.radius = Math.max(0.5f, radius);
        state.radiusSq = state.radius * state.radius;
        state.durationSeconds = Math.max(0.1f, durationSeconds);
        state.pulseIntervalSeconds = Math.max(0.02f, Math.min(pulseIntervalSeconds, RAY_COOLDOWN_SECONDS));
        // The cast truncates toward zero, so a 2.5 s duration expires 2500 ms from now and the
        // minimum 0.1 s gives 100 ms.
        state.expiresAtMs = System.currentTimeMillis() + (long) (state.durationSeconds * 1000.0f);
        state.effectRetryReadyAtMs = System.currentTimeMillis() + INITIAL_EFFECT_RETRY_DELAY_MS;
        state.visualRetryReadyAtMs = System.currentTimeMillis() + INITIAL_VISUAL_RETRY_DELAY_MS;
        state.armedAtMs = System.currentTimeMillis();
        // Replaces any guard already armed for this player.
        ACTIVE.put(playerUuid, state);
    }

    /**
     * Does nothing when no guards are armed or the store has no live world. Otherwise each state
     * is ticked once and removed when tickOne returns false.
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
        ACTIVE.entrySet().removeIf(entry -> !tickOne(store, world, entry.getKey(), entry.getValue(), deltaTime));
    }

    /**
     * Returns true to keep the guard and false to drop it. The checks run in order: store
     * ownership, player resolution, expiry, mode end, effect upkeep, then the pulse timer.
     */
    private static boolean tickOne(Store<EntityStore> store, World world, UUID playerUuid, GuardState state, float deltaTime) {
        // A guard armed in another store is kept untouched here and is handled when its own store
        // ticks.
        if (state.armedStore != null && state.armedStore != store) {
            return true;
        }

        Ref<EntityStore> playerRef = state.playerRef;
        // When the stored ref is missing, invalid or belongs to another store, the player is
        // looked up again by UUID in this world. If found, the new ref and this store are adopted.
        // If not, the guard is dropped.
        if (playerRef == null || playerRef.getStore() != store || !playerRef.isValid()) {
            playerRef = world.getEntityRef(playerUuid);
            if (playerRef == null || !playerRef.isValid()) {
                return false;
            }
            state.playerRef = playerRef;
            state.armedStore = store;
        }

        // The ref must still carry a Player component. Without it the guard is dropped without
        // calling finishOvercharged.
        Player player = store.getComponent(playerRef, Player.getComponentType());
        if (player == null) {
            return false;
        }

        long nowMs = System.currentTimeMillis();
        // Expiry is the only exit that calls finishOvercharged, which marks the status stat and
        // strips the overcharged effects. The other exits remove only the guard.
        if (nowMs >= state.expiresAtMs) {
            finishOvercharged(store, playerRef);
            return false;
        }

        // If mode visuals/status were explicitly ended, stop guard immediately.
        if (isOverchargedModeEnded(store, playerRef)) {
            return false;
        }

        // Logging runs before stabilization, so effects re-added in this tick show up in the next
        // tick's diff.
        logEffectTransitions(store, playerRef, state);
        stabilizeInitialOverchargedEffects(store, playerRef, state, nowMs);

        // A player without a position keeps the guard, but the pulse timer does not advance this
        // tick.
        TransformComponent playerTransform = store.getComponent(playerRef, EntityModule.get().getTransformComponentType());
        if (playerTransform == null || playerTransform.getPosition() == null) {
            return true;
        }

        // The accumulator is reset to zero instead of being reduced by the interval, so leftover
        // time is dropped. For example, with an interval of 0.5 s and 0.3 s deltas, it goes 0.3,
        // then 0.6, then pulses and restarts at 0. pulse still enforces the 3 s strike cooldown,
        // so faster pulses only scan.
        state.accumulator += Math.max(0.0f, deltaTime);
        if (state.accumulator < state.pulseIntervalSeconds) {
            return true;
        }
        state.accumulator = 0.0f;

        // pulse receives a copy of the position, not the transform's own vector.
        pulse(store, world, playerUuid, playerRef, new Vector3d(playerTransform.getPosition()), state);
        return true;
    }

    /**
     * The first call only stores a snapshot because previous is null. Later calls print the
     * effects added (+) and removed (-) since the last tick, with milliseconds since arming. The
     * array is cloned so the stored snapshot cannot change with the controller's array.
     * Arrays.equals depends on order, so a reorder of the same effects passes the check but builds
     * an empty diff, and nothing is printed.
     */
    private static void logEffectTransitions(Store<EntityStore> store, Ref<EntityStore> playerRef, GuardState state) {
        EffectControllerComponent effectController = store.getComponent(playerRef, EffectControllerComponent.getComponentType());
        if (effectController == null) {
            return;
        }
        int[] current = effectController.getActiveEffectIndexes();
        int[] snapshot = current == null ? new int[0] : current.clone();
        int[] previous = state.lastEffectSnapshot;
        state.lastEffectSnapshot = snapshot;
        if (previous == null || Arrays.equals(previous, snapshot)) {
            return;
        }
        StringBuilder changes = new StringBuilder();
        appendEffectDiff(changes, snapshot, previous, '+');
        appendEffectDiff(changes, previous, snapshot, '-');
        if (changes.length() > 0) {
            long sinceArmMs = System.currentTimeMillis() - state.armedAtMs;
            System.out.println("[Mjolnir][OCFx] t+" + sinceArmMs + "ms" + changes);
        }
    }

    /**
     * Appends every index in included that does not appear in excluded, using a nested linear
     * search. Indexes with no asset are written as # followed by the number.
     */
    private static void appendEffectDiff(StringBuilder out, int[] included, int[] excluded, char sign) {
        for (int effectIndex : included) {
            boolean found = false;
            for (int other : excluded) {
                if (other == effectIndex) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                EntityEffect effect = EntityEffect.getAssetMap().getAsset(effectIndex);
                out.append(' ').append(sign).append(effect != null ? effect.getId() : ("#" + effectIndex));
            }
        }
    }

    /**
     * Returns true only when all of these hold: the overcharged effect id is registered, the
     * player lacks that effect, and the status stat resolves with a value of at least 1. Any
     * missing component, stat or asset gives false, which keeps the guard running.
     * finishOvercharged writes 1 to the same stat.
     */
    private static boolean isOverchargedModeEnded(Store<EntityStore> store, Ref<EntityStore> playerRef) {
        if (store == null || playerRef == null || !playerRef.isValid()) {
            return false;
        }

        EffectControllerComponent effectController = store.getComponent(playerRef, EffectControllerComponent.getComponentType());
        if (effectController == null) {
            return false;
        }

        int effectIndex = EntityEffect.getAssetMap().getIndexOrDefault(OVERCHARGED_EFFECT_ID, -1);
        if (effectIndex >= 0 && !effectController.hasEffect(effectIndex)) {
            EntityStatMap statMap = store.getComponent(playerRef, EntityStatMap.getComponentType());
            if (statMap == null) {
                return false;
            }

            int statusStatId = EntityStatType.getAssetMap().getIndexOrDefault(OVERCHARGED_STATUS_STAT_ID, -1);
            if (statusStatId < 0) {
                return false;
            }
            EntityStatValue statusValue = statMap.get(statusStatId);
            return statusValue != null && statusValue.get() >= 1.0f;
        }

        return false;
    }

    /**
     * Once the core delay has passed, the core effect is re-added on every tick until it is
     * present, and then the flag stops further checks. The visual and sound effects get the same
     * treatment after their longer delay. They are touched only while both the status and casting
     * stats resolve below 1, and both must be present before their flag is set.
     */
    private static void stabilizeInitialOverchargedEffects(
            Store<EntityStore> store,
            Ref<EntityStore> playerRef,
            GuardState state,
            long nowMs
    ) {
        if (state == null || store == null || playerRef == null || !playerRef.isValid()) {
            return;
        }

        EffectControllerComponent effectController = store.getComponent(playerRef, EffectControllerComponent.getComponentType());
        if (effectController == null) {
            return;
        }

        // Retry delayed visual/core effect attachment shortly after guard activation if needed.
        if (!state.initialEffectStabilized && nowMs >= state.effectRetryReadyAtMs) {
            state.initialEffectStabilized = ensureEffectPresent(store, playerRef, effectController, OVERCHARGED_EFFECT_ID);
        }
        if (!state.initialVisualStabilized && nowMs >= state.visualRetryReadyAtMs) {
            EntityStatMap statMap = store.getComponent(playerRef, EntityStatMap.getComponentType());
            if (statMap == null) {
                return;
            }
            // isStatBelow gives false for a stat that is unregistered or has no value, so in that
            // case the visual and sound effects are never re-added.
            if (!isStatBelow(statMap, OVERCHARGED_STATUS_STAT_ID, 1.0f) || !isStatBelow(statMap, OVERCHARGED_CASTING_STAT_ID, 1.0f)) {
                return;
            }
            boolean visualPresent = ensureEffectPresent(store, playerRef, effectController, OVERCHARGED_VISUAL_EFFECT_ID);
            boolean soundPresent = ensureEffectPresent(store, playerRef, effectController, OVERCHARGED_SOUND_EFFECT_ID);
            state.initialVisualStabilized = visualPresent && soundPresent;
        }
    }

    /**
     * Reports whether the effect is active once this call returns, adding it first if it is
     * missing. An unregistered id or a missing asset gives false.
     */
    private static boolean ensureEffectPresent(
            Store<EntityStore> store,
            Ref<EntityStore> playerRef,
            EffectControllerComponent effectController,
            String effectId
    ) {
        int effectIndex = EntityEffect.getAssetMap().getIndexOrDefault(effectId, -1);
        if (effectIndex < 0) {
            return false;
        }
        if (effectController.hasEffect(effectIndex)) {
            return true;
        }
        EntityEffect effect = EntityEffect.getAssetMap().getAsset(effectId);
        if (effect == null) {
            return false;
        }
        effectController.addEffect(playerRef, effect, store);
        // Checks again after adding, because the result is based on the controller's state and not
        // on the add call itself.
        return effectController.hasEffect(effectIndex);
    }

    private static boolean isStatBelow(EntityStatMap statMap, String statId, float thresholdExclusive) {
        int resolvedStatId = EntityStatType.getAssetMap().getIndexOrDefault(statId, -1);
        if (resolvedStatId < 0) {
            return false;
        }
        EntityStatValue statValue = statMap.get(resolvedStatId);
        return statValue != null && statValue.get() < thresholdExclusive;
    }

    /**
     * Sets the status stat to 1, which isOverchargedModeEnded reads as ended, then removes the
     * core, visual and sound effects that are active. If the player has no effect controller, only
     * the stat is set.
     */
    private static void finishOvercharged(Store<EntityStore> store, Ref<EntityStore> playerRef) {
        if (store == null || playerRef == null || !playerRef.isValid()) {
            return;
        }

        EntityStatMap statMap = store.getComponent(playerRef, EntityStatMap.getComponentType());
        if (statMap != null) {
            int statusStatId = EntityStatType.getAssetMap().getIndexOrDefault(OVERCHARGED_STATUS_STAT_ID, -1);
            if (statusStatId >= 0) {
                statMap.setStatValue(statusStatId, 1.0f);
            }
        }

        EffectControllerComponent effectController = store.getComponent(playerRef, EffectControllerComponent.getComponentType());
        if (effectController == null) {
            return;
        }
        removeEffectIfActive(store, playerRef, effectController, OVERCHARGED_EFFECT_ID);
        removeEffectIfActive(store, playerRef, effectController, OVERCHARGED_VISUAL_EFFECT_ID);
        removeEffectIfActive(store, playerRef, effectController, OVERCHARGED_SOUND_EFFECT_ID);
    }

    private static void removeEffectIfActive(Store<EntityStore> store, Ref<EntityStore> playerRef, EffectControllerComponent effectController, String effectId) {
        int effectIndex = EntityEffect.getAssetMap().getIndexOrDefault(effectId, -1);
        if (effectIndex >= 0 && effectController.hasEffect(effectIndex)) {
            effectController.removeEffect(playerRef, effectIndex, store);
        }
    }

    /**
     * Collects entities in a cylinder around the owner, then returns early if the last strike was
     * less than 3 s ago. Otherwise it strikes the closest eligible target. Distance ties keep the
     * first candidate, because the comparison is strict. The strike time and the target's UUID are
     * recorded only when a target is hit, so an empty scan does not start the cooldown. The
     * thread-local list is cleared on every exit, because other code on the same thread reuses it.
     */
    private static void pulse(Store<EntityStore> store, World world, UUID ownerUuid, Ref<EntityStore> ownerRef, Vector3d ownerPos, GuardState state) {
        SpatialResource<Ref<EntityStore>, EntityStore> spatial = store.getResource(EntityModule.get().getEntitySpatialResourceType());
        if (spatial == null || spatial.getSpatialStructure() == null) {
            return;
        }

        List<Ref<EntityStore>> refs = SpatialResource.getThreadLocalReferenceList();
        refs.clear();
        // The cylinder is only a broad search. isEligibleTarget then checks the true 3D distance
        // against radiusSq, so entities in the cylinder but farther than radius are skipped.
        spatial.getSpatialStructure().collectCylinder(ownerPos, state.radius, state.radius * 2.0, refs);

        long nowMs = System.currentTimeMillis();
        // lastRayAtMs starts at 0, so the first pulse after arming always passes this check.
        if (nowMs - state.lastRayAtMs < (long) (RAY_COOLDOWN_SECONDS * 1000.0F)) {
            refs.clear();
            return;
        }

        Ref<EntityStore> bestTargetRef = null;
        Vector3d bestTargetPos = null;
        double bestDistanceSq = Double.MAX_VALUE;
        for (Ref<EntityStore> targetRef : refs) {
            if (!isEligibleTarget(store, world, ownerUuid, ownerRef, targetRef, ownerPos, state)) {
                continue;
            }
            UUID targetUuid = getEntityUuid(store, targetRef);
            if (targetUuid == null) {
                continue;
            }
            // Skips a target struck less than SAME_TARGET_COOLDOWN_MS ago by this guard. Entities
            // without a UUIDComponent were already skipped above, so they are never struck.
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
     * A target must be valid, must not be the owner, must have a position within radius of the
     * owner, must lack Invulnerable, and must have a health stat above 0. Players must also not be
     * the owner by UUID, must not be in Creative mode, and need PvP enabled in the world config.
     * Non-players skip those player checks.
     */
    private static boolean isEligibleTarget(
            Store<EntityStore> store,
            World world,
            UUID ownerUuid,
            Ref<EntityStore> ownerRef,
            Ref<EntityStore> targetRef,
            Vector3d ownerPos,
            GuardState state
    ) {
        if (targetRef == null || !targetRef.isValid() || targetRef.equals(ownerRef)) {
            return false;
        }

        TransformComponent targetTransform = store.getComponent(targetRef, EntityModule.get().getTransformComponentType());
        if (targetTransform == null || targetTransform.getPosition() == null) {
            return false;
        }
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
        // Entities without a stat map or health stat are never targeted, so only entities that can
        // take damage are struck.
        EntityStatValue health = statMap.get(DefaultEntityStatTypes.getHealth());
        return health != null && health.get() > 0.0f;
    }

    /**
     * The arc runs from 1.2 above the owner's position to 1.0 above the target's position. Visuals
     * and knockback happen even when damage is not applied. Energy goes to state.playerRef, which
     * tickOne keeps in step with the owner ref passed in.
     */
    private static void zapTarget(
            Store<EntityStore> store,
            World world,
            Ref<EntityStore> ownerRef,
            Ref<EntityStore> targetRef,
            Vector3d ownerPos,
            GuardState state,
            Vector3d targetPos
    ) {
        Vector3d start = new Vector3d(ownerPos).add(0.0, OWNER_HEIGHT_OFFSET, 0.0);
        Vector3d end = new Vector3d(targetPos).add(0.0, TARGET_HEIGHT_OFFSET, 0.0);
        spawnLightningArc(store, world, start, end);
        applyKnockback(store, targetRef, ownerPos, targetPos);
        if (applyDamage(store, ownerRef, targetRef, state.damageConfigKey)) {
            grantSignatureEnergy(store, state.playerRef, SIGNATURE_ENERGY_GAIN_PER_ZAP);
        }
    }

    /**
     * Raw damage comes from the config entry under the guard's key, or 0 when no damage config is
     * loaded. The weather-scaled value only decides whether to proceed, returning false at 0 or
     * below, and is the amount used for direct health subtraction. For example, with a raw value
     * of 10, the damage system receives 10 and adds its own bonus, while the fallback path
     * subtracts the scaled value.
     */
    private static boolean applyDamage(Store<EntityStore> store, Ref<EntityStore> ownerRef, Ref<EntityStore> targetRef, String damageConfigKey) {
        EntityStatMap statMap = store.getComponent(targetRef, EntityStatMap.getComponentType());
        if (statMap == null) {
            return false;
        }

        double rawDamage = ConfigManager.getDamageConfig() != null
                ? ConfigManager.getDamageConfig().get(damageConfigKey)
                : 0.0;
        float damage = MjolnirWeatherDamageBonus.scaleDamage(store, ownerRef, rawDamage);
        if (damage <= 0.0f) {
            return false;
        }

        DamageCause lightning = DamageCause.getAssetMap().getAsset("Lightning");
        // Damage goes through the damage system with the owner as the source when the Lightning
        // cause exists and the owner ref is valid; that system adds the weather bonus, so it gets
        // the raw damage. Otherwise health is subtracted directly.
        if (lightning != null && ownerRef != null && ownerRef.isValid()) {
            DamageSystems.executeDamage(targetRef, store, new Damage(new Damage.EntitySource(ownerRef), lightning, (float) rawDamage));
            return true;
        }

        statMap.subtractStatValue(DefaultEntityStatTypes.getHealth(), damage);
        return true;
    }

    /**
     * Does nothing for an invalid ref, a missing stat map, or an amount of 0 or less.
     */
    private static void grantSignatureEnergy(Store<EntityStore> store, Ref<EntityStore> playerRef, float amount) {
        if (playerRef == null || !playerRef.isValid() || amount <= 0.0f) {
            return;
        }
        EntityStatMap statMap = store.getComponent(playerRef, EntityStatMap.getComponentType());
        if (statMap == null) {
            return;
        }
        statMap.addStatValue(DefaultEntityStatTypes.getSignatureEnergy(), amount);
    }

    /**
     * When no player in the world has a valid ref, nothing is drawn or played. Otherwise the bolt
     * is drawn, then a hit particle at the end point if its asset resolves, then a 3D sound there.
     * A sound index of 0, which is also the lookup default, is treated as not found.
     */
    private static void spawnLightningArc(Store<EntityStore> store, World world, Vector3d start, Vector3d end) {
        List<Ref<EntityStore>> viewers = getViewerRefs(world);
        if (viewers.isEmpty()) {
            return;
        }

        MjolnirBoltRenderer.drawBolt(store, world, start, end);

        String hitParticleId = resolveParticleSystemId(GUARD_HIT_PARTICLE);
        if (hitParticleId != null) {
            ParticleUtil.spawnParticleEffect(
                    hitParticleId,
                    end,
                    0.0f,
                    0.0f,
                    0.0f,
                    0.85f,
                    GUARD_LIGHTNING_COLOR,
                    viewers,
                    store
            );
        }

        int soundIndex = SoundEvent.getAssetMap().getIndexOrDefault(GUARD_ARC_SOUND, 0);
        if (soundIndex != 0) {
            PlaySoundEvent3D packet = new PlaySoundEvent3D(soundIndex, SoundCategory.SFX, PositionUtil.toPositionPacket(end), 0.75f, 1.1f);
            // The packet goes out only if the chunk holding the end point is loaded. floor picks
            // the correct block column for negative coordinates, for example -0.5 gives -1 where a
            // cast would give 0.
            world.getNotificationHandler().sendPacketIfChunkLoaded(packet, (int) Math.floor(end.x), (int) Math.floor(end.z));
        }
    }

    /**
     * Pushes the target horizontally away from the owner at KNOCKBACK_FORCE, with an upward speed
     * of at least 1.5 that keeps any higher current speed. For example, owner (0,0,0) and target
     * (3,0,4) give a length of 5 and a direction of (0.6, 0.8), so the velocity is (3.6, max(vy,
     * 1.5), 4.8). A target directly above or below the owner is pushed along +z. Without a
     * velocity component, nothing happens.
     */
    private static void applyKnockback(Store<EntityStore> store, Ref<EntityStore> targetRef, Vector3d ownerPos, Vector3d targetPos) {
        Velocity velocity = store.getComponent(targetRef, EntityModule.get().getVelocityComponentType());
        if (velocity == null || velocity.getVelocity() == null) {
            return;
        }

        double dx = targetPos.x - ownerPos.x;
        double dz = targetPos.z - ownerPos.z;
        double horizontalLength = Math.sqrt(dx * dx + dz * dz);
        if (horizontalLength < 1.0e-6) {
            dx = 0.0;
            dz = 1.0;
            horizontalLength = 1.0;
        }

        double normalX = dx / horizontalLength;
        double normalZ = dz / horizontalLength;

        Vector3d currentVelocity = velocity.getVelocity();
        Vector3d knockbackVelocity = new Vector3d(
                normalX * KNOCKBACK_FORCE,
                Math.max(currentVelocity.y, KNOCKBACK_VERTICAL_FORCE),
                normalZ * KNOCKBACK_FORCE
        );
        VelocityConfig velocityConfig = createKnockbackVelocityConfig();

        // The velocity is set twice: once at once through a Set instruction, and once through a
        // KnockbackComponent lasting 0.18 s from timer 0. putComponent replaces any knockback
        // already on the target.
        velocity.addInstruction(knockbackVelocity, velocityConfig, ChangeVelocityType.Set);

        KnockbackComponent knockback = new KnockbackComponent();
        knockback.setVelocity(knockbackVelocity);
        knockback.setVelocityType(ChangeVelocityType.Set);
        knockback.setVelocityConfig(velocityConfig);
        knockback.setDuration(KNOCKBACK_DURATION_SECONDS);
        knockback.setTimer(0.0f);
        store.putComponent(targetRef, KnockbackComponent.getComponentType(), knockback);
    }

    /**
     * Fills the VelocityConfig through reflection on its private fields. The setters ignore a
     * field that is not found, so any such field keeps its default value.
     */
    private static VelocityConfig createKnockbackVelocityConfig() {
        VelocityConfig config = new VelocityConfig();
        setVelocityConfigFloat(config, "airResistance", 0.99f);
        setVelocityConfigFloat(config, "airResistanceMax", 0.98f);
        setVelocityConfigFloat(config, "groundResistance", 0.94f);
        setVelocityConfigFloat(config, "groundResistanceMax", 0.3f);
        setVelocityConfigFloat(config, "threshold", 3.0f);
        setVelocityConfigStyle(config, VelocityThresholdStyle.Linear);
        return config;
    }

    /**
     * ReflectiveOperationException covers a missing field and an access failure. An
     * IllegalArgumentException from setFloat, for a field that is not a float, is not caught and
     * propagates.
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
     * Builds a new list on each call, holding the valid entity refs of the world's players and
     * skipping null entries.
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
     * Tries the id as given, then with the ".particlesystem" suffix removed if present, or added
     * if absent. For example, an id without the suffix is retried with it appended. Returns null
     * when no variant is registered or the id is null or blank.
     */
    private static String resolveParticleSystemId(String requestedId) {
        DefaultAssetMap<String, ParticleSystem> particleSystems = ParticleSystem.getAssetMap();
        if (particleSystems == null || requestedId == null || requestedId.isBlank()) {
            return null;
        }
        if (particleSystems.getAsset(requestedId) != null) {
            return requestedId;
        }

        String extension = ".particlesystem";
        if (requestedId.endsWith(extension)) {
            String stripped = requestedId.substring(0, requestedId.length() - extension.length());
            return particleSystems.getAsset(stripped) != null ? stripped : null;
        }

        String withExtension = requestedId + extension;
        return particleSystems.getAsset(withExtension) != null ? withExtension : null;
    }

    /**
     * A missing world or world config counts as PvP off, which stops players from being targeted.
     */
    private static boolean isPvpEnabled(World world) {
        if (world == null) {
            return false;
        }
        WorldConfig config = world.getWorldConfig();
        return config != null && config.isPvpEnabled();
    }

    /**
     * Returns null for an invalid ref or an entity without a UUIDComponent. pulse skips such
     * entities, so they are never struck.
     */
    private static UUID getEntityUuid(Store<EntityStore> store, Ref<EntityStore> ref) {
        if (store == null || ref == null || !ref.isValid()) {
            return null;
        }
        UUIDComponent uuidComponent = store.getComponent(ref, UUIDComponent.getComponentType());
        return uuidComponent == null ? null : uuidComponent.getUuid();
    }

    /**
     * Squared distance avoids a square root and is compared with radiusSq or with other squared
     * distances.
     */
    private static double distanceSquared(Vector3d a, Vector3d b) {
        double dx = a.x - b.x;
        double dy = a.y - b.y;
        double dz = a.z - b.z;
        return dx * dx + dy * dy + dz * dz;
    }

    /**
     * Mutable state for one armed guard. arm fills it in, and only the tick path changes it
     * afterwards. playerRef and armedStore follow the player if it is found in a new store. A
     * lastRayAtMs of 0 means no strike yet. lastEffectSnapshot stays null until the first log
     * call. targetLastZapAtMs gets one entry per distinct target struck, and entries are not
     * removed while the guard lasts.
     */
    private static final class GuardState {
        private Ref<EntityStore> playerRef;
        private Store<EntityStore> armedStore;
        private String damageConfigKey;
        private float radius;
        private double radiusSq;
        private float durationSeconds;
        private float pulseIntervalSeconds;
        private float accumulator;
        private long expiresAtMs;
        private long lastRayAtMs;
        private long effectRetryReadyAtMs;
        private long visualRetryReadyAtMs;
        private boolean initialEffectStabilized;
        private boolean initialVisualStabilized;
        private final Map<UUID, Long> targetLastZapAtMs = new ConcurrentHashMap<>();
        private long armedAtMs;
        private int[] lastEffectSnapshot;
    }
}
