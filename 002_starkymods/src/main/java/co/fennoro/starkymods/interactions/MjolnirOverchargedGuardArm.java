package co.fennoro.starkymods.interactions;

import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.UUID;

import javax.annotation.Nonnull;

/**
 * Arms the Overcharged guard for the acting player: for Duration seconds (the damage generator
 * writes it from "Overcharged Duration"), every PulseInterval the nearest eligible entity within
 * Radius is zapped, at most once every 3 s. When the time is up the Overcharged mode is ended.
 * Arming again restarts it.
 */
public final class MjolnirOverchargedGuardArm extends MjolnirGroundslamGuardArm {
    /**
     * The same keys as the Groundslam guard's, with the Overcharged defaults.
     */
    @Nonnull
    public static final BuilderCodec<MjolnirOverchargedGuardArm> CODEC = BuilderCodec
            .builder(
                    MjolnirOverchargedGuardArm.class,
                    MjolnirOverchargedGuardArm::new,
                    MjolnirGroundslamGuardArm.CODEC)
            .documentation("Arms the timed Overcharged lightning guard around the current player for Duration seconds.")
            .build();

    public MjolnirOverchargedGuardArm() {
        this.duration = 180.0F;
        this.pulseInterval = 3.0F;
    }

    @Override
    protected void arm(UUID playerUuid, Ref<EntityStore> playerRef) {
        MjolnirOverchargedGuardService.arm(playerUuid, playerRef, this.damageConfigKey, this.radius, this.duration, this.pulseInterval);
    }
}
