package com.dramenix.noeabosses;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Which Minecraft animals live where on a planet. Each habitat has its candidate species; every
 * planet's seed keeps a stable subset of them, so two planets of one theme still differ.
 */
public final class WildlifeEcology {
    /** Where an animal stands: in lava, in water, on a shore, or on one of the land biomes. */
    public enum Habitat { LAVA, WATER, SHORE, GRASSLAND, FOREST, ARID, COLD, EXOTIC }

    /** Animals by their vanilla entity id (the lowercase constant name), with group sizes and display name. */
    public enum Species {
        COW(2, 4), SHEEP(2, 4), PIG(2, 3), CHICKEN(2, 4), RABBIT(2, 3), HORSE(2, 3), LLAMA(2, 4),
        GOAT(1, 3), FOX(1, 2), CAMEL(1, 2), POLAR_BEAR(1, 2), MOOSHROOM(2, 3), FROG(2, 4), TURTLE(2, 4),
        COD(3, 6), SALMON(3, 6), TROPICAL_FISH(3, 6), SQUID(2, 4), GLOW_SQUID(2, 3), AXOLOTL(1, 3), STRIDER(1, 3);

        public final int min;
        public final int max;
        public final String name;

        Species(int min, int max) {
            this.min = min;
            this.max = max;
            String words = name().toLowerCase(Locale.ROOT).replace('_', ' ');
            StringBuilder title = new StringBuilder("Xeno");
            for (String word : words.split(" ")) title.append(' ').append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
            this.name = title.toString();
        }
    }

    private WildlifeEcology() {}

    /** The species of this planet that live in the habitat; lava holds only striders, on fiery worlds. */
    public static List<Species> roster(long seed, PlanetTerrainShape.Theme theme, Habitat habitat) {
        List<Species> candidates = switch (habitat) {
            case LAVA -> theme == PlanetTerrainShape.Theme.VOLCANIC || theme == PlanetTerrainShape.Theme.CRIMSON
                    ? List.of(Species.STRIDER) : List.of();
            case WATER -> theme == PlanetTerrainShape.Theme.ASTRAL
                    ? List.of(Species.GLOW_SQUID, Species.AXOLOTL, Species.TROPICAL_FISH)
                    : List.of(Species.COD, Species.SALMON, Species.TROPICAL_FISH, Species.SQUID, Species.AXOLOTL);
            case SHORE -> List.of(Species.TURTLE, Species.FROG);
            case GRASSLAND -> List.of(Species.COW, Species.SHEEP, Species.PIG, Species.CHICKEN, Species.HORSE, Species.RABBIT);
            case FOREST -> List.of(Species.PIG, Species.CHICKEN, Species.FOX, Species.RABBIT, Species.SHEEP);
            case ARID -> List.of(Species.CAMEL, Species.RABBIT, Species.LLAMA, Species.GOAT);
            case COLD -> List.of(Species.GOAT, Species.POLAR_BEAR, Species.RABBIT, Species.FOX, Species.LLAMA);
            case EXOTIC -> List.of(Species.MOOSHROOM, Species.SHEEP, Species.CHICKEN, Species.FROG);
        };
        if (candidates.size() <= 1) return candidates;
        long bits = V095CustomPlanetPolicy.mix64(seed ^ (habitat.ordinal() + 1) * 0x9E3779B97F4A7C15L);
        List<Species> kept = new ArrayList<>();
        for (int i = 0; i < candidates.size(); i++) if ((bits >>> i & 1L) == 1L) kept.add(candidates.get(i));
        if (kept.isEmpty()) kept.add(candidates.get((int) Math.floorMod(bits, (long) candidates.size())));
        return List.copyOf(kept);
    }

    /** One species from the roster for a roll of 0..99, each equally likely; null for an empty roster. */
    public static Species choose(List<Species> roster, int roll) {
        if (roster == null || roster.isEmpty()) return null;
        return roster.get(Math.min(roster.size() - 1, Math.max(0, roll) * roster.size() / 100));
    }

    /** The land habitat of a terrain biome (see PlanetTerrainShape); high ground is cold. */
    public static Habitat land(int biome, int y) {
        if (y > 140) return Habitat.COLD;
        return switch (biome) {
            case 0 -> Habitat.GRASSLAND;
            case 1 -> Habitat.FOREST;
            case 2, 3 -> Habitat.ARID;
            case 4, 5 -> Habitat.COLD;
            default -> Habitat.EXOTIC;
        };
    }

    /** The planet's colour (0..5) for one kind of animal. */
    public static int colorIndex(long seed, String entityTypeId) {
        return (int) Math.floorMod(V095CustomPlanetPolicy.mix64(seed ^ String.valueOf(entityTypeId).hashCode()), 6L);
    }
}
