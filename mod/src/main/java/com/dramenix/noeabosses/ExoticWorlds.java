/*
 * Defines integer palette codes for exotic planets and moons and maps each code to a display name,
 * biome label, ordinary terrain kind and map colour. discover and discoverMoon decide from a star
 * seed whether a body gets an exotic palette; both hash the seed with V095CustomPlanetPolicy.mix64
 * and draw a 0..99 roll from the hash. ExoticTerrain switches on these same codes to choose what
 * it builds.
 */
package com.dramenix.noeabosses;

/**
 * Shared terrain and presentation descriptors for explorable Exotic worlds.
 *
 * <p>Palette values are grouped deliberately: 8..17 are regular planets,
 * 32..36 are moons.</p>
 */
public final class ExoticWorlds {
    /**
     * planet() tests the range SLIME..TREASURE, so any new planet code must stay inside 8..17.
     */
    public static final int SLIME = 8, HONEY = 9, CHERRY = 10, METAL = 11, MUSHROOM = 12;
    public static final int CORAL = 13, STORM = 14, CALDERA = 15, RUINS = 16, TREASURE = 17;
    /**
     * moon() tests EUROPA..RUST_MOON, so moon codes must stay contiguous in 32..36.
     */
    public static final int EUROPA = 32, SULFUR = 33, OBSIDIAN_MOON = 34, CRYSTAL_MOON = 35, RUST_MOON = 36;

    private ExoticWorlds() {}

    public static boolean planet(int value) { return value >= SLIME && value <= TREASURE; }
    public static boolean moon(int value) { return value >= EUROPA && value <= RUST_MOON; }

    /**
     * Unknown codes give an empty string, and biome() does the same.
     */
    public static String name(int palette) {
        return switch (palette) {
            case SLIME -> "Slime planet";
            case HONEY -> "Honey hive world";
            case CHERRY -> "Cherry blossom sanctuary";
            case METAL -> "Metallic assimilation world";
            case MUSHROOM -> "Luminous mushroom world";
            case CORAL -> "Coral archipelago";
            case STORM -> "Storm crystal world";
            case CALDERA -> "Volcanic caldera world";
            case RUINS -> "Ancient Ender ruins";
            case TREASURE -> "Treasure Planet";
            case EUROPA -> "Ice-shell ocean moon";
            case SULFUR -> "Sulfur moon";
            case OBSIDIAN_MOON -> "Obsidian moon";
            case CRYSTAL_MOON -> "Crystal moon";
            case RUST_MOON -> "Iron-dust moon";
            default -> "";
        };
    }

    /** Biome label for a palette. */
    public static String biome(int palette) {
        return switch (palette) {
            case SLIME -> "slime";
            case HONEY -> "honey";
            case CHERRY -> "cherry_sanctuary";
            case METAL -> "metallic";
            case MUSHROOM -> "luminous_forest";
            case CORAL -> "coral_archipelago";
            case STORM -> "storm_crystal";
            case CALDERA -> "caldera";
            case RUINS -> "ender_ruins";
            case TREASURE -> "treasure_forest";
            case EUROPA -> "ice_shell_moon";
            case SULFUR -> "sulfur_moon";
            case OBSIDIAN_MOON -> "obsidian_moon";
            case CRYSTAL_MOON -> "crystal_moon";
            case RUST_MOON -> "rust_moon";
            default -> "";
        };
    }

    /** Maps an exotic planet palette to an ordinary terrain kind; other values pass through. */
    public static int terrain(int palette) {
        // Moon codes are not listed, so they return unchanged, for example EUROPA stays 32.
        return switch (palette) {
            case SLIME, MUSHROOM -> 3;
            case HONEY, RUINS -> 5;
            case TREASURE, CHERRY, CORAL -> 0;
            case METAL, STORM, CALDERA -> 4;
            default -> palette;
        };
    }

    /** Deterministically rolls a rare exotic palette from the star seed; otherwise returns the ordinary one. */
    public static int discover(long starSeed, int terrain, int ordinary, double distance, double temperature, boolean enabled, int chance, double minimumDistance) {
        // Only ordinary terrain kinds 0 and 3 can turn exotic, and bodies closer than
        // minimumDistance keep their ordinary palette.
        if (!enabled || (terrain != 0 && terrain != 3) || distance < minimumDistance) return ordinary;
        long roll = V095CustomPlanetPolicy.mix64(starSeed ^ 0x45584f5449435354L); // EXOTICST
        // floorMod keeps the roll in 0..99, so chance works as a percentage: chance 5 accepts
        // rolls 0..4, 100 or more always accepts, and 0 or less never does.
        int value = Math.floorMod(roll, 100);
        if (value >= chance) return ordinary;
        int[] hot = {METAL, CALDERA};
        int[] temperate = {SLIME, HONEY, CHERRY, MUSHROOM, CORAL};
        int[] other = {STORM, RUINS};
        // Above 80 gives the hot set and strictly between 0 and 42 gives the temperate set.
        // Anything else, including exactly 0, 42..80 and negatives, gives the other set.
        int[] selected = temperature > 80 ? hot : temperature > 0 && temperature < 42 ? temperate : other;
        // The pick uses the bits above bit 12 of the same hash, so it does not repeat the 0..99
        // roll.
        return selected[Math.floorMod(roll >>> 12, selected.length)];
    }

    public static int discoverMoon(long starSeed, int ordinary, double averageTemperature, boolean enabled) {
        // floorMod folds the ordinary value into 0..5 even when it is negative; -1 becomes 5.
        if (!enabled) return Math.floorMod(ordinary, 6);
        long roll = V095CustomPlanetPolicy.mix64(starSeed ^ 0x4d4f4f4e54595045L); // MOONTYPE
        int value = Math.floorMod(roll, 100);
        // Bands are checked in order, and a band whose temperature test fails falls through to
        // later ones. For example, a roll of 50 at 20 degrees passes none of them and, being even,
        // gives CRYSTAL_MOON.
        if (value < 35) return Math.floorMod(ordinary, 6);
        if (value < 60 && averageTemperature < 0) return EUROPA;
        if (value < 73 && averageTemperature > 35) return SULFUR;
        if (value < 85 && averageTemperature > 60) return OBSIDIAN_MOON;
        return value % 2 == 0 ? CRYSTAL_MOON : RUST_MOON;
    }

    /**
     * Returns 0xRRGGBB values, with mid grey for unknown codes.
     */
    public static int color(int palette) {
        return switch (palette) {
            case SLIME -> 0x85be48;
            case HONEY -> 0xd99d32;
            case CHERRY -> 0xecaaac;
            case METAL -> 0x858484;
            case MUSHROOM -> 0x718597;
            case CORAL -> 0x3faeae;
            case STORM -> 0x9265ac;
            case CALDERA -> 0x59463f;
            case RUINS -> 0xb5b896;
            case TREASURE -> 0x537147;
            case EUROPA -> 0xc3d9e9;
            case SULFUR -> 0xbcac61;
            case OBSIDIAN_MOON -> 0x3e3446;
            case CRYSTAL_MOON -> 0x92afce;
            case RUST_MOON -> 0x995a46;
            default -> 0xaaaaaa;
        };
    }
}
