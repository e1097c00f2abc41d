/*
 * Maps an entity type id and an integer roll to one of five candy ids, and decides whether a
 * target's health ratio allows execution; it keeps no state.
 */
package com.dramenix.noeabosses;

import java.util.Locale;
import java.util.Set;

/** Deterministic, side-effect-free reward selection for Candy Beam conversions. */
public final class CandyDropPolicy {

    public static final String CHOCOLATE = "chocolate";
    public static final String CHOCOLATE_VILLAGER = "chocolate_villager";
    public static final String CREEPER_COOKIE = "creeper_cookie";
    public static final String PRETZEL = "pretzel";
    public static final String DONUT = "donut";

    /** Picks a candy id from a roll in [0, 100); villagers get an extra villager-chocolate band. */
    public static String select(String entityType, int randomRoll) {
        // The namespace is stripped, so minecraft:villager and villager both match the villager
        // set.
        String id = normalize(entityType);
        // floorMod folds any int, negatives included, into 0 to 99; e.g. -3 becomes 97.
        int roll = Math.floorMod(randomRoll, 100);
        if (roll < 5) return CREEPER_COOKIE;
        boolean villager = VILLAGERS.contains(id);
        if (villager && roll < 15) return CHOCOLATE_VILLAGER;
        // Rolls past the special bands cycle chocolate, pretzel, donut; e.g. a non-villager roll
        // of 6 gives (6 - 5) mod 3 = 1, a pretzel.
        int classRoll = Math.floorMod(roll - (villager ? 15 : 5), 3);
        return switch (classRoll) {
            case 1 -> PRETZEL;
            case 2 -> DONUT;
            default -> CHOCOLATE;
        };
    }

    /** Mobs can be executed at or below 75% health; players at or below 10%. */
    public static boolean canExecute(float currentHealth, float maximumHealth,
            boolean playerTarget) {
        // A non-positive maximum or current health never qualifies, which also keeps the division
        // from using zero.
        if (maximumHealth <= 0.0f || currentHealth <= 0.0f) return false;
        float threshold = playerTarget ? 0.10f : 0.75f;
        return currentHealth / maximumHealth <= threshold;
    }

    private static String normalize(String value) {
        String id = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        int separator = id.lastIndexOf(':');
        return separator >= 0 ? id.substring(separator + 1) : id;
    }

    private CandyDropPolicy() {}

    private static final Set<String> VILLAGERS = Set.of(
            "villager", "wandering_trader");
}
