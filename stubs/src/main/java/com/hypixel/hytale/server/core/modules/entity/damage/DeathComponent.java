package com.hypixel.hytale.server.core.modules.entity.damage;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

/**
 * Stand-in for the game server's marker of an entity that died: the damage that killed it.
 */
public class DeathComponent {
    private static final ComponentType<EntityStore, DeathComponent> COMPONENT_TYPE = new ComponentType<>(DeathComponent.class);

    private final Damage deathInfo;

    public DeathComponent(Damage deathInfo) {
        this.deathInfo = deathInfo;
    }

    public static ComponentType<EntityStore, DeathComponent> getComponentType() {
        return COMPONENT_TYPE;
    }

}
