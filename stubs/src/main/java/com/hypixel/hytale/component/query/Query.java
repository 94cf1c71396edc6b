package com.hypixel.hytale.component.query;

import com.hypixel.hytale.component.Archetype;

/**
 * Stand-in for the game server's entity query.
 */
public interface Query<ECS_TYPE> {
    boolean test(Archetype<ECS_TYPE> archetype);

    static <ECS_TYPE> Query<ECS_TYPE> any() {
        return archetype -> true;
    }
}
