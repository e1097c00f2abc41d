package com.dramenix.noeabosses.client;

/**
 * Decides whether a remote aura should be rotated toward the viewer, based on how closely the
 * view lines up with the aura's direction.
 */
public final class NativeAuraViewPolicy {
    /**
     * Cosine between aura direction and view direction at or above which the aura is not rotated.
     */
    private static final double NOSE_TAIL_ALIGNMENT = 0.82D;

    private NativeAuraViewPolicy() {}

    public static boolean rotateRemote(
            double directionX, double directionY, double directionZ,
            double viewerX, double viewerY, double viewerZ) {
        double directionLength = Math.sqrt(
                directionX * directionX + directionY * directionY + directionZ * directionZ);
        double viewerLength = Math.sqrt(viewerX * viewerX + viewerY * viewerY + viewerZ * viewerZ);
        if (directionLength < 1.0e-5D || viewerLength < 1.0e-5D) return true;
        double alignment = (directionX * viewerX + directionY * viewerY + directionZ * viewerZ)
                / (directionLength * viewerLength);
        // Rotate unless the view looks nearly along the aura's long axis, in either direction.
        return Math.abs(alignment) < NOSE_TAIL_ALIGNMENT;
    }
}
