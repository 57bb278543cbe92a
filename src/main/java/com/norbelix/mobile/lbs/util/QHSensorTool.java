/*
 * Holds a static helper that wraps angles into one turn using float arithmetic.
 */
package com.norbelix.mobile.lbs.util;

public class QHSensorTool {
    private static final float TWO_PI = (float) (2 * Math.PI);

    /**
     * Brings an angle in radians into [0, 2π): -π/2 gives 3π/2, 2π gives 0.
     */
    public static float normalizeAngle(float radians) {
        // Java's % keeps the dividend's sign, so -π/2 stays -π/2 here and the next step adds 2π.
        float angle = radians % TWO_PI;
        if (angle < 0) {
            angle += TWO_PI;
        }
        // A tiny negative remainder can round up to 2π itself.
        return angle >= TWO_PI ? 0 : angle;
    }
}
