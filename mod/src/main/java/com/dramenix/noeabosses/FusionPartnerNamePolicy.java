/*
 * Builds the list of fusion partners offered to players and the short names shown for them.
 * catalog groups fighter ids with catalogIdentity and keeps the variant that preference scores
 * highest. name prefers GtDaimaFusionRoster entries, then fixed id prefixes, then a cleaned roster
 * name.
 */
package com.dramenix.noeabosses;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Partner catalog and display names for fusion. */
public final class FusionPartnerNamePolicy {
    private FusionPartnerNamePolicy() {}

    /** Keeps one preferred fighter per character identity. */
    public static List<SparringRoster.Fighter> catalog(List<SparringRoster.Fighter> fighters) {
        // Each identity keeps the position of its first fighter even when a preferred variant
        // replaces that fighter later. On equal scores the earlier fighter stays.
        Map<String, SparringRoster.Fighter> chosen = new LinkedHashMap<>();
        for (SparringRoster.Fighter fighter : (fighters == null ? List.<SparringRoster.Fighter>of() : fighters)) {
            if (fighter == null) continue;
            String key = catalogIdentity(fighter.id());
            SparringRoster.Fighter current = chosen.get(key);
            if (current == null || preference(fighter.id()) > preference(current.id())) {
                chosen.put(key, fighter);
            }
        }
        // The returned list is unmodifiable; null fighters and a null input both give no entries.
        return List.copyOf(new ArrayList<>(chosen.values()));
    }

    public static String name(SparringRoster.Fighter fighter) {
        if (fighter == null) return "Partner";
        String id = fighter.id().toLowerCase(Locale.ROOT);
        // A roster entry has any parenthesized qualifier removed, so an entry named Goku (Daima)
        // would show as Goku.
        GtDaimaFusionRoster.Entry added = GtDaimaFusionRoster.get(id);
        if (added != null) return added.name()
                .replaceAll("\\s*\\([^)]*\\)", "").trim();
        // Prefixes go from most to least specific: goku_black must come before goku_, and
        // future_gohan and gohan_kid before gohan_.
        if (id.startsWith("goku_black")) return "Goku Black";
        if (id.startsWith("goku_")) return "Goku";
        if (id.startsWith("vegeta_")) return "Vegeta";
        if (id.startsWith("future_gohan")) return "Future Gohan";
        if (id.startsWith("gohan_kid")) return "Kid Gohan";
        if (id.startsWith("gohan_")) return "Gohan";
        if (id.startsWith("trunks_kid")) return "Kid Trunks";
        if (id.startsWith("trunks_")) return "Future Trunks";
        if (id.startsWith("frieza_")) return "Frieza";
        if (id.startsWith("cell_")) return "Cell";
        if (id.startsWith("broly")) return "Broly";
        if (id.startsWith("vegito")) return "Vegito";
        if (id.startsWith("cooler")) return "Cooler";
        if (id.startsWith("piccolo")) return "Piccolo";
        if (id.startsWith("frost")) return "Frost";
        if (id.startsWith("gas_")) return "Gas";
        if (id.startsWith("fused_zamasu")) return "Fused Zamasu";

        // Strip saga, form and transformation qualifiers from the roster name.
        String value = fighter.name();
        if (value == null || value.isBlank()) return "Partner";
        // For example, "Android 18 - Android Saga" loses the saga phrase and then everything from
        // the spaced dash on, leaving Android 18.
        value = value
                .replaceAll("\\s*\\([^)]*\\)\\s*", " ")
                .replaceAll("(?i)\\b(?:Saiyan|Namek|Android|Cell Games|End) Saga\\b", "")
                .replaceAll("(?i)\\b(?:Legendary )?Super Saiyan(?: [234]| Grade 3)?\\b", "")
                .replaceAll("(?i)\\b(?:Final Form|First Form|Second Form|Third Form|Full Power|Base)\\b", "")
                .replaceAll("\\s+-\\s+.*$", "")
                .replaceAll("\\s+", " ")
                .trim();
        // If stripping leaves nothing, as for a fighter named just Base, the roster name is
        // returned unchanged.
        return value.isBlank() ? fighter.name() : value;
    }

    /**
     * Decides which group each id competes in. Daima, mini, GT and whis variants get their own
     * groups, and each frieza_ or cell_ id stands alone. The other goku_, vegeta_, gohan_, trunks
     * and broly ids fold into broader groups. Order matters, since goku_ssj4_daima must be caught
     * before goku_ takes it.
     */
    private static String catalogIdentity(String rawId) {
        String id = rawId == null ? "" : rawId.toLowerCase(Locale.ROOT);
        if (id.startsWith("goku_daima")) return "goku_daima";
        if (id.startsWith("goku_mini")) return "goku_mini";
        if (id.startsWith("vegeta_daima")) return "vegeta_daima";
        if (id.startsWith("vegeta_mini")) return "vegeta_mini";
        if (id.startsWith("gohan_gt")) return "gohan_gt";
        if (id.startsWith("frieza_") || id.startsWith("cell_")) return id;
        if (id.startsWith("goku_black")) return "goku_black";
        if (id.startsWith("goku_gt")) return "goku_gt";
        if (id.startsWith("goku_ssj4_daima")) return "goku_daima";
        if (id.startsWith("goku_whis")) return "goku_whis";
        if (id.startsWith("goku_")) return "goku_z";
        if (id.startsWith("vegeta_gt")) return "vegeta_gt";
        if (id.startsWith("vegeta_god_whis")) return "vegeta_whis";
        if (id.startsWith("vegeta_")) return "vegeta_z";
        if (id.startsWith("gohan_kid")) return "gohan_kid";
        if (id.startsWith("gohan_cell")) return "gohan_teen";
        if (id.startsWith("gohan_")) return "gohan_adult";
        if (id.startsWith("trunks_kid")) return "trunks_kid";
        if (id.startsWith("trunks_future") || id.startsWith("trunks_grade")) {
            return "trunks_future";
        }
        if (id.equals("vegito") || id.startsWith("vegito_")) return "vegito";
        if (id.equals("broly") || id.startsWith("broly_ssj") || id.startsWith("broly_lssj")) {
            return "broly_z";
        }
        if (id.startsWith("broly_super")) return "broly_super";
        return id;
    }

    /**
     * Scores variants within a group: the named canonical ids score 100, other _base ids 80, ids
     * with transformation markers 10, and everything else 50. So goku_end beats goku_ssj_end, and
     * both map to goku_z.
     */
    private static int preference(String id) {
        id = id == null ? "" : id.toLowerCase(Locale.ROOT);
        return switch (id) {
            case "goku_end", "vegeta_end", "gohan_cell", "gohan_end", "trunks_future",
                 "trunks_kid", "vegito", "broly", "broly_super_base", "goku_gt_base",
                 "vegeta_gt_base", "goku_black" -> 100;
            default -> id.endsWith("_base") ? 80 : (transformation(id) ? 10 : 50);
        };
    }

    private static boolean transformation(String id) {
        return id.contains("ssj") || id.contains("grade") || id.contains("lssj")
                || id.contains("ultimate") || id.contains("majin");
    }
}
