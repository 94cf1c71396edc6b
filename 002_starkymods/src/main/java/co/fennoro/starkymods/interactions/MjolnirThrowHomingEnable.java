package co.fennoro.starkymods.interactions;

import co.fennoro.starkymods.util.MjolnirPlayerRefs;

import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.entity.UUIDComponent;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.modules.interaction.interaction.CooldownHandler;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.SimpleInstantInteraction;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.UUID;

import javax.annotation.Nonnull;

/**
 * Runs on the thrower before the projectile is launched and arms MjolnirThrowHomingService for
 * them, locked on the targeted entity when the context has one. The launch and mark interactions
 * that follow hand the projectile to the service, which only steers projectiles of an armed
 * owner.
 */
public class MjolnirThrowHomingEnable extends SimpleInstantInteraction {

    @Nonnull
    public static final BuilderCodec<MjolnirThrowHomingEnable> CODEC =
        BuilderCodec.builder(MjolnirThrowHomingEnable.class, MjolnirThrowHomingEnable::new, SimpleInstantInteraction.CODEC)
            .documentation("Arms Mjolnir homing for the thrower's next projectile.")
            .build();

    @Override
    protected void firstRun(@Nonnull InteractionType type, @Nonnull InteractionContext context, @Nonnull CooldownHandler cooldownHandler) {
        CommandBuffer<EntityStore> commandBuffer = context.getCommandBuffer();
        if (commandBuffer == null) {
            return;
        }

        // Tries the interacting entity first, then the owning entity.
        Ref<EntityStore> ownerRef = resolvePlayerRef(commandBuffer, context);
        if (ownerRef == null) {
            return;
        }

        MjolnirThrowHomingService.enableFor(resolveUuid(commandBuffer, ownerRef), ownerRef, context.getTargetEntity());
    }

    /**
     * Returns the first of the context entity and the owning entity that is a Player, or null.
     */
    static Ref<EntityStore> resolvePlayerRef(@Nonnull CommandBuffer<EntityStore> commandBuffer, @Nonnull InteractionContext context) {
        if (isPlayerRef(commandBuffer, context.getEntity())) {
            return context.getEntity();
        }
        return isPlayerRef(commandBuffer, context.getOwningEntity()) ? context.getOwningEntity() : null;
    }

    /**
     * The UUIDComponent is read first, as the launch interactions do; a player without one falls
     * back to its PlayerRef UUID.
     */
    static UUID resolveUuid(@Nonnull CommandBuffer<EntityStore> commandBuffer, @Nonnull Ref<EntityStore> playerRef) {
        UUIDComponent uuidComponent = commandBuffer.getComponent(playerRef, UUIDComponent.getComponentType());
        if (uuidComponent != null && uuidComponent.getUuid() != null) {
            return uuidComponent.getUuid();
        }
        Player player = commandBuffer.getComponent(playerRef, Player.getComponentType());
        return player != null ? MjolnirPlayerRefs.getUuid(player) : null;
    }

    private static boolean isPlayerRef(@Nonnull CommandBuffer<EntityStore> commandBuffer, Ref<EntityStore> ref) {
        return ref != null && ref.isValid() && commandBuffer.getComponent(ref, Player.getComponentType()) != null;
    }
}
