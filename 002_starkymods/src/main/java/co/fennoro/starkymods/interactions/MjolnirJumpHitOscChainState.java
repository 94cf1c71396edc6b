/*
 * Tracks a two-step chain for each player UUID. tryBeginChain opens a pending mark, and
 * tryConsumePendingAndStartCooldown closes it and blocks new chains for a cooldown. Both maps are
 * static and concurrent, so their state is shared by every caller. Expired entries are pruned
 * lazily for the given player at the start of each step rather than by a timer. It also maps an
 * interaction context to the acting player's UUID.
 */
package co.fennoro.starkymods.interactions;

import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

final class MjolnirJumpHitOscChainState {
   private static final long COOLDOWN_MS = 2000L;
   private static final long PENDING_TIMEOUT_MS = 1200L;
   /**
    * Absolute expiry in the caller's millisecond clock; an entry at or past nowMs counts as
    * absent.
    */
   private static final Map<UUID, Long> COOLDOWN_UNTIL_MS = new ConcurrentHashMap<>();
   /**
    * Start time of the pending chain; it goes stale once more than PENDING_TIMEOUT_MS have passed.
    */
   private static final Map<UUID, Long> PENDING_START_MS = new ConcurrentHashMap<>();

   private MjolnirJumpHitOscChainState() {
   }

   /**
    * Tries the owning entity first, then the context entity. Returns null without a command buffer
    * or when neither entity carries a PlayerRef with a UUID.
    */
   @Nullable
   static UUID resolvePlayerUuid(@Nonnull InteractionContext context) {
      CommandBuffer<EntityStore> commandBuffer = context.getCommandBuffer();
      if (commandBuffer == null) {
         return null;
      } else {
         UUID uuid = resolvePlayerUuidFromRef(commandBuffer, context.getOwningEntity());
         if (uuid != null) {
            return uuid;
         } else {
            return resolvePlayerUuidFromRef(commandBuffer, context.getEntity());
         }
      }
   }

   /**
    * Succeeds only outside cooldown and with no live pending mark, and putIfAbsent lets only one
    * racing call per player return true. Example: begin at 1000 is true, and again at 1500 is
    * false. At 2300 the mark is 1300 ms old, so it is pruned and the call returns true.
    */
   static boolean tryBeginChain(@Nonnull UUID playerUuid, long nowMs) {
      cleanup(playerUuid, nowMs);
      Long cooldownUntil = COOLDOWN_UNTIL_MS.get(playerUuid);
      if (cooldownUntil != null && nowMs < cooldownUntil) {
         return false;
      } else {
         Long previous = PENDING_START_MS.putIfAbsent(playerUuid, nowMs);
         return previous == null;
      }
   }

   /**
    * Returns false and leaves the cooldown alone when nothing is pending. Otherwise it removes the
    * mark and starts a 2000 ms cooldown, so a consume at 5000 blocks tryBeginChain until 7000.
    */
   static boolean tryConsumePendingAndStartCooldown(@Nonnull UUID playerUuid, long nowMs) {
      cleanup(playerUuid, nowMs);
      Long pendingAt = PENDING_START_MS.remove(playerUuid);
      if (pendingAt == null) {
         return false;
      } else {
         COOLDOWN_UNTIL_MS.put(playerUuid, nowMs + COOLDOWN_MS);
         return true;
      }
   }

   static void cancelPending(@Nonnull UUID playerUuid) {
      PENDING_START_MS.remove(playerUuid);
   }

   /**
    * The two-argument remove deletes only if the stored value is unchanged, so a value written
    * concurrently survives.
    */
   private static void cleanup(@Nonnull UUID playerUuid, long nowMs) {
      Long cooldownUntil = COOLDOWN_UNTIL_MS.get(playerUuid);
      if (cooldownUntil != null && nowMs >= cooldownUntil) {
         COOLDOWN_UNTIL_MS.remove(playerUuid, cooldownUntil);
      }

      Long pendingAt = PENDING_START_MS.get(playerUuid);
      if (pendingAt != null && nowMs - pendingAt > PENDING_TIMEOUT_MS) {
         PENDING_START_MS.remove(playerUuid, pendingAt);
      }
   }

   @Nullable
   private static UUID resolvePlayerUuidFromRef(@Nonnull CommandBuffer<EntityStore> commandBuffer, @Nullable Ref<EntityStore> ref) {
      if (ref != null && ref.isValid()) {
         PlayerRef playerRef = commandBuffer.getComponent(ref, PlayerRef.getComponentType());
         if (playerRef != null && playerRef.getUuid() != null) {
            return playerRef.getUuid();
         } else {
            return null;
         }
      } else {
         return null;
      }
   }
}
