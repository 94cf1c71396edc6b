/*
 * Server-side condition for Mjolnir burn effects. When the target is a player other than the user
 * and the world's PvP setting is off, it sets the interaction's state, client state and server
 * state to Failed. In every other case it returns with the states unchanged: no command buffer, an
 * invalid target, a non-player target, a self-target, or PvP on or unknown. Client simulation is
 * empty, and data is awaited from the server.
 */
package co.fennoro.starkymods.interactions;

import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.protocol.InteractionState;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.protocol.WaitForDataFrom;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.modules.interaction.interaction.CooldownHandler;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.SimpleInstantInteraction;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.WorldConfig;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

public class MjolnirBurnPvpCondition extends SimpleInstantInteraction {
    @Nonnull
    public static final BuilderCodec<MjolnirBurnPvpCondition> CODEC = BuilderCodec.builder(
                    MjolnirBurnPvpCondition.class,
                    MjolnirBurnPvpCondition::new,
                    SimpleInstantInteraction.CODEC
            )
            .documentation("Allows Mjolnir burn effects on players only while PvP is enabled.")
            .build();

    @Override
    public WaitForDataFrom getWaitForDataFrom() {
        return WaitForDataFrom.Server;
    }

    @Override
    protected void firstRun(
            @Nonnull InteractionType type,
            @Nonnull InteractionContext context,
            @Nonnull CooldownHandler cooldownHandler
    ) {
        CommandBuffer<EntityStore> commandBuffer = context.getCommandBuffer();
        if (commandBuffer == null) {
            return;
        }

        Ref<EntityStore> targetRef = context.getTargetEntity();
        if (targetRef == null || !targetRef.isValid()) {
            return;
        }

        Player targetPlayer = commandBuffer.getComponent(targetRef, Player.getComponentType());
        // The checks short-circuit, so the self-target and PvP checks run only for player targets.
        if (targetPlayer == null || isSelfTarget(context, targetRef) || isPvpEnabled(commandBuffer)) {
            return;
        }

        markFailed(context);
    }

    @Override
    protected void simulateFirstRun(
            @Nonnull InteractionType type,
            @Nonnull InteractionContext context,
            @Nonnull CooldownHandler cooldownHandler
    ) {
    }

    /**
     * A missing store, missing external data, missing world or missing config counts as PvP
     * enabled, so an unknown setting never fails the interaction.
     */
    private boolean isPvpEnabled(@Nonnull CommandBuffer<EntityStore> commandBuffer) {
        if (commandBuffer.getStore() == null || commandBuffer.getStore().getExternalData() == null) {
            return true;
        }

        World world = commandBuffer.getStore().getExternalData().getWorld();
        if (world == null) {
            return true;
        }

        WorldConfig config = world.getWorldConfig();
        return config == null || config.isPvpEnabled();
    }

    /**
     * The target counts as self if it matches either the owning entity or the acting entity, and
     * only valid refs are compared.
     */
    private boolean isSelfTarget(@Nonnull InteractionContext context, @Nonnull Ref<EntityStore> targetRef) {
        Ref<EntityStore> owningRef = context.getOwningEntity();
        if (owningRef != null && owningRef.isValid() && owningRef.equals(targetRef)) {
            return true;
        }

        Ref<EntityStore> entityRef = context.getEntity();
        return entityRef != null && entityRef.isValid() && entityRef.equals(targetRef);
    }

    /**
     * Each of the three states is set only if present; a null state is skipped instead of
     * throwing.
     */
    private void markFailed(@Nonnull InteractionContext context) {
        if (context.getState() != null) {
            context.getState().state = InteractionState.Failed;
        }
        if (context.getClientState() != null) {
            context.getClientState().state = InteractionState.Failed;
        }
        if (context.getServerState() != null) {
            context.getServerState().state = InteractionState.Failed;
        }
    }
}
