package com.hypixel.hytale.server.core.entity.entities;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.protocol.GameMode;
import com.hypixel.hytale.server.core.command.system.CommandSender;
import com.hypixel.hytale.server.core.entity.LivingEntity;
import com.hypixel.hytale.server.core.entity.entities.player.data.PlayerConfigData;
import com.hypixel.hytale.server.core.entity.entities.player.pages.PageManager;
import com.hypixel.hytale.server.core.permissions.PermissionsModule;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the game server's player entity component. Spawn time is the world's game time
 * when the player joined or last changed world; spawn protection lasts the first second after
 * it. A player sends commands with the permissions the PermissionsModule gives it. A player starts in Adventure mode.
 */
public class Player extends LivingEntity implements CommandSender {
    private static final ComponentType<EntityStore, Player> COMPONENT_TYPE = new ComponentType<>(Player.class);
    private static final long SPAWN_PROTECTION_NANOS = TimeUnit.SECONDS.toNanos(1L);

    private final PlayerRef playerRef;
    private final PlayerConfigData playerConfigData = new PlayerConfigData();
    private volatile World world;
    private long spawnTimeNanos;
    private volatile GameMode gameMode = GameMode.Adventure;
    private final PageManager pageManager = new PageManager();

    public Player(PlayerRef playerRef, World world) {
        super(playerRef.getUsername());
        this.playerRef = playerRef;
        this.world = world;
        this.spawnTimeNanos = world.getGameTimeNanos();
    }

    public static ComponentType<EntityStore, Player> getComponentType() {
        return COMPONENT_TYPE;
    }

    public Ref<EntityStore> getReference() {
        return playerRef.getReference();
    }

    public World getWorld() {
        return world;
    }

    public PageManager getPageManager() {
        return pageManager;
    }

    /**
     * Set by the world the player joins.
     */
    public void setWorld(World world) {
        this.world = world;
        this.spawnTimeNanos = world.getGameTimeNanos();
    }

    public PlayerConfigData getPlayerConfigData() {
        return playerConfigData;
    }

    public GameMode getGameMode() {
        return gameMode;
    }

    public void setGameMode(GameMode gameMode) {
        this.gameMode = gameMode;
    }

    /**
     * The host's player is ready as soon as it has joined.
     */
    public boolean isWaitingForClientReady() {
        return false;
    }

    public long getSinceLastSpawnNanos() {
        return world.getGameTimeNanos() - spawnTimeNanos;
    }

    public boolean hasSpawnProtection() {
        return getSinceLastSpawnNanos() < SPAWN_PROTECTION_NANOS;
    }

    @Override
    public boolean hasPermission(String permission) {
        return PermissionsModule.get().hasPermission(getUuid(), permission);
    }

    @Override
    public UUID getUuid() {
        return playerRef.getUuid();
    }

    @Override
    public void sendMessage(Message message) {
        playerRef.sendMessage(message);
    }
}
