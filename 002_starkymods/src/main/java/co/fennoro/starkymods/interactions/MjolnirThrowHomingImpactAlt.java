/*
 * Passes every hit straight to MjolnirThrowHomingServiceAlt.handleProjectileHit, with no duplicate
 * filtering, damage root or delayed damage of its own.
 */
package co.fennoro.starkymods.interactions;

import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.modules.interaction.interaction.CooldownHandler;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.SimpleInstantInteraction;

import javax.annotation.Nonnull;

public final class MjolnirThrowHomingImpactAlt extends SimpleInstantInteraction {
    /**
     * The codec adds only documentation, so instances carry no settings beyond those of
     * SimpleInstantInteraction.
     */
    @Nonnull
    public static final BuilderCodec<MjolnirThrowHomingImpactAlt> CODEC = BuilderCodec.builder(
            MjolnirThrowHomingImpactAlt.class,
            MjolnirThrowHomingImpactAlt::new,
            SimpleInstantInteraction.CODEC)
            .documentation("Handles Alt homing impact chaining for Mjolnir.")
            .build();

    @Override
    protected void firstRun(
            @Nonnull InteractionType interactionType,
            @Nonnull InteractionContext context,
            @Nonnull CooldownHandler cooldownHandler) {
        // Called on each first run, with no checks before it.
        MjolnirThrowHomingServiceAlt.handleProjectileHit(context);
    }
}
