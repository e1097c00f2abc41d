package com.dramenix.noeabosses.client;

/**
 * Shrinks a requested preview scale so the entity fits within a reference
 * body size. Entities smaller than the reference keep the requested scale.
 */
public final class PreviewScalePolicy {
    private static final double REFERENCE_WIDTH = 0.9;
    private static final double REFERENCE_HEIGHT = 1.8;
    private static final int MINIMUM_SCALE = 3;

    public static int fit(int requestedScale, double entityWidth, double entityHeight) {
        if (requestedScale <= 0) return MINIMUM_SCALE;
        double safeWidth = Double.isFinite(entityWidth) && entityWidth > 0.0 ? entityWidth : REFERENCE_WIDTH;
        double safeHeight = Double.isFinite(entityHeight) && entityHeight > 0.0 ? entityHeight : REFERENCE_HEIGHT;
        double fit = Math.min(1.0, Math.min(REFERENCE_WIDTH / safeWidth, REFERENCE_HEIGHT / safeHeight));
        return Math.max(MINIMUM_SCALE, (int) Math.floor(requestedScale * fit));
    }

    public static int fitWorkshop(String entityId, int requestedScale,
                                  double entityWidth, double entityHeight) {
        int fitted = fit(requestedScale, entityWidth, entityHeight);
        if (!"minecraft:ender_dragon".equals(entityId)) return fitted;
        // The ender dragon keeps at least a fifth of the requested scale.
        int foldedPoseMinimum = Math.max(MINIMUM_SCALE,
                (int) Math.floor(Math.max(1, requestedScale) * 0.20));
        return Math.max(fitted, foldedPoseMinimum);
    }

    private PreviewScalePolicy() {
    }
}
