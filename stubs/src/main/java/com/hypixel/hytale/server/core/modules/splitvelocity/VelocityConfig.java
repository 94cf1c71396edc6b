package com.hypixel.hytale.server.core.modules.splitvelocity;

import com.hypixel.hytale.protocol.VelocityThresholdStyle;

/**
 * Stand-in for the game server's resistances that slow a velocity change down, in the air and on
 * the ground, moving from the base to the max value as the speed drops below the threshold.
 */
public class VelocityConfig {
    private float airResistance = 0.99F;
    private float airResistanceMax = 0.99F;
    private float groundResistance = 0.94F;
    private float groundResistanceMax = 0.94F;
    private float threshold = 1.0F;
    private VelocityThresholdStyle style = VelocityThresholdStyle.Linear;

    @Override
    public String toString() {
        return "VelocityConfig{air " + airResistance + ".." + airResistanceMax + ", ground " + groundResistance + ".." + groundResistanceMax
                + ", threshold " + threshold + " " + style + "}";
    }
}
