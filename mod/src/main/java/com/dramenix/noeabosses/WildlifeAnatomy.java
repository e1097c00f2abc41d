package com.dramenix.noeabosses;

/**
 * Whether a planet carries animal life, and the alien silhouette its animals of one kind share:
 * 0 ordinary, 1 long legs, 2 tentacled head, 3 crowned head, 4 large head.
 */
public final class WildlifeAnatomy {
    public static final int SHAPES = 5;

    private WildlifeAnatomy() {}

    /** True for the given percentage of planets, chosen by seed; lunar worlds are barren. */
    public static boolean life(long seed, PlanetTerrainShape.Theme theme, double chance) {
        if (theme == PlanetTerrainShape.Theme.LUNAR) return false;
        return Math.floorMod(V095CustomPlanetPolicy.mix64(seed ^ 0x4C494645L), 100L) < chance;
    }

    public static int choose(long seed, String entityTypeId) {
        return (int) Math.floorMod(V095CustomPlanetPolicy.mix64(seed * 31L + String.valueOf(entityTypeId).hashCode()),
                (long) SHAPES);
    }
}
