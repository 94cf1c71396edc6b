package com.hypixel.hytale.component.spatial;

import org.joml.Vector3d;

import java.util.List;

/**
 * Stand-in for the game server's spatial index: finds what lies in a region.
 */
public interface SpatialStructure<T> {
    /**
     * Adds what lies within the radius horizontally and within half the height above or below
     * the center.
     */
    void collectCylinder(Vector3d center, double radius, double height, List<T> results);
}
