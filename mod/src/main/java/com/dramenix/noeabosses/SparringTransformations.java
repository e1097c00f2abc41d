/*
 * Maps a sparring fighter's id to the id of its next form and resolves that id through
 * SparringRoster, so repeated calls to next walk a chain such as frieza_first, frieza_second,
 * frieza_third, frieza_final, frieza_full_power and then stop. The table holds ids only; whether a
 * target id resolves to a fighter is decided by SparringRoster.get.
 */
package com.dramenix.noeabosses;

import java.util.Map;

/** Next transformation for each sparring partner. */
public final class SparringTransformations {
    /**
     * Map.ofEntries builds an immutable map and rejects duplicate keys when the class loads, so
     * each id has at most one next form and a branch to two forms cannot be expressed here.
     */
    private static final Map<String, String> NEXT = Map.ofEntries(
            Map.entry("goku_namek", "goku_namek_ssj"), Map.entry("goku_end", "goku_end_ssj"),
            Map.entry("goku_end_ssj", "goku_end_ssj2"), Map.entry("goku_end_ssj2", "goku_end_ssj3"),
            Map.entry("vegeta_saiyan", "vegeta_oozaru"), Map.entry("vegeta_android", "vegeta_android_ssj"),
            Map.entry("vegeta_android_ssj", "vegeta_grade2"), Map.entry("vegeta_end", "vegeta_end_ssj"),
            Map.entry("vegeta_end_ssj", "vegeta_end_ssj2"), Map.entry("vegeta_end_ssj2", "vegeta_majin"),
            Map.entry("gohan_cell", "gohan_cell_ssj"), Map.entry("gohan_cell_ssj", "gohan_cell_ssj2"),
            Map.entry("gohan_end", "gohan_end_ssj"), Map.entry("gohan_end_ssj", "gohan_end_ssj2"),
            Map.entry("gohan_end_ssj2", "gohan_ultimate"),
            Map.entry("trunks_future", "trunks_future_ssj"), Map.entry("trunks_future_ssj", "trunks_grade3"),
            Map.entry("trunks_kid", "trunks_kid_ssj"),
            Map.entry("frieza_first", "frieza_second"), Map.entry("frieza_second", "frieza_third"),
            Map.entry("frieza_third", "frieza_final"), Map.entry("frieza_final", "frieza_full_power"),
            Map.entry("cell_imperfect", "cell_semi"), Map.entry("cell_semi", "cell_perfect"),
            Map.entry("cell_perfect", "cell_super"), Map.entry("vegito", "vegito_ssj"),
            Map.entry("cooler", "cooler_final"), Map.entry("broly", "broly_ssj"),
            Map.entry("broly_ssj", "broly_lssj"), Map.entry("broly_super_base", "broly_super_ssj"),
            Map.entry("broly_super_ssj", "broly_super_full_power"),
            Map.entry("frost_base", "frost_final"), Map.entry("fused_zamasu", "fused_zamasu_corrupted"),
            Map.entry("goku_gt_base", "goku_gt_ssj4"), Map.entry("vegeta_gt_base", "vegeta_gt_ssj4"),
            Map.entry("gas_young", "gas_adult"), Map.entry("gas_adult", "gas_awakened_aging"),
            Map.entry("goku_black", "goku_black_rose")
    );
    private SparringTransformations() {}
    /**
     * Returns null for a null fighter or for an id with no entry, such as vegeta_majin at the end
     * of vegeta_end, vegeta_end_ssj, vegeta_end_ssj2; otherwise it returns whatever
     * SparringRoster.get gives for the next id.
     */
    public static SparringRoster.Fighter next(SparringRoster.Fighter current) {
        if (current == null) return null;
        String next = NEXT.get(current.id());
        return next == null ? null : SparringRoster.get(next);
    }
}
