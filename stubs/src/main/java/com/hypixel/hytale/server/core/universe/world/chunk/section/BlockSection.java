package com.hypixel.hytale.server.core.universe.world.chunk.section;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

/**
 * Stand-in for the game server's blocks of one chunk section (32 blocks along each axis). It
 * reads and writes the world's blocks; a coordinate is taken within the section, so only its low
 * five bits count.
 */
public class BlockSection {
    private static final ComponentType<ChunkStore, BlockSection> COMPONENT_TYPE = new ComponentType<>(BlockSection.class);

    private final World world;
    private final int sectionX;
    private final int sectionY;
    private final int sectionZ;

    public BlockSection(World world, int sectionX, int sectionY, int sectionZ) {
        this.world = world;
        this.sectionX = sectionX;
        this.sectionY = sectionY;
        this.sectionZ = sectionZ;
    }

    public static ComponentType<ChunkStore, BlockSection> getComponentType() {
        return COMPONENT_TYPE;
    }

    public int get(int x, int y, int z) {
        return world.getBlock(worldX(x), worldY(y), worldZ(z));
    }

    private int worldX(int x) {
        return (sectionX << ChunkUtil.BITS) + (x & (ChunkUtil.SIZE - 1));
    }

    private int worldY(int y) {
        return (sectionY << ChunkUtil.BITS) + (y & (ChunkUtil.SIZE - 1));
    }

    private int worldZ(int z) {
        return (sectionZ << ChunkUtil.BITS) + (z & (ChunkUtil.SIZE - 1));
    }
}
