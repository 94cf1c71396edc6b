/*
 * Reads four tuning fields from the interaction asset, taking each from a parent asset when it is
 * not set. On the server it resolves the acting player and forwards the player's UUID, entity ref
 * and those fields to MjolnirGroundslamGuardService.arm. The interaction keeps no timing state of
 * its own; the pulses and the later clearing happen in that service. firstRun only resolves the
 * player and then calls arm, so a subclass can override arm to send the same inputs elsewhere. A
 * missing command buffer or player ref returns without marking the interaction failed.
 */
package co.fennoro.starkymods.interactions;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.protocol.WaitForDataFrom;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.modules.interaction.interaction.CooldownHandler;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.SimpleInstantInteraction;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.UUID;

import javax.annotation.Nonnull;

/**
 * Arms the Groundslam lightning guard for the acting player: for Duration seconds, every
 * PulseInterval the nearest eligible entity within Radius is struck, and when it ends the
 * player's guard invulnerability is cleared. Arming again restarts it.
 */
public class MjolnirGroundslamGuardArm extends SimpleInstantInteraction {
    /**
     * DamageConfigKey names the damage entry each zap uses; blank leaves the service's default.
     * Radius, Duration and PulseInterval are in blocks and seconds, and the service clamps them.
     */
    @Nonnull
    public static final BuilderCodec<MjolnirGroundslamGuardArm> CODEC = BuilderCodec
            .builder(
                    MjolnirGroundslamGuardArm.class,
                    MjolnirGroundslamGuardArm::new,
                    SimpleInstantInteraction.CODEC)
            .appendInherited(
                    new KeyedCodec<>("DamageConfigKey", Codec.STRING),
                    (interaction, value) -> interaction.damageConfigKey = value,
                    interaction -> interaction.damageConfigKey,
                    (interaction, parent) -> interaction.damageConfigKey = parent.damageConfigKey)
            .add()
            .appendInherited(
                    new KeyedCodec<>("Radius", Codec.FLOAT),
                    (interaction, value) -> interaction.radius = value,
                    interaction -> interaction.radius,
                    (interaction, parent) -> interaction.radius = parent.radius)
            .add()
            .appendInherited(
                    new KeyedCodec<>("Duration", Codec.FLOAT),
                    (interaction, value) -> interaction.duration = value,
                    interaction -> interaction.duration,
                    (interaction, parent) -> interaction.duration = parent.duration)
            .add()
            .appendInherited(
                    new KeyedCodec<>("PulseInterval", Codec.FLOAT),
                    (interaction, value) -> interaction.pulseInterval = value,
                    interaction -> interaction.pulseInterval,
                    (interaction, parent) -> interaction.pulseInterval = parent.pulseInterval)
            .add()
            .documentation("Arms the timed Groundslam lightning guard around the current player.")
            .build();

    /**
     * Defaults to the empty string, so an asset without DamageConfigKey uses the service's default
     * damage entry.
     */
    protected String damageConfigKey = "";
    protected float radius = 4.0F;
    /**
     * With the defaults a guard lasts 2.5 s and pulses every 0.1 s, which gives about 25 pulses,
     * each within 4 blocks, before any clamping by the service.
     */
    protected float duration = 2.5F;
    protected float pulseInterval = 0.1F;

    @Override
    public WaitForDataFrom getWaitForDataFrom() {
        // Arming happens only on the server, so the client waits for its outcome.
        return WaitForDataFrom.Server;
    }

    @Override
    protected void firstRun(
            @Nonnull InteractionType type,
            @Nonnull InteractionContext context,
            @Nonnull CooldownHandler cooldownHandler) {
        CommandBuffer<EntityStore> commandBuffer = context.getCommandBuffer();
        if (commandBuffer == null) {
            return;
        }

        // A null ref means no player entity was found for this context, so nothing is armed.
        Ref<EntityStore> playerRef = RayGunSignatureEnergyLoad.resolvePlayerRef(commandBuffer, context);
        if (playerRef == null) {
            return;
        }

        PlayerRef player = commandBuffer.getComponent(playerRef, PlayerRef.getComponentType());
        // The service ignores a null UUID, so nothing gets armed then.
        arm(player == null ? null : player.getUuid(), playerRef);
    }

    /**
     * The configured fields reach the service only through this method, and they are passed
     * unchanged, so any clamping of Radius, Duration and PulseInterval is left to the service. It
     * is protected so a subclass can send the same inputs to another target.
     */
    protected void arm(UUID playerUuid, Ref<EntityStore> playerRef) {
        MjolnirGroundslamGuardService.arm(playerUuid, playerRef, this.damageConfigKey, this.radius, this.duration, this.pulseInterval);
    }

    /**
     * Left empty, so the guard is armed only by the server's firstRun.
     */
    @Override
    protected void simulateFirstRun(
            @Nonnull InteractionType type,
            @Nonnull InteractionContext context,
            @Nonnull CooldownHandler cooldownHandler) {
        // no simulation
    }
}
