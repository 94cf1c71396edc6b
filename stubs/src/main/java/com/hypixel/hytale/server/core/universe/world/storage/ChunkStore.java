/*
 * Sections are keyed by their three section coordinates and made once, so blocks in one section
 * always share one ref.
 */
package com.hypixel.hytale.server.core.universe.world.storage;

import com.hypixel.hytale.component.AddReason;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.server.core.universe.world.chunk.section.BlockSection;
import com.hypixel.hytale.server.core.universe.world.World;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the game server's chunk store of a world. Every chunk is loaded: the entity of a
 * chunk section, holding its BlockSection, is made on first use.
 */
public class ChunkStore {
    private final World world;
    private final Store<ChunkStore> store;
    private final Map<List<Integer>, Ref<ChunkStore>> sections = new HashMap<>();

    public ChunkStore(World world) {
        this.world = world;
        this.store = new Store<>(this);
    }

    public Store<ChunkStore> getStore() {
        return store;
    }

    public synchronized Ref<ChunkStore> getChunkSectionReferenceAtBlock(int x, int y, int z) {
        int sectionX = ChunkUtil.chunkCoordinate(x);
        int sectionY = ChunkUtil.chunkCoordinate(y);
        int sectionZ = ChunkUtil.chunkCoordinate(z);
        return sections.computeIfAbsent(List.of(sectionX, sectionY, sectionZ), key -> {
            Holder<ChunkStore> holder = new Holder<>();
            holder.addComponent(BlockSection.getComponentType(), new BlockSection(world, sectionX, sectionY, sectionZ));
            return store.addEntity(holder, AddReason.LOAD);
        });
    }
}
