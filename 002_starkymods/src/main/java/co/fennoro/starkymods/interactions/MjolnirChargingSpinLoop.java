/*
 * Instant interaction that, while a charging interaction is running for the player, starts the
 * spin root interaction at most once every 300 ms per player. Each run resolves the player from
 * the context entity or its owner and checks the config toggle. It then searches the manager's
 * running interactions for a charging id and compares System.nanoTime against the last spin stored
 * under that player's UUID. When the toggle is off or charging has stopped, the stored timestamp
 * is dropped, so the interval starts fresh once charging resumes.
 */
package co.fennoro.starkymods.interactions;

import co.fennoro.starkymods.config.ConfigManager;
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
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

public class MjolnirChargingSpinLoop extends SimpleInstantInteraction {

    /**
     * Adds no fields of its own; all configuration comes from the SimpleInstantInteraction codec.
     */
    @Nonnull
    public static final BuilderCodec<MjolnirChargingSpinLoop> CODEC = BuilderCodec
            .builder(MjolnirChargingSpinLoop.class, MjolnirChargingSpinLoop::new, SimpleInstantInteraction.CODEC)
            .documentation("")
            .build();

    private static final String SPIN_ROOT_ID = "Root_Mjolnir_Charging_Spin";
    private static final String LAUNCH_CHARGING_INTERACTION_ID = "Mjolnir_Primary_Launch_Charging";
    private static final String CROUCHED_CHARGING_INTERACTION_ID = "Mjolnir_Primary_Charging_Crouched";
    private static final long SPIN_INTERVAL_NANOS = TimeUnit.MILLISECONDS.toNanos(300L);
    /**
     * Static, so the throttle is shared by every instance and keyed only by player UUID.
     */
    private static final Map<UUID, Long> LAST_SPIN_NANOS = new ConcurrentHashMap<>();

    @Override
    protected void firstRun(@Nonnull InteractionType type, @Nonnull InteractionContext context,
            @Nonnull CooldownHandler cooldownHandler) {
        // Disabling the interaction also forgets the player's last spin time.
        if (!ConfigManager.isConfigCheckedInteractionEnabled("Mjolnir_Charging_Spin_Loop")) {
            clearLoopState(context);
            return;
        }
        CommandBuffer<EntityStore> commandBuffer = context.getCommandBuffer();
        Player player = resolvePlayer(commandBuffer, context);
        if (player == null) {
            return;
        }

        UUID uuid = MjolnirPlayerRefs.getUuid(player);
        if (!isChargingActive(context)) {
            LAST_SPIN_NANOS.remove(uuid);
            return;
        }

        long now = System.nanoTime();
        // Example: a spin at 1,000,000,000 ns and a run at 1,250,000,000 ns differ by 250,000,000,
        // below the 300,000,000 interval, so nothing happens; a run at 1,300,000,000 ns fires and
        // stores that time.
        long last = LAST_SPIN_NANOS.getOrDefault(uuid, 0L);
        if (now - last >= SPIN_INTERVAL_NANOS) {
            // The timestamp is stored before the lookup, so a missing spin asset still advances
            // the interval.
            LAST_SPIN_NANOS.put(uuid, now);
            executeRootById(context, SPIN_ROOT_ID);
        }
    }

    private void clearLoopState(@Nonnull InteractionContext context) {
        CommandBuffer<EntityStore> commandBuffer = context.getCommandBuffer();
        Player player = resolvePlayer(commandBuffer, context);
        if (player == null) {
            return;
        }

        UUID uuid = MjolnirPlayerRefs.getUuid(player);
        LAST_SPIN_NANOS.remove(uuid);
    }

    private boolean isChargingActive(@Nonnull InteractionContext context) {
        if (context.getInteractionManager() == null) {
            return false;
        }

        // Folds over the running interactions with FALSE as the start value; once one matches, the
        // accumulator stays true for the rest. Matching is by substring, so any id containing
        // either charging id also counts.
        Boolean running = context.getInteractionManager().forEachInteraction(
                (chain, interaction, accumulator) -> {
                    if (accumulator) {
                        return true;
                    }

                    String id = interaction.getId();
                    return id != null && (id.contains(LAUNCH_CHARGING_INTERACTION_ID) || id.contains(CROUCHED_CHARGING_INTERACTION_ID));
                }, Boolean.FALSE);

        return Boolean.TRUE.equals(running);
    }

    /**
     * Tries the context entity first and falls back to the owning entity; null when neither is a
     * valid ref carrying a Player component.
     */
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

    private void executeRootById(@Nonnull InteractionContext context, @Nonnull String rootId) {
        // An unknown root id leaves the interaction without effect rather than failing.
        RootInteraction rootInteraction = RootInteraction.getAssetMap().getAsset(rootId);
        if (rootInteraction != null) {
            context.execute(rootInteraction);
        }
    }
}
