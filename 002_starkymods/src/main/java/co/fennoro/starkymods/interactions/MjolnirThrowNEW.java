package co.fennoro.starkymods.interactions;

import co.fennoro.starkymods.util.MjolnirInventoryCompat;
import co.fennoro.starkymods.util.MjolnirItemIds;

import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.container.ItemContainer;
import com.hypixel.hytale.server.core.modules.interaction.interaction.CooldownHandler;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.SimpleInstantInteraction;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

import org.bson.BsonDocument;
import org.bson.BsonString;

/**
 * Instant interaction that throws the held hammer: the active hotbar Mjolnir becomes its caller
 * placeholder, and that slot is marked as the call slot, so MjolnirCallNEW can later turn it back
 * into the hammer it came from. It is the inverse of MjolnirCallNEW.
 */
public class MjolnirThrowNEW extends SimpleInstantInteraction {
    @Nonnull
    public static final BuilderCodec<MjolnirThrowNEW> CODEC = BuilderCodec.builder(
            MjolnirThrowNEW.class, MjolnirThrowNEW::new, SimpleInstantInteraction.CODEC).documentation("")
            .build();

    @Override
    protected void firstRun(@Nonnull InteractionType type, @Nonnull InteractionContext context, @Nonnull CooldownHandler cooldownHandler) {
        CommandBuffer<EntityStore> commandBuffer = context.getCommandBuffer();
        Ref<EntityStore> ref = context.getEntity();
        if (commandBuffer == null || ref == null || !ref.isValid()) return;

        if (!replaceActiveHammerWithCaller(commandBuffer, ref)) return;

        // The tracker only marks a slot that already holds a call placeholder, so the mark comes
        // after the swap.
        MjolnirCallNEW.markCallSlot(commandBuffer, ref);
    }

    /**
     * Returns false without a change when there is no hotbar or active slot, or the active item is
     * not a Mjolnir weapon. The WAN mace becomes the WAN thrown item; every other Mjolnir becomes
     * the caller. The source id is stored under the origin key, call markers are dropped, and
     * metadata and durability are kept.
     */
    private static boolean replaceActiveHammerWithCaller(@Nonnull CommandBuffer<EntityStore> commandBuffer, @Nonnull Ref<EntityStore> ref) {
        ItemContainer hotbar = MjolnirInventoryCompat.getHotbar(commandBuffer, ref);
        if (hotbar == null) return false;

        byte activeSlot = MjolnirInventoryCompat.getActiveHotbarSlot(commandBuffer, ref);
        // A negative slot means none is active.
        if (activeSlot < 0 || activeSlot >= hotbar.getCapacity()) return false;

        ItemStack sourceStack = hotbar.getItemStack((short) activeSlot);
        if (sourceStack == null || sourceStack.isEmpty() || !MjolnirItemIds.isMjolnirWeapon(sourceStack.getItemId())) {
            return false;
        }

        String sourceId = sourceStack.getItemId();
        String thrownId = MjolnirItemIds.isWanMjollnir(sourceId)
                ? MjolnirItemIds.WAN_THROWN_ID
                : MjolnirItemIds.MJOLNIR_CALLER_ID;

        BsonDocument metadata = MjolnirCallNEW.copyMetadata(sourceStack);
        if (metadata == null) {
            metadata = new BsonDocument();
        }
        metadata.remove(MjolnirCallNEW.CALL_METADATA_MARKER_KEY);
        metadata.remove(MjolnirCallNEW.CALL_ALT_METADATA_MARKER_KEY);
        metadata.put(MjolnirCallNEW.ORIGIN_ITEM_ID_METADATA_KEY, new BsonString(sourceId));

        ItemStack thrownItem = new ItemStack(thrownId, 1, metadata);
        double copiedDurability = sourceStack.getDurability();
        // NaN, infinite or negative durability is not copied, so the stack keeps its default.
        if (Double.isFinite(copiedDurability) && copiedDurability >= 0.0D) {
            thrownItem = thrownItem.withDurability(copiedDurability);
        }

        hotbar.setItemStackForSlot((short) activeSlot, thrownItem);
        return true;
    }
}
