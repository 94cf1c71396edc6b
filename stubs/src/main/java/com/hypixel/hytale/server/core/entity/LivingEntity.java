package com.hypixel.hytale.server.core.entity;

/**
 * Stand-in for the game server's living entity: the component of an entity that lives (a player
 * or a creature), with the name the host knows it by.
 */
public class LivingEntity {
    private final String name;

    public LivingEntity(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
