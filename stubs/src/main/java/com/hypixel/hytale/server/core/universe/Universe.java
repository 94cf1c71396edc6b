/*
 * One shared instance keeps worlds by name in insertion order; the first added is the default, and
 * a same-named world replaces it.
 */
package com.hypixel.hytale.server.core.universe;

import com.hypixel.hytale.server.core.universe.world.World;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the game server's universe: its worlds, the first being the default, and the
 * players online.
 */
public class Universe {
    private static final Universe INSTANCE = new Universe();

    private final Map<String, World> worlds = new LinkedHashMap<>();

    public static Universe get() {
        return INSTANCE;
    }

    public synchronized void addWorld(World world) {
        worlds.put(world.getName(), world);
    }

    public synchronized Map<String, World> getWorlds() {
        return new LinkedHashMap<>(worlds);
    }

    public synchronized World getDefaultWorld() {
        return worlds.isEmpty() ? null : worlds.values().iterator().next();
    }

    public synchronized World getWorld(String name) {
        return worlds.get(name);
    }

    public synchronized World getWorld(UUID uuid) {
        for (World world : worlds.values()) {
            if (world.getWorldConfig().getUuid().equals(uuid)) {
                return world;
            }
        }
        return null;
    }

    public synchronized List<PlayerRef> getPlayers() {
        List<PlayerRef> players = new ArrayList<>();
        for (World world : worlds.values()) {
            players.addAll(world.getPlayerRefs());
        }
        return players;
    }
}
