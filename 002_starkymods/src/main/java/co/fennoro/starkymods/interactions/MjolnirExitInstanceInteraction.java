/*
 * Takes a player out of an instance, choosing between the built-in exit and a manual transfer to
 * the default world. The first run resolves the player and their PlayerRef, finds a return point
 * (entity override, then entity return point, then the instance world's config), and uses
 * InstancesPlugin.exitInstance when that return world is still alive. Otherwise it clears the
 * entity's return points, picks a destination in the default world (saved respawn point, then
 * MjolnirSpawns), and queues the move on the current world's executor, waiting for an asynchronous
 * spawn lookup first when needed.
 */
package co.fennoro.starkymods.interactions;

import com.hypixel.hytale.builtin.instances.InstancesPlugin;
import com.hypixel.hytale.builtin.instances.config.InstanceEntityConfig;
import com.hypixel.hytale.builtin.instances.config.InstanceWorldConfig;
import com.hypixel.hytale.builtin.instances.config.WorldReturnPoint;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.math.vector.Transform;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.entities.player.data.PlayerConfigData;
import com.hypixel.hytale.server.core.entity.entities.player.data.PlayerRespawnPointData;
import com.hypixel.hytale.server.core.entity.entities.player.data.PlayerWorldData;
import com.hypixel.hytale.server.core.modules.interaction.interaction.CooldownHandler;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.SimpleInstantInteraction;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.concurrent.CompletableFuture;

import javax.annotation.Nonnull;

import org.joml.Vector3d;

public class MjolnirExitInstanceInteraction extends SimpleInstantInteraction {

    @Nonnull
    public static final BuilderCodec<MjolnirExitInstanceInteraction> CODEC =
        BuilderCodec.builder(
                MjolnirExitInstanceInteraction.class,
                MjolnirExitInstanceInteraction::new,
                SimpleInstantInteraction.CODEC
            )
            .documentation("Exit instance with fallback to saved respawn/default world spawn when the return world no longer exists.")
            .build();

    @Override
    protected void firstRun(
        @Nonnull InteractionType type,
        @Nonnull InteractionContext context,
        @Nonnull CooldownHandler cooldownHandler
    ) {
        // With no command buffer no components can be read, so the interaction ends silently.
        CommandBuffer<EntityStore> commandBuffer = context.getCommandBuffer();
        if (commandBuffer == null) {
            return;
        }

        // The player is taken from the interacting entity first and, failing that, from the owning
        // entity; a player with no world cannot be moved.
        Player player = resolvePlayer(commandBuffer, context);
        if (player == null || player.getWorld() == null) {
            return;
        }

        Ref<EntityStore> playerRef = player.getReference();
        if (playerRef == null || !playerRef.isValid()) {
            return;
        }

        PlayerRef playerState = commandBuffer.getComponent(playerRef, PlayerRef.getComponentType());
        if (playerState == null) {
            return;
        }

        // The return world is resolved by name through Universe; a null return point or a missing
        // world name both lead to the fallback path.
        WorldReturnPoint returnPoint = resolveReturnPoint(commandBuffer, playerRef, player.getWorld());
        World returnWorld = returnPoint == null || returnPoint.getWorld() == null
            ? null
            : Universe.get().getWorld(returnPoint.getWorld());

        // Only a living return world is handed to the built-in exit; a world that is registered
        // but not alive is treated like a missing one.
        if (returnWorld != null && returnWorld.isAlive()) {
            InstancesPlugin.exitInstance(playerRef, commandBuffer);
            return;
        }

        // If the default world is also unavailable the player stays where they are and nothing is
        // changed, including the return points.
        World fallbackWorld = Universe.get().getDefaultWorld();
        if (fallbackWorld == null || !fallbackWorld.isAlive()) {
            return;
        }

        // Clearing both entity return points before moving means a later exit no longer finds this
        // entity-level return point; a return point from the instance world config is not touched.
        clearReturnPoint(commandBuffer, playerRef);
        // May be null when there is no saved respawn point and MjolnirSpawns.now gives nothing;
        // movePlayerToFallbackWorld handles that case.
        Transform fallbackTransform = resolveFallbackTransform(player, playerState, fallbackWorld);
        movePlayerToFallbackWorld(player.getWorld(), fallbackWorld, playerState, fallbackTransform);
    }

    private Player resolvePlayer(@Nonnull CommandBuffer<EntityStore> commandBuffer, @Nonnull InteractionContext context) {
        Player player = getPlayerFromRef(commandBuffer, context.getEntity());
        if (player != null) {
            return player;
        }

        return getPlayerFromRef(commandBuffer, context.getOwningEntity());
    }

    private Player getPlayerFromRef(@Nonnull CommandBuffer<EntityStore> commandBuffer, Ref<EntityStore> ref) {
        if (ref == null || !ref.isValid()) {
            return null;
        }

        return commandBuffer.getComponent(ref, Player.getComponentType());
    }

    /**
     * Priority order: the entity's override, then its plain return point, then the return point in
     * the current world's instance config; the first non-null one wins.
     */
    private WorldReturnPoint resolveReturnPoint(
        @Nonnull CommandBuffer<EntityStore> commandBuffer,
        @Nonnull Ref<EntityStore> playerRef,
        @Nonnull World currentWorld
    ) {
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

        // A world without a config cannot carry an instance return point, so null is returned
        // before InstanceWorldConfig.get is called.
        if (currentWorld.getWorldConfig() == null) {
            return null;
        }

        InstanceWorldConfig worldConfig = InstanceWorldConfig.get(currentWorld.getWorldConfig());
        return worldConfig == null ? null : worldConfig.getReturnPoint();
    }

    /**
     * The saved respawn point for the fallback world is tried first; only without one is
     * MjolnirSpawns.now asked for a spawn transform for this player's UUID.
     */
    private Transform resolveFallbackTransform(
        @Nonnull Player player,
        @Nonnull PlayerRef playerState,
        @Nonnull World fallbackWorld
    ) {
        Transform respawnTransform = resolveSavedRespawnTransform(player, playerState, fallbackWorld);
        if (respawnTransform != null) {
            return respawnTransform;
        }

        return MjolnirSpawns.now(fallbackWorld, playerState.getUuid());
    }

    private Transform resolveSavedRespawnTransform(
        @Nonnull Player player,
        @Nonnull PlayerRef playerState,
        @Nonnull World fallbackWorld
    ) {
        PlayerConfigData playerConfigData = player.getPlayerConfigData();
        if (playerConfigData == null) {
            return null;
        }

        // Per-world data is looked up by the fallback world's name, so respawn points saved for
        // other worlds are ignored.
        PlayerWorldData worldData = playerConfigData.getPerWorldData(fallbackWorld.getName());
        if (worldData == null) {
            return null;
        }

        PlayerRespawnPointData[] respawnPoints = worldData.getRespawnPoints();
        // Only the first respawn point is used, and it must exist and carry a position; an empty
        // array or a null first entry falls back to spawn.
        if (respawnPoints == null || respawnPoints.length == 0 || respawnPoints[0] == null || respawnPoints[0].getRespawnPosition() == null) {
            return null;
        }

        // The position comes from the respawn point, but the facing is a copy of the player's
        // current rotation, or a default Rotation3f when none is known.
        Rotation3f rotation = playerState.getTransform() == null || playerState.getTransform().getRotation() == null
            ? new Rotation3f()
            : playerState.getTransform().getRotation().clone();

        return new Transform(new Vector3d(respawnPoints[0].getRespawnPosition()), rotation);
    }

    private void movePlayerToFallbackWorld(
        @Nonnull World currentWorld,
        @Nonnull World fallbackWorld,
        @Nonnull PlayerRef playerState,
        Transform fallbackTransform
    ) {
        // A null transform triggers a spawn request; a done or null future is read at once through
        // MjolnirSpawns.now, otherwise the move waits for completion.
        if (fallbackTransform == null) {
            CompletableFuture<Transform> spawn = MjolnirSpawns.request(fallbackWorld, playerState.getUuid());
            if (spawn == null || spawn.isDone()) {
                fallbackTransform = MjolnirSpawns.now(spawn);
            } else {
                // Completion is handed back to the current world's executor; a failed future
                // passes null, so the move then falls back to the player's current transform.
                spawn.whenCompleteAsync((point, error) -> queueMoveToFallbackWorld(
                    currentWorld,
                    fallbackWorld,
                    playerState,
                    error == null ? point : null
                ), currentWorld::execute);
                return;
            }
        }

        queueMoveToFallbackWorld(currentWorld, fallbackWorld, playerState, fallbackTransform);
    }

    private void queueMoveToFallbackWorld(
        @Nonnull World currentWorld,
        @Nonnull World fallbackWorld,
        @Nonnull PlayerRef playerState,
        Transform fallbackTransform
    ) {
        // The destination is cloned so later changes to the source transform do not alter the
        // queued move; without any transform the player's own transform is used.
        Transform destination = fallbackTransform == null ? null : fallbackTransform.clone();
        if (destination == null && playerState.getTransform() != null) {
            destination = playerState.getTransform().clone();
        }

        // The lambda needs an effectively final variable, so the possibly reassigned destination
        // is copied here.
        Transform queuedDestination = destination;
        currentWorld.execute(() -> {
            // Checked again on the world thread because the player may have left or the fallback
            // world may have stopped between queueing and running.
            if (!playerState.isValid() || !fallbackWorld.isAlive()) {
                return;
            }

            // The player is removed from the current store before being added to the fallback
            // world, so the entity is not kept in both worlds.
            if (playerState.getReference() != null) {
                playerState.removeFromStore();
            }

            // Head rotation keeps the player's current head facing when known, otherwise it takes
            // the destination's rotation.
            if (queuedDestination != null) {
                Rotation3f headRotation = playerState.getHeadRotation() == null
                    ? queuedDestination.getRotation()
                    : playerState.getHeadRotation().clone();
                playerState.updatePosition(fallbackWorld, queuedDestination, headRotation);
            }

            fallbackWorld.addPlayer(playerState, queuedDestination, Boolean.TRUE, Boolean.FALSE);
        });
    }

    /**
     * Only the entity-level return points are reset; a missing InstanceEntityConfig leaves nothing
     * to clear.
     */
    private void clearReturnPoint(
        @Nonnull CommandBuffer<EntityStore> commandBuffer,
        @Nonnull Ref<EntityStore> playerRef
    ) {
        InstanceEntityConfig entityConfig = commandBuffer.getComponent(playerRef, InstanceEntityConfig.getComponentType());
        if (entityConfig == null) {
            return;
        }

        entityConfig.setReturnPoint(null);
        entityConfig.setReturnPointOverride(null);
    }
}
