/*
 * Computes how brightly a surface is lit by the sun and how much of a sun's disc nearer bodies
 * hide. Every body is treated as a disc with an angular radius as seen from the viewer. A single
 * blocker is measured exactly with a circle-overlap formula, while several blockers are estimated
 * by sampling rays across the sun's disc.
 */
package com.dramenix.noeabosses;

import java.util.List;

import net.minecraft.world.phys.Vec3;

/** Angular-disc illumination and eclipse model for the model-space universe. */
public final class CelestialLightModel {
    public record Disc(long id, Vec3 direction, double distance, double angularRadius, boolean star) {}
    private static final int SAMPLES = 1024;

    private CelestialLightModel() {}

    /** Broad lit/night interpolation with an atmospheric twilight floor. */
    public static float surfaceLight(float illuminationX, float illuminationY, Vec3 localSunDirection) {
        // The illumination x and y are treated as parts of a unit vector whose third component is
        // −sqrt(1 − x² − y²), so dot is the cosine to the sun.
        double dot = illuminationX * localSunDirection.f_82479_
                + illuminationY * localSunDirection.f_82480_
                - Math.sqrt(Math.max(0F, 1F - illuminationX * illuminationX - illuminationY * illuminationY))
                * localSunDirection.f_82481_;
        // The 0.035 floor keeps the night side dimly lit; a dot of 0.5 gives 0.5175.
        return (float)(0.035D + 0.965D * Math.max(0D, Math.min(1D, dot)));
    }

    public static double covered(Disc sun, List<Disc> bodies) {
        List<Disc> blockers = bodies.stream()
                .filter(body -> !body.star && body.id != sun.id && body.distance < sun.distance
                        && angle(sun.direction, body.direction) < sun.angularRadius + body.angularRadius)
                .toList();
        if (blockers.isEmpty()) return 0D;
        if (blockers.size() == 1) {
            Disc blocker = blockers.get(0);
            return overlap(sun.angularRadius, blocker.angularRadius, angle(sun.direction, blocker.direction));
        }

        // The helper axis is kept away from the sun direction so that the cross product never
        // collapses to zero.
        Vec3 axisSeed = Math.abs(sun.direction.f_82480_) > 0.9D ? new Vec3(1D, 0D, 0D) : new Vec3(0D, 1D, 0D);
        Vec3 right = sun.direction.m_82537_(axisSeed).m_82541_();
        Vec3 up = right.m_82537_(sun.direction).m_82541_();
        int blocked = 0;
        for (int i = 0; i < SAMPLES; i++) {
            // The square root spreads the samples evenly by area, and the tangent turns the
            // angular radius into an offset on a plane one unit along the sun direction.
            double radial = Math.sqrt((i + 0.5D) / SAMPLES) * Math.tan(sun.angularRadius);
            double azimuth = i * 2.399963229728653D;
            Vec3 ray = sun.direction.m_82549_(right.m_82490_(Math.cos(azimuth) * radial))
                    .m_82549_(up.m_82490_(Math.sin(azimuth) * radial)).m_82541_();
            for (Disc blocker : blockers) {
                // The break counts a ray only once even when blockers overlap.
                if (ray.m_82526_(blocker.direction) >= Math.cos(blocker.angularRadius)) {
                    blocked++;
                    break;
                }
            }
        }
        return blocked / (double)SAMPLES;
    }

    public static double angle(Vec3 first, Vec3 second) {
        return Math.acos(Math.max(-1D, Math.min(1D, first.m_82526_(second))));
    }

    public static double overlap(double sun, double blocker, double distance) {
        if (sun <= 0D || blocker <= 0D || distance >= sun + blocker) return 0D;
        // When one disc lies inside the other, the area ratio is returned capped at 1, so a
        // blocker wider than the sun covers it fully.
        if (distance <= Math.abs(sun - blocker)) return Math.min(1D, (blocker * blocker) / (sun * sun));
        double d = distance;
        double r = sun;
        double R = blocker;
        // These are the lens area of two intersecting circles; for r = R = d = 1, a = b = π/3, the
        // area ≈ 2.094 − 0.866 = 1.228, and the coverage ≈ 0.391.
        double a = Math.acos(Math.max(-1D, Math.min(1D, (d * d + r * r - R * R) / (2D * d * r))));
        double b = Math.acos(Math.max(-1D, Math.min(1D, (d * d + R * R - r * r) / (2D * d * R))));
        double area = r * r * a + R * R * b
                - 0.5D * Math.sqrt(Math.max(0D, (-d + r + R) * (d + r - R) * (d - r + R) * (d + r + R)));
        return Math.max(0D, Math.min(1D, area / (Math.PI * r * r)));
    }

    public static Vec3 sunDirection(float skyAngle, float orbitTiltDegrees) {
        double angle = skyAngle * Math.PI * 2D;
        double tilt = Math.toRadians(orbitTiltDegrees);
        // Sky angle 0 gives (0, cos tilt, −sin tilt), overhead tipped by the tilt, and 0.25 gives
        // (−1, 0, 0).
        return new Vec3(-Math.sin(angle), Math.cos(angle) * Math.cos(tilt), -Math.cos(angle) * Math.sin(tilt));
    }
}
