/*
 * Keeps each player's granted nodes in memory; an unknown player holds none.
 */
package com.hypixel.hytale.server.core.permissions;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the game server's permissions: the nodes each player was granted.
 */
public class PermissionsModule {
    private static final PermissionsModule INSTANCE = new PermissionsModule();

    private final Map<UUID, Set<String>> permissions = new ConcurrentHashMap<>();

    public static PermissionsModule get() {
        return INSTANCE;
    }

    public boolean hasPermission(UUID uuid, String permission) {
        return permissions.getOrDefault(uuid, Set.of()).contains(permission);
    }

    public void addUserPermission(UUID uuid, Set<String> nodes) {
        permissions.computeIfAbsent(uuid, key -> ConcurrentHashMap.newKeySet()).addAll(nodes);
    }
}
