/*
 * Records the player's held item so the load interaction can rebuild it later. firstRun resolves
 * PlayerRef and Player from the acting or owning entity, takes the held item from the context or
 * from MjolnirInventoryCompat, and stores its packet metadata string and durability under the
 * player's UUID in MjolnirItemMetadataStore. The item id is only logged, not stored, so which item
 * comes back is set by the load interaction's ItemId. A missing player, empty hand or null UUID
 * logs a line and returns without touching the store.
 */
package co.fennoro.starkymods.interactions;

import co.fennoro.starkymods.util.MjolnirInventoryCompat;
import co.fennoro.starkymods.util.MjolnirPlayerRefs;

import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.modules.interaction.interaction.CooldownHandler;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.SimpleInstantInteraction;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.UUID;

import javax.annotation.Nonnull;

public class MjolnirItemMetadataSave extends SimpleInstantInteraction {

    /**
     * No fields beyond the inherited ones are configured.
     */
    @Nonnull
    public static final BuilderCodec<MjolnirItemMetadataSave> CODEC = BuilderCodec.builder(MjolnirItemMetadataSave.class, MjolnirItemMetadataSave::new, SimpleInstantInteraction.CODEC).documentation("").build();

    protected void firstRun(@Nonnull InteractionType type, @Nonnull InteractionContext context, @Nonnull CooldownHandler cooldownHandler) {
        CommandBuffer<EntityStore> commandBuffer = context.getCommandBuffer();
        PlayerRef playerRef = resolvePlayerRef(commandBuffer, context);
        Player player = resolvePlayer(commandBuffer, context);
        if (player == null && playerRef == null) {
            System.out.println("[Mjolnir][Metadata] Save skipped: no player/playerRef in context.");
            return;
        }

        // The context's held item is tried first; the inventory fallback needs a Player, since it
        // works from the Player's entity reference.
        ItemStack itemInHand = context.getHeldItem();
        if ((itemInHand == null || itemInHand.isEmpty()) && player != null) {
            itemInHand = MjolnirInventoryCompat.getItemInHand(commandBuffer, player.getReference());
        }
        if (itemInHand == null || itemInHand.isEmpty()) {
            System.out.println("[Mjolnir][Metadata] Save skipped: held item is empty.");
            return;
        }

        // The PlayerRef's UUID wins over the Player-derived one, the same order the load
        // interaction uses, so save and load meet on one key.
        UUID uuid = null;
        if (playerRef != null) {
            uuid = playerRef.getUuid();
        } else {
            uuid = MjolnirPlayerRefs.getUuid(player);
        }
        if (uuid == null) {
            System.out.println("[Mjolnir][Metadata] Save skipped: uuid is null.");
            return;
        }

        // Metadata is taken in its packet string form; a blank string becomes null so the store
        // sees no metadata.
        String rawMetadata = itemInHand.toPacket().metadata;
        if (rawMetadata != null && rawMetadata.isBlank()) {
            rawMetadata = null;
        }
        // Durability is a primitive here, so the store always keeps a record, even without
        // metadata, and any earlier record for this UUID is replaced.
        MjolnirItemMetadataStore.save(uuid, rawMetadata, itemInHand.getDurability());
        System.out.println("[Mjolnir][Metadata] Saved for " + uuid + " itemId=" + itemInHand.getItemId() + " durability=" + itemInHand.getDurability() + " metadataPresent=" + (rawMetadata != null));
    }

    /**
     * Acting entity first, owning entity only when that yields no Player.
     */
    private Player resolvePlayer(@Nonnull CommandBuffer<EntityStore> commandBuffer, @Nonnull InteractionContext context) {
        Player player = getPlayerFromRef(commandBuffer, context.getEntity());
        if (player != null) {
            return player;
        }
        return getPlayerFromRef(commandBuffer, context.getOwningEntity());
    }

    /**
     * Null or invalid refs return null without querying the command buffer.
     */
    private Player getPlayerFromRef(@Nonnull CommandBuffer<EntityStore> commandBuffer, Ref<EntityStore> ref) {
        if (ref == null || !ref.isValid()) {
            return null;
        }
        return commandBuffer.getComponent(ref, Player.getComponentType());
    }

    /**
     * Same acting-then-owning order, but for the PlayerRef component.
     */
    private PlayerRef resolvePlayerRef(@Nonnull CommandBuffer<EntityStore> commandBuffer, @Nonnull InteractionContext context) {
        PlayerRef fromEntity = getPlayerRefFromRef(commandBuffer, context.getEntity());
        if (fromEntity != null) {
            return fromEntity;
        }
        return getPlayerRefFromRef(commandBuffer, context.getOwningEntity());
    }

    /**
     * Null or invalid refs return null without querying the command buffer.
     */
    private PlayerRef getPlayerRefFromRef(@Nonnull CommandBuffer<EntityStore> commandBuffer, Ref<EntityStore> ref) {
        if (ref == null || !ref.isValid()) {
            return null;
        }
        return commandBuffer.getComponent(ref, PlayerRef.getComponentType());
    }
}
