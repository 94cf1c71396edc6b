/*
 * Runs once when an instant interaction starts, reads the acting entity's UUID through the command
 * buffer and passes it to a static markRecentThrowKick(UUID) method on a service class found by
 * reflection. The class and method are looked up only once, under a lock, and cached in static
 * fields. Any failure during that lookup or a later call switches the bridge off for the rest of
 * the process, so later runs return at once. A missing command buffer, an invalid entity or a
 * missing UUID ends the run with no call.
 */
package co.fennoro.starkymods.interactions;

import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.entity.UUIDComponent;
import com.hypixel.hytale.server.core.modules.interaction.interaction.CooldownHandler;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.SimpleInstantInteraction;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.lang.reflect.Method;
import java.util.UUID;

import javax.annotation.Nonnull;

public final class MShieldCapThrowKickRecentMarker extends SimpleInstantInteraction {
    @Nonnull
    public static final BuilderCodec<MShieldCapThrowKickRecentMarker> CODEC = BuilderCodec.builder(
                    MShieldCapThrowKickRecentMarker.class,
                    MShieldCapThrowKickRecentMarker::new,
                    SimpleInstantInteraction.CODEC
            )
            .documentation("Marks recent shield throw-kick usage through the SHIELDCAP return service so the linked follow-up can relaunch correctly.")
            .build();

    /**
     * Set to true before the lookup is tried, so a failed lookup is never retried.
     */
    private static volatile boolean bridgeLookupAttempted = false;
    /**
     * Starts true and is only ever set to false; nothing sets it back.
     */
    private static volatile boolean bridgeAvailable = true;
    /**
     * Written only inside the synchronized ensureBridgeLoaded and read only after that method
     * returned true.
     */
    private static Method markRecentThrowKickMethod;

    @Override
    protected void firstRun(
            @Nonnull InteractionType type,
            @Nonnull InteractionContext context,
            @Nonnull CooldownHandler cooldownHandler
    ) {
        if (context.getCommandBuffer() == null) {
            return;
        }

        Ref<EntityStore> entityRef = context.getEntity();
        if (entityRef == null || !entityRef.isValid()) {
            return;
        }

        UUIDComponent uuidComponent = context.getCommandBuffer().getComponent(entityRef, UUIDComponent.getComponentType());
        // A missing UUIDComponent and a component with a null UUID both end the run here.
        UUID ownerUuid = uuidComponent == null ? null : uuidComponent.getUuid();
        if (ownerUuid == null) {
            return;
        }

        markRecentThrowKick(ownerUuid);
    }

    private static void markRecentThrowKick(UUID ownerUuid) {
        if (ownerUuid == null || !ensureBridgeLoaded()) {
            return;
        }

        try {
            // The null receiver requires the target method to be static; an exception it throws
            // arrives wrapped in InvocationTargetException, which is a
            // ReflectiveOperationException.
            markRecentThrowKickMethod.invoke(null, ownerUuid);
        } catch (ReflectiveOperationException | RuntimeException exception) {
            // A single failed call disables the bridge, so every later call returns early in
            // ensureBridgeLoaded.
            bridgeAvailable = false;
        }
    }

    /**
     * Synchronized so that concurrent first runs do only one lookup; after that, the cached flags
     * decide the result.
     */
    private static synchronized boolean ensureBridgeLoaded() {
        if (bridgeLookupAttempted) {
            return bridgeAvailable && markRecentThrowKickMethod != null;
        }

        // Marked before the try so that an exception still counts as an attempt.
        bridgeLookupAttempted = true;
        try {
            Class<?> bridgeClass = loadShieldCapThrowHomingServiceClass();
            markRecentThrowKickMethod = bridgeClass.getMethod("markRecentThrowKick", UUID.class);
        } catch (ReflectiveOperationException | RuntimeException exception) {
            bridgeAvailable = false;
        }
        return bridgeAvailable && markRecentThrowKickMethod != null;
    }

    /**
     * Tries the thread's context class loader first and falls back to this class's own loader;
     * passing true initializes the class on load.
     */
    static Class<?> loadShieldCapThrowHomingServiceClass() throws ClassNotFoundException {
        ClassLoader contextClassLoader = Thread.currentThread().getContextClassLoader();
        if (contextClassLoader != null) {
            try {
                return Class.forName(
                        "co.fennoro.starkymods.interactions.ShieldCapThrowHomingService",
                        true,
                        contextClassLoader
                );
            } catch (ClassNotFoundException ignored) {
            }
        }

        // A ClassNotFoundException from this second attempt propagates to ensureBridgeLoaded,
        // which catches it and disables the bridge.
        return Class.forName(
                "co.fennoro.starkymods.interactions.ShieldCapThrowHomingService",
                true,
                MShieldCapThrowKickRecentMarker.class.getClassLoader()
        );
    }
}
