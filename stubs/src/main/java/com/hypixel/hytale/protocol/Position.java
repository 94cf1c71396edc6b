package com.hypixel.hytale.protocol;

/**
 * Stand-in for the game server's position as a packet carries it.
 */
public class Position {
    public double x;
    public double y;
    public double z;

    public Position(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    @Override
    public String toString() {
        return String.format("(%.2f, %.2f, %.2f)", x, y, z);
    }
}
