package co.fennoro.starkymods.interactions;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.protocol.WaitForDataFrom;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.entity.UUIDComponent;
import com.hypixel.hytale.server.core.modules.interaction.interaction.CooldownHandler;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.RootInteraction;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.SimpleInstantInteraction;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.UUID;

import javax.annotation.Nonnull;

/**
 * Runs the root named by ReturnKickRootInteraction while the acting entity's returning shield is
 * inside its return kick window, and the root named by RootInteraction otherwise. The chosen root
 * is forked off the current chain when there is one.
 */
public class MjolnirShieldCapThrowKickRootRouter extends SimpleInstantInteraction {

    /**
     * Both keys hold root interaction asset ids; appendInherited copies the parent's ids when
     * inheriting.
     */
    @Nonnull
    public static final BuilderCodec<MjolnirShieldCapThrowKickRootRouter> CODEC = BuilderCodec.builder(
                    MjolnirShieldCapThrowKickRootRouter.class,
                    MjolnirShieldCapThrowKickRootRouter::new,
                    SimpleInstantInteraction.CODEC)
            .appendInherited(
                    new KeyedCodec<>("RootInteraction", Codec.STRING),
                    (interaction, value) -> interaction.rootInteractionId = value,
                    interaction -> interaction.rootInteractionId,
                    (interaction, parent) -> interaction.rootInteractionId = parent.rootInteractionId)
            .add()
            .appendInherited(
                    new KeyedCodec<>("ReturnKickRootInteraction", Codec.STRING),
                    (interaction, value) -> interaction.returnKickRootInteractionId = value,
                    interaction -> interaction.returnKickRootInteractionId,
                    (interaction, parent) -> interaction.returnKickRootInteractionId = parent.returnKickRootInteractionId)
            .add()
            .documentation("Routes the shield throw-kick to the return kick root while the return kick window is active, otherwise to the default root.")
            .build();
    /**
     * Empty by default; a null or blank id for the chosen route makes firstRun do nothing.
     */
    protected String rootInteractionId = "";
    protected String returnKickRootInteractionId = "";

    @Override
    public WaitForDataFrom getWaitForDataFrom() {
        // The kick window lives on the server, so only the server picks the route.
        return WaitForDataFrom.Server;
    }

    @Override
    protected void firstRun(@Nonnull InteractionType type, @Nonnull InteractionContext context, @Nonnull CooldownHandler cooldownHandler) {
        String rootId = this.isReturnKickWindowActive(context) ? this.returnKickRootInteractionId : this.rootInteractionId;
        if (rootId == null || rootId.isBlank()) {
            return;
        }

        RootInteraction rootInteraction = RootInteraction.getAssetMap().getAsset(rootId);
        // An unknown id runs nothing.
        if (rootInteraction == null) {
            return;
        }

        // With no current chain there is nothing to fork from, so the root runs directly.
        if (context.getChain() == null) {
            context.execute(rootInteraction);
            return;
        }

        // Run the root inline when forking it off the current chain fails.
        try {
            context.fork(context, rootInteraction, false);
        } catch (Throwable ignored) {
            context.execute(rootInteraction);
        }
    }

    /**
     * The acting entity's UUID decides, as in the window condition. Without a command buffer, a
     * valid entity or a UUID, the default route is taken.
     */
    private boolean isReturnKickWindowActive(@Nonnull InteractionContext context) {
        if (context.getCommandBuffer() == null) {
            return false;
        }

        Ref<EntityStore> entityRef = context.getEntity();
        if (entityRef == null || !entityRef.isValid()) {
            return false;
        }

        UUIDComponent uuidComponent = context.getCommandBuffer().getComponent(entityRef, UUIDComponent.getComponentType());
        UUID ownerUuid = uuidComponent == null ? null : uuidComponent.getUuid();
        return MShieldCapThrowKickWindowCondition.isReturnKickWindowActive(ownerUuid, entityRef);
    }
}
