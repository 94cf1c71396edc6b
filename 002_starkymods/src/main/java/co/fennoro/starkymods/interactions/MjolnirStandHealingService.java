/*
 * Heals players who stand near placed stand blocks, and tracks which worlds have stands so that
 * other worlds skip the work. activate and deactivate add and remove stand positions under a
 * per-world key in shared static maps. tickStore is called each tick from a ticking system; it
 * adds elapsed time to that world's timer and fires at most one pulse per interval while the world
 * has stands. A pulse scans the blocks within a radius of each valid player for a stand block and
 * adds health to damaged players, giving less when they carry one of the listed items. Stand
 * answers for each block id are cached for the life of the process, and chunk sections are cached
 * within one scan.
 */
package co.fennoro.starkymods.interactions;

import co.fennoro.starkymods.config.ConfigManager;
import co.fennoro.starkymods.util.MjolnirInventoryCompat;
import co.fennoro.starkymods.util.MjolnirItemIds;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.protocol.BlockFace;
import com.hypixel.hytale.protocol.BlockPosition;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.container.ItemContainer;
import com.hypixel.hytale.server.core.modules.entity.EntityModule;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatMap;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatValue;
import com.hypixel.hytale.server.core.modules.entitystats.asset.DefaultEntityStatTypes;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.chunk.section.BlockSection;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.joml.Vector3d;

public final class MjolnirStandHealingService {
    /**
     * Radius in blocks. It is compared against the squared distance from the player to each block
     * centre, so no square root is needed.
     */
    private static final double HEAL_RADIUS = 3.0;
    private static final double HEAL_RADIUS_SQ = HEAL_RADIUS * HEAL_RADIUS;
    /**
     * Health restored per second. With a one-second pulse, a player gains 2.0 per pulse normally
     * and 0.30 when carrying Mjolnir or its caller.
     */
    private static final float HEAL_PER_SECOND_WITHOUT_MJOLNIR = 2.0f;
    private static final float HEAL_PER_SECOND_WITH_MJOLNIR = 0.30f;
    private static final float PULSE_INTERVAL_SECONDS = 1.0f;
    /**
     * Tolerance under which health counts as full: a player within 0.01 of max is not healed.
     */
    private static final float HEALTH_EPSILON = 0.01f;
    private static final String MJOLNIR_WEAPON_ID = "Weapon_Mjolnir_Starky";
    private static final String MJOLNIR_CALLER_ID = "Weapon_Mjolnir_Caller_Starky";

    /**
     * Seconds accumulated toward the next pulse, keyed by world key. All of these maps are
     * concurrent because every store that ticks this service shares the static state.
     */
    private static final Map<String, Float> ACCUMULATOR_BY_WORLD = new ConcurrentHashMap<>();
    /**
     * Remembers for each block id whether its block type is a stand, and stores negative answers
     * as well.
     */
    private static final Map<Integer, Boolean> STAND_BLOCK_ID_CACHE = new ConcurrentHashMap<>();
    /**
     * World keys with at least one registered stand. tickStore returns at once when this set is
     * empty.
     */
    private static final Set<String> ACTIVE_WORLD_KEYS = ConcurrentHashMap.newKeySet();
    /**
     * Stand position keys in "x:y:z" form, grouped by world key.
     */
    private static final Map<String, Set<String>> STANDS_BY_WORLD_KEY = new ConcurrentHashMap<>();

    private MjolnirStandHealingService() {}

    /**
     * Registers a stand at blockPosition under its world. Returns false with no change when an
     * argument is null or the world has no usable name. Registering the same position twice is
     * harmless because the stand keys form a set.
     */
    public static boolean activate(Store<EntityStore> store, World world, BlockPosition blockPosition) {
        String worldKey = buildWorldKey(store, world);
        String standKey = buildStandKey(blockPosition);
        if (worldKey == null || standKey == null) {
            return false;
        }

        STANDS_BY_WORLD_KEY.computeIfAbsent(worldKey, ignored -> ConcurrentHashMap.newKeySet())
                .add(standKey);
        ACTIVE_WORLD_KEYS.add(worldKey);
        return true;
    }

    /**
     * Returns true only when this call removed the world's last stand; the world's set, active
     * flag and timer are then all cleared. Returns false when other stands remain, when the keys
     * cannot be built, or when the world had no set, in which case its leftover active flag and
     * timer are cleared first.
     */
    public static boolean deactivate(Store<EntityStore> store, World world, BlockPosition blockPosition) {
        String worldKey = buildWorldKey(store, world);
        String standKey = buildStandKey(blockPosition);
        if (worldKey == null || standKey == null) {
            return false;
        }

        Set<String> standKeys = STANDS_BY_WORLD_KEY.get(worldKey);
        if (standKeys == null) {
            ACTIVE_WORLD_KEYS.remove(worldKey);
            ACCUMULATOR_BY_WORLD.remove(worldKey);
            return false;
        }

        standKeys.remove(standKey);
        if (!standKeys.isEmpty()) {
            return false;
        }

        STANDS_BY_WORLD_KEY.remove(worldKey);
        ACTIVE_WORLD_KEYS.remove(worldKey);
        ACCUMULATOR_BY_WORLD.remove(worldKey);
        return true;
    }

    /**
     * Runs at most one heal pulse per call. Each guard returns early and cheaply: no active
     * worlds, healing disabled in config, no world or a dead world, or this store's world not
     * active.
     */
    public static void tickStore(Store<EntityStore> store, float deltaTime) {
        if (store == null || ACTIVE_WORLD_KEYS.isEmpty()) {
            return;
        }
        if (!ConfigManager.isPlacedMjolnirHealingEnabled()) {
            return;
        }

        EntityStore entityStore = store.getExternalData();
        if (entityStore == null) {
            return;
        }
        World world = entityStore.getWorld();
        if (world == null || !world.isAlive()) {
            return;
        }

        String worldKey = buildWorldKey(store, world);
        if (worldKey == null || !ACTIVE_WORLD_KEYS.contains(worldKey)) {
            return;
        }

        Set<String> standKeys = STANDS_BY_WORLD_KEY.get(worldKey);
        // A world marked active but with no stands is repaired here by dropping its active flag
        // and its timer.
        if (standKeys == null || standKeys.isEmpty()) {
            ACTIVE_WORLD_KEYS.remove(worldKey);
            ACCUMULATOR_BY_WORLD.remove(worldKey);
            return;
        }

        float accumulated = ACCUMULATOR_BY_WORLD.getOrDefault(worldKey, 0.0f);
        // Negative deltas are clamped to zero so the timer never runs backwards.
        accumulated += Math.max(0.0f, deltaTime);
        if (accumulated < PULSE_INTERVAL_SECONDS) {
            ACCUMULATOR_BY_WORLD.put(worldKey, accumulated);
            return;
        }
        // Only one interval is subtracted, so leftover time carries over. Ticks of 0.6s give 0.6,
        // then 1.2, which pulses and keeps 0.2. A single 2.5s tick pulses once and leaves 1.5,
        // which pulses again on the next call.
        accumulated -= PULSE_INTERVAL_SECONDS;
        ACCUMULATOR_BY_WORLD.put(worldKey, accumulated);

        pulseWorld(store, world);
    }

    /**
     * Heals each valid player near a stand whose health is below max. A player whose ref,
     * transform, position, stat map or health stat is missing is skipped, and the rest of the
     * pulse goes on.
     */
    private static void pulseWorld(Store<EntityStore> store, World world) {
        Collection<PlayerRef> players = world.getPlayerRefs();
        if (players == null || players.isEmpty()) {
            return;
        }

        int healthStatId = DefaultEntityStatTypes.getHealth();

        for (PlayerRef playerRef : players) {
            if (playerRef == null || !playerRef.isValid()) {
                continue;
            }
            Ref<EntityStore> playerEntityRef = playerRef.getReference();
            if (playerEntityRef == null || !playerEntityRef.isValid()) {
                continue;
            }

            TransformComponent transform = store.getComponent(playerEntityRef,
                    EntityModule.get().getTransformComponentType());
            if (transform == null || transform.getPosition() == null) {
                continue;
            }

            Vector3d position = transform.getPosition();
            if (!isNearMjolnirStand(world, position)) {
                continue;
            }

            EntityStatMap statMap = store.getComponent(playerEntityRef, EntityStatMap.getComponentType());
            if (statMap == null) {
                continue;
            }

            EntityStatValue health = statMap.get(healthStatId);
            if (health == null) {
                continue;
            }

            float current = health.get();
            float max = health.getMax();
            // Example: with max 100, health 99.995 is skipped and 99.98 is healed.
            if (current >= max - HEALTH_EPSILON) {
                continue;
            }

            // Carrying Mjolnir or its caller reduces the stand's healing rate
            float healPerSecond = HEAL_PER_SECOND_WITHOUT_MJOLNIR;
            if (hasMjolnirOrCallerInInventory(store, playerEntityRef)) {
                healPerSecond = HEAL_PER_SECOND_WITH_MJOLNIR;
            }

            // The amount is rate times interval, so 2.0 or 0.30 health per pulse. The full amount
            // is passed to addStatValue even when less than that is missing from max.
            float healAmount = healPerSecond * PULSE_INTERVAL_SECONDS;
            statMap.addStatValue(healthStatId, healAmount);
        }
    }

    /**
     * Scans a cube of blocks around the player and returns true on the first stand block whose
     * centre is within HEAL_RADIUS. Example: a player at x 10.2 gives columns 7 to 13. Column 13
     * has its centre 3.3 away, and 10.89 exceeds 9, so it is skipped. Y is clamped to 0..319.
     */
    private static boolean isNearMjolnirStand(World world, Vector3d playerPos) {
        int minX = (int) Math.floor(playerPos.x - HEAL_RADIUS);
        int maxX = (int) Math.floor(playerPos.x + HEAL_RADIUS);
        int minY = Math.max(0, (int) Math.floor(playerPos.y - HEAL_RADIUS));
        int maxY = Math.min(319, (int) Math.floor(playerPos.y + HEAL_RADIUS));
        int minZ = (int) Math.floor(playerPos.z - HEAL_RADIUS);
        int maxZ = (int) Math.floor(playerPos.z + HEAL_RADIUS);

        ChunkStore chunkStore = world.getChunkStore();
        Map<Long, BlockSection> sectionCache = new HashMap<>();

        // The x distance alone is checked before the z loop, so whole columns outside the sphere
        // are pruned.
        for (int y = minY; y <= maxY; y++) {
            for (int x = minX; x <= maxX; x++) {
                double dx = (x + 0.5) - playerPos.x;
                double dxSq = dx * dx;
                if (dxSq > HEAL_RADIUS_SQ) {
                    continue;
                }

                for (int z = minZ; z <= maxZ; z++) {
                    double dz = (z + 0.5) - playerPos.z;
                    double dy = (y + 0.5) - playerPos.y;
                    double distSq = dxSq + dy * dy + dz * dz;
                    if (distSq > HEAL_RADIUS_SQ) {
                        continue;
                    }

                    // These copies exist because the lambda below can only capture effectively
                    // final variables, and the loop counters are not.
                    int bx = x;
                    int by = y;
                    int bz = z;
                    // Blocks in the same section reuse one lookup within this scan. A null result
                    // is not stored by computeIfAbsent, so a missing section is looked up again
                    // for each of its blocks.
                    BlockSection section = sectionCache.computeIfAbsent(sectionKey(x, y, z),
                            key -> blockSection(chunkStore, bx, by, bz));
                    if (section == null) {
                        continue;
                    }

                    int blockId = section.get(x, y, z);
                    if (isMjolnirStandBlockId(blockId)) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    // Packs the section coordinates into one long, 21 bits per axis
    private static long sectionKey(int x, int y, int z) {
        // Masking each coordinate to 21 bits stops the sign bits of negative values from spilling
        // into the other two fields of the key.
        long sx = ChunkUtil.chunkCoordinate(x) & 0x1FFFFFL;
        long sy = ChunkUtil.chunkCoordinate(y) & 0x1FFFFFL;
        long sz = ChunkUtil.chunkCoordinate(z) & 0x1FFFFFL;
        return (sx << 42) | (sy << 21) | sz;
    }

    /**
     * Returns null when the chunk store has no valid section ref at the block.
     */
    private static BlockSection blockSection(ChunkStore chunkStore, int x, int y, int z) {
        Ref<ChunkStore> sectionRef = chunkStore.getChunkSectionReferenceAtBlock(x, y, z);
        if (sectionRef == null || !sectionRef.isValid()) {
            return null;
        }
        return chunkStore.getStore().getComponent(sectionRef, BlockSection.getComponentType());
    }

    /**
     * Ids of 0 or below are rejected without touching the cache. Any other id is resolved to its
     * block type once, and the answer is reused by every later scan.
     */
    private static boolean isMjolnirStandBlockId(int blockId) {
        if (blockId <= 0) {
            return false;
        }

        return STAND_BLOCK_ID_CACHE.computeIfAbsent(blockId, id -> {
            BlockType blockType = BlockType.getAssetMap().getAsset(id);
            if (blockType == null) {
                return false;
            }
            return MjolnirItemIds.isMjolnirStandBlock(blockType.getId());
        });
    }

    /**
     * Returns the block next to targetBlock across the given face, and a null face counts as Up.
     * For example, target (5,64,5) with face East gives (6,64,5). The store is only null-checked.
     */
    static BlockPosition resolvePlacedStandBlock(Store<EntityStore> store, BlockPosition targetBlock, BlockFace face) {
        if (store == null || targetBlock == null) {
            return null;
        }
        BlockFace resolvedFace = face == null ? BlockFace.Up : face;
        return switch (resolvedFace) {
            case Down -> new BlockPosition(targetBlock.x, targetBlock.y - 1, targetBlock.z);
            case North -> new BlockPosition(targetBlock.x, targetBlock.y, targetBlock.z - 1);
            case South -> new BlockPosition(targetBlock.x, targetBlock.y, targetBlock.z + 1);
            case East -> new BlockPosition(targetBlock.x + 1, targetBlock.y, targetBlock.z);
            case West -> new BlockPosition(targetBlock.x - 1, targetBlock.y, targetBlock.z);
            case Up -> new BlockPosition(targetBlock.x, targetBlock.y + 1, targetBlock.z);
            default -> new BlockPosition(targetBlock.x, targetBlock.y + 1, targetBlock.z);
        };
    }

    /**
     * Checks the combined container first, then each container on its own, and returns on the
     * first match.
     */
    private static boolean hasMjolnirOrCallerInInventory(Store<EntityStore> store, Ref<EntityStore> playerRef) {
        ItemContainer primary = MjolnirInventoryCompat.getCombinedEverything(store, playerRef);
        if (containerContainsItem(primary, MJOLNIR_WEAPON_ID, MJOLNIR_CALLER_ID, "WanMine_Mjollnir_Mace_Starky")) {
            return true;
        }
        for (ItemContainer container : MjolnirInventoryCompat.getAllContainers(store, playerRef)) {
            if (containerContainsItem(container, MJOLNIR_WEAPON_ID, MJOLNIR_CALLER_ID, "WanMine_Mjollnir_Mace_Starky")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Matching is by substring, so any item id that contains one of the targets counts. Null or
     * blank ids on either side are ignored. Slots are read from 0 to capacity-1 as shorts.
     */
    private static boolean containerContainsItem(ItemContainer container, String... itemIds) {
        if (container == null || itemIds == null || itemIds.length == 0) {
            return false;
        }
        int capacity = container.getCapacity();
        for (int i = 0; i < capacity; i++) {
            ItemStack stack = container.getItemStack((short) i);
            if (stack == null || stack.isEmpty()) {
                continue;
            }
            String id = stack.getItemId();
            if (id == null || id.isBlank()) {
                continue;
            }
            for (String targetId : itemIds) {
                if (targetId == null || targetId.isBlank()) {
                    continue;
                }
                if (id.contains(targetId)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Combines the store's identity hash with the world name, so same-named worlds in different
     * stores get separate entries. A null or blank name gives null, and callers then do nothing.
     */
    private static String buildWorldKey(Store<EntityStore> store, World world) {
        if (store == null || world == null || world.getName() == null || world.getName().isBlank()) {
            return null;
        }
        return System.identityHashCode(store) + ":" + world.getName();
    }

    /**
     * Builds the same x:y:z format that is stored in STANDS_BY_WORLD_KEY.
     */
    private static String buildStandKey(BlockPosition blockPosition) {
        if (blockPosition == null) {
            return null;
        }
        return blockPosition.x + ":" + blockPosition.y + ":" + blockPosition.z;
    }
}
