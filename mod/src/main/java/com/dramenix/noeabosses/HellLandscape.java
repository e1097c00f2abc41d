/*
 * Provides the base Hell ground height and the pale grove weight, both built from seeded value
 * noise keyed by HellTerrain.scenerySeed, so every caller gets the same result for a column.
 * height layers broad noise, sparse mountains and crater rings, then blends toward a flat grove
 * level by the pale weight. HellGroveLandscape and the formation and tree code all read these
 * values.
 */
package com.dramenix.noeabosses;

/** Shared Hell terrain height and pale grove blending. */
public final class HellLandscape {
    /** 0 is outside a pale grove, 1 is inside; cells are far larger than the read distance from any grove centre. */
    public static double pale(int x, int z) {
        if (!V1Config.value(V1Config.HELL_PALE_GROVES)) return 0;
        double best = 0;
        for (int a = -1; a <= 1; a++) for (int b = -1; b <= 1; b++) {
            int cx = Math.floorDiv(x, 1024) + a, cz = Math.floorDiv(z, 1024) + b;
            long s = HellTerrain.scenerySeed(cx, cz);
            double px = cx * 1024 + 620 + Math.floorMod(s, 140), pz = cz * 1024 + 120 + Math.floorMod(s >>> 12, 240);
            // smooth((210 - d) / 65) is 1 within 145 blocks of a centre and 0 beyond 210; for
            // example, d = 177.5 gives 0.5. The strongest of the nine nearby centres wins.
            best = Math.max(best, smooth((210 - Math.hypot(x - px, z - pz)) / 65.0));
        }
        return best;
    }

    /** Terrain height with crater rings, flattened inside pale groves and clamped to -350..-168. */
    public static int height(int x, int z) {
        // mountain is nonzero only where that noise is positive, and cubing it keeps peaks sparse,
        // up to 115 blocks high.
        double low = noise(x, z, 90), mountain = Math.pow(Math.max(0, noise(x + 713, z - 125, 135)), 3) * 115;
        double base = -302 + low * 21 + noise(x - 235, z + 811, 31) * 4 + mountain;
        int cx = Math.floorDiv(x, 192), cz = Math.floorDiv(z, 192);
        for (int a = -1; a <= 1; a++) for (int b = -1; b <= 1; b++) {
            long s = HellTerrain.scenerySeed(cx + a, cz + b);
            double px = (cx + a) * 192 + 48 + Math.floorMod(s, 96), pz = (cz + b) * 192 + 48 + Math.floorMod(s >>> 13, 96);
            double radius = 25 + Math.floorMod(s >>> 25, 24), d = Math.hypot(x - px, z - pz) / radius;
            // Within 1.45 radii of a crater centre, the ground gains a rim of up to +13 at d = 1
            // and a bowl of -22 at the centre.
            if (d < 1.45) base += 13 * Math.exp(-Math.pow((d - 1.0) / .16, 2)) - 22 * Math.max(0, 1 - d * d);
        }
        double pale = pale(x, z);
        // A fully pale column gets -297 + low * 9, a flatter copy of the same broad noise.
        return Math.max(-350, Math.min(-168, (int) Math.round(base * (1 - pale) + (-297 + low * 9) * pale)));
    }

    public static double noise(int x, int z, int scale) {
        int cx = Math.floorDiv(x, scale), cz = Math.floorDiv(z, scale);
        double tx = smooth((double) Math.floorMod(x, scale) / scale), tz = smooth((double) Math.floorMod(z, scale) / scale);
        // Bilinear value noise with smoothstep weights between lattice corners that are scale
        // blocks apart; corner values span -1..1.
        return lerp(lerp(value(cx, cz), value(cx + 1, cz), tx), lerp(value(cx, cz + 1), value(cx + 1, cz + 1), tx), tz);
    }
    private static double value(int x, int z) { return Math.floorMod(HellTerrain.scenerySeed(x, z), 10_001) / 5000.0 - 1; }
    private static double lerp(double a, double b, double t) { return a + (b - a) * t; }
    /**
     * Clamps t to 0..1, then returns 3t² - 2t³.
     */
    public static double smooth(double t) { t = Math.max(0, Math.min(1, t)); return t * t * (3 - 2 * t); }
    private HellLandscape() { }
}
