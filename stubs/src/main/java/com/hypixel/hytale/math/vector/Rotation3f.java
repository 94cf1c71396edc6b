package com.hypixel.hytale.math.vector;

/**
 * Stand-in for the game server's rotation: pitch, yaw and roll in radians.
 */
public class Rotation3f implements Cloneable {
    public static final Rotation3f IDENTITY = new Rotation3f();

    private final float pitch;
    private final float yaw;
    private final float roll;

    public Rotation3f() {
        this(0.0F, 0.0F, 0.0F);
    }

    public Rotation3f(float pitch, float yaw, float roll) {
        this.pitch = pitch;
        this.yaw = yaw;
        this.roll = roll;
    }

    public float pitch() {
        return pitch;
    }

    public float yaw() {
        return yaw;
    }

    @Override
    public Rotation3f clone() {
        return new Rotation3f(pitch, yaw, roll);
    }
}
