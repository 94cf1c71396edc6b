/*
 * Gives a player back a saved item when the interaction first runs. firstRun finds the Player from
 * the context's acting entity, then the owning entity, then the PlayerRef's holder or live store.
 * It reads the record stored under the player's UUID in MjolnirItemMetadataStore and builds a
 * one-count stack of the configured item id with the saved BSON metadata and durability. The stack
 * goes into the first empty slot across the containers MjolnirInventoryCompat returns, or is
 * dropped at the player's look position when no slot takes it. Each failed precondition logs a
 * line and returns without giving anything, and reading does not remove the stored record.
 */
package co.fennoro.starkymods.interactions;

import co.fennoro.starkymods.util.MjolnirInventoryCompat;
import co.fennoro.starkymods.util.MjolnirPlayerRefs;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.AddReason;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.math.vector.Transform;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.container.ItemContainer;
import com.hypixel.hytale.server.core.modules.entity.item.ItemComponent;
import com.hypixel.hytale.server.core.modules.interaction.interaction.CooldownHandler;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.SimpleInstantInteraction;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.core.util.TargetUtil;

import java.util.UUID;

import javax.annotation.Nonnull;

import org.bson.BsonDocument;
import org.joml.Vector3d;

public class MjolnirItemMetadataLoad extends SimpleInstantInteraction {

    // Default weapon id; overridable per-interaction in JSON via "ItemId" so the
    // WANWEAPONS Mjollnir stand can give back the WANWEAPONS item it saved.
    private static final String MJOLNIR_WEAPON_ID = "Weapon_Mjolnir_Starky";

    /**
     * ItemId is read as a string into itemId; the fourth lambda copies the parent's value when a
     * config inherits, so a child without ItemId keeps its parent's choice.
     */
    @Nonnull
    public static final BuilderCodec<MjolnirItemMetadataLoad> CODEC = BuilderCodec.builder(MjolnirItemMetadataLoad.class, MjolnirItemMetadataLoad::new, SimpleInstantInteraction.CODEC).appendInherited(new KeyedCodec<>("ItemId", Codec.STRING), (interaction, value) -> interaction.itemId = value, interaction -> interaction.itemId, (interaction, parent) -> interaction.itemId = parent.itemId).add().documentation("Restores the saved Mjolnir item. ItemId selects which item to give back (defaults to Weapon_Mjolnir_Starky); the WANWEAPONS Mjollnir stand sets it to its own id.").build();

    // Defaults to the plain Starky Mjolnir.
    private String itemId = MJOLNIR_WEAPON_ID;

    protected void firstRun(@Nonnull InteractionType type, @Nonnull InteractionContext context, @Nonnull CooldownHandler cooldownHandler) {
        CommandBuffer<EntityStore> commandBuffer = context.getCommandBuffer();
        // PlayerRef and Player are resolved separately and either may be null; the method
        // continues while at least one is found.
        PlayerRef playerRef = resolvePlayerRef(commandBuffer, context);
        Player player = resolvePlayer(commandBuffer, context);
        if (player == null && playerRef == null) {
            System.out.println("[Mjolnir][Metadata] Load skipped: no player/playerRef in context.");
            return;
        }

        // With only a PlayerRef, the Player component is taken from its holder first, then from
        // the live store through its reference when the holder yields nothing.
        if (player == null && playerRef != null) {
            Holder<EntityStore> holder = playerRef.getHolder();
            if (holder != null) {
                player = holder.getComponent(Player.getComponentType());
            }
            if (player == null) {
                Ref<EntityStore> ref = playerRef.getReference();
                if (ref != null && ref.isValid()) {
                    Store<EntityStore> store = ref.getStore();
                    if (store != null) {
                        player = store.getComponent(ref, Player.getComponentType());
                    }
                }
            }
        }
        if (player == null) {
            System.out.println("[Mjolnir][Metadata] Load skipped: player component unresolved.");
            return;
        }

        // Inventory lookups and placement below all use this entity reference taken from the
        // Player component, not the context's refs.
        Ref<EntityStore> playerEntityRef = player.getReference();
        if (playerEntityRef == null || !playerEntityRef.isValid()) {
            System.out.println("[Mjolnir][Metadata] Load skipped: player ref is invalid.");
            return;
        }

        // The returned hotbar is not used; a null result only stops the load before the stored
        // record is read.
        if (MjolnirInventoryCompat.getHotbar(commandBuffer, playerEntityRef) == null) {
            System.out.println("[Mjolnir][Metadata] Load skipped: hotbar is null.");
            return;
        }

        // The PlayerRef's UUID wins over the one MjolnirPlayerRefs derives from the Player,
        // matching the order the save interaction uses, so both reach the same key.
        UUID uuid = null;
        if (playerRef != null) {
            uuid = playerRef.getUuid();
        } else {
            uuid = MjolnirPlayerRefs.getUuid(player);
        }
        if (uuid == null) {
            System.out.println("[Mjolnir][Metadata] Load skipped: uuid is null.");
            return;
        }

        // null means no record for this UUID; an empty record has neither metadata nor durability,
        // and both cases give nothing.
        MjolnirItemMetadataStore.SavedItemData savedData = MjolnirItemMetadataStore.load(uuid);
        if (savedData == null || savedData.isEmpty()) {
            System.out.println("[Mjolnir][Metadata] Load skipped: no saved data for " + uuid);
            return;
        }

        // A null or blank ItemId falls back to the default, so an ItemId of "  " still gives
        // Weapon_Mjolnir_Starky.
        String resolvedItemId = (this.itemId != null && !this.itemId.isBlank()) ? this.itemId : MJOLNIR_WEAPON_ID;
        // The item is rebuilt from the id, not from a saved stack, so the item type always comes
        // from this interaction's config while only metadata and durability come from the record.
        ItemStack updatedStack = new ItemStack(resolvedItemId, 1, null);
        String rawMetadata = savedData.getRawMetadata();
        // A payload that fails to parse as BSON is logged and skipped; the item is still given,
        // just without metadata.
        if (rawMetadata != null && !rawMetadata.isBlank()) {
            try {
                BsonDocument metadata = BsonDocument.parse(rawMetadata);
                updatedStack = updatedStack.withMetadata(metadata);
            } catch (Exception ignored) {
                System.out.println("[Mjolnir][Metadata] Load warning: invalid metadata payload for " + uuid);
            }
        }

        // Without a saved durability the stack keeps whatever durability the new ItemStack starts
        // with.
        Double savedDurability = savedData.getDurability();
        if (savedDurability != null) {
            updatedStack = updatedStack.withDurability(savedDurability);
        }

        // A drop happens only when no empty slot in any container accepts the stack.
        boolean restored = placeInFirstEmptySlot(commandBuffer, playerEntityRef, updatedStack);
        if (!restored) {
            dropAtPlayerPosition(commandBuffer, context, updatedStack);
            System.out.println("[Mjolnir][Metadata] Loaded for " + uuid + " by dropping (inventory full).");
        } else {
            System.out.println("[Mjolnir][Metadata] Loaded for " + uuid + " into first empty slot.");
        }
    }

    /**
     * Tries the acting entity first and falls back to the owning entity only when that yields no
     * Player.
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
     * Same acting-then-owning order as resolvePlayer, but for the PlayerRef component.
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

    /**
     * Containers are scanned in the order MjolnirInventoryCompat returns them, each from slot 0
     * upward; a slot counts as empty when null or isEmpty, and a refused set moves on to the next
     * slot, so false means every empty slot refused or none existed.
     */
    private boolean placeInFirstEmptySlot(@Nonnull CommandBuffer<EntityStore> commandBuffer, @Nonnull Ref<EntityStore> playerRef, @Nonnull ItemStack stack) {
        for (ItemContainer container : MjolnirInventoryCompat.getAllContainers(commandBuffer, playerRef)) {
            if (container == null) {
                continue;
            }
            short capacity = container.getCapacity();
            for (short slot = 0; slot < capacity; slot++) {
                ItemStack existing = container.getItemStack(slot);
                if ((existing == null || existing.isEmpty()) && container.setItemStackForSlot(slot, stack).succeeded()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The acting entity is used while valid, then the owning entity. When neither is valid, this
     * returns without spawning anything, so the item is not given.
     */
    private void dropAtPlayerPosition(@Nonnull CommandBuffer<EntityStore> commandBuffer, @Nonnull InteractionContext context, @Nonnull ItemStack stack) {
        Ref<EntityStore> ownerRef = (context.getEntity() != null && context.getEntity().isValid()) ? context.getEntity() : context.getOwningEntity();
        if (ownerRef == null || !ownerRef.isValid()) {
            return;
        }

        // Without a look transform or its position, the drop falls back to the origin (0, 0, 0).
        Transform look = TargetUtil.getLook(ownerRef, commandBuffer);
        Vector3d position = (look != null && look.getPosition() != null)
            ? new Vector3d(look.getPosition())
            : new Vector3d(0.0D, 0.0D, 0.0D);

        Holder<EntityStore> dropHolder = ItemComponent.generateItemDrop(commandBuffer, stack, position, new Rotation3f(0.0F, 0.0F, 0.0F), 0.5F, 1.5F, 0.0F);
        // The drop entity is added through the command buffer rather than directly to the store.
        commandBuffer.addEntity(dropHolder, AddReason.SPAWN);
    }
}
