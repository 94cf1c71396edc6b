package com.hypixel.hytale.server.core.modules.entity.damage;

import com.hypixel.hytale.component.SystemGroup;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

/**
 * Stand-in for the game server's damage module: the group of damage event systems that inspect a
 * damage after it is applied.
 */
public class DamageModule {
    private static final DamageModule INSTANCE = new DamageModule();

    private final SystemGroup<EntityStore> inspectDamageGroup = new SystemGroup<>("InspectDamage");

    public static DamageModule get() {
        return INSTANCE;
    }

    public SystemGroup<EntityStore> getInspectDamageGroup() {
        return inspectDamageGroup;
    }
}
