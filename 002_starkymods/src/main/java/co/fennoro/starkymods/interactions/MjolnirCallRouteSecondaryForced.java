/*
 * Does the same routing as the non-forced secondary router, but targets the Forced root ids. Its
 * codec documentation describes these as the roots without RequireNewClick. The player is resolved
 * from the context entity, or else the owning entity. The Alt Forced root runs only when
 * MjolnirThrowHomingServiceAlt reports a returnable projectile for that player. Every other case
 * runs the normal Forced root.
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
 * Forced secondary-click router for Mjolnir call behavior.
 *
 * <p>Routes to {@code Root_Mjolnir_Call_Alt_Forced} if a returnable Alt projectile exists,
 * otherwise routes to {@code Root_Mjolnir_Call_Forced}.
 */
public final class MjolnirCallRouteSecondaryForced extends SimpleInstantInteraction {
    /**
     * These ids must name existing RootInteraction assets; an unknown id makes the click do
     * nothing.
     */
    private static final String ALT_ROOT_ID = "Root_Mjolnir_Call_Alt_Forced";
    private static final String NORMAL_ROOT_ID = "Root_Mjolnir_Call_Forced";

    /**
     * Only the documentation text differs from the non-forced codec; no fields are added.
     */
    @Nonnull
    public static final BuilderCodec<MjolnirCallRouteSecondaryForced> CODEC = BuilderCodec
            .builder(MjolnirCallRouteSecondaryForced.class,
                    MjolnirCallRouteSecondaryForced::new,
                    SimpleInstantInteraction.CODEC)
            .documentation("Routes caller secondary to Alt recall when a valid Alt projectile exists, otherwise to normal call. Forced variant without RequireNewClick roots.")
            .build();

    @Override
    protected void firstRun(@Nonnull InteractionType interactionType,
                            @Nonnull InteractionContext context,
                            @Nonnull CooldownHandler cooldownHandler) {
        Player player = resolvePlayer(context.getCommandBuffer(), context);
        // With no Player found, this falls back to the normal Forced call.
        if (player == null) {
            executeRoot(context, NORMAL_ROOT_ID);
            return;
        }

        PlayerRef playerRef = MjolnirPlayerRefs.getPlayerRef(player);
        Ref<EntityStore> playerEntityRef = playerRef == null ? null : playerRef.getReference();
        // Each check short-circuits the next, so the projectile lookup only sees a valid player
        // UUID and a valid entity ref. Any failure selects the normal Forced root.
        boolean hasAltTarget = playerRef != null
                && playerRef.isValid()
                && playerEntityRef != null
                && playerEntityRef.isValid()
                && MjolnirThrowHomingServiceAlt.hasReturnableProjectile(playerRef.getUuid(), playerEntityRef);

        executeRoot(context, hasAltTarget ? ALT_ROOT_ID : NORMAL_ROOT_ID);
    }

    private void executeRoot(@Nonnull InteractionContext context, @Nonnull String rootId) {
        // Looked up per run; a null asset is skipped silently.
        RootInteraction root = RootInteraction.getAssetMap().getAsset(rootId);
        if (root != null) {
            context.execute(root);
        }
    }

    private Player resolvePlayer(@Nonnull CommandBuffer<EntityStore> commandBuffer,
                                 @Nonnull InteractionContext context) {
        // Returns the context entity's Player when present; the owning entity is the fallback.
        Player byContextEntity = getPlayerFromRef(commandBuffer, context.getEntity());
        if (byContextEntity != null) {
            return byContextEntity;
        }
        return getPlayerFromRef(commandBuffer, context.getOwningEntity());
    }

    private Player getPlayerFromRef(@Nonnull CommandBuffer<EntityStore> commandBuffer, Ref<EntityStore> ref) {
        // Guards against stale refs so getComponent is never called on an invalid reference.
        if (ref == null || !ref.isValid()) {
            return null;
        }
        return commandBuffer.getComponent(ref, Player.getComponentType());
    }
}
