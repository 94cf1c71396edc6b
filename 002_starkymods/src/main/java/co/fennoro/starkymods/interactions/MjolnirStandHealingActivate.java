package co.fennoro.starkymods.interactions;

import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.BlockFace;
import com.hypixel.hytale.protocol.BlockPosition;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.modules.interaction.interaction.CooldownHandler;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.SimpleInstantInteraction;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Runs in the chain that places a Mjolnir stand. The stand lands in the cell next to the clicked
 * face; that cell is handed to MjolnirStandHealingService so its tick heals players near the
 * stand. The placing player is remembered as the stand's owner, which
 * MjolnirStandHealingDeactivateIfOwner checks before it removes the stand again.
 */
public class MjolnirStandHealingActivate extends SimpleInstantInteraction {
    /**
     * Keyed by "storeIdentityHash:worldName:x:y:z", the same world key the healing service builds,
     * plus the stand cell. A stand placed again on the same cell takes the newest placer.
     */
    private static final Map<String, UUID> STAND_OWNERS = new ConcurrentHashMap<>();

    @Nonnull
    public static final BuilderCodec<MjolnirStandHealingActivate> CODEC =
        BuilderCodec.builder(MjolnirStandHealingActivate.class, MjolnirStandHealingActivate::new, SimpleInstantInteraction.CODEC)
            .documentation("Starts the placed Mjolnir stand's healing aura at the placed block.")
            .build();

    @Override
    protected void firstRun(@Nonnull InteractionType type, @Nonnull InteractionContext context, @Nonnull CooldownHandler cooldownHandler) {
        CommandBuffer<EntityStore> commandBuffer = context.getCommandBuffer();
        if (commandBuffer == null) {
            return;
        }

        // The tick system ticks this entity store, so the stand must be keyed by the same store or
        // its world never matches.
        Store<EntityStore> store = commandBuffer.getStore();
        World world = resolveWorld(store);
        BlockPosition standBlock = MjolnirStandHealingService.resolvePlacedStandBlock(
            store, resolveTargetBlock(context), resolveBlockFace(context));
        if (world == null || standBlock == null) {
            return;
        }

        if (!MjolnirStandHealingService.activate(store, world, standBlock)) {
            return;
        }

        // A stand placed by no player (or one without a UUID) still heals; it just has no owner.
        UUID ownerUuid = resolvePlayerUuid(commandBuffer, context);
        if (ownerUuid != null) {
            STAND_OWNERS.put(buildOwnerKey(store, world, standBlock), ownerUuid);
        }
    }

    /**
     * Returns the player that placed the stand at this cell, or null when none is recorded.
     */
    @Nullable
    static UUID getStandOwner(Store<EntityStore> store, World world, BlockPosition standBlock) {
        String key = buildOwnerKey(store, world, standBlock);
        return key == null ? null : STAND_OWNERS.get(key);
    }

    static void clearStandOwner(Store<EntityStore> store, World world, BlockPosition standBlock) {
        String key = buildOwnerKey(store, world, standBlock);
        if (key != null) {
            STAND_OWNERS.remove(key);
        }
    }

    @Nullable
    static World resolveWorld(@Nullable Store<EntityStore> store) {
        if (store == null || store.getExternalData() == null) {
            return null;
        }
        return store.getExternalData().getWorld();
    }

    /**
     * The context's target block comes first, then the block position of the state, the client
     * state and the server state, in that order.
     */
    @Nullable
    static BlockPosition resolveTargetBlock(@Nonnull InteractionContext context) {
        if (context.getTargetBlock() != null) {
            return context.getTargetBlock();
        }
        if (context.getState() != null && context.getState().blockPosition != null) {
            return context.getState().blockPosition;
        }
        if (context.getClientState() != null && context.getClientState().blockPosition != null) {
            return context.getClientState().blockPosition;
        }
        if (context.getServerState() != null && context.getServerState().blockPosition != null) {
            return context.getServerState().blockPosition;
        }
        return null;
    }

    /**
     * Null when no state carries a face; the healing service then counts the click as on the top
     * face.
     */
    @Nullable
    private static BlockFace resolveBlockFace(@Nonnull InteractionContext context) {
        if (context.getState() != null && context.getState().blockFace != null) {
            return context.getState().blockFace;
        }
        if (context.getClientState() != null && context.getClientState().blockFace != null) {
            return context.getClientState().blockFace;
        }
        if (context.getServerState() != null && context.getServerState().blockFace != null) {
            return context.getServerState().blockFace;
        }
        return null;
    }

    /**
     * The context entity is tried first, then the owning entity; only an entity with a PlayerRef
     * gives a UUID.
     */
    @Nullable
    static UUID resolvePlayerUuid(@Nonnull CommandBuffer<EntityStore> commandBuffer, @Nonnull InteractionContext context) {
        UUID uuid = getPlayerUuid(commandBuffer, context.getEntity());
        return uuid != null ? uuid : getPlayerUuid(commandBuffer, context.getOwningEntity());
    }

    @Nullable
    private static UUID getPlayerUuid(@Nonnull CommandBuffer<EntityStore> commandBuffer, @Nullable Ref<EntityStore> ref) {
        if (ref == null || !ref.isValid()) {
            return null;
        }
        PlayerRef playerRef = commandBuffer.getComponent(ref, PlayerRef.getComponentType());
        return playerRef == null ? null : playerRef.getUuid();
    }

    @Nullable
    private static String buildOwnerKey(Store<EntityStore> store, World world, BlockPosition standBlock) {
        if (store == null || world == null || world.getName() == null || world.getName().isBlank() || standBlock == null) {
            return null;
        }
        return System.identityHashCode(store) + ":" + world.getName() + ":" + standBlock.x + ":" + standBlock.y + ":" + standBlock.z;
    }
}
