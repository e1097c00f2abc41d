/*
 * Adjusts transformation price arrays and supplies fixed bonus rewards for story missions. prices
 * copies the incoming array and leaves null or non-positive entries alone. For each other entry it
 * uses the story tier price at that index when story mode is on and a tier chain exists for the
 * race and skill, then scales the price through RealisticProgression.scaledPrice. missionReward is
 * a plain lookup by saga name and quest number.
 */
package com.dramenix.noeabosses;

import java.util.Locale;
import java.util.Map;

/** Transformation prices, optionally replaced by fixed story tiers. */
public final class RealisticFormEconomy {
    /**
     * Keys are lowercase "race/skill"; index i is the price of the i-th form in the chain, and
     * forms past the end of a chain keep their original price.
     */
    private static final Map<String, int[]> TIERS = Map.ofEntries(
            Map.entry("saiyan/superforms", new int[] {1_000_000, 600_000, 700_000, 1_000_000,
                    1_500_000, 3_000_000, 3_500_000, 5_000_000}),
            Map.entry("saiyan/godforms", new int[] {5_000_000, 8_000_000, 12_000_000, 15_000_000}),
            Map.entry("saiyan/beastforms", new int[] {12_000_000}),
            Map.entry("human/superforms", new int[] {400_000, 1_000_000, 1_500_000, 3_000_000}),
            Map.entry("human/androidforms", new int[] {1_000_000, 3_000_000}),
            Map.entry("namekian/superforms", new int[] {400_000, 1_000_000, 1_500_000, 3_000_000}),
            Map.entry("frostdemon/superforms", new int[] {200_000, 300_000, 500_000, 600_000, 1_000_000}),
            Map.entry("bioandroid/superforms", new int[] {600_000, 1_000_000, 1_500_000, 3_000_000}),
            Map.entry("bioandroid/piccolobiodata", new int[] {5_000_000, 8_000_000}),
            Map.entry("majin/superforms", new int[] {600_000, 1_000_000, 1_500_000, 3_000_000}),
            Map.entry("majin/mimicforms", new int[] {1_500_000, 3_000_000}),
            Map.entry("alien/superforms", new int[] {1_000_000, 1_500_000, 3_000_000}),
            Map.entry("alien/alienforms", new int[] {1_000_000, 1_500_000, 3_000_000}),
            Map.entry("sphinxian/superforms", new int[] {1_000_000, 1_500_000, 3_000_000}),
            Map.entry("sphinxian/sphinxianforms", new int[] {1_000_000, 1_500_000, 3_000_000}),
            Map.entry("demon/superforms", new int[] {1_000_000, 1_500_000, 3_000_000}),
            Map.entry("demon/demonforms", new int[] {1_000_000, 1_500_000, 3_000_000}),
            Map.entry("demon/demigraforms", new int[] {1_500_000, 3_000_000, 5_000_000}),
            Map.entry("glind/demonforms", new int[] {1_000_000, 1_500_000, 3_000_000}),
            Map.entry("glind/demigraforms", new int[] {1_500_000, 3_000_000, 5_000_000}));

    public static Integer[] prices(String race, String skill, Integer[] original,
                                   boolean active, boolean story, double multiplier) {
        // With a null array or an inactive economy, the caller's array is returned as it is, not a
        // copy.
        if (original == null || !active) return original;
        int[] chain = story && race != null && skill != null
                ? TIERS.get((race + "/" + skill).toLowerCase(Locale.ROOT)) : null;
        // Editing a copy leaves the caller's array unchanged.
        Integer[] copy = original.clone();
        // For example, with story mode on, index 1 of saiyan superforms becomes 600_000 before
        // scaling, whatever the original price was, while an original 0 or null stays unscaled.
        for (int i = 0; i < copy.length; i++) if (copy[i] != null && copy[i] > 0)
            copy[i] = RealisticProgression.scaledPrice(
                    chain != null && i < chain.length ? chain[i] : copy[i], multiplier);
        return copy;
    }

    /** Extra rewards for completing specific story quests. */
    public static int missionReward(String saga, int quest) {
        // Any saga or quest not listed earns 0: frieza_saga quest 11 gives 0, and quest 10 gives
        // 500_000.
        return switch (saga) {
            case "saiyan_saga" -> quest == 11 ? 150_000 : 0;
            case "frieza_saga" -> switch (quest) {
                case 10 -> 500_000;
                case 13 -> 800_000;
                case 15 -> 500_000;
                default -> 0;
            };
            case "android_saga" -> switch (quest) { case 11 -> 480_000; case 12 -> 1_360_000;
                case 14 -> 1_200_000; default -> 0; };
            case "buu_saga" -> quest == 17 ? 2_400_000 : 0;
            default -> 0;
        };
    }
    private RealisticFormEconomy() {}
}
