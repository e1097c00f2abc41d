package com.dramenix.noeabosses.client;

/**
 * Pure calculations used to keep outfit layers aligned with the live player model.
 */
public final class FusionOutfitAlignmentPolicy {
    static final float CANONICAL_BODY_PIVOT_Y = 24.0F;

    private FusionOutfitAlignmentPolicy() {
    }

    public static float bodyLiftRenderedPixels(float livePivotY) {
        if (!Float.isFinite(livePivotY)) {
            return 0.0F;
        }
        return Math.max(0.0F, CANONICAL_BODY_PIVOT_Y - livePivotY);
    }
}
