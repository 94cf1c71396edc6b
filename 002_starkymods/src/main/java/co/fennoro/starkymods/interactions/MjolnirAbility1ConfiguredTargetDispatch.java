/*
 * Server-side instant interaction that resolves a configured control target through ConfigManager,
 * starting from the id "Mjolnir_Signature_Groundslam_OSC". It maps that target to a root
 * interaction asset and launches it, then launches a change-stat root chosen by
 * resolveAbility1ChangeStatRootId. If a command buffer, a valid entity ref and a chain are all
 * present, each root runs in a fork of its own duplicated context. Otherwise, or if forking
 * throws, both roots run through context.execute. Client simulation does nothing.
 */
package co.fennoro.starkymods.interactions;

import co.fennoro.starkymods.config.ConfigManager;

import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.protocol.WaitForDataFrom;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.modules.interaction.interaction.CooldownHandler;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.RootInteraction;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.SimpleInstantInteraction;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

public class MjolnirAbility1ConfiguredTargetDispatch extends SimpleInstantInteraction {
    @Nonnull
    public static final BuilderCodec<MjolnirAbility1ConfiguredTargetDispatch> CODEC = BuilderCodec.builder(
                    MjolnirAbility1ConfiguredTargetDispatch.class,
                    MjolnirAbility1ConfiguredTargetDispatch::new,
                    SimpleInstantInteraction.CODEC
            )
            .documentation("Dispatches the currently configured non-default Ability 1 target.")
            .build();

    /**
     * Returning Server means that the data for this step comes from the server, which is
     * consistent with the empty simulateFirstRun.
     */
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
        String targetInteractionId = ConfigManager.resolveConfiguredControlTarget(
                "Mjolnir_Signature_Groundslam_OSC"
        );
        // A null or blank execution root id ends the run with nothing launched, and there is no
        // fallback to a default.
        String rootInteractionId = ConfigManager.getControlExecutionRootId(targetInteractionId);
        if (rootInteractionId == null || rootInteractionId.isBlank()) {
            return;
        }

        // An id with no matching asset in the RootInteraction asset map also ends the run
        // silently.
        RootInteraction rootInteraction = RootInteraction.getAssetMap().getAsset(rootInteractionId);
        if (rootInteraction == null) {
            return;
        }

        // The change-stat root is optional: a null id or a missing asset leaves it null, and only
        // the main root runs.
        String changeStatRootId = resolveAbility1ChangeStatRootId(targetInteractionId);
        RootInteraction changeStatRoot = changeStatRootId == null
                ? null
                : RootInteraction.getAssetMap().getAsset(changeStatRootId);

        CommandBuffer<EntityStore> commandBuffer = context.getCommandBuffer();
        Ref<EntityStore> playerRef = resolvePlayerRef(commandBuffer, context);
        // resolvePlayerRef can return a valid non-player entity, so this check does not require a
        // player; it only needs some valid ref, a buffer and a chain.
        if (commandBuffer == null || playerRef == null || !playerRef.isValid() || context.getChain() == null) {
            context.execute(rootInteraction);
            if (changeStatRoot != null) {
                context.execute(changeStatRoot);
            }
            return;
        }

        try {
            // Each fork gets its own duplicate of the context, so the main root and the
            // change-stat root do not share one context.
            context.fork(type, context.duplicate(), rootInteraction, false);
            if (changeStatRoot != null) {
                context.fork(type, context.duplicate(), changeStatRoot, false);
            }
        } catch (Throwable ignored) {
            context.execute(rootInteraction);
            if (changeStatRoot != null) {
                context.execute(changeStatRoot);
            }
        }
    }

    /**
     * Intentionally empty: the client predicts nothing for this dispatch.
     */
    @Override
    protected void simulateFirstRun(
            @Nonnull InteractionType type,
            @Nonnull InteractionContext context,
            @Nonnull CooldownHandler cooldownHandler
    ) {
    }

    /**
     * Order of preference: the entity if it has a Player component, then the owning entity if it
     * does, then the entity if it is merely valid, and finally the owning entity as it is, which
     * may be null or invalid.
     */
    private Ref<EntityStore> resolvePlayerRef(
            CommandBuffer<EntityStore> commandBuffer,
            InteractionContext context
    ) {
        Ref<EntityStore> entityRef = context.getEntity();
        if (isPlayerRef(commandBuffer, entityRef)) {
            return entityRef;
        }

        Ref<EntityStore> owningRef = context.getOwningEntity();
        if (isPlayerRef(commandBuffer, owningRef)) {
            return owningRef;
        }

        if (entityRef != null && entityRef.isValid()) {
            return entityRef;
        }
        return owningRef;
    }

    /**
     * A ref counts as a player only if the command buffer can fetch a Player component for it; a
     * null buffer makes every ref fail this test.
     */
    private boolean isPlayerRef(CommandBuffer<EntityStore> commandBuffer, Ref<EntityStore> ref) {
        return commandBuffer != null && ref != null && ref.isValid()
                && commandBuffer.getComponent(ref, Player.getComponentType()) != null;
    }

    /**
     * Maps the target to a change-stat root id. A null or blank target and
     * "Mjolnir_Overcharged_Ready_Guard" both give null. "Root_Mjolnir_Lightning_Ability3_Mana"
     * gets the Delay_4_5 variant, and every other target gets the plain Alt root.
     */
    private String resolveAbility1ChangeStatRootId(String targetInteractionId) {
        if (targetInteractionId == null || targetInteractionId.isBlank()) {
            return null;
        }
        if ("Mjolnir_Overcharged_Ready_Guard".equals(targetInteractionId)) {
            return null;
        }
        if ("Root_Mjolnir_Lightning_Ability3_Mana".equals(targetInteractionId)) {
            return "Root_Mjolnir_Control_Ability1_Signature_ChangeStat_Alt_Delay_4_5";
        }
        return "Root_Mjolnir_Control_Ability1_Signature_ChangeStat_Alt";
    }
}
