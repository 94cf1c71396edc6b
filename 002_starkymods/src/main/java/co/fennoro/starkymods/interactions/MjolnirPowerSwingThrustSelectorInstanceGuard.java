/*
 * Picks which of two forward thrust root interactions follows a PowerSwing, depending on whether
 * block breaking is allowed here. firstRun finds the player, from the executing entity or else its
 * owner. shouldUseBlockBreakingSelector then applies, in order, the config switch, a world
 * blocklist, the default-world check and a 50-block horizontal spawn radius. Failing any check
 * selects the no-block root; with no player or no matching asset, nothing runs.
 */
package co.fennoro.starkymods.interactions;

import co.fennoro.starkymods.config.ConfigManager;

import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.math.vector.Transform;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.interaction.interaction.CooldownHandler;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.RootInteraction;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.SimpleInstantInteraction;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.spawn.ISpawnProvider;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;

/**
 * PowerSwing selector wrapper that enables block breaking only in the default world.
 * Other worlds still use the PowerSwing thrust selector, but with no block damage.
 */
public class MjolnirPowerSwingThrustSelectorInstanceGuard extends SimpleInstantInteraction {
   /**
    * Looked up in the RootInteraction asset map on each run; an unknown id makes the run a no-op.
    */
   private static final String FORWARD_ROOT_ID = "Root_Mjolnir_PowerSwing_Next_ThrustSelector_Forward";
   private static final String NO_BLOCK_FORWARD_ROOT_ID = "Root_Mjolnir_PowerSwing_Next_ThrustSelector_NoBlock_Forward";
   private static final double SPAWN_BLOCK_BREAK_RADIUS = 50.0D;
   /**
    * Distances are compared squared to avoid a square root: 50 becomes 2500.
    */
   private static final double SPAWN_BLOCK_BREAK_RADIUS_SQUARED = SPAWN_BLOCK_BREAK_RADIUS * SPAWN_BLOCK_BREAK_RADIUS;
   /**
    * Adds no keys of its own beyond SimpleInstantInteraction's.
    */
   @Nonnull
   public static final BuilderCodec<MjolnirPowerSwingThrustSelectorInstanceGuard> CODEC = BuilderCodec.builder(
         MjolnirPowerSwingThrustSelectorInstanceGuard.class,
         MjolnirPowerSwingThrustSelectorInstanceGuard::new,
         SimpleInstantInteraction.CODEC
      )
      .documentation("Uses full PowerSwing thrust selector only in the default world; other instances keep knockback but skip block destruction.")
      .build();

   protected void firstRun(@Nonnull InteractionType type, @Nonnull InteractionContext context, @Nonnull CooldownHandler cooldownHandler) {
      CommandBuffer<EntityStore> commandBuffer = context.getCommandBuffer();
      Ref<EntityStore> playerRef = this.resolvePlayerRef(commandBuffer, context);
      Player player = this.getPlayerFromRef(commandBuffer, playerRef);
      if (player == null) {
         return;
      }

      // Block breaking is chosen only when every check in shouldUseBlockBreakingSelector passes.
      String rootId = this.shouldUseBlockBreakingSelector(commandBuffer, playerRef, player)
         ? FORWARD_ROOT_ID
         : NO_BLOCK_FORWARD_ROOT_ID;

      RootInteraction forwardRoot = RootInteraction.getAssetMap().getAsset(rootId);
      if (forwardRoot != null) {
         context.execute(forwardRoot);
      }
   }

   /**
    * Each check can only veto, so the order changes nothing but how early the method returns.
    */
   private boolean shouldUseBlockBreakingSelector(
      @Nonnull CommandBuffer<EntityStore> commandBuffer,
      @Nullable Ref<EntityStore> playerRef,
      @Nonnull Player player
   ) {
      if (!ConfigManager.isPowerSwingBlockBreakingEnabled()) {
         return false;
      }

      if (MjolnirWorldUtil.isPowerSwingBlockBreakingBlockedWorld(player.getWorld())) {
         return false;
      }

      if (!MjolnirWorldUtil.isDefaultWorld(player.getWorld())) {
         return false;
      }

      return !this.isWithinSpawnBlockBreakProtection(commandBuffer, playerRef, player);
   }

   /**
    * Returns true only when all spawn data is present and the player is horizontally inside the
    * radius. Any missing piece counts as outside protection, which leaves breaking allowed.
    */
   private boolean isWithinSpawnBlockBreakProtection(
      @Nonnull CommandBuffer<EntityStore> commandBuffer,
      @Nullable Ref<EntityStore> playerRef,
      @Nonnull Player player
   ) {
      World world = player.getWorld();
      if (world == null || world.getWorldConfig() == null || playerRef == null || !playerRef.isValid()) {
         return false;
      }

      ISpawnProvider spawnProvider = world.getWorldConfig().getSpawnProvider();
      if (spawnProvider == null) {
         return false;
      }

      TransformComponent playerTransform = commandBuffer.getComponent(playerRef, TransformComponent.getComponentType());
      if (playerTransform == null || playerTransform.getPosition() == null) {
         return false;
      }

      PlayerRef playerState = commandBuffer.getComponent(playerRef, PlayerRef.getComponentType());
      if (playerState == null || playerState.getUuid() == null) {
         return false;
      }

      // The spawn point is requested for this player's UUID, so it can differ per player.
      Transform spawnTransform = MjolnirSpawns.now(spawnProvider.getSpawnPointAsync(world, playerState.getUuid()));
      if (spawnTransform == null || spawnTransform.getPosition() == null) {
         return false;
      }

      // Height is ignored. Example: dx 30 and dz 40 give 2500, which is not below 2500, so a
      // player exactly 50 blocks away may break blocks.
      return MjolnirPowerSwingThrustSelectorInstanceGuard.horizontalDistanceSquared(
         playerTransform.getPosition(),
         spawnTransform.getPosition()
      ) < SPAWN_BLOCK_BREAK_RADIUS_SQUARED;
   }

   /**
    * Returns the first of the entity ref and the owning ref that carries a Player component, or
    * null when neither does.
    */
   @Nullable
   private Ref<EntityStore> resolvePlayerRef(@Nonnull CommandBuffer<EntityStore> commandBuffer, @Nonnull InteractionContext context) {
      Ref<EntityStore> entityRef = context.getEntity();
      if (this.getPlayerFromRef(commandBuffer, entityRef) != null) {
         return entityRef;
      }

      Ref<EntityStore> owningRef = context.getOwningEntity();
      if (this.getPlayerFromRef(commandBuffer, owningRef) != null) {
         return owningRef;
      }

      return null;
   }

   @Nullable
   private Player getPlayerFromRef(@Nonnull CommandBuffer<EntityStore> commandBuffer, Ref<EntityStore> ref) {
      if (ref == null || !ref.isValid()) {
         return null;
      }

      return commandBuffer.getComponent(ref, Player.getComponentType());
   }

   /**
    * Uses only the x and z axes, so height differences never affect the spawn check.
    */
   private static double horizontalDistanceSquared(@Nonnull Vector3d a, @Nonnull Vector3d b) {
      double dx = a.x - b.x;
      double dz = a.z - b.z;
      return dx * dx + dz * dz;
   }
}
