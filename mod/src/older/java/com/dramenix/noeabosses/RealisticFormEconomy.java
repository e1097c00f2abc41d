/*
 * Swaps form price arrays for Realistic Mode prices and gives fixed quest payouts. prices looks up
 * a tier table by race and skill, falls back to the given price for each slot, and scales each
 * positive entry through RealisticProgression.scaledPrice, while missionReward maps a saga name
 * and quest number to a flat amount.
 */
package com.dramenix.noeabosses;

import java.util.Locale;
import java.util.Map;

/** Realistic Mode form price tables plus quest income. */
public final class RealisticFormEconomy {
    /**
     * Keys are race/skill in lower case, matching the lowercased lookup in prices, and each array
     * holds the base price for the form at that index.
     */
    private static final Map<String, int[]> TIERS = Map.ofEntries(
            Map.entry("saiyan/superforms", new int[]{1_000_000, 600_000, 700_000, 1_000_000,
                    1_500_000, 3_000_000, 3_500_000, 5_000_000}),
            Map.entry("saiyan/godforms", new int[]{5_000_000, 8_000_000, 12_000_000, 15_000_000}),
            Map.entry("saiyan/beastforms", new int[]{12_000_000}),
            Map.entry("human/superforms", new int[]{400_000, 1_000_000, 1_500_000, 3_000_000}),
            Map.entry("human/androidforms", new int[]{1_000_000, 3_000_000}),
            Map.entry("namekian/superforms", new int[]{400_000, 1_000_000, 1_500_000, 3_000_000}),
            Map.entry("frostdemon/superforms", new int[]{200_000, 300_000, 500_000, 600_000, 1_000_000}),
            Map.entry("bioandroid/superforms", new int[]{600_000, 1_000_000, 1_500_000, 3_000_000}),
            Map.entry("bioandroid/piccolobiodata", new int[]{5_000_000, 8_000_000}),
            Map.entry("majin/superforms", new int[]{600_000, 1_000_000, 1_500_000, 3_000_000}),
            Map.entry("majin/mimicforms", new int[]{1_500_000, 3_000_000}),
            Map.entry("alien/superforms", new int[]{1_000_000, 1_500_000, 3_000_000}),
            Map.entry("alien/alienforms", new int[]{1_000_000, 1_500_000, 3_000_000}),
            Map.entry("sphinxian/superforms", new int[]{1_000_000, 1_500_000, 3_000_000}),
            Map.entry("sphinxian/sphinxianforms", new int[]{1_000_000, 1_500_000, 3_000_000}),
            Map.entry("demon/superforms", new int[]{1_000_000, 1_500_000, 3_000_000}),
            Map.entry("demon/demonforms", new int[]{1_000_000, 1_500_000, 3_000_000}),
            Map.entry("demon/demigraforms", new int[]{1_500_000, 3_000_000, 5_000_000})
    );

    public static Integer[] prices(String race, String skill, Integer[] original, boolean active,
                                   boolean story, double multiplier) {
        // Null or inactive input returns the same array, not a copy.
        if (original == null || !active) return original;
        // Tier overrides apply only in story mode with both names present; otherwise tiers stays
        // null and each slot is scaled from its own price.
        int[] tiers = story && race != null && skill != null
                ? TIERS.get((race + "/" + skill).toLowerCase(Locale.ROOT)) : null;
        Integer[] result = original.clone();
        for (int i = 0; i < result.length; i++) {
            // Null, zero and negative slots stay as they are. With saiyan/beastforms and original
            // {100, 200}, slot 0 scales 12_000_000 and slot 1, past the one-entry table, scales
            // 200.
            if (result[i] != null && result[i] > 0) {
                result[i] = RealisticProgression.scaledPrice(
                        tiers != null && i < tiers.length ? tiers[i] : result[i], multiplier);
            }
        }
        return result;
    }

    public static int missionReward(String saga, int quest) {
        // A null saga throws NullPointerException here; unknown sagas and unlisted quests pay 0,
        // so frieza_saga quest 13 pays 800_000 and quest 14 pays 0.
        return switch (saga) {
            case "saiyan_saga" -> quest == 5 ? 150_000 : 0;
            case "frieza_saga" -> quest == 10 || quest == 15 ? 500_000 : quest == 13 ? 800_000 : 0;
            case "android_saga" -> quest == 11 ? 480_000 : quest == 12 ? 1_360_000 :
                    quest == 14 ? 1_200_000 : 0;
            case "buu_saga" -> quest == 17 ? 2_400_000 : 0;
            default -> 0;
        };
    }

    private RealisticFormEconomy() {}
}
