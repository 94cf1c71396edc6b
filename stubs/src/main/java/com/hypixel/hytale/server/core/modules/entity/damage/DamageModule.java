package com.hypixel.hytale.server.core.modules.entity.damage;

import com.hypixel.hytale.component.SystemGroup;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

/**
 * Stand-in for the game server's damage module: the groups of damage event systems. Systems of
 * the gather and filter groups run before the damage is applied, those of the inspect group after.
 */
public class DamageModule {
    private static final DamageModule INSTANCE = new DamageModule();

    private final SystemGroup<EntityStore> gatherDamageGroup = new SystemGroup<>("GatherDamage");
    private final SystemGroup<EntityStore> filterDamageGroup = new SystemGroup<>("FilterDamage");
    private final SystemGroup<EntityStore> inspectDamageGroup = new SystemGroup<>("InspectDamage");

    public static DamageModule get() {
        return INSTANCE;
    }

    public SystemGroup<EntityStore> getInspectDamageGroup() {
        return inspectDamageGroup;
    }
}
