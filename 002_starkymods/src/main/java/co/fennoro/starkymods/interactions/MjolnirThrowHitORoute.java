/*
 * Handles a server-side enemy hit by the overcharged thrown projectile. firstRun asks
 * MjolnirThrowProjectileImpactState whether the hit counts and runs the full root asset. Only
 * after that, and only when isThrowBonusWorldHit agrees, does it pass each delay to
 * scheduleDelayedDamageRoot. That helper hands the command buffer, a source chosen by
 * getDamageSourceRef, the target, the damage-only root and the "Throw Overcharged" damage key to
 * MjolnirThrowDelayedDamageService. isPlayerRef, shared by both helpers, treats an entity as a
 * player when it carries a Player component.
 */
package co.fennoro.starkymods.interactions;

import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.protocol.WaitForDataFrom;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.modules.interaction.interaction.CooldownHandler;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.RootInteraction;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.SimpleInstantInteraction;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

/**
 * Routes an overcharged projectile hit on an enemy. Each accepted hit runs the full root once. In
 * throw-bonus instance worlds it also queues two delayed damage-only hits, at 400 and 800 ms.
 */
public class MjolnirThrowHitORoute extends SimpleInstantInteraction {
    private static final String FULL_ROOT_ID = "Root_Mjolnir_Throw_Hit_O_Full_Internal";
    private static final String DAMAGE_ONLY_ROOT_ID =
            "Root_Mjolnir_Throw_Hit_O_Damage_Only_Internal";
    private static final String DAMAGE_CONFIG_KEY = "Throw Overcharged";
    /**
     * One delayed hit is queued per element, so adding a value adds a hit; each value is passed
     * unchanged to scheduleDamage as milliseconds.
     */
    private static final long[] EXTRA_INSTANCE_HIT_DELAYS_MS = {400L, 800L};

    @Nonnull
    public static final BuilderCodec<MjolnirThrowHitORoute> CODEC = BuilderCodec.builder(
            MjolnirThrowHitORoute.class, MjolnirThrowHitORoute::new, SimpleInstantInteraction.CODEC)
            .documentation("Routes overcharged Mjolnir projectile enemy hits without block-impact explosion.")
            .build();

    @Override
    public WaitForDataFrom getWaitForDataFrom() {
        return WaitForDataFrom.Server;
    }

    @Override
    protected void firstRun(
            @Nonnull InteractionType type,
            @Nonnull InteractionContext context,
            @Nonnull CooldownHandler cooldownHandler) {
        // A false result drops the hit completely: neither the full root nor any delayed hit runs.
        if (!MjolnirThrowProjectileImpactState.registerUniqueEnemyHit(context)) {
            return;
        }

        executeRoot(context, FULL_ROOT_ID);

        if (MjolnirThrowProjectileImpactState.isThrowBonusWorldHit(context)) {
            for (long delayMs : EXTRA_INSTANCE_HIT_DELAYS_MS) {
                scheduleDelayedDamageRoot(context, delayMs);
            }
        }
    }

    /**
     * Looks the root up by asset id on every call; an id with no loaded asset is skipped without
     * error.
     */
    private void executeRoot(@Nonnull InteractionContext context, @Nonnull String rootId) {
        RootInteraction root = RootInteraction.getAssetMap().getAsset(rootId);
        if (root != null) {
            context.execute(root);
        }
    }

    private void scheduleDelayedDamageRoot(@Nonnull InteractionContext context, long delayMs) {
        // With no command buffer, nothing can be queued, and isPlayerRef would return false for
        // every ref.
        if (context.getCommandBuffer() == null) {
            return;
        }

        Ref<EntityStore> targetRef = context.getTargetEntity();
        // A player target, or one no longer valid, gets no delayed hit, so the extra damage lands
        // only on existing non-players.
        if (targetRef == null || !targetRef.isValid() || isPlayerRef(context, targetRef)) {
            return;
        }

        MjolnirThrowDelayedDamageService.scheduleDamage(
                context.getCommandBuffer(),
                getDamageSourceRef(context),
                targetRef,
                DAMAGE_ONLY_ROOT_ID,
                DAMAGE_CONFIG_KEY,
                delayMs);
    }

    /**
     * Returns the owning entity if it is a player, else the context entity if it is a player. If
     * neither is a player, it returns the owning entity when valid, otherwise the context entity,
     * which may itself be null or invalid.
     */
    private Ref<EntityStore> getDamageSourceRef(@Nonnull InteractionContext context) {
        Ref<EntityStore> owningRef = context.getOwningEntity();
        if (isPlayerRef(context, owningRef)) {
            return owningRef;
        }

        Ref<EntityStore> entityRef = context.getEntity();
        if (isPlayerRef(context, entityRef)) {
            return entityRef;
        }

        return owningRef != null && owningRef.isValid() ? owningRef : entityRef;
    }

    /**
     * False when the command buffer is missing, the ref is null or invalid, or no Player component
     * is attached.
     */
    private boolean isPlayerRef(@Nonnull InteractionContext context, Ref<EntityStore> ref) {
        return context.getCommandBuffer() != null
                && ref != null
                && ref.isValid()
                && context.getCommandBuffer().getComponent(ref, Player.getComponentType()) != null;
    }
}
