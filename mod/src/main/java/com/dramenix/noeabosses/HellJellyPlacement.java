/*
 * Derives jelly positions, sizes and bobbing from per-cell seeds, with a separate seed for each
 * vertical layer, so equal cell, layer and time give the same jelly.
 */
package com.dramenix.noeabosses;

/** Deterministic jelly placement per cell and layer. */
public final class HellJellyPlacement {
    public static final int MAX_VISIBLE = 48;
    public record Jelly(double x, double y, double z, double radius, int color, int tilt) { }
    public static long seed(int x, int z, int layer) {
        long base = HellTerrain.scenerySeed(x, z);
        return layer == 0 ? base : V095CustomPlanetPolicy.mix64(base ^ (5351767622999559001L * layer));
    }
    public static int x(int cell, long seed) { return cell * 32 + 8 + Math.floorMod(seed >>> 4, 18); }
    public static int z(int cell, long seed) { return cell * 32 + 8 + Math.floorMod(seed >>> 14, 18); }
    public static Jelly sample(int cx, int cz, int layer, int ground, double time) {
        long seed = seed(cx, cz, layer);
        // One seed in three leaves the cell empty, and ground more than 0.7 pale keeps only seeds
        // divisible by 4.
        if (Math.floorMod(seed, 3) == 0) return null;
        int x = x(cx, seed), z = z(cz, seed);
        if (HellLandscape.pale(x, z) > 0.7 && Math.floorMod(seed, 4) != 0) return null;
        // Layer 0 floats 12..53 above ground, while layer n sits at 72 + 60 * (n - 1) plus 0..31;
        // the sine then adds up to 1.6 of bob either way.
        double height = layer == 0 ? 12 + Math.floorMod(seed >>> 24, 42) : 72 + (layer - 1) * 60 + Math.floorMod(seed >>> 24, 32);
        double y = ground + height + Math.sin(time * .014 + Math.floorMod(seed, 628)) * 1.6;
        if (layer > 0 && y > -24) return null;
        // Radius ranges over 1.8..4.4, color over 0..3 and tilt over 0..89.
        return new Jelly(x, y, z, 1.8 + Math.floorMod(seed >>> 34, 5) * .65, Math.floorMod(seed >>> 40, 4), Math.floorMod(seed >>> 44, 90));
    }
    private HellJellyPlacement() { }
}
