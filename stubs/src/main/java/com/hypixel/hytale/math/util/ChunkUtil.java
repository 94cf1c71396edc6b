package com.hypixel.hytale.math.util;

/**
 * Stand-in for the game server's chunk helpers. A chunk (and a chunk section) is 32 blocks
 * along each axis.
 */
public final class ChunkUtil {
    public static final int SIZE = 32;
    public static final int BITS = 5;

    private ChunkUtil() {
    }

    /**
     * The coordinate of the chunk that holds the block coordinate.
     */
    public static int chunkCoordinate(int blockCoordinate) {
        return blockCoordinate >> BITS;
    }
}
