package com.hypixel.hytale.math.vector;

import org.joml.Vector3d;

/**
 * Stand-in for the game server's transform: a position and a rotation.
 */
public class Transform implements Cloneable {
    private final Vector3d position;
    private final Rotation3f rotation;

    /**
     * At the origin, not rotated.
     */
    public Transform() {
        this(new Vector3d(), new Rotation3f());
    }

    public Transform(Vector3d position, Rotation3f rotation) {
        this.position = position;
        this.rotation = rotation;
    }

    public Vector3d getPosition() {
        return position;
    }

    public Rotation3f getRotation() {
        return rotation;
    }

    /**
     * The unit vector the rotation looks along (yaw 0 looks along -z).
     */
    public Vector3d getDirection() {
        double pitch = rotation.pitch();
        double yaw = rotation.yaw();
        return new Vector3d(-Math.sin(yaw) * Math.cos(pitch), Math.sin(pitch), -Math.cos(yaw) * Math.cos(pitch));
    }

    @Override
    public Transform clone() {
        return new Transform(new Vector3d(position), rotation.clone());
    }
}
