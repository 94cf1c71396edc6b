package co.fennoro.starkymods.interactions;

import co.fennoro.starkymods.util.MjolnirPlayerRefs;

import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.protocol.WaitForDataFrom;
import com.hypixel.hytale.server.core.asset.type.entityeffect.config.EntityEffect;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.entity.effect.EffectControllerComponent;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatMap;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatValue;
import com.hypixel.hytale.server.core.modules.entitystats.asset.EntityStatType;
import com.hypixel.hytale.server.core.modules.interaction.interaction.CooldownHandler;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.SimpleInstantInteraction;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

/**
 * Server-side pulse that keeps the Overcharged visual and sound effects on the player while the
 * Overcharged mode runs, re-adding whichever is missing. It is throttled per player UUID through a
 * static map that every instance shares, and never fails the chain.
 */
public final class MjolnirOverchargedVisualPulse extends SimpleInstantInteraction {
    private static final String OVERCHARGED_VISUAL_EFFECT_ID = "Mjolnir_Overcharged_VIsual";
    private static final String OVERCHARGED_SOUND_EFFECT_ID = "Mjolnir_Overcharged_Sound";
    private static final String OVERCHARGED_STATUS_STAT_ID = "MjolnirOverchargedStatus";
    private static final String OVERCHARGED_CASTING_STAT_ID = "MjolnirOverchargedCasting";
    private static final float ABSOLUTE_THRESHOLD = 1.0F;
    private static final long VISUAL_INTERVAL_NANOS = TimeUnit.MILLISECONDS.toNanos(1500L);
    /**
     * Keyed by player UUID so the throttle holds across separate interaction instances. This class
     * never removes entries.
     */
    private static final Map<UUID, PulseState> STATES = new ConcurrentHashMap<>();
    @Nonnull
    public static final BuilderCodec<MjolnirOverchargedVisualPulse> CODEC = BuilderCodec.<MjolnirOverchargedVisualPulse>builder(MjolnirOverchargedVisualPulse.class, MjolnirOverchargedVisualPulse::new, SimpleInstantInteraction.CODEC)
        .documentation("Server-side throttled pulse that keeps the Mjolnir overcharged visual and sound effects while overcharged.")
        .build();

    public WaitForDataFrom getWaitForDataFrom() {
        return WaitForDataFrom.Server;
    }

    protected void firstRun(@Nonnull InteractionType type, @Nonnull InteractionContext context, @Nonnull CooldownHandler cooldownHandler) {
        CommandBuffer<EntityStore> commandBuffer = context.getCommandBuffer();
        if (commandBuffer == null) {
            return;
        }
        Ref<EntityStore> playerRef = MjolnirThrowHomingEnable.resolvePlayerRef(commandBuffer, context);
        Player player = playerRef == null ? null : commandBuffer.getComponent(playerRef, Player.getComponentType());
        if (player == null) {
            return;
        }
        UUID uuid = MjolnirPlayerRefs.getUuid(player);
        if (uuid == null) {
            return;
        }
        EntityStatMap statMap = commandBuffer.getComponent(playerRef, EntityStatMap.getComponentType());
        // Outside the Overcharged mode nothing is added and the throttle does not move.
        if (statMap == null || !this.isOverchargedVisualNeeded(statMap)) {
            return;
        }

        // At most one refresh every 1.5 s per player. nanoTime is monotonic, so a wall-clock change
        // cannot skip or repeat a pulse.
        PulseState state = STATES.computeIfAbsent(uuid, ignored -> new PulseState());
        long now = System.nanoTime();
        if (now - state.lastVisualAtNanos < VISUAL_INTERVAL_NANOS) {
            return;
        }
        state.lastVisualAtNanos = now;

        EffectControllerComponent effectController = commandBuffer.getComponent(playerRef, EffectControllerComponent.getComponentType());
        if (effectController == null) {
            return;
        }
        this.ensureEffectPresent(commandBuffer, playerRef, effectController, OVERCHARGED_VISUAL_EFFECT_ID);
        this.ensureEffectPresent(commandBuffer, playerRef, effectController, OVERCHARGED_SOUND_EFFECT_ID);
    }

    /**
     * Left empty, so the simulated run adds nothing. The effects come only from firstRun.
     */
    protected void simulateFirstRun(@Nonnull InteractionType type, @Nonnull InteractionContext context, @Nonnull CooldownHandler cooldownHandler) {
    }

    /**
     * Both stats must be below 1.0, the same rule the Overcharged guard uses before it re-adds
     * these effects. If either stat type is unregistered, nothing is added.
     */
    private boolean isOverchargedVisualNeeded(@Nonnull EntityStatMap statMap) {
        return this.isStatBelow(statMap, OVERCHARGED_STATUS_STAT_ID, ABSOLUTE_THRESHOLD)
            && this.isStatBelow(statMap, OVERCHARGED_CASTING_STAT_ID, ABSOLUTE_THRESHOLD);
    }

    private boolean isStatBelow(@Nonnull EntityStatMap statMap, @Nonnull String statId, float thresholdExclusive) {
        // Unknown ids map to -1, which counts as an absent stat.
        int resolvedStatId = EntityStatType.getAssetMap().getIndexOrDefault(statId, -1);
        if (resolvedStatId < 0) {
            return false;
        }
        EntityStatValue statValue = statMap.get(resolvedStatId);
        return statValue != null && statValue.get() < thresholdExclusive;
    }

    /**
     * Adds the effect only when it is not active, so an effect that is already running is not
     * restarted. An unknown effect id does nothing.
     */
    private void ensureEffectPresent(
        @Nonnull CommandBuffer<EntityStore> commandBuffer,
        @Nonnull Ref<EntityStore> playerRef,
        @Nonnull EffectControllerComponent effectController,
        @Nonnull String effectId
    ) {
        int effectIndex = EntityEffect.getAssetMap().getIndexOrDefault(effectId, -1);
        if (effectIndex < 0 || effectController.hasEffect(effectIndex)) {
            return;
        }
        EntityEffect effect = EntityEffect.getAssetMap().getAsset(effectIndex);
        if (effect != null) {
            effectController.addEffect(playerRef, effect, commandBuffer);
        }
    }

    private static final class PulseState {
        private long lastVisualAtNanos;

        private PulseState() {
        }
    }
}
