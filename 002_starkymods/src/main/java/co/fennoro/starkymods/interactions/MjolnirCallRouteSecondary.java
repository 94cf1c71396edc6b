/*
 * Chooses which root interaction runs when Mjolnir's call is used on secondary click. The player
 * is taken from the context entity, or else from the owning entity. The code then checks whether
 * MjolnirThrowHomingServiceAlt still holds a returnable projectile for that player. If it does,
 * the Alt root runs; otherwise the normal root runs. A missing player or any invalid reference
 * falls through to the normal root.
 */
package co.fennoro.starkymods.interactions;

import co.fennoro.starkymods.util.MjolnirPlayerRefs;

import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.modules.interaction.interaction.CooldownHandler;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.RootInteraction;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.SimpleInstantInteraction;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

/**
 * Secondary-click router for Mjolnir call behavior.
 *
 * <p>If a returnable Alt projectile exists, runs
 * {@code Root_Mjolnir_Call_Alt}; otherwise runs {@code Root_Mjolnir_Call}.
 */
public final class MjolnirCallRouteSecondary extends SimpleInstantInteraction {
    /**
     * Root ids are looked up by name in the RootInteraction asset map on every run, so they must
     * match asset ids exactly.
     */
    private static final String ALT_ROOT_ID = "Root_Mjolnir_Call_Alt";
    private static final String NORMAL_ROOT_ID = "Root_Mjolnir_Call";

    /**
     * Builds on the SimpleInstantInteraction codec and declares no extra fields.
     */
    @Nonnull
    public static final BuilderCodec<MjolnirCallRouteSecondary> CODEC = BuilderCodec
            .builder(MjolnirCallRouteSecondary.class, MjolnirCallRouteSecondary::new, SimpleInstantInteraction.CODEC)
            .documentation("Routes caller secondary to Alt recall when a valid Alt projectile exists, otherwise to normal call.")
            .build();

    @Override
    protected void firstRun(@Nonnull InteractionType interactionType,
                            @Nonnull InteractionContext context,
                            @Nonnull CooldownHandler cooldownHandler) {
        Player player = resolvePlayer(context.getCommandBuffer(), context);
        // Without a resolved player there is nothing to check a projectile against, so the normal
        // call is used rather than doing nothing.
        if (player == null) {
            executeRoot(context, NORMAL_ROOT_ID);
            return;
        }

        PlayerRef playerRef = MjolnirPlayerRefs.getPlayerRef(player);
        Ref<EntityStore> playerEntityRef = playerRef == null ? null : playerRef.getReference();
        // The && order matters: each null or validity check guards the next, so
        // hasReturnableProjectile is only reached with a valid PlayerRef and a valid entity
        // reference.
        boolean hasAltTarget = playerRef != null
                && playerRef.isValid()
                && playerEntityRef != null
                && playerEntityRef.isValid()
                && MjolnirThrowHomingServiceAlt.hasReturnableProjectile(playerRef.getUuid(), playerEntityRef);

        executeRoot(context, hasAltTarget ? ALT_ROOT_ID : NORMAL_ROOT_ID);
    }

    private void executeRoot(@Nonnull InteractionContext context, @Nonnull String rootId) {
        // If the id is not in the asset map, getAsset yields null and the click runs nothing, with
        // no error.
        RootInteraction root = RootInteraction.getAssetMap().getAsset(rootId);
        if (root != null) {
            context.execute(root);
        }
    }

    private Player resolvePlayer(@Nonnull CommandBuffer<EntityStore> commandBuffer,
                                 @Nonnull InteractionContext context) {
        // The context entity is tried first; the owning entity is only consulted when the first
        // yields no Player component.
        Player byContextEntity = getPlayerFromRef(commandBuffer, context.getEntity());
        if (byContextEntity != null) {
            return byContextEntity;
        }
        return getPlayerFromRef(commandBuffer, context.getOwningEntity());
    }

    private Player getPlayerFromRef(@Nonnull CommandBuffer<EntityStore> commandBuffer, Ref<EntityStore> ref) {
        // A null or invalid ref returns null before the command buffer is queried.
        if (ref == null || !ref.isValid()) {
            return null;
        }
        return commandBuffer.getComponent(ref, Player.getComponentType());
    }
}
