package co.fennoro.starkymods.interactions;

import co.fennoro.starkymods.util.MjolnirInventoryCompat;
import co.fennoro.starkymods.util.MjolnirItemIds;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.modules.interaction.interaction.CooldownHandler;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.RootInteraction;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.SimpleInstantInteraction;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

/**
 * Entry point of the stand action. It runs the stand root named by RootInteraction, or the one
 * named by WanRootInteraction when the held item is the WAN Mjollnir mace (only while the WAN
 * integration is on) and that field is set. The chosen root is forked off the current chain when
 * there is one, the same way MjolnirForkRootInteraction runs its root.
 */
public class MjolnirStandRootRouter extends SimpleInstantInteraction {

    /**
     * Both keys hold RootInteraction asset ids; appendInherited copies the parent's ids when
     * inheriting.
     */
    @Nonnull
    public static final BuilderCodec<MjolnirStandRootRouter> CODEC =
        BuilderCodec.<MjolnirStandRootRouter>builder(
                MjolnirStandRootRouter.class,
                MjolnirStandRootRouter::new,
                SimpleInstantInteraction.CODEC
            )
            .appendInherited(
                new KeyedCodec<>("RootInteraction", Codec.STRING),
                (interaction, value) -> interaction.rootInteractionId = value,
                interaction -> interaction.rootInteractionId,
                (interaction, parent) -> interaction.rootInteractionId = parent.rootInteractionId
            )
            .add()
            .appendInherited(
                new KeyedCodec<>("WanRootInteraction", Codec.STRING),
                (interaction, value) -> interaction.wanRootInteractionId = value,
                interaction -> interaction.wanRootInteractionId,
                (interaction, parent) -> interaction.wanRootInteractionId = parent.wanRootInteractionId
            )
            .add()
            .documentation("Runs the Mjolnir stand root, or the WAN stand root while the WAN Mjollnir mace is held.")
            .build();
    /**
     * Empty by default; a null or blank id makes firstRun do nothing.
     */
    protected String rootInteractionId = "";
    /**
     * Empty by default; when blank, the WAN mace also runs RootInteraction.
     */
    protected String wanRootInteractionId = "";

    @Override
    protected void firstRun(@Nonnull InteractionType type, @Nonnull InteractionContext context, @Nonnull CooldownHandler cooldownHandler) {
        String rootId = this.rootInteractionId;
        if (this.wanRootInteractionId != null && !this.wanRootInteractionId.isBlank() && isWanMjollnirHeld(context)) {
            rootId = this.wanRootInteractionId;
        }
        if (rootId == null || rootId.isBlank()) {
            return;
        }

        RootInteraction standRoot = RootInteraction.getAssetMap().getAsset(rootId);
        // An unknown id runs nothing.
        if (standRoot == null) {
            return;
        }

        // With no current chain there is nothing to fork from, so the root runs directly.
        if (context.getChain() == null) {
            context.execute(standRoot);
            return;
        }

        // Run the root inline when forking it off the current chain fails.
        try {
            context.fork(context, standRoot, false);
        } catch (Throwable ignored) {
            context.execute(standRoot);
        }
    }

    /**
     * The context's held item is preferred; a missing or empty one falls back to the acting
     * entity's hand.
     */
    private static boolean isWanMjollnirHeld(@Nonnull InteractionContext context) {
        ItemStack held = context.getHeldItem();
        if (held == null || held.isEmpty()) {
            CommandBuffer<EntityStore> commandBuffer = context.getCommandBuffer();
            Ref<EntityStore> entityRef = context.getEntity();
            if (commandBuffer == null || entityRef == null || !entityRef.isValid()) {
                return false;
            }
            held = MjolnirInventoryCompat.getItemInHand(commandBuffer, entityRef);
        }
        return held != null && !held.isEmpty() && MjolnirItemIds.isWanMjollnir(held.getItemId());
    }
}
