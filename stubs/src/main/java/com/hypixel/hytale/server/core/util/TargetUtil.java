/*
 * The look point sits a fixed 1.62 above the entity's position, and the block ray is sampled
 * rather than traced.
 */
package com.hypixel.hytale.server.core.util;

import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.spatial.SpatialResource;
import com.hypixel.hytale.math.vector.Transform;
import com.hypixel.hytale.server.core.modules.entity.EntityModule;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import org.joml.Vector3d;
import org.joml.Vector3i;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the game server's targeting helpers.
 */
public final class TargetUtil {
    private static final double EYE_HEIGHT = 1.62;
    private static final double RAY_STEP = 0.05;

    private TargetUtil() {
    }

    public interface BlockFilter {
        boolean test(int blockId, int fluidId);
    }

    /**
     * The entity's eye position and the way it looks.
     */
    public static Transform getLook(Ref<EntityStore> ref, ComponentAccessor<EntityStore> accessor) {
        TransformComponent transform = accessor.getComponent(ref, TransformComponent.getComponentType());
        if (transform == null) {
            return null;
        }
        return new Transform(new Vector3d(transform.getPosition()).add(0.0, EYE_HEIGHT, 0.0), transform.getRotation());
    }

    /**
     * The entities within the radius horizontally and within half the height above or below the
     * center, from the store's spatial index.
     */
    public static List<Ref<EntityStore>> getAllEntitiesInCylinder(Vector3d center, double radius, double height,
                                                                  ComponentAccessor<EntityStore> accessor) {
        SpatialResource<Ref<EntityStore>, EntityStore> spatial =
                accessor.getExternalData().getStore().getResource(EntityModule.get().getEntitySpatialResourceType());
        List<Ref<EntityStore>> results = new ArrayList<>();
        spatial.getSpatialStructure().collectCylinder(center, radius, height, results);
        return results;
    }

    /**
     * The first block along the ray, within the distance, that the filter accepts, or null.
     */
    public static Vector3i getTargetBlock(World world, BlockFilter filter, double x, double y, double z,
                                          double dx, double dy, double dz, double maxDistance) {
        // dx, dy and dz are used as given, so maxDistance counts in lengths of the direction
        // vector; the filter always gets fluid id 0.
        for (double travelled = 0.0; travelled <= maxDistance; travelled += RAY_STEP) {
            int bx = (int) Math.floor(x + dx * travelled);
            int by = (int) Math.floor(y + dy * travelled);
            int bz = (int) Math.floor(z + dz * travelled);
            if (filter.test(world.getBlock(bx, by, bz), 0)) {
                return new Vector3i(bx, by, bz);
            }
        }
        return null;
    }
}
