/*
 * Instant interaction that, for a valid acting entity, calls two static helpers on MjolnirCallNEW,
 * clearCallEffects and restoreCurrentMainHandItem.
 */
package co.fennoro.starkymods.interactions;

import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.modules.interaction.interaction.CooldownHandler;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.SimpleInstantInteraction;

import javax.annotation.Nonnull;

public class MjolnirCallOLD extends SimpleInstantInteraction {
    @Nonnull
    public static final BuilderCodec<MjolnirCallOLD> CODEC = BuilderCodec.builder(
                    MjolnirCallOLD.class,
                    MjolnirCallOLD::new,
                    SimpleInstantInteraction.CODEC
            )
            .documentation("")
            .build();

    protected void firstRun(
            @Nonnull InteractionType type,
            @Nonnull InteractionContext context,
            @Nonnull CooldownHandler cooldownHandler
    ) {

        // Only the entity is checked here, and the command buffer is used directly below.
        if (context.getEntity() == null || !context.getEntity().isValid())
            return;

        // Call effects are cleared first, using the store behind the command buffer; the main-hand
        // item is restored next through the command buffer itself, with the same entity ref.
        MjolnirCallNEW.clearCallEffects(context.getCommandBuffer().getStore(), context.getEntity());
        MjolnirCallNEW.restoreCurrentMainHandItem(context.getCommandBuffer(), context.getEntity());

    }
}
