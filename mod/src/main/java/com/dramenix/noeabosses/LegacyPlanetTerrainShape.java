/*
 * Pure geometry for a planet surface that repeats every width blocks. Inputs are wrapped into one
 * tile first, so biome, height and scatter repeat with it.
 */
package com.dramenix.noeabosses;

/** Legacy continuous-terrain geometry. */
final class LegacyPlanetTerrainShape {
    private LegacyPlanetTerrainShape() {}

    public static int width(boolean moon) { return moon ? 512 : 1024; }

    /**
     * Maps value into [-width/2, width/2); with width 1024, 600 becomes -424 and 512 becomes -512.
     */
    public static double wrap(double value, int width) {
        return value - Math.floor((value + width * 0.5) / width) * width;
    }

    public static int biome(long seed, int x, int z, boolean moon, int palette) {
        int width = width(moon);
        double lx = 2.0 * Math.PI * wrap(x, width) / width;
        double lz = 2.0 * Math.PI * wrap(z, width) / width;
        double phase = (seed & 65535L) * 0.0001;
        double value = Math.sin(lx + phase) + 0.65 * Math.cos(lz - phase) + 0.35 * Math.sin(2.0 * lz + lx);
        // value lies in [-2, 2], so band is 0..8 before palette shifts it; e.g. 0.3 gives band 4,
        // and palette 5 yields 9 mod 8 = 1.
        int band = (int)Math.floor((value + 2.0) * 2.0);
        return Math.floorMod(band + palette, moon ? 3 : 8);
    }

    public static int height(long seed, int x, int z, boolean moon) {
        int width = width(moon);
        double wx = wrap(x, width), wz = wrap(z, width);
        double lx = 2.0 * Math.PI * wx / width, lz = 2.0 * Math.PI * wz / width;
        double phase = (seed & 65535L) * 0.0001;
        double waves = 11.0 * Math.sin(lx + phase) * Math.cos(lz - phase)
                + 7.0 * Math.sin(3.0 * lx - lz) + 4.0 * Math.cos(5.0 * lz + 2.0 * lx)
                + 2.0 * Math.sin(13.0 * lx + 11.0 * lz);
        double distance = Math.hypot(wx, wz);
        // Ramps from 0 within 14 blocks of the tile origin to 1 at 59, keeping the centre flat at
        // 84; at distance 36.5 the waves are halved.
        double regional = Math.min(1.0, Math.max(0.0, (distance - 14.0) / 45.0));
        return 84 + (int)Math.round(waves * regional * (moon ? 0.50 : 1.0));
    }

    public static long scatter(long seed, int x, int z, int width) {
        // Truncates the wrapped coordinates so the hash repeats per tile, like height and biome
        // do.
        int wx = (int)wrap(x, width), wz = (int)wrap(z, width);
        return DeepSpaceTravel.mix64(seed ^ (long)wx*341873128712L ^ (long)wz*132897987541L);
    }
}
