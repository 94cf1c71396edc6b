/*
 * Decides whether a charged shot may go ahead by checking the player's readiness, then runs one of
 * two root interactions by asset id. Ready players get the refresh root and players who are not
 * ready get the retry root. If no player can be resolved from the context, the refresh root runs
 * anyway, so only a resolved but not ready player is sent to retry.
 */
package co.fennoro.starkymods.interactions;

import co.fennoro.starkymods.util.RayGunInventoryCompat;

import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.modules.interaction.interaction.CooldownHandler;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.RootInteraction;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.SimpleInstantInteraction;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

public class RayGunChargedShotReadyGuard extends SimpleInstantInteraction {
    @Nonnull
    public static final BuilderCodec<RayGunChargedShotReadyGuard> CODEC = BuilderCodec.builder(
            RayGunChargedShotReadyGuard.class,
            RayGunChargedShotReadyGuard::new,
            SimpleInstantInteraction.CODEC
        )
        .documentation("")
        .build();

    private static final String EXECUTE_ROOT_ID = "Root_RayGun_Charged_Shot_Refresh";
    private static final String RETRY_ROOT_ID = "Root_RayGun_Charged_Shot_Ready_Guard_Retry";
    /**
     * Minimum time since the player's last spawn, 1.5 seconds, before a shot counts as ready.
     */
    private static final long READY_AFTER_SPAWN_NANOS = TimeUnit.MILLISECONDS.toNanos(1500L);

    @Override
    protected void firstRun(
        @Nonnull InteractionType type,
        @Nonnull InteractionContext context,
        @Nonnull CooldownHandler cooldownHandler
    ) {
        CommandBuffer<EntityStore> commandBuffer = context.getCommandBuffer();
        Player player = resolvePlayer(commandBuffer, context);
        if (player == null) {
            executeRootById(context, EXECUTE_ROOT_ID);
            return;
        }

        if (isReady(player, commandBuffer, context)) {
            executeRootById(context, EXECUTE_ROOT_ID);
            return;
        }

        executeRootById(context, RETRY_ROOT_ID);
    }

    /**
     * Context entity first, owning entity second; null or invalid refs, or refs without a Player
     * component, give null.
     */
    private Player resolvePlayer(@Nonnull CommandBuffer<EntityStore> commandBuffer, @Nonnull InteractionContext context) {
        Player player = getPlayerFromRef(commandBuffer, context.getEntity());
        if (player != null) {
            return player;
        }
        return getPlayerFromRef(commandBuffer, context.getOwningEntity());
    }

    private Player getPlayerFromRef(@Nonnull CommandBuffer<EntityStore> commandBuffer, Ref<EntityStore> ref) {
        if (ref == null || !ref.isValid()) {
            return null;
        }

        return commandBuffer.getComponent(ref, Player.getComponentType());
    }

    /**
     * Ready only when the client has signalled ready, spawn protection is over, at least
     * READY_AFTER_SPAWN_NANOS have passed since spawning, the inventory compatibility lookup finds
     * an item in hand, and the context holds both a held item container and a held item. The first
     * failed check returns false.
     */
    private boolean isReady(
        @Nonnull Player player,
        @Nonnull CommandBuffer<EntityStore> commandBuffer,
        @Nonnull InteractionContext context
    ) {
        if (player.isWaitingForClientReady()) {
            return false;
        }

        if (player.hasSpawnProtection()) {
            return false;
        }

        if (player.getSinceLastSpawnNanos() < READY_AFTER_SPAWN_NANOS) {
            return false;
        }

        if (RayGunInventoryCompat.getItemInHand(player.getReference(), commandBuffer) == null) {
            return false;
        }

        return context.getHeldItemContainer() != null && context.getHeldItem() != null;
    }

    /**
     * Runs nothing when the id is absent from the root interaction asset map, so a missing asset
     * makes that branch a silent no-op.
     */
    private void executeRootById(@Nonnull InteractionContext context, @Nonnull String rootId) {
        RootInteraction rootInteraction = RootInteraction.getAssetMap().getAsset(rootId);
        if (rootInteraction != null) {
            context.execute(rootInteraction);
        }
    }
}
