package com.hypixel.hytale.server.core.util;

import com.hypixel.hytale.protocol.Position;

import org.joml.Vector3d;

/**
 * Stand-in for the game server's conversions between positions and vectors.
 */
public final class PositionUtil {
    private PositionUtil() {
    }

    public static Position toPositionPacket(Vector3d vector) {
        return new Position(vector.x, vector.y, vector.z);
    }

    public static Vector3d toVector3d(Position position) {
        return new Vector3d(position.x, position.y, position.z);
    }
}
