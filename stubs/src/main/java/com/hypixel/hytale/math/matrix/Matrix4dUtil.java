package com.hypixel.hytale.math.matrix;

import org.joml.Matrix4d;

/**
 * Stand-in for the game server's matrix helpers.
 */
public final class Matrix4dUtil {
    private Matrix4dUtil() {
    }

    /**
     * The matrix's sixteen values in column-major order, as floats.
     */
    public static float[] asFloatData(Matrix4d matrix) {
        double[] values = matrix.get(new double[16]);
        float[] data = new float[16];
        for (int i = 0; i < 16; i++) {
            data[i] = (float) values[i];
        }
        return data;
    }
}
