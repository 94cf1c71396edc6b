/*
 * Holds blocks in a sparse map, queues tasks until a caller runs runTasks, and keeps text records
 * until takeRecords drains them; game time moves only through advanceTime.
 */
package com.hypixel.hytale.server.core.universe.world;

import com.hypixel.hytale.component.AddReason;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.math.vector.Transform;
import com.hypixel.hytale.protocol.Packet;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.entity.UUIDComponent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;

/**
 * Stand-in for the game server's world: its entity and chunk stores, its blocks, its game time,
 * and the tasks queued to run on its thread (the host runs them after each console line and tick).
 */
public class World implements Executor {
    private final String name;
    private final WorldConfig worldConfig = new WorldConfig();
    private final EntityStore entityStore = new EntityStore(this);
    private final ChunkStore chunkStore = new ChunkStore(this);
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final Map<Long, Integer> blocks = new HashMap<>();
    private final List<String> records = new ArrayList<>();
    private volatile boolean alive = true;
    private long gameTimeNanos;
    private final NotificationHandler notificationHandler = new NotificationHandler();

    public World(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public WorldConfig getWorldConfig() {
        return worldConfig;
    }

    public EntityStore getEntityStore() {
        return entityStore;
    }

    public ChunkStore getChunkStore() {
        return chunkStore;
    }

    public boolean isAlive() {
        return alive;
    }

    @Override
    public void execute(Runnable task) {
        tasks.add(task);
    }

    /**
     * Runs the queued tasks, including those they queue.
     */
    public void runTasks() {
        Runnable task;
        while ((task = tasks.poll()) != null) {
            task.run();
        }
    }

    /**
     * Keeps what a client in this world would see or hear, for the host to print.
     */
    public synchronized void record(String text) {
        records.add(text);
    }

    public synchronized List<String> takeRecords() {
        List<String> taken = new ArrayList<>(records);
        records.clear();
        return taken;
    }

    public long getGameTimeNanos() {
        return gameTimeNanos;
    }

    public void advanceTime(long nanos) {
        gameTimeNanos += nanos;
    }

    public Ref<EntityStore> getEntityRef(UUID uuid) {
        for (Ref<EntityStore> ref : entityStore.getStore().getEntities()) {
            UUIDComponent component = entityStore.getStore().getComponent(ref, UUIDComponent.getComponentType());
            if (component != null && component.getUuid().equals(uuid)) {
                return ref;
            }
        }
        return null;
    }

    public List<PlayerRef> getPlayerRefs() {
        List<PlayerRef> players = new ArrayList<>();
        for (Ref<EntityStore> ref : entityStore.getStore().getEntities()) {
            PlayerRef playerRef = entityStore.getStore().getComponent(ref, PlayerRef.getComponentType());
            if (playerRef != null) {
                players.add(playerRef);
            }
        }
        return players;
    }

    /**
     * The block id at the position; 0 (Empty) where nothing was placed.
     */
    public synchronized int getBlock(int x, int y, int z) {
        return blocks.getOrDefault(key(x, y, z), 0);
    }

    public synchronized void setBlock(int x, int y, int z, int blockId) {
        // Storing 0 removes the entry, so the map holds only placed blocks.
        if (blockId == 0) {
            blocks.remove(key(x, y, z));
        } else {
            blocks.put(key(x, y, z), blockId);
        }
    }

    private static long key(int x, int y, int z) {
        // x and z take 26 bits each and y takes 12: (1, 2, 3) packs to 1<<38 | 3<<12 | 2.
        return ((long) (x & 0x3FFFFFF) << 38) | ((long) (z & 0x3FFFFFF) << 12) | (y & 0xFFF);
    }

    /**
     * Adds a player that is in no store (see PlayerRef.removeFromStore) to this world's store, at
     * the transform when one is given.
     */
    public CompletableFuture<PlayerRef> addPlayer(PlayerRef playerRef, Transform transform, Boolean clearWorldOverrides, Boolean fadeInOut) {
        // The returned future is always already complete, holding null when there was no removed
        // holder to add.
        if (playerRef.getReference() != null) {
            playerRef.removeFromStore();
        }
        Holder<EntityStore> holder = playerRef.takeRemovedHolder();
        if (holder == null) {
            return CompletableFuture.completedFuture(null);
        }
        TransformComponent transformComponent = holder.getComponent(TransformComponent.getComponentType());
        if (transform != null && transformComponent != null) {
            transformComponent.setPosition(transform.getPosition());
            transformComponent.setRotation(transform.getRotation());
        }
        Player player = holder.getComponent(Player.getComponentType());
        if (player != null) {
            player.setWorld(this);
        }
        playerRef.setReference(entityStore.getStore().addEntity(holder, AddReason.LOAD));
        playerRef.updatePosition(this, transform != null ? transform : playerRef.getTransform(), playerRef.getHeadRotation());
        record(playerRef.getUsername() + " entered world " + name);
        return CompletableFuture.completedFuture(playerRef);
    }

    public NotificationHandler getNotificationHandler() {
        return notificationHandler;
    }

    /**
     * Stand-in for the world's sender of packets to the players near a place. Every chunk of the
     * stand-in's world is loaded.
     */
    public class NotificationHandler {
        public void sendPacketIfChunkLoaded(Packet packet, int x, int z) {
            // x and z are ignored, and every player in this world gets the packet.
            for (PlayerRef playerRef : getPlayerRefs()) {
                playerRef.getPacketHandler().write(packet);
            }
        }
    }
}
