package com.hypixel.hytale.server.core.entity.knockback;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.protocol.ChangeVelocityType;
import com.hypixel.hytale.server.core.modules.splitvelocity.VelocityConfig;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import org.joml.Vector3d;

/**
 * Stand-in for the game server's knockback of an entity: the velocity it is pushed with, how that
 * applies, and how long (duration) and how far along (timer) the push is, in seconds.
 */
public class KnockbackComponent {
    private static final ComponentType<EntityStore, KnockbackComponent> COMPONENT_TYPE = new ComponentType<>(KnockbackComponent.class);

    private Vector3d velocity = new Vector3d();
    private ChangeVelocityType velocityType = ChangeVelocityType.Add;
    private VelocityConfig velocityConfig;
    private float duration;
    private float timer;

    public static ComponentType<EntityStore, KnockbackComponent> getComponentType() {
        return COMPONENT_TYPE;
    }

    public void setVelocity(Vector3d velocity) {
        this.velocity = new Vector3d(velocity);
    }

    public void setVelocityType(ChangeVelocityType velocityType) {
        this.velocityType = velocityType;
    }

    public void setVelocityConfig(VelocityConfig velocityConfig) {
        this.velocityConfig = velocityConfig;
    }

    public void setDuration(float duration) {
        this.duration = duration;
    }

    public void setTimer(float timer) {
        this.timer = timer;
    }
}
