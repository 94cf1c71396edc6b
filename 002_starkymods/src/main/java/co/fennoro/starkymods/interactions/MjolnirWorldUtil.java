/*
 * Classifies worlds for Mjolnir rules: whether a world counts as the default one, which world an
 * interaction takes place in, and whether a world is an instance whose lowercased name starts with
 * a listed prefix. The context methods resolve a world and then apply the prefix checks. The
 * power-swing check also matches any world whose name contains a fixed key, whether or not it is
 * an instance.
 */
package co.fennoro.starkymods.interactions;

import com.hypixel.hytale.builtin.instances.config.InstanceWorldConfig;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Locale;

final class MjolnirWorldUtil {

    /**
     * The three prefix lists hold the same entries; changing one list only affects the checks that
     * read it.
     */
    private static final String[] THROW_BONUS_INSTANCE_PREFIXES = {"instance-mj", "instance-shivas_ice_cave", "instance-void_asylum", "instance-structure"};
    private static final String[] POWER_SWING_NO_BLOCK_INSTANCE_PREFIXES = {"instance-mj", "instance-shivas_ice_cave", "instance-void_asylum", "instance-structure"};
    private static final String[] MAJOR_DUNGEONS_INSTANCE_PREFIXES = {"instance-mj", "instance-shivas_ice_cave", "instance-void_asylum", "instance-structure"};
    private static final String FORGOTTEN_TEMPLE_WORLD_KEY = "forgotten_temple";

    private MjolnirWorldUtil() {
    }

    static boolean isDefaultWorld(World world) {
        // Both worlds must have a config before any comparison runs, so a config-less world is
        // never default.
        if (world == null || world.getWorldConfig() == null) return false;

        Universe universe = Universe.get();
        if (universe == null) return false;

        World defaultWorld = universe.getDefaultWorld();
        if (defaultWorld == null || defaultWorld.getWorldConfig() == null) return false;

        if (defaultWorld == world) return true;
        // A world that shares the default world's config object also counts as default.
        if (defaultWorld.getWorldConfig() == world.getWorldConfig()) return true;

        String defaultName = defaultWorld.getName();
        String worldName = world.getName();
        if (defaultName != null && worldName != null && defaultName.equalsIgnoreCase(worldName)) return true;

        // Example: "Instance-Default-7" lowercases to "instance-default-7" and counts as default
        // even though its name differs.
        if (worldName != null && worldName.toLowerCase(Locale.ROOT).startsWith("instance-default-")) return true;

        return false;
    }

    static World resolveContextWorld(InteractionContext context) {
        if (context == null) return null;

        // Order: target entity, then acting entity, then owner, then the command buffer's store.
        // The first ref that resolves decides the world.
        World world = getWorldFromRef(context.getTargetEntity());
        if (world != null) return world;

        world = getWorldFromRef(context.getEntity());
        if (world != null) return world;

        world = getWorldFromRef(context.getOwningEntity());
        if (world != null) return world;

        if (context.getCommandBuffer() != null
                && context.getCommandBuffer().getStore() != null
                && context.getCommandBuffer().getStore().getExternalData() != null) {
            return context.getCommandBuffer().getStore().getExternalData().getWorld();
        }

        return null;
    }

    static World resolveActorWorld(InteractionContext context) {
        if (context == null) return null;

        // Resolve from the acting entity; the target entity is not consulted here.
        World world = getWorldFromRef(context.getEntity());
        if (world != null) return world;

        world = getWorldFromRef(context.getOwningEntity());
        if (world != null) return world;

        if (context.getCommandBuffer() != null
                && context.getCommandBuffer().getStore() != null
                && context.getCommandBuffer().getStore().getExternalData() != null) {
            return context.getCommandBuffer().getStore().getExternalData().getWorld();
        }

        return null;
    }

    static boolean isNonDefaultContextWorld(InteractionContext context) {
        World world = resolveContextWorld(context);
        // An unresolvable context returns false, the same as the default world.
        return world != null && !isDefaultWorld(world);
    }

    static boolean isMajorDungeonsInstance(World world) {
        return hasInstanceWorldPrefix(world, MAJOR_DUNGEONS_INSTANCE_PREFIXES);
    }

    static boolean isSupportedThrowBonusContextWorld(InteractionContext context) {
        return isSupportedThrowBonusInstance(resolveContextWorld(context));
    }

    private static boolean isSupportedThrowBonusInstance(World world) {
        return hasInstanceWorldPrefix(world, THROW_BONUS_INSTANCE_PREFIXES);
    }

    private static boolean hasInstanceWorldPrefix(World world, String[] prefixes) {
        if (world == null || world.getWorldConfig() == null) return false;
        // Only instance worlds qualify, so a normal world named like an instance does not match.
        if (InstanceWorldConfig.get(world.getWorldConfig()) == null) return false;

        String worldName = world.getName();
        if (worldName == null || worldName.isBlank()) return false;

        // Example: "Instance-MJ_Arena" becomes "instance-mj_arena", which starts with
        // "instance-mj" and matches.
        String normalizedName = worldName.toLowerCase(Locale.ROOT);
        for (String prefix : prefixes) {
            if (normalizedName.startsWith(prefix)) return true;
        }
        return false;
    }

    static boolean isMajorDungeonsContextWorld(InteractionContext context) {
        return isMajorDungeonsInstance(resolveContextWorld(context));
    }

    static boolean isMajorDungeonsActorWorld(InteractionContext context) {
        return isMajorDungeonsInstance(resolveActorWorld(context));
    }

    static boolean isPowerSwingBlockBreakingBlockedWorld(World world) {
        if (world == null || world.getWorldConfig() == null) return false;
        String worldName = world.getName();
        if (worldName == null || worldName.isBlank()) return false;

        String normalizedName = worldName.toLowerCase(Locale.ROOT);
        // The key is matched anywhere in the name and is checked before the instance test, so
        // non-instance worlds with that name are blocked too.
        if (normalizedName.contains(FORGOTTEN_TEMPLE_WORLD_KEY)) return true;

        if (InstanceWorldConfig.get(world.getWorldConfig()) == null) return false;
        for (String prefix : POWER_SWING_NO_BLOCK_INSTANCE_PREFIXES) {
            if (normalizedName.startsWith(prefix)) return true;
        }
        return false;
    }

    private static World getWorldFromRef(Ref<EntityStore> ref) {
        // An invalid ref or a store without external data yields null, so the caller tries its
        // next source.
        if (ref == null || !ref.isValid() || ref.getStore() == null || ref.getStore().getExternalData() == null) {
            return null;
        }
        return ref.getStore().getExternalData().getWorld();
    }
}
