/*
 * Judges fighter support first by a FusionRoster appearance entry and otherwise by name keywords;
 * five-way fusion also excludes GtDaima native bodies.
 */
package com.dramenix.noeabosses;

import java.util.Locale;

/** Decides which roster fighters have Fusion anatomy support. */
public final class FusionFighterSupportPolicy {
    public static final String PLANNED_MESSAGE = "Fusion anatomy is not yet supported for this fighter.";

    private FusionFighterSupportPolicy() {}

    public static boolean supported(SparringRoster.Fighter fighter) {
        if (fighter == null) return false;
        if (FusionRoster.appearance(fighter.id()) != null) return true;
        // Joins id, master and style, lowercased with hyphens as underscores: id ssj-Goku, master
        // x and style y give ssj_goku_x_y, which contains goku.
        String id = (fighter.id() + "_" + fighter.master() + "_" + fighter.style())
                .toLowerCase(Locale.ROOT)
                .replace('-', '_');
        return containsAny(id,
                "goku", "vegeta", "gohan", "trunks", "bardock", "raditz", "nappa",
                "cabba", "caulifla", "kale", "broly", "gogeta", "vegito", "vegetto",
                "kefla", "turles", "piccolo", "namek", "dende", "guru", "slug",
                "frieza", "freeza", "cooler", "frost", "cell", "bioandroid",
                "buu", "majin");
    }

    public static boolean supported(SparringRoster.Fighter fighter,
                                     FusionMethod method) {
        // Five-way fusion rejects GtDaima native bodies before the general check, even those with
        // roster appearances.
        if (fighter != null && method == FusionMethod.FIVE_WAY
                && GtDaimaFusionRoster.nativeBody(fighter.id())) return false;
        return supported(fighter);
    }

    private static boolean containsAny(String value, String... needles) {
        // A plain substring test, so a keyword matches anywhere in the joined text.
        for (String needle : needles) if (value.contains(needle)) return true;
        return false;
    }
}
