/*
 * Server-side instant interaction that hands off to one of two internal root interactions,
 * choosing the overcharged one from a player stat. It fails the interaction when no player or root
 * asset can be found. The player UUID comes from the shared chain-state helper. The stat map is
 * looked up on the owning entity, then on the context entity, then by scanning player chunks for
 * that UUID. A failure is written to every state object the context exposes.
 */
package co.fennoro.starkymods.interactions;

import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.InteractionState;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.protocol.WaitForDataFrom;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatMap;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatValue;
import com.hypixel.hytale.server.core.modules.entitystats.asset.EntityStatType;
import com.hypixel.hytale.server.core.modules.interaction.interaction.CooldownHandler;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.RootInteraction;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.SimpleInstantInteraction;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiConsumer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class MjolnirJumpHitOscCooldownGuard extends SimpleInstantInteraction {
   /**
    * Ids looked up in RootInteraction's asset map; they must match the loaded root assets exactly,
    * or firstRun fails.
    */
   private static final String NORMAL_ROOT_ID = "Root_Mjolnir_Jump_Hit_Internal";
   private static final String OVERCHARGED_ROOT_ID = "Root_Mjolnir_Jump_Hit_O_Internal";
   @Nonnull
   public static final BuilderCodec<MjolnirJumpHitOscCooldownGuard> CODEC = BuilderCodec.builder(
         MjolnirJumpHitOscCooldownGuard.class, MjolnirJumpHitOscCooldownGuard::new, SimpleInstantInteraction.CODEC
      )
      .documentation("Server-side cooldown guard for Mjolnir_Jump_Hit_OSC.")
      .build();

   /**
    * The outcome is decided on the server, which fits the empty client-side simulation below.
    */
   @Nonnull
   public WaitForDataFrom getWaitForDataFrom() {
      return WaitForDataFrom.Server;
   }

   /**
    * A context with no resolvable player fails before any root is looked up. Otherwise the chosen
    * root runs inside this same context, or the interaction fails if that asset id is not loaded.
    */
   protected void firstRun(@Nonnull InteractionType type, @Nonnull InteractionContext context, @Nonnull CooldownHandler cooldownHandler) {
      UUID playerUuid = this.resolvePlayerUuid(context);
      if (playerUuid == null) {
         this.markFailed(context);
      } else {
         String rootId = this.resolveRootId(context);
         RootInteraction rootInteraction = RootInteraction.getAssetMap().getAsset(rootId);
         if (rootInteraction != null) {
            context.execute(rootInteraction);
         } else {
            this.markFailed(context);
         }
      }
   }

   /**
    * Does nothing, so which root runs comes only from the server-side firstRun.
    */
   protected void simulateFirstRun(@Nonnull InteractionType type, @Nonnull InteractionContext context, @Nonnull CooldownHandler cooldownHandler) {
   }

   @Nullable
   private UUID resolvePlayerUuid(@Nonnull InteractionContext context) {
      return MjolnirJumpHitOscChainState.resolvePlayerUuid(context);
   }

   /**
    * Falls back to the normal root when the stat type is not registered, there is no command
    * buffer, or no stat map is found. With the stat present, a current value of 0.5 picks the
    * overcharged root. A value of 1.0 or more, or a missing value, picks the normal root.
    */
   @Nonnull
   private String resolveRootId(@Nonnull InteractionContext context) {
      int overchargedStatId = EntityStatType.getAssetMap().getIndexOrDefault("MjolnirOverchargedStatus", -1);
      if (overchargedStatId != -1 && context.getCommandBuffer() != null) {
         EntityStatMap statMap = this.resolvePlayerStatMap(context);
         if (statMap == null) {
            return NORMAL_ROOT_ID;
         } else {
            EntityStatValue value = statMap.get(overchargedStatId);
            return value != null && value.get() < 1.0F ? OVERCHARGED_ROOT_ID : NORMAL_ROOT_ID;
         }
      } else {
         return NORMAL_ROOT_ID;
      }
   }

   @Nullable
   private EntityStatMap resolvePlayerStatMap(@Nonnull InteractionContext context) {
      CommandBuffer<EntityStore> commandBuffer = context.getCommandBuffer();
      if (commandBuffer == null) {
         return null;
      } else {
         // The owning entity is checked before the context entity, the same order the UUID lookup
         // uses.
         EntityStatMap statMap = this.tryGetStatMap(commandBuffer, context.getOwningEntity());
         if (statMap != null) {
            return statMap;
         } else {
            statMap = this.tryGetStatMap(commandBuffer, context.getEntity());
            if (statMap != null) {
               return statMap;
            } else {
               UUID playerUuid = this.resolvePlayerUuid(context);
               if (playerUuid == null) {
                  return null;
               } else {
                  // Fall back to scanning all player chunks for the matching UUID
                  AtomicReference<EntityStatMap> resolved = new AtomicReference<>();
                  // Skips all work once a match is stored. The inner return only leaves the
                  // current chunk, and the resolved.get() check stops the later chunks.
                  BiConsumer<ArchetypeChunk<EntityStore>, CommandBuffer<EntityStore>> chunkConsumer = (chunk, chunkCommandBuffer) -> {
                     if (resolved.get() == null) {
                        for (int index = 0; index < chunk.size(); index++) {
                           Ref<EntityStore> playerRefEntity = chunk.getReferenceTo(index);
                           if (playerRefEntity != null && playerRefEntity.isValid()) {
                              PlayerRef playerRef = chunkCommandBuffer.getComponent(playerRefEntity, PlayerRef.getComponentType());
                              if (playerRef != null && playerUuid.equals(playerRef.getUuid())) {
                                 resolved.set(chunkCommandBuffer.getComponent(playerRefEntity, EntityStatMap.getComponentType()));
                                 return;
                              }
                           }
                        }
                     }
                  };
                  Store<EntityStore> store = commandBuffer.getStore();
                  // Visits every chunk holding Player components. The result stays null if no
                  // player has this UUID or if the matching entity has no stat map.
                  store.forEachChunk(Player.getComponentType(), chunkConsumer);
                  return resolved.get();
               }
            }
         }
      }
   }

   @Nullable
   private EntityStatMap tryGetStatMap(@Nonnull CommandBuffer<EntityStore> commandBuffer, @Nullable Ref<EntityStore> entityRef) {
      // Only entities with a PlayerRef count, so a non-player entity yields null even if it has
      // stats.
      if (entityRef != null && entityRef.isValid()) {
         PlayerRef playerRef = commandBuffer.getComponent(entityRef, PlayerRef.getComponentType());
         return playerRef == null ? null : commandBuffer.getComponent(entityRef, EntityStatMap.getComponentType());
      } else {
         return null;
      }
   }

   /**
    * Each state is null-checked on its own, so whichever of the shared, client and server states
    * exist are all set to Failed.
    */
   private void markFailed(@Nonnull InteractionContext context) {
      if (context.getState() != null) {
         context.getState().state = InteractionState.Failed;
      }

      if (context.getClientState() != null) {
         context.getClientState().state = InteractionState.Failed;
      }

      if (context.getServerState() != null) {
         context.getServerState().state = InteractionState.Failed;
      }
   }
}
