/*
 * Computes a repeatable height, biome number, theme and detail value for any block column of a
 * planet or moon. sample wraps x and z onto a square 1024 wide, or 512 for moons, and reads
 * several layers of smoothed value noise over it. The theme then sets the biome and shapes the
 * relief, the relief fades to zero near the origin, and the height is clamped to 55..166. Three
 * named ids get fixed themes; every other planet's theme comes from
 * PlanetSurfaceStyle.terrainPalette.
 */
package com.dramenix.noeabosses;

/** Deterministic coarse terrain shared by surface styles and orbital colours. */
public final class PlanetTerrainShape {
    public enum Theme { VERDANT, CRIMSON, GLACIAL, ASTRAL, VOLCANIC, DUNE, LUNAR }
    public record Sample(int height, int biome, Theme theme, double detail) { }
    private static final long MARS_ID = V095CustomPlanetPolicy.stableId("Mars (Mether)");
    private static final long MERCURY_ID = V095CustomPlanetPolicy.stableId("Mercury (Metaliana)");
    private static final long VENUS_ID = V095CustomPlanetPolicy.stableId("Venus (Vutis)");

    public static int width(boolean moon) { return moon ? 512 : 1024; }
    /**
     * Maps v into [-size/2, size/2), e.g. wrap(700, 1024) is -324 and wrap(512, 1024) is -512.
     */
    public static double wrap(double v, int size) { return v - Math.floor((v + size * 0.5) / size) * size; }
    public static Theme theme(long id, boolean moon, int type) {
        if (moon) return Theme.LUNAR;
        if (id == MARS_ID) return Theme.CRIMSON;
        if (id == MERCURY_ID) return Theme.VOLCANIC;
        if (id == VENUS_ID) return Theme.DUNE;
        // floorMod 6 gives indices 0..5, so LUNAR (index 6) can only come from the moon branch.
        return Theme.values()[Math.floorMod(PlanetSurfaceStyle.terrainPalette(type), 6)];
    }
    public static Sample sample(long id, long seed, int x, int z, boolean moon, int type) {
        int size = width(moon); double tx = wrap(x, size), tz = wrap(z, size);
        double u = tx / size, v = tz / size;
        // Domain warp: u and v shift by up to 0.11 along two extra noise fields, which bends
        // straight features.
        double u2 = u + 0.11 * noise(seed + 11, u, v, 4), v2 = v + 0.11 * noise(seed + 29, u, v, 4);
        // ridge peaks at 1 where the noise crosses zero; the powers below sharpen these peaks into
        // thin ridgelines.
        double broad = noise(seed, u2, v2, 4), ridge = 1.0 - Math.abs(noise(seed + 83, u2, v2, 8));
        // Scale is the number of noise cells per side of the unit square: 32 for detail, 8 for
        // ridge and moist, 4 for broad.
        double detail = noise(seed + 51, u2, v2, 32), moist = noise(seed + 7, u2, v2, 8);
        Theme theme = theme(id, moon, type); int biome; double relief;
        switch (theme) {
            case VERDANT -> { biome = moist > 0.08 ? 1 : 0; relief = 29*broad + 18*ridge*ridge + 4*detail - 6; }
            // The Gaussian term carves a valley up to 18 deep where moist is near -0.15.
            case CRIMSON -> { biome = moist > 0.12 ? 2 : 3; relief = 23*broad + 26*Math.pow(ridge, 5) - 18*Math.exp(-Math.pow((moist + 0.15) * 9, 2)) + 3*detail; }
            case GLACIAL -> { biome = moist > 0.05 ? 4 : 5; relief = 20*broad + 34*Math.pow(ridge, 4) + 4*detail; }
            case ASTRAL -> { biome = moist > 0.45 ? 7 : 6; relief = 25*broad + 24*Math.pow(ridge, 4) + 5*detail; }
            case VOLCANIC -> { biome = 7; relief = 22*broad + 42*Math.pow(ridge, 5) + 6*detail; }
            // The sine term lays parallel dunes with amplitude 7 and 28 crests across u.
            case DUNE -> { biome = moist > 0.35 ? 3 : 2; relief = 17*broad + 7*Math.sin((u2*28+v2*7+moist)*Math.PI*2) + 2*detail + 9; }
            // Only LUNAR reaches the default case: low broad relief plus craters.
            default -> { biome = moist > 0.25 ? 2 : moist < -0.2 ? 1 : 0; relief = 9*broad + 2*detail + craters(seed, tx, tz, size); }
        }
        if (type == 13 && !moon) relief = relief * 0.55 - 6;
        if (type == 15 && !moon) {
            // The ring is centred at (160, -120), with spot measured in units of 88 blocks: a rim
            // rises near spot 1 and a basin up to 38 deep fills the inside.
            double spot = Math.hypot(wrap(tx - 160, size), wrap(tz + 120, size)) / 88;
            relief += 22 * Math.exp(-Math.pow((spot - 1) * 7, 2)) - 38 * Math.max(0, 1 - spot * spot);
        }
        // Smoothstep fade: zero within 26 blocks of the origin and full beyond 86; at distance 56,
        // edge is 0.5 both before and after smoothing.
        double edge = Math.min(1, Math.max(0, (Math.hypot(tx, tz) - 26) / 60)); edge = edge * edge * (3 - 2 * edge);
        // The flattened centre therefore sits at height 84.
        int height = Math.max(55, Math.min(166, 84 + (int) Math.round(relief * edge)));
        return new Sample(height, biome, theme, detail);
    }
    private static double craters(long seed, double x, double z, int size) {
        double value = 0; for (int i = 0; i < 14; i++) {
            long h = V095CustomPlanetPolicy.mix64(seed + i * 0x9E3779B97F4A7C15L);
            // Each of the 14 craters takes its centre, inside the wrapped square, and its radius
            // of 14..51 from one hash.
            double cx = Math.floorMod(h, size)-size*.5, cz = Math.floorMod(h>>>20, size)-size*.5, r = 14+Math.floorMod(h>>>40,38);
            double d = Math.hypot(wrap(x-cx,size),wrap(z-cz,size))/r;
            // Within d < 1 a bowl up to 10 deep is dug, and a rim of height 4 peaks at d = 1;
            // beyond 1.35 a crater adds nothing.
            if (d < 1.35) value += -10*Math.max(0,1-d*d)+4*Math.exp(-Math.pow((d-1)*8,2));
        }
        return value;
    }
    private static double noise(long seed, double x, double z, int scale) {
        x *= scale; z *= scale; int x0 = (int)Math.floor(x), z0 = (int)Math.floor(z); double tx = x-x0, tz = z-z0;
        // The quintic fade has zero slope at lattice points, so cell edges don't show as creases.
        tx = tx*tx*tx*(tx*(tx*6-15)+10); tz = tz*tz*tz*(tz*(tz*6-15)+10);
        return lerp(lerp(value(seed,x0,z0,scale),value(seed,x0+1,z0,scale),tx), lerp(value(seed,x0,z0+1,scale),value(seed,x0+1,z0+1,scale),tx),tz);
    }
    private static double value(long seed, int x, int z, int scale) {
        // Lattice coordinates are taken mod scale, so the noise tiles once across the unit square
        // and wraps without a seam.
        long h = V095CustomPlanetPolicy.mix64(seed^Math.floorMod(x,scale)*341873128712L^Math.floorMod(z,scale)*132897987541L);
        // The top 53 bits divided by 2^53 give [0,1), which is rescaled to [-1,1).
        return ((h>>>11)*(1.0/9007199254740992.0))*2-1;
    }
    private static double lerp(double a, double b, double t) { return a + (b-a)*t; }
    public static boolean ocean(Theme theme) { return theme == Theme.VERDANT || theme == Theme.ASTRAL; }
    public static int biome(long seed, int x, int z, boolean moon, int type) { return sample(0, seed, x, z, moon, type).biome(); }
    /**
     * Fixing type 0 means the type 13 and 15 reshaping never applies here.
     */
    public static int height(long seed, int x, int z, boolean moon) { return sample(0, seed, x, z, moon, 0).height(); }
    public static long scatter(long seed, int x, int z, int size) {
        // Coordinates are wrapped before hashing, so x and x + size hash alike, matching the
        // terrain's period.
        int tx = (int)wrap(x,size), tz = (int)wrap(z,size); return V095CustomPlanetPolicy.mix64(seed^tx*341873128712L^tz*132897987541L);
    }
    private PlanetTerrainShape() { }
}
