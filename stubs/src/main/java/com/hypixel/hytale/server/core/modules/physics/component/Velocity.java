package com.hypixel.hytale.server.core.modules.physics.component;

import com.hypixel.hytale.protocol.ChangeVelocityType;
import com.hypixel.hytale.server.core.modules.splitvelocity.VelocityConfig;

import org.joml.Vector3d;

/**
 * Stand-in for the game server's velocity of an entity, in blocks per second. An instruction
 * changes it at once: Set replaces it, Add adds to it.
 */
public class Velocity {
    private final Vector3d velocity = new Vector3d();
    private VelocityConfig lastConfig;

    public Velocity() {
    }

    public Velocity(Vector3d velocity) {
        this.velocity.set(velocity);
    }

    public Vector3d getVelocity() {
        return velocity;
    }

    public void set(double x, double y, double z) {
        velocity.set(x, y, z);
    }

    public void addInstruction(Vector3d value, VelocityConfig config, ChangeVelocityType type) {
        if (type == ChangeVelocityType.Set) {
            velocity.set(value);
        } else {
            velocity.add(value);
        }
        lastConfig = config;
    }

}
