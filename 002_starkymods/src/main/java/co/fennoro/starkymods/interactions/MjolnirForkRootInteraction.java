/*
 * Starts a configured root interaction from inside another interaction. The codec reads a
 * "RootInteraction" string, inheriting the parent's value when not set, and the first run looks up
 * that asset by id. With no current chain the root is executed directly; otherwise it is forked
 * off the current chain, and executed inline if the fork throws.
 */
package co.fennoro.starkymods.interactions;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.modules.interaction.interaction.CooldownHandler;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.RootInteraction;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.SimpleInstantInteraction;

import javax.annotation.Nonnull;

public class MjolnirForkRootInteraction extends SimpleInstantInteraction {

    @Nonnull
    public static final BuilderCodec<MjolnirForkRootInteraction> CODEC =
        BuilderCodec.builder(
                MjolnirForkRootInteraction.class,
                MjolnirForkRootInteraction::new,
                SimpleInstantInteraction.CODEC
            )
                .appendInherited(
                    new KeyedCodec<>("RootInteraction", Codec.STRING),
                    (interaction, value) -> interaction.rootInteractionId = value,
                    interaction -> interaction.rootInteractionId,
                    (interaction, parent) -> interaction.rootInteractionId = parent.rootInteractionId
                )
                .add()
                .documentation("")
                .build();
    /**
     * Empty by default, which makes the interaction do nothing until an asset sets
     * RootInteraction; blank or whitespace-only ids are treated the same.
     */
    protected String rootInteractionId = "";

    @Override
    protected void firstRun(@Nonnull InteractionType type, @Nonnull InteractionContext context, @Nonnull CooldownHandler cooldownHandler) {
        if (this.rootInteractionId == null || this.rootInteractionId.isBlank()) {
            return;
        }

        // An id with no matching asset is ignored rather than failing the interaction.
        RootInteraction rootInteraction = RootInteraction.getAssetMap().getAsset(this.rootInteractionId);
        if (rootInteraction == null) {
            return;
        }

        // Forking needs an existing chain, so without one the root is simply executed on this
        // context.
        if (context.getChain() == null) {
            context.execute(rootInteraction);
            return;
        }

        // Run the root inline when forking it off the current chain fails.
        try {
            // The context is passed both as the context to fork from and as the target, and the
            // false flag is passed through unchanged.
            context.fork(context, rootInteraction, false);
        } catch (Throwable ignored) {
            context.execute(rootInteraction);
        }
    }
}
