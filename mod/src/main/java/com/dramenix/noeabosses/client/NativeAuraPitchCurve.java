package com.dramenix.noeabosses.client;

/**
 * Maps camera pitch to an aura offset by blending between a level anchor and two climb and two
 * dive anchors. Negative pitch climbs, positive pitch dives.
 */
public final class NativeAuraPitchCurve {
    private NativeAuraPitchCurve() {}

    public static Offset sample(
            float pitch, Offset level, Offset midClimb, Offset fullClimb,
            Offset midDive, Offset fullDive) {
        if (pitch < -45.0F) {
            return lerp(midClimb, fullClimb, clamp((-pitch - 45.0F) / 25.0F));
        }
        if (pitch < 0.0F) {
            // Blend from the level anchor toward the mid climb anchor over the first 45 degrees.
            return lerp(level, midClimb, clamp(-pitch / 45.0F));
        }
        if (pitch <= 45.0F) {
            return lerp(level, midDive, clamp(pitch / 45.0F));
        }
        return lerp(midDive, fullDive, clamp((pitch - 45.0F) / 45.0F));
    }

    private static Offset lerp(Offset from, Offset to, double amount) {
        return new Offset(
                from.x + (to.x - from.x) * amount,
                from.y + (to.y - from.y) * amount);
    }

    private static double clamp(double value) {
        return Math.max(0.0, Math.min(1.0, value));
    }

    public record Offset(double x, double y) {}
}
