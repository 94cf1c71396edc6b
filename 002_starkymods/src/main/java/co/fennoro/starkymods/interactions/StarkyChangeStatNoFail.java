package co.fennoro.starkymods.interactions;

import com.hypixel.hytale.codec.builder.BuilderCodec;

import javax.annotation.Nonnull;

/**
 * StarkyChangeStat that never fails: the StatModifiers are applied even when a cost is more than
 * the entity has, the stat then stopping at its minimum, so the chain always goes on.
 */
public class StarkyChangeStatNoFail extends StarkyChangeStat {

    @Nonnull
    public static final BuilderCodec<StarkyChangeStatNoFail> CODEC = BuilderCodec.builder(
            StarkyChangeStatNoFail.class,
            StarkyChangeStatNoFail::new,
            StarkyChangeStat.CODEC
    )
            .documentation("Changes the entity's stats by StatModifiers and never fails.")
            .build();

    @Override
    protected boolean failsOnShortfall() {
        return false;
    }
}
