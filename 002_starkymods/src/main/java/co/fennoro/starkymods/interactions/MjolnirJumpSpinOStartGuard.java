package co.fennoro.starkymods.interactions;

import com.hypixel.hytale.codec.builder.BuilderCodec;

import javax.annotation.Nonnull;

/**
 * Starts the dedicated server-side overcharged Jump Spin chain only when the player's jump chain
 * can begin: no chain is pending and the 2000 ms cooldown since the last one has ended. The chain
 * then stays pending until a Next guard consumes it, or for at most 1200 ms.
 */
public final class MjolnirJumpSpinOStartGuard extends MjolnirJumpSpinStartGuard {
    /**
     * Asset id of the internal overcharged Jump Spin chain; if no asset with this id is loaded, a
     * started chain runs nothing.
     */
    private static final String ROOT_ID = "Root_Mjolnir_Jump_Spin_O_Internal";

    @Nonnull
    public static final BuilderCodec<MjolnirJumpSpinOStartGuard> CODEC =
        BuilderCodec.builder(MjolnirJumpSpinOStartGuard.class, MjolnirJumpSpinOStartGuard::new, MjolnirJumpSpinStartGuard.CODEC)
            .documentation("Starts overcharged Jump Spin only when no jump chain is pending or cooling down.")
            .build();

    @Override
    protected String rootId() {
        return ROOT_ID;
    }
}
