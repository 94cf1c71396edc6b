/*
 * Handles an overcharged Mjolnir projectile hitting a block without hitting an entity. It runs the
 * "after hit" root if the shared impact state says this projectile hit an enemy within the memory
 * window, and the "with impact" root otherwise. It then clears the projectile's hit memory.
 */
package co.fennoro.starkymods.interactions;

import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.protocol.WaitForDataFrom;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.modules.interaction.interaction.CooldownHandler;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.RootInteraction;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.SimpleInstantInteraction;

import javax.annotation.Nonnull;

public class MjolnirThrowMissORoute extends SimpleInstantInteraction {
    private static final String ROOT_WITH_IMPACT_ID = "Root_Mjolnir_Throw_Miss_O_Internal";
    private static final String ROOT_AFTER_ENEMY_ID = "Root_Mjolnir_Throw_Miss_After_Hit_O_Internal";

    @Nonnull
    public static final BuilderCodec<MjolnirThrowMissORoute> CODEC = BuilderCodec.builder(
            MjolnirThrowMissORoute.class,
            MjolnirThrowMissORoute::new,
            SimpleInstantInteraction.CODEC
    ).documentation(
            "Routes overcharged Mjolnir projectile block misses, suppressing impact explosion after enemy hits."
    ).build();

    /**
     * Runs from server-side data only, so the enemy-hit lookup uses the server's view of the
     * projectile.
     */
    @Override
    public WaitForDataFrom getWaitForDataFrom() {
        return WaitForDataFrom.Server;
    }

    @Override
    protected void firstRun(@Nonnull InteractionType type,
                            @Nonnull InteractionContext context,
                            @Nonnull CooldownHandler cooldownHandler) {

        // The hit memory is read before the clear below; once cleared, this projectile reads as
        // never having hit an enemy.
        boolean hasEnemyHit = MjolnirThrowProjectileImpactState.hasEnemyHit(context);
        RootInteraction root = RootInteraction.getAssetMap().getAsset(
                hasEnemyHit ? ROOT_AFTER_ENEMY_ID : ROOT_WITH_IMPACT_ID
        );

        // Clearing happens before execute and whether or not the asset exists, so no hit memory
        // for this projectile outlives the miss.
        MjolnirThrowProjectileImpactState.clear(context);

        // An unregistered root ID leaves nothing to run, and the memory is cleared anyway.
        if (root != null) context.execute(root);
    }
}
