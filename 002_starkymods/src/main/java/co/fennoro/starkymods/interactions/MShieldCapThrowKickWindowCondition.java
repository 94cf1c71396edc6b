package co.fennoro.starkymods.interactions;

import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.protocol.InteractionState;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.protocol.WaitForDataFrom;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.entity.UUIDComponent;
import com.hypixel.hytale.server.core.modules.interaction.interaction.CooldownHandler;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.SimpleInstantInteraction;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.lang.reflect.Method;
import java.util.UUID;

import javax.annotation.Nonnull;

/**
 * Fails the interaction unless the acting entity's returning shield is inside its return kick
 * window, as ShieldCapThrowHomingService.isReturnKickWindowActive reports it. The call goes
 * through reflection, so this class never references that service at compile time; without the
 * service no window is ever active.
 */
public final class MShieldCapThrowKickWindowCondition extends SimpleInstantInteraction {
    @Nonnull
    public static final BuilderCodec<MShieldCapThrowKickWindowCondition> CODEC = BuilderCodec.builder(
                    MShieldCapThrowKickWindowCondition.class,
                    MShieldCapThrowKickWindowCondition::new,
                    SimpleInstantInteraction.CODEC
            )
            .documentation("Passes only while the SHIELDCAP return service reports the player's return kick window as active.")
            .build();

    /**
     * The lookup runs once and its result is cached. A failed lookup or a failed call sets
     * bridgeAvailable to false, and nothing sets it back, so later checks report no window.
     */
    private static volatile boolean bridgeLookupAttempted = false;
    private static volatile boolean bridgeAvailable = true;
    private static Method isReturnKickWindowActiveMethod;

    @Override
    public WaitForDataFrom getWaitForDataFrom() {
        // The window lives on the server, so the client must wait for the server's outcome.
        return WaitForDataFrom.Server;
    }

    @Override
    protected void firstRun(
            @Nonnull InteractionType type,
            @Nonnull InteractionContext context,
            @Nonnull CooldownHandler cooldownHandler
    ) {
        if (context.getCommandBuffer() == null) {
            markFailed(context);
            return;
        }

        Ref<EntityStore> entityRef = context.getEntity();
        if (entityRef == null || !entityRef.isValid()) {
            markFailed(context);
            return;
        }

        UUIDComponent uuidComponent = context.getCommandBuffer().getComponent(entityRef, UUIDComponent.getComponentType());
        UUID ownerUuid = uuidComponent == null ? null : uuidComponent.getUuid();
        if (!isReturnKickWindowActive(ownerUuid, entityRef)) {
            markFailed(context);
        }
    }

    @Override
    protected void simulateFirstRun(
            @Nonnull InteractionType type,
            @Nonnull InteractionContext context,
            @Nonnull CooldownHandler cooldownHandler
    ) {
    }

    /**
     * True while the player's returning shield can be kicked. A null UUID, an invalid ref, a
     * missing service or a failed call all answer false; it never throws, since the held passive
     * tick asks it for every player holding Mjolnir.
     */
    static boolean isReturnKickWindowActive(UUID playerUuid, Ref<EntityStore> playerRef) {
        if (playerUuid == null || playerRef == null || !playerRef.isValid() || !ensureBridgeLoaded()) {
            return false;
        }

        try {
            // Invoked with a null receiver, so the target has to be a static method. Any exception
            // here turns off all later checks.
            return Boolean.TRUE.equals(isReturnKickWindowActiveMethod.invoke(null, playerUuid));
        } catch (ReflectiveOperationException | RuntimeException exception) {
            bridgeAvailable = false;
            return false;
        }
    }

    private static boolean ensureBridgeLoaded() {
        if (bridgeLookupAttempted) {
            return bridgeAvailable && isReturnKickWindowActiveMethod != null;
        }

        // Set before the lookup so that a lookup that throws is not tried again on every tick.
        bridgeLookupAttempted = true;
        try {
            Class<?> bridgeClass = MShieldCapThrowKickRecentMarker.loadShieldCapThrowHomingServiceClass();
            isReturnKickWindowActiveMethod = bridgeClass.getMethod("isReturnKickWindowActive", UUID.class);
        } catch (ReflectiveOperationException | RuntimeException exception) {
            bridgeAvailable = false;
        }
        return bridgeAvailable && isReturnKickWindowActiveMethod != null;
    }

    /**
     * Every state that is present is set to Failed, so the context state, client state and server
     * state all report the same result.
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
