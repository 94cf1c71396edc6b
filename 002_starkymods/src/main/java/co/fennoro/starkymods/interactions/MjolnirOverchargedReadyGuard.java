/*
 * Gates an overcharged Mjolnir ability behind a player readiness check when the interaction first
 * runs. firstRun finds the player through the interaction's entity or, failing that, its owning
 * entity. It then picks one of three outcomes: run the execute root interaction, run a retry root
 * interaction, or send the player a loading message. Readiness requires several things: the client
 * is ready, spawn protection is over, at least 1.5 seconds have passed since spawn, and an item is
 * held according to both the inventory helper and the interaction context.
 */
package co.fennoro.starkymods.interactions;

import co.fennoro.starkymods.util.MjolnirInventoryCompat;

import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.modules.interaction.interaction.CooldownHandler;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.RootInteraction;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.SimpleInstantInteraction;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

public class MjolnirOverchargedReadyGuard extends SimpleInstantInteraction {
   /**
    * Adds no fields of its own; decoding reuses the parent SimpleInstantInteraction codec and
    * builds instances through the no-argument constructor.
    */
   @Nonnull
   public static final BuilderCodec<MjolnirOverchargedReadyGuard> CODEC = BuilderCodec.builder(
           MjolnirOverchargedReadyGuard.class, MjolnirOverchargedReadyGuard::new, SimpleInstantInteraction.CODEC
      )
      .documentation("")
      .build();
   private static final String EXECUTE_ROOT_ID = "Root_Mjolnir_Overcharged_Ability_NoManaCondition_Execute";
   private static final String RETRY_ROOT_ID = "Root_Mjolnir_Overcharged_Ready_Guard_Retry";
   /**
    * 1500 ms converts to 1,500,000,000 ns, which is compared against the player's nanoseconds
    * since last spawn.
    */
   private static final long READY_AFTER_SPAWN_NANOS = TimeUnit.MILLISECONDS.toNanos(1500L);

   @Override
   protected void firstRun(@Nonnull InteractionType type, @Nonnull InteractionContext context, @Nonnull CooldownHandler cooldownHandler) {
      CommandBuffer<EntityStore> commandBuffer = context.getCommandBuffer();
      Player player = this.resolvePlayer(commandBuffer, context);
      // With no resolvable player there is nothing to check, so the ability runs without the
      // readiness guard.
      if (player == null) {
         this.executeRootById(context, EXECUTE_ROOT_ID);
      } else {
         Ref<EntityStore> playerRef = this.resolvePlayerEntityRef(commandBuffer, context);
         if (this.isReady(player, playerRef, context)) {
            this.executeRootById(context, EXECUTE_ROOT_ID);
         } else if (player.getWorld() != null && !MjolnirWorldUtil.isDefaultWorld(player.getWorld())) {
            this.executeRootById(context, RETRY_ROOT_ID);
         } else {
            // The PlayerRef component is looked up separately because the message is sent through
            // it, not through Player.
            PlayerRef playerRefComponent = this.resolvePlayerRef(commandBuffer, context);
            if (playerRefComponent != null) {
               playerRefComponent.sendMessage(Message.raw("The world/server is still loading. Try again in a second."));
            }
         }
      }
   }

   /**
    * Checks the entity first, then the owning entity; returns null when neither ref holds a Player
    * component.
    */
   private Player resolvePlayer(@Nonnull CommandBuffer<EntityStore> commandBuffer, @Nonnull InteractionContext context) {
      Ref<EntityStore> entityRef = context.getEntity();
      Player player = this.getPlayerFromRef(commandBuffer, entityRef);
      if (player != null) {
         return player;
      }
      Ref<EntityStore> ownerRef = context.getOwningEntity();
      return this.getPlayerFromRef(commandBuffer, ownerRef);
   }

   /**
    * Uses the same entity-then-owner order as resolvePlayer, so the returned ref is the one the
    * Player came from, or null.
    */
   private Ref<EntityStore> resolvePlayerEntityRef(@Nonnull CommandBuffer<EntityStore> commandBuffer, @Nonnull InteractionContext context) {
      Ref<EntityStore> entityRef = context.getEntity();
      if (this.getPlayerFromRef(commandBuffer, entityRef) != null) {
         return entityRef;
      }
      Ref<EntityStore> ownerRef = context.getOwningEntity();
      return this.getPlayerFromRef(commandBuffer, ownerRef) != null ? ownerRef : null;
   }

   private Player getPlayerFromRef(@Nonnull CommandBuffer<EntityStore> commandBuffer, Ref<EntityStore> ref) {
      // Null or invalidated refs yield null rather than reaching the command buffer.
      if (ref == null || !ref.isValid()) {
         return null;
      } else {
         return commandBuffer.getComponent(ref, Player.getComponentType());
      }
   }

   private PlayerRef resolvePlayerRef(@Nonnull CommandBuffer<EntityStore> commandBuffer, @Nonnull InteractionContext context) {
      PlayerRef playerRef = this.getPlayerRefFromRef(commandBuffer, context.getEntity());
      if (playerRef != null) {
         return playerRef;
      }
      return this.getPlayerRefFromRef(commandBuffer, context.getOwningEntity());
   }

   private PlayerRef getPlayerRefFromRef(@Nonnull CommandBuffer<EntityStore> commandBuffer, Ref<EntityStore> ref) {
      if (ref == null || !ref.isValid()) {
         return null;
      } else {
         return commandBuffer.getComponent(ref, PlayerRef.getComponentType());
      }
   }

   /**
    * The checks run in order and any failure returns false. For example, a player 1.2 seconds
    * after spawn (1.2e9 ns < 1.5e9 ns) is not ready even when spawn protection has ended.
    */
   private boolean isReady(@Nonnull Player player, Ref<EntityStore> playerRef, @Nonnull InteractionContext context) {
      if (player.isWaitingForClientReady()) {
         return false;
      } else if (player.hasSpawnProtection()) {
         return false;
      } else if (player.getSinceLastSpawnNanos() < READY_AFTER_SPAWN_NANOS) {
         return false;
      } else if (playerRef != null && MjolnirInventoryCompat.getItemInHand(context.getCommandBuffer(), playerRef) != null) {
         if (context.getHeldItemContainer() == null) {
            return false;
         } else {
            return context.getHeldItem() != null;
         }
      } else {
         return false;
      }
   }

   private void executeRootById(@Nonnull InteractionContext context, @Nonnull String rootId) {
      // An unknown asset id makes the call a no-op, so a missing root asset silently skips
      // execution.
      RootInteraction rootInteraction = RootInteraction.getAssetMap().getAsset(rootId);
      if (rootInteraction != null) {
         context.execute(rootInteraction);
      }
   }
}
