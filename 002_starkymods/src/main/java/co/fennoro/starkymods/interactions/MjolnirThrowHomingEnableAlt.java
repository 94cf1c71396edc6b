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

/**
 * Alt counterpart of MjolnirThrowHomingEnable. It runs on the thrower while the hammer is still in
 * hand: the held Mjolnir is captured as the item the Alt catch gives back, then
 * MjolnirThrowHomingServiceAlt is armed for the thrower, locked on the targeted entity when the
 * context has one.
 */
public class MjolnirThrowHomingEnableAlt extends SimpleInstantInteraction {

    @Nonnull
    public static final BuilderCodec<MjolnirThrowHomingEnableAlt> CODEC =
        BuilderCodec.builder(MjolnirThrowHomingEnableAlt.class, MjolnirThrowHomingEnableAlt::new, SimpleInstantInteraction.CODEC)
            .documentation("Arms Alt Mjolnir homing for the thrower's next projectile and remembers the hammer to give back.")
            .build();

    @Override
    protected void firstRun(@Nonnull InteractionType type, @Nonnull InteractionContext context, @Nonnull CooldownHandler cooldownHandler) {
        CommandBuffer<EntityStore> commandBuffer = context.getCommandBuffer();
        if (commandBuffer == null) {
            return;
        }

        Ref<EntityStore> ownerRef = MjolnirThrowHomingEnable.resolvePlayerRef(commandBuffer, context);
        if (ownerRef == null) {
            return;
        }

        captureHeldHammer(commandBuffer, ownerRef);
        MjolnirThrowHomingServiceAlt.enableFor(MjolnirThrowHomingEnable.resolveUuid(commandBuffer, ownerRef), ownerRef, context.getTargetEntity());
    }

    /**
     * Only a Mjolnir weapon in the active hotbar slot is captured; a placeholder or anything else
     * leaves the earlier capture in place.
     */
    private static void captureHeldHammer(@Nonnull CommandBuffer<EntityStore> commandBuffer, @Nonnull Ref<EntityStore> ownerRef) {
        ItemContainer hotbar = MjolnirInventoryCompat.getHotbar(commandBuffer, ownerRef);
        if (hotbar == null) {
            return;
        }

        byte activeSlot = MjolnirInventoryCompat.getActiveHotbarSlot(commandBuffer, ownerRef);
        if (activeSlot < 0 || activeSlot >= hotbar.getCapacity()) {
            return;
        }

        ItemStack held = hotbar.getItemStack((short) activeSlot);
        if (held == null || held.isEmpty() || !MjolnirItemIds.isMjolnirWeapon(held.getItemId())) {
            return;
        }

        MjolnirCallNEW.capturePendingAltReturnItem(commandBuffer, ownerRef, activeSlot, held);
    }
}
