/*
 * Derives planet conditions and moons purely from positions, seeds and ids, so equal inputs give
 * equal results. exposure turns the distance to a star and the star palette's temperate radius
 * into a clamped temperature. kind and palette then use that exposure to pick a body kind and a
 * palette. moons builds satellite entries around a parent entry.
 */
package com.dramenix.noeabosses;

import com.dramenix.noeabosses.entity.DeepSpacePlanetEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * Deterministic planet conditions and moons.
 */
public final class OrbitalEnvironment {
    public record Star(long id, double x, double y, double z, int palette) {}

    public record Exposure(long starId, double distance, double temperateRadius, double temperature) {
        /**
         * A value of 1.0 means the body sits exactly at its star's temperate radius.
         */
        public double relativeDistance() { return distance / temperateRadius; }
    }

    public static double temperateRadius(int palette) {
        // The palette is reduced modulo 6, so negative or large values still map. Remainders 0 and
        // 1 use the default of 1800.
        return switch (Math.floorMod(palette, 6)) { case 2 -> 1100; case 3 -> 2400; case 4 -> 2200; case 5 -> 2600; default -> 1800; };
    }

    public static Exposure exposure(Star star, double x, double y, double z) {
        // The distance has a floor of 1, so the later division never divides by zero.
        double distance = Math.max(1.0, Math.sqrt(Math.pow(x - star.x, 2) + Math.pow(y - star.y, 2) + Math.pow(z - star.z, 2)));
        double radius = temperateRadius(star.palette());
        // At the temperate radius this gives 288*1-273 = 15. At a quarter of the radius it gives
        // 288*2-273 = 303. The result is clamped to the range -240 to 700.
        double temperature = 288.0 * Math.sqrt(radius / distance) - 273.0;
        return new Exposure(star.id(), distance, radius, Math.max(-240.0, Math.min(700.0, temperature)));
    }

    /** Kind 1 always becomes kind 0; kinds 2 and 3 become kind 0 when close to their star. */
    public static int kind(int original, Exposure exposure) {
        return original == 1 ? 0 :
                ((original == 2 || original == 3)
                        && exposure.relativeDistance() < 0.55) ? 0 : original;
    }

    public static int palette(long seed, int kind, Exposure exposure) {
        // Kinds 2 and 3 ignore temperature and pick a palette from the seed bits above bit 16.
        if (kind == 2 || kind == 3) return Math.floorMod(seed >>> 16, 6);
        double temperature = exposure.temperature();
        // Thresholds are checked from hottest down. For example, 50 gives 5, 20 gives 3 or 0
        // depending on the seed, -10 gives 1, and -50 gives 2.
        if (temperature > 110) return 4;
        if (temperature > 42) return 5;
        if (temperature > 0) return Math.floorMod(seed, 5) == 0 ? 3 : 0;
        return temperature > -35 ? 1 : 2;
    }

    /** Moons for non-canonical type-0 bodies; bodies of kind 1 or 4 get none. */
    public static List<DeepSpaceLandmarksPacket.Entry> moons(DeepSpaceLandmarksPacket.Entry parent) {
        if (parent.type() != 0 || parent.bodyKind() == DeepSpacePlanetEntity.MOON
                || parent.bodyKind() == DeepSpacePlanetEntity.STAR
                || CanonicalSolarSystem.isCanonical(parent.id())) return List.of();
        // The parent seed is mixed with a fixed constant to seed the moon count and the base
        // angle.
        long seed = V095CustomPlanetPolicy.mix64(parent.seed() ^ 0x4d4f4f4e535953L);
        // Gas giants get 3 moons and ringed planets get 2. Other bodies get 0 when the seed is
        // divisible by 3, and 1 otherwise.
        int count = parent.bodyKind() == DeepSpacePlanetEntity.GAS_GIANT ? 3
                : parent.bodyKind() == DeepSpacePlanetEntity.RINGED_PLANET ? 2
                        : Math.floorMod(seed, 3) == 0 ? 0 : 1;
        ArrayList<DeepSpaceLandmarksPacket.Entry> result = new ArrayList<>();
        for (int index = 0; index < count; index++) {
            // Each moon id depends only on the parent id and the moon's index, so ids stay stable
            // across calls.
            long id = V095CustomPlanetPolicy.mix64(parent.id() ^ 0x534154454c4c4954L ^ (index + 1) * 0x9E3779B97F4A7C15L);
            // The base angle falls between 0 and 6.282 radians, and the moons are spaced evenly
            // from it. With 3 moons the offsets are 0, 2.09 and 4.19 radians.
            double angle = Math.floorMod(seed, 6283) / 1000.0 + index * Math.PI * 2.0 / count;
            // Terrestrial parents put every moon at 165. Other bodies place moons at 235, 255 and
            // 275 by index.
            double distance = parent.bodyKind() == DeepSpacePlanetEntity.TERRESTRIAL ? 165.0 : 235 + index * 20;
            result.add(new DeepSpaceLandmarksPacket.Entry((byte) 0, id,
                    V095CustomPlanetPolicy.mix64(id), parent.x() + Math.cos(angle) * distance,
                    Math.max(60, Math.min(300, parent.y() + 32 + Math.sin(angle) * 28)),
                    parent.z() + Math.sin(angle) * distance, 1, parent.palette(), 0));
        }
        // The returned list is unmodifiable.
        return List.copyOf(result);
    }

    private OrbitalEnvironment() {}
}
