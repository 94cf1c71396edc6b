package com.hypixel.hytale.component.spatial;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the game server's spatial resource: a store's spatial index of its entities.
 */
public class SpatialResource<T, ECS_TYPE> {
    private static final ThreadLocal<List<Object>> REFERENCE_LIST = ThreadLocal.withInitial(ArrayList::new);

    private final SpatialStructure<T> spatialStructure;

    public SpatialResource(SpatialStructure<T> spatialStructure) {
        this.spatialStructure = spatialStructure;
    }

    public SpatialStructure<T> getSpatialStructure() {
        return spatialStructure;
    }

    @SuppressWarnings("unchecked")
    public static <T> List<T> getThreadLocalReferenceList() {
        return (List<T>) REFERENCE_LIST.get();
    }
}
