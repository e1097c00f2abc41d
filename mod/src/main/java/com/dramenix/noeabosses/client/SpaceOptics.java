/*
 * Math helpers for star brightness. twinkle returns a per-star shimmer factor between 0.22 and
 * 1.0, and flare returns lens-flare strength from screen position, coverage and apparent size.
 */
package com.dramenix.noeabosses.client;

public final class SpaceOptics {
    public static float twinkle(double seconds, int index) {
        double slow = Math.sin(seconds * (0.33D + Math.floorMod(index, 17) * 0.023D) + index * 2.31D);
        double detail = Math.sin(seconds * 0.91D + index * 1.17D);
        return (float) (0.22D + 0.78D * Math.pow(0.5D + 0.5D * (0.80D * slow + 0.20D * detail), 0.75D));
    }

    public static float flare(double x, double y, double coverage, double angularRadius) {
        if (!Double.isFinite(x + y + coverage + angularRadius)) return 0.0F;
        // The edge factor is full while max(|x|,|y|) is at most 0.85 and zero at 1.15; at 1.0 it
        // is 0.5, which squares to 0.25.
        double edge = Math.max(0.0D, Math.min(1.0D, (1.15D - Math.max(Math.abs(x), Math.abs(y))) / 0.30D));
        double disc = Math.max(0.0D, Math.min(1.0D, angularRadius / 0.045D));
        return (float) (edge * edge * Math.max(0.0D, 1.0D - coverage) * disc);
    }

    private SpaceOptics() {}
}
