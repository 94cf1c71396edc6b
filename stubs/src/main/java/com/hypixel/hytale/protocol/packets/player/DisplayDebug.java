package com.hypixel.hytale.protocol.packets.player;

import com.hypixel.hytale.protocol.DebugShape;
import com.hypixel.hytale.protocol.Packet;

import org.joml.Vector3f;

/**
 * Stand-in for the game server's packet that has a client draw a debug shape, placed by a 4x4
 * matrix, for a time.
 */
public class DisplayDebug implements Packet {
    public DebugShape shape;
    public float[] matrix;
    public Vector3f color;
    public float time;
    public byte flags;
    public float[] frustumProjection;
    public float opacity;

    public DisplayDebug(DebugShape shape, float[] matrix, Vector3f color, float time, byte flags, float[] frustumProjection, float opacity) {
        this.shape = shape;
        this.matrix = matrix;
        this.color = color;
        this.time = time;
        this.flags = flags;
        this.frustumProjection = frustumProjection;
        this.opacity = opacity;
    }

    @Override
    public String toString() {
        String at = matrix != null && matrix.length == 16 ? String.format(" at (%.2f, %.2f, %.2f)", matrix[12], matrix[13], matrix[14]) : "";
        return "DisplayDebug{" + shape + at + ", " + time + " s, opacity " + opacity + "}";
    }
}
