/*
 * Moves the casting player, and optionally every other player standing in a box around the cast
 * point, into a shared instance world, or back out of it when cast from inside that world.
 * firstRun resolves the caster and collects the targets. It then chooses a direction from the
 * current world's name: teleportTargets enters the instance and exitTargets leaves it. Both first
 * run the cleanup methods, which clear the action animation, a fixed list of effects and, outside
 * Creative, intangibility and invulnerability. Entry writes a return point into each player's
 * InstanceEntityConfig. Exit reads that point back, and when the recorded world is gone it moves
 * the player to the default world at a saved respawn point or a spawn lookup.
 */
package co.fennoro.starkymods.interactions;

import co.fennoro.starkymods.config.ConfigManager;

import com.hypixel.hytale.assetstore.map.IndexedLookupTableAssetMap;
import com.hypixel.hytale.builtin.instances.InstancesPlugin;
import com.hypixel.hytale.builtin.instances.config.InstanceEntityConfig;
import com.hypixel.hytale.builtin.instances.config.InstanceWorldConfig;
import com.hypixel.hytale.builtin.instances.config.WorldReturnPoint;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Archetype;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.math.vector.Transform;
import com.hypixel.hytale.protocol.AnimationSlot;
import com.hypixel.hytale.protocol.GameMode;
import com.hypixel.hytale.protocol.InteractionSyncData;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.protocol.WaitForDataFrom;
import com.hypixel.hytale.server.core.asset.type.entityeffect.config.EntityEffect;
import com.hypixel.hytale.server.core.asset.type.entityeffect.config.RemovalBehavior;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.entity.effect.EffectControllerComponent;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.entities.player.data.PlayerConfigData;
import com.hypixel.hytale.server.core.entity.entities.player.data.PlayerRespawnPointData;
import com.hypixel.hytale.server.core.entity.entities.player.data.PlayerWorldData;
import com.hypixel.hytale.server.core.modules.entity.EntityModule;
import com.hypixel.hytale.server.core.modules.entity.component.ActiveAnimationComponent;
import com.hypixel.hytale.server.core.modules.entity.component.Intangible;
import com.hypixel.hytale.server.core.modules.entity.component.Invulnerable;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entity.damage.DeathComponent;
import com.hypixel.hytale.server.core.modules.entity.teleport.PendingTeleport;
import com.hypixel.hytale.server.core.modules.entity.teleport.Teleport;
import com.hypixel.hytale.server.core.modules.interaction.interaction.CooldownHandler;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.RootInteraction;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.SimpleInstantInteraction;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.core.util.PositionUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import javax.annotation.Nonnull;

import org.joml.Vector3d;

/**
 * Built through CODEC, which adds no fields to those of SimpleInstantInteraction, so every tuning
 * value lives in the static constants below.
 */
public class MjolnirBifrostAreaTeleport extends SimpleInstantInteraction {

    /**
     * Root interaction run instead of the area teleport when teleporting nearby players is turned
     * off in config and the caster is outside the temple; if no asset has this ID, only the caster
     * cleanup happens.
     */
    private static final String DIRECT_ROOT_ID = "Root_Mjolnir_Bifrost_Teleport_Direct";

    /**
     * Reports the server as the side whose data this interaction waits for.
     */
    @Nonnull
    @Override
    public WaitForDataFrom getWaitForDataFrom() {
        return WaitForDataFrom.Server;
    }

    /**
     * True only for a valid ref with no DeathComponent and a Player component that is not waiting
     * for the client to be ready, whose archetype holds neither Teleport nor PendingTeleport; a
     * null archetype counts as allowed. Both move loops call this after cleanup, so a dead or
     * mid-teleport target is still cleaned but is not moved again.
     */
    private static boolean canTeleportNow(@Nonnull CommandBuffer<EntityStore> commandBuffer, Ref<EntityStore> targetRef) {
        if (targetRef == null || !targetRef.isValid()) {
            return false;
        }
        if (commandBuffer.getComponent(targetRef, DeathComponent.getComponentType()) != null) {
            return false;
        }

        Player player = commandBuffer.getComponent(targetRef, Player.getComponentType());
        if (player == null || player.isWaitingForClientReady()) {
            return false;
        }

        Archetype<EntityStore> archetype = commandBuffer.getArchetype(targetRef);
        return archetype == null
                || (!archetype.contains(Teleport.getComponentType()) && !archetype.contains(PendingTeleport.getComponentType()));
    }

    /**
     * Codec with an empty documentation string; its factory is the public no-argument constructor.
     */
    @Nonnull
    public static final BuilderCodec<MjolnirBifrostAreaTeleport> CODEC =
            BuilderCodec.builder(MjolnirBifrostAreaTeleport.class, MjolnirBifrostAreaTeleport::new, SimpleInstantInteraction.CODEC).documentation("")
                    .build();

    /**
     * Serves three purposes: the instance asset to spawn, the world name looked up to reuse a
     * running instance, and the substring that isForgottenTempleWorld matches.
     */
    private static final String INSTANCE_NAME = "Forgotten_Temple";
    /**
     * Passed as the second argument of spawnInstance, next to INSTANCE_NAME.
     */
    private static final String INSTANCE_KEY = "Forgotten_Temple";
    /**
     * Half-extents of the selection box, which is 12 wide, 12 long and 28 tall around the center;
     * the checks use strict greater-than, so a player exactly 6 blocks away on x or z still
     * counts.
     */
    private static final double HALF_WIDTH = 6.0;
    private static final double HALF_LENGTH = 6.0;
    private static final double HALF_HEIGHT = 14.0;
    private static final boolean DEBUG = false;
    /**
     * Effect asset IDs removed from every target before a move; IDs missing from the effect asset
     * map are skipped without error.
     */
    private static final String[] PRE_TELEPORT_EFFECT_IDS_TO_CLEAR = new String[]{
            "Mjolnir_Call",
            "Mjolnir_Call_Movement",
            "Mjolnir_Call_Movement_O",
            "Mjolnir_Call_Long_Sound_Alt",
            "Mjolnir_Call_Return_Slot_Lock_Alt",
            "Mjolnir_Downstrike_Fall_Damage_Resistance",
            "Mjolnir_Downstrike_Fall_Damage_Resistance_O",
            "Mjolnir_Downstrike_Jump_Sensibility",
            "Mjolnir_Downstrike_Jump_Sensibility_O",
            "Mjolnir_Glide_Fall_Damage_Resistance",
            "Mjolnir_Gliding",
            "Mjolnir_Groundslam_Guard_Invulnerability",
            "Mjolnir_Invulnerability",
            "Mjolnir_Jump_Hit_Fall_Damage_Resistance",
            "Mjolnir_Jump_Hit_Fall_Damage_Resistance_O",
            "Mjolnir_Launch_Effect",
            "Mjolnir_Launch_Effect_O",
            "Mjolnir_Launch_Fall_Damage_Resistance",
            "Mjolnir_Launch_Fall_Damage_Resistance_O",
            "Mjolnir_Launch_SetOff_Fall_Damage_Resistance",
            "Mjolnir_LightningAbility3_Sensibility",
            "Mjolnir_LightningAbility3_Sensibility_O",
            "Mjolnir_LightningStrikeAbility3",
            "Mjolnir_LightningStrikeAbility3_O",
            "Mjolnir_Overcharged_Cast_Invulnerability",
            "Mjolnir_Secondary_Throw_Damage_Resistance",
            "Mjolnir_Secondary_Throw_Damage_Resistance_O",
            "Mjolnir_Signature",
            "Mjolnir_Signature_Damage_Resistance",
            "Mjolnir_Signature_Damage_Resistance_O",
            "Mjolnir_Signature_Damage_Resistance_O2",
            "Mjolnir_Signature_OE",
            "Mjolnir_Throw_Resistance",
            "Mjolnir_Throw_Resistance_O"
    };

    /**
     * No-argument constructor used as the CODEC factory.
     */
    public MjolnirBifrostAreaTeleport() {
    }

    @Override
    protected void firstRun(@Nonnull InteractionType type, @Nonnull InteractionContext context, @Nonnull CooldownHandler cooldownHandler) {
        CommandBuffer<EntityStore> commandBuffer = context.getCommandBuffer();
        // The interacting entity is tried first, then the owning entity, so an interaction run by
        // something the player owns still resolves to that player.
        Player caster = this.resolvePlayer(commandBuffer, context);
        if (caster == null) {
            return;
        }

        Ref<EntityStore> casterRef = caster.getReference();
        if (casterRef == null || !casterRef.isValid()) {
            return;
        }

        // The transform is required on every path, including the config-disabled one, so a caster
        // without a position does nothing at all.
        TransformComponent casterTransform = commandBuffer.getComponent(casterRef, EntityModule.get().getTransformComponentType());
        if (casterTransform == null || casterTransform.getPosition() == null) {
            return;
        }

        World world = caster.getWorld();
        if (world == null) {
            return;
        }

        // With the nearby-player option off, only the caster is affected and no box scan happens.
        if (!ConfigManager.isBifrostTeleportsNearbyPlayersEnabled()) {
            if (this.isForgottenTempleWorld(world)) {
                // Inside the temple the caster alone is sent out through the same exit logic as
                // the area version.
                this.exitTargets(commandBuffer, world, List.of(casterRef));
                return;
            }

            // Cleanup runs before the direct root is looked up, so the caster loses the listed
            // effects even if that root asset is missing.
            this.cleanupTargetsBeforeTeleport(commandBuffer, world, List.of(casterRef));
            RootInteraction directRoot = RootInteraction.getAssetMap().getAsset(DIRECT_ROOT_ID);
            if (directRoot != null) {
                context.execute(directRoot);
            }
            return;
        }

        // The center prefers the attacker position carried in the interaction sync state and
        // otherwise uses the caster's current position; the spawn origin in teleportTargets still
        // uses the caster's transform.
        Vector3d center = casterTransform.getPosition();
        InteractionSyncData syncData = context.getState();
        if (syncData != null && syncData.attackerPos != null) {
            center = PositionUtil.toVector3d(syncData.attackerPos);
        }

        List<Ref<EntityStore>> targets = new ArrayList<>();
        // The caster is added without the box test, so targets is never empty here and the caster
        // is always first.
        targets.add(casterRef);

        // Scans every connected player; the store comparison below keeps only players whose entity
        // lives in the same store as this command buffer, i.e. the caster's world.
        for (PlayerRef playerRef : Universe.get().getPlayers()) {
            if (playerRef == null || !playerRef.isValid()) {
                continue;
            }

            Ref<EntityStore> targetRef = playerRef.getReference();
            // Skipping the caster's own ref keeps it from being added twice.
            if (targetRef == null || !targetRef.isValid() || targetRef.equals(casterRef)) {
                continue;
            }
            if (targetRef.getStore() != commandBuffer.getStore()) {
                continue;
            }

            Player target = this.getPlayerFromRef(commandBuffer, targetRef);
            if (target == null) {
                continue;
            }

            TransformComponent targetTransform = commandBuffer.getComponent(targetRef, EntityModule.get().getTransformComponentType());
            if (targetTransform == null || targetTransform.getPosition() == null) {
                continue;
            }

            // Box-shaped selection area around the center
            Vector3d pos = targetTransform.getPosition();
            double dx = pos.x - center.x;
            double dy = pos.y - center.y;
            double dz = pos.z - center.z;
            // Example: with center (0, 64, 0), a player at (5, 50, -6) gives dx 5, dy -14, dz -6
            // and is kept, while one at (6.1, 64, 0) fails the x test and is skipped.
            if (Math.abs(dx) > HALF_WIDTH || Math.abs(dz) > HALF_LENGTH || Math.abs(dy) > HALF_HEIGHT) {
                continue;
            }

            targets.add(targetRef);
        }

        // The name check decides the direction: inside the temple everyone leaves, anywhere else
        // everyone enters.
        if (this.isForgottenTempleWorld(world)) {
            this.exitTargets(commandBuffer, world, targets);
        } else {
            this.teleportTargets(commandBuffer, world, casterTransform, targets);
        }
    }

    /**
     * Returns how many targets were handed to a teleport call. All targets are cleaned up first,
     * even those canTeleportNow then rejects.
     */
    private int teleportTargets(
            @Nonnull CommandBuffer<EntityStore> commandBuffer,
            @Nonnull World originWorld,
            @Nonnull TransformComponent casterTransform,
            @Nonnull List<Ref<EntityStore>> targets) {
        if (targets.isEmpty()) {
            return 0;
        }

        int executedTeleports = 0;
        this.cleanupTargetsBeforeTeleport(commandBuffer, originWorld, targets);
        // A running world with the instance name is reused directly; otherwise a new instance is
        // spawned below.
        World instanceWorld = Universe.get().getWorld(INSTANCE_NAME);
        if (instanceWorld != null) {
            for (Ref<EntityStore> targetRef : targets) {
                if (!canTeleportNow(commandBuffer, targetRef)) {
                    continue;
                }
                // The same return Transform is written into the player's InstanceEntityConfig and
                // passed to the teleport call, so both agree on where the player comes back.
                Transform returnPoint = this.resolvePortalReturnPoint(commandBuffer, targetRef, originWorld);
                this.installReturnPoint(commandBuffer, targetRef, originWorld, returnPoint);
                InstancesPlugin.teleportPlayerToInstance(targetRef, commandBuffer, instanceWorld, returnPoint);
                executedTeleports++;
            }
            return executedTeleports;
        }

        // Position and rotation are copied so that later movement of the caster cannot change the
        // origin handed to the spawn.
        Transform spawnOrigin = new Transform(new Vector3d(casterTransform.getPosition()), casterTransform.getRotation().clone());
        // One future is shared by the whole loop, so a single cast spawns one instance and every
        // target waits on that same loading world.
        CompletableFuture<World> instanceFuture = InstancesPlugin.get().spawnInstance(INSTANCE_NAME, INSTANCE_KEY, originWorld, spawnOrigin);

        for (Ref<EntityStore> targetRef : targets) {
            if (!canTeleportNow(commandBuffer, targetRef)) {
                continue;
            }
            Transform returnPoint = this.resolvePortalReturnPoint(commandBuffer, targetRef, originWorld);
            this.installReturnPoint(commandBuffer, targetRef, originWorld, returnPoint);
            InstancesPlugin.teleportPlayerToLoadingInstance(targetRef, commandBuffer, instanceFuture, returnPoint);
            executedTeleports++;
        }

        return executedTeleports;
    }

    /**
     * Returns how many targets were sent out. Each target needs both a Player and a PlayerRef
     * component, because the fallback path works through PlayerRef.
     */
    private int exitTargets(
            @Nonnull CommandBuffer<EntityStore> commandBuffer,
            @Nonnull World currentWorld,
            @Nonnull List<Ref<EntityStore>> targets) {
        if (targets.isEmpty()) {
            return 0;
        }

        int executedTeleports = 0;
        this.cleanupTargetsBeforeTeleport(commandBuffer, currentWorld, targets);

        for (Ref<EntityStore> targetRef : targets) {
            if (!canTeleportNow(commandBuffer, targetRef)) {
                continue;
            }

            Player player = this.getPlayerFromRef(commandBuffer, targetRef);
            if (player == null) {
                continue;
            }
            PlayerRef playerState = commandBuffer.getComponent(targetRef, PlayerRef.getComponentType());
            if (playerState == null) {
                continue;
            }

            // The return world is looked up by the name stored in the return point; a missing
            // point or a world that has stopped leads to the fallback below.
            WorldReturnPoint returnPoint = this.resolveReturnPoint(commandBuffer, targetRef, currentWorld);
            World returnWorld = (returnPoint != null && returnPoint.getWorld() != null)
                    ? Universe.get().getWorld(returnPoint.getWorld())
                    : null;

            if (returnWorld != null && returnWorld.isAlive()) {
                // The recorded return world is alive, so leaving is handed to
                // InstancesPlugin.exitInstance.
                InstancesPlugin.exitInstance(targetRef, commandBuffer);
                executedTeleports++;
                continue;
            }

            // No usable return world: send the player to the default world instead
            World fallbackWorld = Universe.get().getDefaultWorld();
            if (fallbackWorld != null && fallbackWorld.isAlive()) {
                // Return data is cleared before the manual move, because this path bypasses
                // exitInstance.
                this.clearReturnPoint(commandBuffer, targetRef);
                // May yield null when no saved respawn exists and the spawn lookup has no answer
                // yet; movePlayerToFallbackWorld handles that case.
                Transform fallbackTransform = this.resolveFallbackTransform(player, playerState, fallbackWorld);
                this.movePlayerToFallbackWorld(currentWorld, fallbackWorld, playerState, fallbackTransform);
                executedTeleports++;
            }
        }

        return executedTeleports;
    }

    private void cleanupTargetsBeforeTeleport(
            @Nonnull CommandBuffer<EntityStore> commandBuffer,
            @Nonnull World world,
            @Nonnull List<Ref<EntityStore>> targets) {
        for (Ref<EntityStore> targetRef : targets) {
            this.cleanupTargetBeforeTeleport(commandBuffer, world, targetRef);
        }
    }

    /**
     * Picks the command buffer's store unless it is null or differs from the target's own store,
     * in which case the target's store is used. Animation and effect cleanup applies to every
     * valid target, but Creative players return early and keep Intangible and Invulnerable.
     */
    private void cleanupTargetBeforeTeleport(
            @Nonnull CommandBuffer<EntityStore> commandBuffer,
            @Nonnull World world,
            Ref<EntityStore> targetRef) {
        if (targetRef == null || !targetRef.isValid()) {
            return;
        }

        Store<EntityStore> store = commandBuffer.getStore();
        if (store == null || targetRef.getStore() != store) {
            store = targetRef.getStore();
        }
        if (store == null) {
            return;
        }

        this.clearActionAnimation(store, targetRef);
        MjolnirCallNEW.clearCallEffects(store, targetRef);
        this.clearMjolnirEffects(store, targetRef);

        Player player = this.getPlayerFromRef(commandBuffer, targetRef);
        if (player != null && player.getGameMode() == GameMode.Creative) {
            return;
        }

        // Presence is checked on the store, while removal goes through the command buffer, so the
        // components are removed when the buffer is applied rather than right away.
        if (store.getComponent(targetRef, Intangible.getComponentType()) != null) {
            commandBuffer.tryRemoveComponent(targetRef, Intangible.getComponentType());
        }
        if (store.getComponent(targetRef, Invulnerable.getComponentType()) != null) {
            commandBuffer.tryRemoveComponent(targetRef, Invulnerable.getComponentType());
        }

        EffectControllerComponent effectController = store.getComponent(targetRef, EffectControllerComponent.getComponentType());
        if (effectController != null) {
            // The effect controller keeps its own invulnerable flag, which is reset separately
            // from the Invulnerable component.
            effectController.setInvulnerable(false);
        }
    }

    /**
     * Stops whatever plays in the Action animation slot. Any RuntimeException is swallowed so that
     * a failure here cannot halt the rest of the cleanup.
     */
    private void clearActionAnimation(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> targetRef) {
        try {
            ActiveAnimationComponent animationComponent = store.getComponent(targetRef, EntityModule.get().getActiveAnimationComponentType());
            if (animationComponent != null) {
                animationComponent.setPlayingAnimation(AnimationSlot.Action, null);
            }
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * Each listed ID is resolved to its asset index, with -1 meaning no such asset. Only effects
     * currently active on the target are passed to forceRemoveEffect.
     */
    private void clearMjolnirEffects(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> targetRef) {
        EffectControllerComponent effectController =
                store.getComponent(targetRef, EffectControllerComponent.getComponentType());
        if (effectController == null) {
            return;
        }

        IndexedLookupTableAssetMap<String, EntityEffect> effectMap = EntityEffect.getAssetMap();
        if (effectMap == null) {
            return;
        }

        for (String effectId : PRE_TELEPORT_EFFECT_IDS_TO_CLEAR) {
            int effectIndex = effectMap.getIndexOrDefault(effectId, -1);
            if (effectIndex < 0) {
                continue;
            }
            if (this.hasActiveEffect(effectController, effectIndex)) {
                this.forceRemoveEffect(effectController, targetRef, store, effectIndex);
            }
        }
    }

    // Tries each removal behavior in turn until the effect is no longer active
    private void forceRemoveEffect(
            @Nonnull EffectControllerComponent effectController,
            @Nonnull Ref<EntityStore> targetRef,
            @Nonnull Store<EntityStore> store,
            int effectIndex) {
        // Order: the default removal, then COMPLETE, INFINITE and DURATION, stopping as soon as
        // the effect no longer shows as active; the result of the last attempt is not checked.
        effectController.removeEffect(targetRef, effectIndex, store);
        if (!this.hasActiveEffect(effectController, effectIndex)) {
            return;
        }

        effectController.removeEffect(targetRef, effectIndex, RemovalBehavior.COMPLETE, store);
        if (!this.hasActiveEffect(effectController, effectIndex)) {
            return;
        }

        effectController.removeEffect(targetRef, effectIndex, RemovalBehavior.INFINITE, store);
        if (!this.hasActiveEffect(effectController, effectIndex)) {
            return;
        }

        effectController.removeEffect(targetRef, effectIndex, RemovalBehavior.DURATION, store);
    }

    /**
     * Linear scan of the active index array; a null or empty array means the effect is not active.
     */
    private boolean hasActiveEffect(@Nonnull EffectControllerComponent effectController, int effectIndex) {
        int[] activeEffectIndexes = effectController.getActiveEffectIndexes();
        if (activeEffectIndexes == null || activeEffectIndexes.length == 0) {
            return false;
        }

        for (int activeEffectIndex : activeEffectIndexes) {
            if (activeEffectIndex == effectIndex) {
                return true;
            }
        }
        return false;
    }

    private Player resolvePlayer(@Nonnull CommandBuffer<EntityStore> commandBuffer, @Nonnull InteractionContext context) {
        Player player = this.getPlayerFromRef(commandBuffer, context.getEntity());
        if (player != null) {
            return player;
        }
        return this.getPlayerFromRef(commandBuffer, context.getOwningEntity());
    }

    /**
     * Returns null for a null or invalid ref as well as for an entity without a Player component.
     */
    private Player getPlayerFromRef(@Nonnull CommandBuffer<EntityStore> commandBuffer, Ref<EntityStore> ref) {
        if (ref == null || !ref.isValid()) {
            return null;
        }
        return commandBuffer.getComponent(ref, Player.getComponentType());
    }

    /**
     * Snapshot of the player's current position and rotation, copied so that later movement does
     * not change it; a default Transform is returned when the transform, position or rotation is
     * missing.
     */
    private Transform getReturnPoint(@Nonnull CommandBuffer<EntityStore> commandBuffer, @Nonnull Ref<EntityStore> playerRef) {
        TransformComponent transform = commandBuffer.getComponent(playerRef, EntityModule.get().getTransformComponentType());
        if (transform == null || transform.getPosition() == null || transform.getRotation() == null) {
            return new Transform();
        }
        return new Transform(new Vector3d(transform.getPosition()), transform.getRotation().clone());
    }

    /**
     * Outside the temple the return point is the player's current spot. Inside it, the player's
     * respawn or spawn in a live default world is preferred, with the current spot used whenever
     * that lookup fails or yields null.
     */
    private Transform resolvePortalReturnPoint(
            @Nonnull CommandBuffer<EntityStore> commandBuffer,
            @Nonnull Ref<EntityStore> playerRef,
            @Nonnull World originWorld) {
        if (!this.isForgottenTempleWorld(originWorld)) {
            return this.getReturnPoint(commandBuffer, playerRef);
        }

        Player player = this.getPlayerFromRef(commandBuffer, playerRef);
        PlayerRef playerState = commandBuffer.getComponent(playerRef, PlayerRef.getComponentType());
        World fallbackWorld = Universe.get().getDefaultWorld();
        if (player != null && playerState != null && fallbackWorld != null && fallbackWorld.isAlive()) {
            Transform fallbackTransform = this.resolveFallbackTransform(player, playerState, fallbackWorld);
            return fallbackTransform != null ? fallbackTransform : this.getReturnPoint(commandBuffer, playerRef);
        }

        return this.getReturnPoint(commandBuffer, playerRef);
    }

    /**
     * Skips silently when the return world has no config or UUID. Otherwise ensureAndGetComponent
     * creates the InstanceEntityConfig if needed, and both the return point and the override are
     * set, the override as a separate clone.
     */
    private void installReturnPoint(
            @Nonnull CommandBuffer<EntityStore> commandBuffer,
            @Nonnull Ref<EntityStore> playerRef,
            @Nonnull World originWorld,
            @Nonnull Transform returnPoint) {
        World returnWorld = this.resolveReturnWorld(originWorld);
        if (returnWorld == null || returnWorld.getWorldConfig() == null || returnWorld.getWorldConfig().getUuid() == null) {
            return;
        }

        InstanceEntityConfig config = commandBuffer.ensureAndGetComponent(playerRef, InstanceEntityConfig.getComponentType());
        WorldReturnPoint worldReturnPoint = new WorldReturnPoint(returnWorld.getWorldConfig().getUuid(), returnPoint.clone(), false, null, null);
        config.setReturnPoint(worldReturnPoint);
        config.setReturnPointOverride(worldReturnPoint.clone());
    }

    /**
     * Lookup order: the entity's override, then its plain return point, then the return point in
     * the current world's InstanceWorldConfig; null when none exists or the world has no config.
     */
    private WorldReturnPoint resolveReturnPoint(
            @Nonnull CommandBuffer<EntityStore> commandBuffer,
            @Nonnull Ref<EntityStore> playerRef,
            @Nonnull World currentWorld) {
        InstanceEntityConfig entityConfig = commandBuffer.getComponent(playerRef, InstanceEntityConfig.getComponentType());
        if (entityConfig != null) {
            WorldReturnPoint override = entityConfig.getReturnPointOverride();
            if (override != null) {
                return override;
            }

            WorldReturnPoint directReturn = entityConfig.getReturnPoint();
            if (directReturn != null) {
                return directReturn;
            }
        }

        if (currentWorld.getWorldConfig() == null) {
            return null;
        }
        InstanceWorldConfig worldConfig = InstanceWorldConfig.get(currentWorld.getWorldConfig());
        return worldConfig != null ? worldConfig.getReturnPoint() : null;
    }

    /**
     * The origin world unless it is the temple, in which case the default world is used if it is
     * alive, and the origin otherwise.
     */
    private World resolveReturnWorld(@Nonnull World originWorld) {
        if (!this.isForgottenTempleWorld(originWorld)) {
            return originWorld;
        }

        World fallbackWorld = Universe.get().getDefaultWorld();
        return fallbackWorld != null && fallbackWorld.isAlive() ? fallbackWorld : originWorld;
    }

    /**
     * Substring match, so any world whose name contains INSTANCE_NAME counts as the temple, not
     * only a world with exactly that name.
     */
    private boolean isForgottenTempleWorld(@Nonnull World world) {
        String worldName = world.getName();
        return worldName != null && worldName.contains(INSTANCE_NAME);
    }

    /**
     * A saved respawn point in the fallback world wins; otherwise MjolnirSpawns.now is asked for a
     * spawn for this player's UUID.
     */
    private Transform resolveFallbackTransform(
            @Nonnull Player player,
            @Nonnull PlayerRef playerState,
            @Nonnull World fallbackWorld) {
        Transform respawnTransform = this.resolveSavedRespawnTransform(player, playerState, fallbackWorld);
        if (respawnTransform != null) {
            return respawnTransform;
        }

        return MjolnirSpawns.now(fallbackWorld, playerState.getUuid());
    }

    /**
     * Uses only the first respawn point stored for the fallback world's name. Its rotation comes
     * from the player's current transform when present, and from a default Rotation3f otherwise.
     */
    private Transform resolveSavedRespawnTransform(
            @Nonnull Player player,
            @Nonnull PlayerRef playerState,
            @Nonnull World fallbackWorld) {
        PlayerConfigData playerConfigData = player.getPlayerConfigData();
        if (playerConfigData == null) {
            return null;
        }

        PlayerWorldData worldData = playerConfigData.getPerWorldData(fallbackWorld.getName());
        if (worldData == null) {
            return null;
        }

        PlayerRespawnPointData[] respawnPoints = worldData.getRespawnPoints();
        if (respawnPoints == null || respawnPoints.length == 0 || respawnPoints[0] == null) {
            return null;
        }

        if (respawnPoints[0].getRespawnPosition() == null) {
            return null;
        }

        Rotation3f rotation = (playerState.getTransform() != null && playerState.getTransform().getRotation() != null)
                ? playerState.getTransform().getRotation().clone()
                : new Rotation3f();
        return new Transform(new Vector3d(respawnPoints[0].getRespawnPosition()), rotation);
    }

    /**
     * With a known transform the move is queued at once. Otherwise a spawn is requested, and if it
     * is still pending the move waits for it.
     */
    private void movePlayerToFallbackWorld(
            @Nonnull World currentWorld,
            @Nonnull World fallbackWorld,
            @Nonnull PlayerRef playerState,
            Transform fallbackTransform) {
        if (fallbackTransform == null) {
            // Wait for a pending spawn lookup before moving, resuming on the current world's thread
            CompletableFuture<Transform> spawn = MjolnirSpawns.request(fallbackWorld, playerState.getUuid());
            if (spawn != null && !spawn.isDone()) {
                // The continuation runs through currentWorld::execute, so it stays on that world's
                // executor. A failed lookup passes null, which makes the queued move fall back to
                // the player's current transform.
                spawn.whenCompleteAsync(
                        (point, error) -> this.queueMoveToFallbackWorld(currentWorld, fallbackWorld, playerState, error == null ? point : null),
                        currentWorld::execute
                );
                return;
            }
            // Reached when the request is null or already finished, so the result is read
            // synchronously.
            fallbackTransform = MjolnirSpawns.now(spawn);
        }

        this.queueMoveToFallbackWorld(currentWorld, fallbackWorld, playerState, fallbackTransform);
    }

    /**
     * The destination is a clone of the fallback transform, or a clone of the player's current
     * transform when that is null. It is copied into an effectively final local so that the lambda
     * can capture it.
     */
    private void queueMoveToFallbackWorld(
            @Nonnull World currentWorld,
            @Nonnull World fallbackWorld,
            @Nonnull PlayerRef playerState,
            Transform fallbackTransform) {
        Transform destination = fallbackTransform != null ? fallbackTransform.clone() : null;
        if (destination == null && playerState.getTransform() != null) {
            destination = playerState.getTransform().clone();
        }
        Transform queuedDestination = destination;

        // The move runs later on the current world's executor and is dropped if the player became
        // invalid or the fallback world stopped in the meantime.
        currentWorld.execute(() -> {
            if (!playerState.isValid() || !fallbackWorld.isAlive()) {
                return;
            }

            if (playerState.getReference() != null) {
                // The entity is removed from its current store before the fallback world adds the
                // player, so the player is not present in two stores.
                playerState.removeFromStore();
            }

            if (queuedDestination != null) {
                // The player's own head rotation is kept when present; otherwise the destination's
                // rotation is used.
                Rotation3f headRotation = playerState.getHeadRotation() != null
                        ? playerState.getHeadRotation().clone()
                        : queuedDestination.getRotation();
                playerState.updatePosition(fallbackWorld, queuedDestination, headRotation);
            }

            fallbackWorld.addPlayer(playerState, queuedDestination, Boolean.TRUE, Boolean.FALSE);
        });
    }

    /**
     * Nulls both the return point and the override so that neither path in resolveReturnPoint
     * finds stale data; does nothing if the player has no InstanceEntityConfig.
     */
    private void clearReturnPoint(@Nonnull CommandBuffer<EntityStore> commandBuffer, @Nonnull Ref<EntityStore> playerRef) {
        InstanceEntityConfig entityConfig = commandBuffer.getComponent(playerRef, InstanceEntityConfig.getComponentType());
        if (entityConfig == null) {
            return;
        }
        entityConfig.setReturnPoint(null);
        entityConfig.setReturnPointOverride(null);
    }
}
