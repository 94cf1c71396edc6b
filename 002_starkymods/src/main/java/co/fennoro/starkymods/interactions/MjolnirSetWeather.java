/*
 * Overrides the weather that a single player sees, then schedules timed follow-up stages for that
 * player. firstRun validates the configured ids and the entity's WeatherTracker and PlayerRef, and
 * turns asset ids into indices. It opens a fresh session in MjolnirWeatherUtil and sends the first
 * weather at once. It then schedules the intro-to-main switch, the optional outro and the revert.
 * Each stage waits on HytaleServer's scheduled executor, hops onto the world thread through
 * world.execute, and does nothing unless its session is still the player's current one. The revert
 * falls back to a UUID lookup when the entity ref is no longer valid.
 */
package co.fennoro.starkymods.interactions;

import com.hypixel.hytale.builtin.weather.components.WeatherTracker;
import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.asset.type.weather.config.Weather;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.modules.interaction.interaction.CooldownHandler;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.SimpleInstantInteraction;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

/**
 * SERVER-side timed weather override with an optional intro / storm / outro profile, built on
 * {@link MjolnirWeatherUtil}.
 *
 * <p>Timeline from the moment it fires:</p>
 * <pre>
 *   [start] ────────────────────────────────────────────── [t0 + RevertSeconds] ─→ natural
 *      │ intro ──blend@MainTransitionSeconds──▶ MAIN ─ … ─▶ blend@TransitionSeconds to intro
 *      │                                                    beginning at (RevertSeconds - OutroSeconds)
 *      └ if IntroWeatherId is unset: MAIN shows at t0 and reverts after RevertSeconds
 * </pre>
 *
 * <p>Every stage targets only the player who triggered the interaction. A fresh per-player
 * session makes every earlier scheduled stage a no-op, so repeated overrides do not interfere
 * with each other.</p>
 */
public final class MjolnirSetWeather extends SimpleInstantInteraction {

    /**
     * Each key is optional. A missing key keeps the field initializer's default, and
     * appendInherited copies the parent's value when an asset inherits from another.
     */
    @Nonnull
    public static final BuilderCodec<MjolnirSetWeather> CODEC =
            BuilderCodec.builder(MjolnirSetWeather.class, MjolnirSetWeather::new, SimpleInstantInteraction.CODEC)
                    .appendInherited(new KeyedCodec<>("WeatherId", Codec.STRING),
                            (interaction, value) -> interaction.weatherId = value,
                            interaction -> interaction.weatherId,
                            (interaction, parent) -> interaction.weatherId = parent.weatherId)
                    .documentation("The MAIN Weather asset shown for the body of the storm.").add()
                    .appendInherited(new KeyedCodec<>("IntroWeatherId", Codec.STRING),
                            (interaction, value) -> interaction.introWeatherId = value,
                            interaction -> interaction.introWeatherId,
                            (interaction, parent) -> interaction.introWeatherId = parent.introWeatherId)
                    .documentation("Optional Weather asset shown for the first IntroSeconds and last OutroSeconds.").add()
                    .appendInherited(new KeyedCodec<>("IntroSeconds", Codec.FLOAT),
                            (interaction, value) -> interaction.introSeconds = value,
                            interaction -> interaction.introSeconds,
                            (interaction, parent) -> interaction.introSeconds = parent.introSeconds)
                    .documentation("How long the intro weather shows at the start (0 = no intro).").add()
                    .appendInherited(new KeyedCodec<>("OutroSeconds", Codec.FLOAT),
                            (interaction, value) -> interaction.outroSeconds = value,
                            interaction -> interaction.outroSeconds,
                            (interaction, parent) -> interaction.outroSeconds = parent.outroSeconds)
                    .documentation("How long the intro weather shows again right before the revert (0 = none).").add()
                    .appendInherited(new KeyedCodec<>("MainTransitionSeconds", Codec.FLOAT),
                            (interaction, value) -> interaction.mainTransitionSeconds = value,
                            interaction -> interaction.mainTransitionSeconds,
                            (interaction, parent) -> interaction.mainTransitionSeconds = parent.mainTransitionSeconds)
                    .documentation("Blend time from the intro into the main weather.").add()
                    .appendInherited(new KeyedCodec<>("TransitionSeconds", Codec.FLOAT),
                            (interaction, value) -> interaction.transitionSeconds = value,
                            interaction -> interaction.transitionSeconds,
                            (interaction, parent) -> interaction.transitionSeconds = parent.transitionSeconds)
                    .documentation("Seconds the client takes to blend INTO the storm (and into the outro).").add()
                    .appendInherited(new KeyedCodec<>("RevertSeconds", Codec.FLOAT),
                            (interaction, value) -> interaction.revertSeconds = value,
                            interaction -> interaction.revertSeconds,
                            (interaction, parent) -> interaction.revertSeconds = parent.revertSeconds)
                    .documentation("Seconds until the weather automatically reverts to natural (0 = never).").add()
                    .appendInherited(new KeyedCodec<>("RevertTransitionSeconds", Codec.FLOAT),
                            (interaction, value) -> interaction.revertTransitionSeconds = value,
                            interaction -> interaction.revertTransitionSeconds,
                            (interaction, parent) -> interaction.revertTransitionSeconds = parent.revertTransitionSeconds)
                    .documentation("Seconds the client takes to blend BACK to the natural weather.").add()
                    .documentation("Temporarily overrides the user's sky/weather (optionally intro->main->outro), auto-reverting after RevertSeconds.")
                    .build();

    private String weatherId;
    private String introWeatherId;
    private float introSeconds = 0.0F;
    private float outroSeconds = 0.0F;
    /**
     * Used only for the blend from the intro into the main weather.
     */
    private float mainTransitionSeconds = 0.5F;
    /**
     * Blend time for the first weather sent and for the outro switch back to the intro weather.
     */
    private float transitionSeconds = 0.6F;
    /**
     * When zero, neither the outro nor the revert is scheduled, so the override stays until
     * another one replaces it. The intro-to-main switch is still scheduled.
     */
    private float revertSeconds = 0.0F;
    private float revertTransitionSeconds = 1.2F;

    @Override
    protected void firstRun(@Nonnull InteractionType type, @Nonnull InteractionContext context, @Nonnull CooldownHandler cooldownHandler) {
        // A missing main id does nothing, and no session is started, so any earlier override keeps
        // running.
        if (weatherId == null || weatherId.isBlank()) return;

        CommandBuffer<EntityStore> commandBuffer = context.getCommandBuffer();
        if (commandBuffer == null) return;

        Ref<EntityStore> entityRef = context.getEntity();
        // Falls back to the owning entity when the context entity is absent or no longer valid.
        if (entityRef == null || !entityRef.isValid()) entityRef = context.getOwningEntity();
        if (entityRef == null || !entityRef.isValid()) return;

        Store<EntityStore> store = commandBuffer.getStore();
        WeatherTracker weatherTracker = store.getComponent(entityRef, WeatherTracker.getComponentType());
        PlayerRef playerRef = store.getComponent(entityRef, PlayerRef.getComponentType());
        // Only entities that carry both components, a weather tracker and a player ref, can
        // receive an override.
        if (weatherTracker == null || playerRef == null) return;

        int mainIndex = Weather.getAssetMap().getIndex(weatherId);
        // An unusable main index aborts before any session is created, so earlier scheduled stages
        // stay in effect.
        if (!MjolnirWeatherUtil.isSendableWeatherIndex(mainIndex)) {
            System.out.println("[Mjolnir] Unknown Weather asset '" + weatherId + "', skipping weather override.");
            return;
        }
        // -1 marks "no intro". An unusable intro id only drops the intro and does not abort.
        int introIndex = -1;
        if (introWeatherId != null && !introWeatherId.isBlank()) {
            introIndex = Weather.getAssetMap().getIndex(introWeatherId);
            if (!MjolnirWeatherUtil.isSendableWeatherIndex(introIndex)) {
                System.out.println("[Mjolnir] Unknown intro Weather asset '" + introWeatherId + "', using main only.");
                introIndex = -1;
            }
        }

        // The intro runs only when its index is positive and introSeconds is above zero; otherwise
        // the main weather is shown from the start.
        boolean useIntro = introIndex > 0 && introSeconds > 0.0F;

        // Start a new session and record when this override is due to end.
        UUID uuid = playerRef.getUuid();
        // Starting a new session makes every stage scheduled under an older session id fail its
        // isSessionCurrent check.
        long session = MjolnirWeatherUtil.newSession(uuid);
        MjolnirWeatherUtil.noteOverrideDeadline(uuid, this.revertSeconds);

        // The first weather is sent immediately, blended over transitionSeconds. The tracker's
        // override index is set as well as the packet being sent.
        int firstIndex = useIntro ? introIndex : mainIndex;
        weatherTracker.setOverrideWeatherIndex(firstIndex);
        weatherTracker.sendWeatherIndex(playerRef, firstIndex, this.transitionSeconds);

        // Without a world the first weather has already been sent, but no follow-up stages can be
        // scheduled, so no automatic revert happens.
        World world = resolveWorld(store);
        if (world == null) return;

        if (useIntro) {
            // Switches from intro to main once introSeconds have passed.
            scheduleApply(world, entityRef, uuid, session, this.introSeconds, mainIndex, this.mainTransitionSeconds);
        }
        if (this.revertSeconds > 0.0F) {
            // The outro is scheduled only if it would start after the intro ends. With revert 30,
            // outro 5 and intro 4, it starts at 25 s. With revert 8, outro 5 and intro 4, the
            // start of 3 s is not after 4 s, so main lasts until the revert.
            if (useIntro && this.outroSeconds > 0.0F && (this.revertSeconds - this.outroSeconds) > this.introSeconds) {
                scheduleApply(world, entityRef, uuid, session, this.revertSeconds - this.outroSeconds, introIndex, this.transitionSeconds);
            }
            // Reverts at revertSeconds from the first run, independent of the intro and outro
            // timings.
            scheduleRevert(world, entityRef, uuid, session, this.revertSeconds, this.revertTransitionSeconds);
        }
    }

    @Override
    protected void simulateFirstRun(@Nonnull InteractionType type, @Nonnull InteractionContext context, @Nonnull CooldownHandler cooldownHandler) {}

    /**
     * Returns null when the store has no external data.
     */
    private static World resolveWorld(@Nonnull Store<EntityStore> store) {
        EntityStore entityStore = store.getExternalData();
        return entityStore == null ? null : entityStore.getWorld();
    }

    private static void scheduleApply(@Nonnull World world, @Nonnull Ref<EntityStore> entityRef, UUID uuid,
            long session, float delaySeconds, int weatherIndex, float blendSeconds) {
        // Delays are floored at 50 ms and truncated to whole milliseconds: 0.02 s becomes 50 ms
        // and 2.5 s becomes 2500 ms.
        long delayMillis = (long) Math.max(50.0F, delaySeconds * 1000.0F);
        HytaleServer.SCHEDULED_EXECUTOR.schedule(() -> {
            // Only an exception from handing the task to the world is swallowed here. The inner
            // task runs later on the world thread, outside this try.
            try {
                world.execute(() -> {
                    // A stage belonging to a replaced session is dropped, so the newer override
                    // keeps the sky.
                    if (!MjolnirWeatherUtil.isSessionCurrent(uuid, session)) return;
                    // The store is fetched from the world at run time rather than captured when
                    // the stage was scheduled.
                    MjolnirWeatherUtil.applyWeatherIndex(world.getEntityStore().getStore(), entityRef, weatherIndex, blendSeconds);
                });
            } catch (Throwable ignored) {}
        }, delayMillis, TimeUnit.MILLISECONDS);
    }

    private static void scheduleRevert(@Nonnull World world, @Nonnull Ref<EntityStore> entityRef, UUID uuid,
            long session, float delaySeconds, float revertTransitionSeconds) {
        // Same 50 ms floor and truncation as scheduleApply.
        long delayMillis = (long) Math.max(50.0F, delaySeconds * 1000.0F);
        HytaleServer.SCHEDULED_EXECUTOR.schedule(() -> {
            try {
                world.execute(() -> {
                    // A newer override owns the sky now — never clobber it with a natural revert.
                    if (!MjolnirWeatherUtil.isSessionCurrent(uuid, session)) return;
                    // The entity ref may have gone stale — revert by UUID instead.
                    if (!entityRef.isValid()) {
                        MjolnirWeatherUtil.revertForPlayerAnywhere(uuid, revertTransitionSeconds);
                        return;
                    }
                    MjolnirWeatherUtil.revertToNaturalWeather(world.getEntityStore().getStore(),
                            entityRef, revertTransitionSeconds);
                });
            } catch (Throwable ignored) {
                // If the world rejects the task, the revert is attempted right away on the
                // executor thread by UUID. This path does not consult the session.
                MjolnirWeatherUtil.revertForPlayerAnywhere(uuid, revertTransitionSeconds);
            }
        }, delayMillis, TimeUnit.MILLISECONDS);
    }
}
