package com.hypixel.hytale.server.core.util;

import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.math.vector.Transform;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import org.joml.Vector3d;
import org.joml.Vector3i;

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
     * The first block along the ray, within the distance, that the filter accepts, or null.
     */
    public static Vector3i getTargetBlock(World world, BlockFilter filter, double x, double y, double z,
                                          double dx, double dy, double dz, double maxDistance) {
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
