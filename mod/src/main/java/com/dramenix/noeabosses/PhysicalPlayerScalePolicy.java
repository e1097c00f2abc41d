/*
 * Scale math for a player's size factor, guarded against NaN, infinity and tiny values. dimensions
 * uses extent for width and height. differs compares floats with a tolerance of 0.001.
 * stepHeightAddition grows step height only above scale 1.
 */
package com.dramenix.noeabosses;

import net.minecraft.world.entity.EntityDimensions;

/** Deterministic, overflow-safe player scale math. */
public final class PhysicalPlayerScalePolicy {

    private static final float VANILLA_STEP_HEIGHT = 0.6F;
    private static final float MAX_STEP_ADDITION = 4.2F;

    private PhysicalPlayerScalePolicy() {}

    public static float extent(float base, float scale) {
        // A non-finite or non-positive base gives 0.
        float safeBase = Float.isFinite(base) && base > 0F ? base : 0F;
        // A non-finite scale counts as 1, and scales below 0.25 are raised to 0.25. For example,
        // base 0.6 at scale 0.1 gives 0.15.
        float safeScale = Float.isFinite(scale) ? Math.max(0.25F, scale) : 1F;
        return safeBase * safeScale;
    }

    public static EntityDimensions dimensions(EntityDimensions base, float scale) {
        // A null base yields a zero-sized box instead of throwing.
        if (base == null) return EntityDimensions.m_20395_(0F, 0F);
        float safeScale = Float.isFinite(scale) ? Math.max(0.25F, scale) : 1F;
        // Scales within 0.001 of 1 return the base object unchanged.
        if (Math.abs(safeScale - 1F) <= 0.001F) return base;
        // Width and height are scaled, and the third field is carried over as is.
        return new EntityDimensions(extent(base.f_20377_, safeScale),
                extent(base.f_20378_, safeScale), base.f_20379_);
    }

    public static boolean differs(float actual, float expected) {
        // Any non-finite value counts as different, so NaN never matches.
        return !Float.isFinite(actual) || !Float.isFinite(expected)
                || Math.abs(actual - expected) > 0.001F;
    }

    /**
     * Extra step height for enlarged players. Scales of 1 or below return zero;
     * the addition is capped at {@link #MAX_STEP_ADDITION}.
     */
    public static double stepHeightAddition(float scale) {
        float safeScale = Float.isFinite(scale) ? Math.max(1F, scale) : 1F;
        // Scale 3 gives 0.6*2 = 1.2. Scale 8 gives exactly the cap of 4.2, and larger scales stay
        // at 4.2.
        return Math.min(MAX_STEP_ADDITION, VANILLA_STEP_HEIGHT * (safeScale - 1F));
    }
}
