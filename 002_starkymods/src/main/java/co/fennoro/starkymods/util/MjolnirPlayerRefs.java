/*
 * Looks up the PlayerRef component and its UUID for a player, starting from either a Player entity
 * or a store and entity reference. The Player overloads fetch the entity's reference and its
 * store, then share the store-based lookup. Every failure, whether null input, an invalid
 * reference or a runtime exception, yields null instead of throwing.
 */
package co.fennoro.starkymods.util;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.UUID;

public final class MjolnirPlayerRefs {
    private MjolnirPlayerRefs() {
    }

    public static UUID getUuid(Player player) {
        PlayerRef playerRef = getPlayerRef(player);
        // A null PlayerRef gives a null UUID rather than an exception.
        return playerRef == null ? null : playerRef.getUuid();
    }

    public static UUID getUuid(Store<EntityStore> store, Ref<EntityStore> playerRef) {
        PlayerRef component = getPlayerRef(store, playerRef);
        return component == null ? null : component.getUuid();
    }

    public static PlayerRef getPlayerRef(Player player) {
        if (player == null) {
            return null;
        }
        try {
            Ref<EntityStore> playerRef = player.getReference();
            // The store comes from the reference itself, so both always belong to the same entity.
            Store<EntityStore> store = playerRef == null ? null : playerRef.getStore();
            return getPlayerRef(store, playerRef);
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    public static PlayerRef getPlayerRef(Store<EntityStore> store, Ref<EntityStore> playerRef) {
        // An invalid reference is rejected before the store is asked for its component.
        if (store == null || playerRef == null || !playerRef.isValid()) {
            return null;
        }
        try {
            return store.getComponent(playerRef, PlayerRef.getComponentType());
        } catch (RuntimeException ignored) {
            return null;
        }
    }
}
