/*
 * Runs once each time this held-item interaction fires on the server, giving the player who holds
 * it slow health regeneration and a periodic overcharged visual refresh. The player is found from
 * the interaction's entity or its owner and keyed by UUID into a static map of per-player
 * timestamps. Using that map, one firstRun call heals at most once per second and starts the
 * refresh root at most once every 1.5 seconds, however often the interaction fires. Both steps
 * read the same EntityStatMap, and each does nothing if the map is absent.
 */
package co.fennoro.starkymods.interactions;

import co.fennoro.starkymods.util.MjolnirPlayerRefs;

import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.protocol.WaitForDataFrom;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatMap;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatValue;
import com.hypixel.hytale.server.core.modules.entitystats.asset.DefaultEntityStatTypes;
import com.hypixel.hytale.server.core.modules.entitystats.asset.EntityStatType;
import com.hypixel.hytale.server.core.modules.interaction.interaction.CooldownHandler;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.RootInteraction;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.SimpleInstantInteraction;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

public final class MjolnirHeldPassivePulse extends SimpleInstantInteraction {
    private static final String REFRESH_ROOT_ID = "Root_Mjolnir_Overcharged_Visual_Refresh";
    private static final String OVERCHARGED_STATUS_STAT_ID = "MjolnirOverchargedStatus";
    private static final String OVERCHARGED_CASTING_STAT_ID = "MjolnirOverchargedCasting";
    private static final float HEALTH_NORMAL_GAIN = 2.5F;
    private static final float HEALTH_OVERCHARGED_GAIN = 0.25F;
    private static final float HEALTH_FULL_PERCENT = 100.0F;
    private static final float ABSOLUTE_THRESHOLD = 1.0F;
    private static final long HEALTH_INTERVAL_NANOS = TimeUnit.SECONDS.toNanos(1L);
    private static final long VISUAL_INTERVAL_NANOS = TimeUnit.MILLISECONDS.toNanos(1500L);
    /**
     * Static and shared by every instance of this interaction, so the throttle holds per player
     * even if several instances fire; the concurrent map permits access from more than one thread.
     */
    private static final Map<UUID, PassiveState> STATES = new ConcurrentHashMap<>();
    @Nonnull
    public static final BuilderCodec<MjolnirHeldPassivePulse> CODEC = BuilderCodec.<MjolnirHeldPassivePulse>builder(MjolnirHeldPassivePulse.class, MjolnirHeldPassivePulse::new, SimpleInstantInteraction.CODEC)
        .documentation("Server-side throttled held pulse for Mjolnir passive regen, charging spin and overcharged visual refresh.")
        .build();

    /**
     * Reports the server as the data source; with simulateFirstRun left empty, healing and the
     * refresh come only from firstRun.
     */
    public WaitForDataFrom getWaitForDataFrom() {
        return WaitForDataFrom.Server;
    }

    protected void firstRun(@Nonnull InteractionType type, @Nonnull InteractionContext context, @Nonnull CooldownHandler cooldownHandler) {
        CommandBuffer<EntityStore> commandBuffer = context.getCommandBuffer();
        Player player = this.resolvePlayer(commandBuffer, context);
        if (player == null) {
            return;
        }
        UUID uuid = MjolnirPlayerRefs.getUuid(player);
        if (uuid == null) {
            return;
        }
        // A new state starts with both timestamps at zero and is reused by every later pulse for
        // the same UUID.
        PassiveState state = STATES.computeIfAbsent(uuid, ignored -> new PassiveState());
        long now = System.nanoTime();
        EntityStatMap statMap = commandBuffer.getComponent(player.getReference(), EntityStatMap.getComponentType());

        // Example: if the interaction fires every 200 ms, this branch runs on about one pulse in
        // five, so health grows by one gain step per second rather than per pulse.
        if (statMap != null && now - state.lastHealthAtNanos >= HEALTH_INTERVAL_NANOS) {
            state.lastHealthAtNanos = now;
            this.applyPassiveHealthRegeneration(statMap);
        }

        // This gate is separate from the health gate: a pulse may heal, refresh, do both or do
        // neither, and the visual timestamp advances only when both overcharged stats are below 1.
        if (statMap != null && this.isOverchargedVisualRefreshNeeded(statMap)) {
            if (now - state.lastVisualAtNanos >= VISUAL_INTERVAL_NANOS) {
                state.lastVisualAtNanos = now;
                this.executeRootById(context, REFRESH_ROOT_ID);
            }
        }
    }

    /**
     * Left empty, so client-side simulation predicts no healing and no refresh.
     */
    protected void simulateFirstRun(@Nonnull InteractionType type, @Nonnull InteractionContext context, @Nonnull CooldownHandler cooldownHandler) {
    }

    private void applyPassiveHealthRegeneration(@Nonnull EntityStatMap statMap) {
        // The status stat below 1 is what this code treats as overcharged, which cuts the gain
        // from 2.5 to 0.25; if the stat is not registered, isStatBelow returns false and the
        // normal 2.5 applies.
        boolean overchargedActive = this.isStatBelow(statMap, OVERCHARGED_STATUS_STAT_ID, ABSOLUTE_THRESHOLD);
        this.healIfNeeded(statMap, DefaultEntityStatTypes.getHealth(), HEALTH_FULL_PERCENT, overchargedActive ? HEALTH_OVERCHARGED_GAIN : HEALTH_NORMAL_GAIN);
    }

    private void healIfNeeded(@Nonnull EntityStatMap statMap, int statId, float fullPercent, float amount) {
        EntityStatValue value = statMap.get(statId);
        if (value == null || value.getMax() <= 0.0F) {
            return;
        }
        // The max check above prevents division by zero here. Example: 80 of 160 is 50%, below
        // 100, so the amount is added; at 160 of 160 the percent is exactly 100 and nothing is
        // added.
        float percent = (value.get() / value.getMax()) * 100.0F;
        if (percent < fullPercent) {
            statMap.addStatValue(statId, amount);
        }
    }

    private boolean isOverchargedVisualRefreshNeeded(@Nonnull EntityStatMap statMap) {
        return this.isStatBelow(statMap, OVERCHARGED_STATUS_STAT_ID, ABSOLUTE_THRESHOLD)
            && this.isStatBelow(statMap, OVERCHARGED_CASTING_STAT_ID, ABSOLUTE_THRESHOLD);
    }

    /**
     * The threshold is exclusive: 0.99 counts as below 1.0, but 1.0 does not. An unknown stat name
     * or a stat missing from this entity gives false.
     */
    private boolean isStatBelow(@Nonnull EntityStatMap statMap, @Nonnull String statId, float thresholdExclusive) {
        int resolvedStatId = this.resolveStatId(statId);
        if (resolvedStatId < 0) {
            return false;
        }
        EntityStatValue statValue = statMap.get(resolvedStatId);
        return statValue != null && statValue.get() < thresholdExclusive;
    }

    /**
     * Returns -1 when no EntityStatType asset has this name, which callers treat as "not below".
     */
    private int resolveStatId(String statId) {
        return EntityStatType.getAssetMap().getIndexOrDefault(statId, -1);
    }

    /**
     * Tries the interaction's own entity first and falls back to the owning entity when that is
     * not a valid player.
     */
    private Player resolvePlayer(@Nonnull CommandBuffer<EntityStore> commandBuffer, @Nonnull InteractionContext context) {
        Player player = this.getPlayerFromRef(commandBuffer, context.getEntity());
        if (player != null) {
            return player;
        }
        return this.getPlayerFromRef(commandBuffer, context.getOwningEntity());
    }

    private Player getPlayerFromRef(@Nonnull CommandBuffer<EntityStore> commandBuffer, Ref<EntityStore> ref) {
        if (ref == null || !ref.isValid()) {
            return null;
        }
        return commandBuffer.getComponent(ref, Player.getComponentType());
    }

    /**
     * If the root asset is not loaded, the refresh is skipped silently, but the visual timestamp
     * set by the caller has already advanced.
     */
    private void executeRootById(@Nonnull InteractionContext context, @Nonnull String rootId) {
        RootInteraction rootInteraction = RootInteraction.getAssetMap().getAsset(rootId);
        if (rootInteraction == null) {
            return;
        }
        context.execute(rootInteraction);
    }

    /**
     * Holds the System.nanoTime values of the last heal and the last visual refresh for one
     * player.
     */
    private static final class PassiveState {
        private long lastHealthAtNanos;
        private long lastVisualAtNanos;

        private PassiveState() {
        }
    }
}
