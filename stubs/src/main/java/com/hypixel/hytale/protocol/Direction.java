package com.hypixel.hytale.protocol;

/**
 * Stand-in for the game server's direction: yaw, pitch and roll.
 */
public class Direction {
    public float yaw;
    public float pitch;
    public float roll;

    public Direction(float yaw, float pitch, float roll) {
        this.yaw = yaw;
        this.pitch = pitch;
        this.roll = roll;
    }

    @Override
    public String toString() {
        return "(" + yaw + ", " + pitch + ", " + roll + ")";
    }
}
