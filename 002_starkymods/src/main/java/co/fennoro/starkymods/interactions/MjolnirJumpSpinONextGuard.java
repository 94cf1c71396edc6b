package co.fennoro.starkymods.interactions;

import com.hypixel.hytale.codec.builder.BuilderCodec;

import javax.annotation.Nonnull;

/**
 * Lets the next stage of a started overcharged Jump Spin chain through once: it consumes the
 * player's pending chain and starts the 2000 ms cooldown. Without a pending chain (none started,
 * already consumed, or older than 1200 ms), or with no resolved player, the interaction is
 * marked failed.
 */
public final class MjolnirJumpSpinONextGuard extends MjolnirJumpSpinNextGuard {
    @Nonnull
    public static final BuilderCodec<MjolnirJumpSpinONextGuard> CODEC = BuilderCodec
            .builder(
                    MjolnirJumpSpinONextGuard.class,
                    MjolnirJumpSpinONextGuard::new,
                    MjolnirJumpSpinNextGuard.CODEC)
            .documentation("Lets the started overcharged Jump Spin chain continue once, then starts its cooldown.")
            .build();
}
