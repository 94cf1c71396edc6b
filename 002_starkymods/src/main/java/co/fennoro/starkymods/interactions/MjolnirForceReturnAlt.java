/*
 * Sends the player's active Alt homing Mjolnir projectile back to them. The first run resolves the
 * player from the interacting or owning entity, gets the PlayerRef through MjolnirPlayerRefs, and
 * checks that both it and its entity reference are valid. It then marks caller metadata on the
 * owner through MjolnirCallNEW before asking MjolnirThrowHomingServiceAlt to force the return; if
 * that returns false, the owner's current main-hand item is restored.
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
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.SimpleInstantInteraction;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

/**
 * Forces the active Alt homing Mjolnir projectile(s) owned by the player to return.
 */
public final class MjolnirForceReturnAlt extends SimpleInstantInteraction {

    @Nonnull
    public static final BuilderCodec<MjolnirForceReturnAlt> CODEC =
        BuilderCodec.builder(MjolnirForceReturnAlt.class, MjolnirForceReturnAlt::new, SimpleInstantInteraction.CODEC)
            .documentation("Forces the active Alt homing Mjolnir projectile(s) to return to the owner.")
            .build();

    @Override
    protected void firstRun(
        @Nonnull InteractionType type,
        @Nonnull InteractionContext context,
        @Nonnull CooldownHandler cooldownHandler
    ) {
        // The command buffer from the context is passed on without its own null check; a null
        // player ends the run with no changes.
        Player player = resolvePlayer(context.getCommandBuffer(), context);
        if (player == null) {
            return;
        }

        PlayerRef playerRef = MjolnirPlayerRefs.getPlayerRef(player);
        Ref<EntityStore> ownerRef = playerRef == null ? null : playerRef.getReference();
        // Both the owner's entity reference and the PlayerRef must be valid, since the UUID and
        // the reference are both needed for the return call.
        if (ownerRef == null || !ownerRef.isValid() || playerRef == null || !playerRef.isValid()) {
            return;
        }

        // The metadata is written before forceReturnToOwner so it is already in place when the
        // return runs; on a false result it is followed by the restore call below.
        MjolnirCallNEW.markCallerMetadataForAlt(context.getCommandBuffer(), ownerRef);
        if (!MjolnirThrowHomingServiceAlt.forceReturnToOwner(playerRef.getUuid(), ownerRef)) {
            restoreCallerSafely(context.getCommandBuffer(), ownerRef);
        }
    }

    private Player resolvePlayer(@Nonnull CommandBuffer<EntityStore> commandBuffer, @Nonnull InteractionContext context) {
        Player player = getPlayerFromRef(commandBuffer, context.getEntity());
        if (player != null) {
            return player;
        }
        return getPlayerFromRef(commandBuffer, context.getOwningEntity());
    }

    private Player getPlayerFromRef(@Nonnull CommandBuffer<EntityStore> commandBuffer, Ref<EntityStore> ref) {
        if (ref == null || !ref.isValid()) {
            return null;
        }

        return commandBuffer.getComponent(ref, Player.getComponentType());
    }

    /**
     * Repeats the null and validity checks because the owner may have become invalid during the
     * return attempt; in that case nothing is restored.
     */
    private void restoreCallerSafely(@Nonnull CommandBuffer<EntityStore> commandBuffer, Ref<EntityStore> ownerRef) {
        if (commandBuffer == null || ownerRef == null || !ownerRef.isValid()) {
            return;
        }

        MjolnirCallNEW.restoreCurrentMainHandItem(commandBuffer, ownerRef);
    }

}
