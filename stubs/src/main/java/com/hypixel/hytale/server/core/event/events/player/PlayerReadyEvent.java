package com.hypixel.hytale.server.core.event.events.player;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

/**
 * Stand-in for the game server's event fired when a joined player's client is ready, keyed by
 * the world's name.
 */
public class PlayerReadyEvent {
    private final Ref<EntityStore> playerRef;
    private final Player player;

    public PlayerReadyEvent(Ref<EntityStore> playerRef, Player player) {
        this.playerRef = playerRef;
        this.player = player;
    }

    public Ref<EntityStore> getPlayerRef() {
        return playerRef;
    }

    public Player getPlayer() {
        return player;
    }
}
