/*
 * Clears an entity's Mjolnir weather override and returns it to natural weather over a
 * configurable blend. The codec reads TransitionSeconds and inherits the parent's value when it is
 * unset. firstRun resolves the entity, falling back to the owning entity. It then passes the
 * command buffer's store, the entity and the blend time to
 * MjolnirWeatherUtil.revertToNaturalWeather.
 */
package co.fennoro.starkymods.interactions;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.modules.interaction.interaction.CooldownHandler;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.SimpleInstantInteraction;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

/**
 * Mjolnir Remove Weather - Clears the user's Mjolnir weather override and
 * restores the natural weather (blending over TransitionSeconds).
 */
public final class MjolnirRemoveWeather extends SimpleInstantInteraction {

    @Nonnull
    public static final BuilderCodec<MjolnirRemoveWeather> CODEC = BuilderCodec
            .builder(MjolnirRemoveWeather.class, MjolnirRemoveWeather::new, SimpleInstantInteraction.CODEC)
            .appendInherited(
                    new KeyedCodec<>("TransitionSeconds", Codec.FLOAT),
                    (interaction, value) -> interaction.transitionSeconds = value,
                    interaction -> interaction.transitionSeconds,
                    (interaction, parent) -> interaction.transitionSeconds = parent.transitionSeconds
            )
            .documentation("Seconds the client takes to blend back to the natural weather.")
            .add()
            .documentation("Clears the user's Mjolnir weather override and restores the natural weather.")
            .build();

    /**
     * Blend time in seconds, 1 by default when neither the config nor a parent supplies one.
     */
    private float transitionSeconds = 1f;

    public MjolnirRemoveWeather() {
    }

    @Override
    protected void firstRun(@Nonnull InteractionType type,
                            @Nonnull InteractionContext context,
                            @Nonnull CooldownHandler cooldownHandler) {
        CommandBuffer<EntityStore> buffer = context.getCommandBuffer();
        if (buffer == null) {
            return;
        }

        // Use the interacting entity, or the owning entity when that ref is null or invalid; with
        // neither valid, no weather is reverted.
        Ref<EntityStore> userRef = context.getEntity();
        if (userRef == null || !userRef.isValid()) {
            userRef = context.getOwningEntity();
        }
        if (userRef == null || !userRef.isValid()) {
            return;
        }

        // revertToNaturalWeather takes a Store rather than a CommandBuffer, so the store backing
        // the buffer is fetched here.
        Store<EntityStore> store = buffer.getStore();
        // Restore the natural weather for this entity.
        MjolnirWeatherUtil.revertToNaturalWeather(store, userRef, transitionSeconds);
    }

    /**
     * Empty: the client predicts nothing, and the weather change comes only from the server-side
     * firstRun.
     */
    @Override
    protected void simulateFirstRun(@Nonnull InteractionType type,
                                    @Nonnull InteractionContext context,
                                    @Nonnull CooldownHandler cooldownHandler) {
    }
}
