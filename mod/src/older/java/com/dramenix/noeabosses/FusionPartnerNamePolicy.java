/*
 * Picks one representative fighter per character for the fusion catalog and builds partner display
 * names. catalog groups fighters by catalogIdentity and keeps the one with the highest preference.
 * name checks fixed id prefixes first; otherwise it strips saga, form, parenthetical and
 * dash-suffix descriptors from the roster name.
 */
package com.dramenix.noeabosses;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Display names and catalog selection for fusion partners.
 *
 * <p>Known characters get explicit names from their fighter id prefix. Other
 * fighters fall back to their roster name with saga, form and transformation
 * descriptors removed.
 */
public final class FusionPartnerNamePolicy {
    /** Representative fusion-eligible partners, not one slot for every stage. */
    public static List<SparringRoster.Fighter> catalog(List<SparringRoster.Fighter> fighters) {
        Map<String, SparringRoster.Fighter> chosen = new LinkedHashMap<>();
        // A null list is treated as empty, and null entries are skipped.
        for (SparringRoster.Fighter fighter : fighters == null ? List.<SparringRoster.Fighter>of()
            : fighters) {
            if (fighter == null) continue;
            String key = catalogIdentity(fighter.id());
            SparringRoster.Fighter current = chosen.get(key);
            // The strict comparison means that on equal preference the earlier fighter stays.
            // Insertion order keeps each group at the position of its first fighter, even when a
            // later fighter replaces it.
            if (current == null || preference(fighter.id()) > preference(current.id())) {
                chosen.put(key, fighter);
            }
        }
        // List.copyOf makes the result unmodifiable.
        return List.copyOf(new ArrayList<>(chosen.values()));
    }

    /** Returns the display name for a partner fighter. */
    public static String name(SparringRoster.Fighter fighter) {
        if (fighter == null) return "Partner";
        String id = fighter.id().toLowerCase(Locale.ROOT);
        // Prefix order matters: goku_black, gohan_kid and trunks_kid must be tested before the
        // broader goku_, gohan_ and trunks_ prefixes.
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

        String value = fighter.name();
        if (value == null || value.isBlank()) return "Partner";
        // Remove parenthetical descriptors first, then sagas, forms and any " - ..." suffix.
        value = value.replaceAll("\\s*\\([^)]*\\)\\s*", " ");
        // For Foo Second Form the form pass leaves Foo. For Foo - Saiyan Saga the saga is removed
        // first and the dangling dash suffix next, leaving Foo.
        value = value.replaceAll("(?i)\\b(?:Saiyan|Namek|Android|Cell Games|End) Saga\\b", "");
        value = value.replaceAll("(?i)\\b(?:Legendary )?Super Saiyan(?: [234]| Grade 3)?\\b", "");
        value = value.replaceAll("(?i)\\b(?:Final Form|First Form|Second Form|Third Form|Full Power|Base)\\b", "");
        value = value.replaceAll("\\s+-\\s+.*$", "");
        value = value.replaceAll("\\s+", " ").trim();
        // If cleaning removes everything, as for a name that is only Base, the raw name is
        // returned.
        return value.isBlank() ? fighter.name() : value;
    }

    /**
     * Frieza and Cell ids keep their full id, so each stage stays a separate catalog entry. Other
     * characters collapse to one key per era, such as every plain goku_ id to goku_z.
     */
    private static String catalogIdentity(String rawId) {
        String id = rawId == null ? "" : rawId.toLowerCase(Locale.ROOT);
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
        if (id.startsWith("trunks_future") || id.startsWith("trunks_grade")) return "trunks_future";
        if (id.equals("vegito") || id.startsWith("vegito_")) return "vegito";
        // Plain broly and its ssj or lssj stages share broly_z, while broly_super ids form their
        // own group.
        if (id.equals("broly") || id.startsWith("broly_ssj") || id.startsWith("broly_lssj")) {
            return "broly_z";
        }
        if (id.startsWith("broly_super")) return "broly_super";
        return id;
    }

    private static int preference(String rawId) {
        String id = rawId == null ? "" : rawId.toLowerCase(Locale.ROOT);
        return switch (id) {
            // Representative fighting states win when several entries
            // identify one character.
            case "goku_end", "vegeta_end", "gohan_cell", "gohan_end", "trunks_future",
                "trunks_kid", "vegito", "broly", "broly_super_base", "goku_gt_base",
                "vegeta_gt_base", "goku_black" -> 100;
            // Unlisted ids rank 80 if they end in _base, 10 if they name a transformation and 50
            // otherwise. Between goku_ssj (10) and goku_end (100), goku_end represents goku_z.
            default -> id.endsWith("_base") ? 80 : transformation(id) ? 10 : 50;
        };
    }

    private static boolean transformation(String id) {
        // These are substring tests, so any id containing ssj, grade, ultimate or majin counts as
        // a transformation.
        return id.contains("ssj") || id.contains("grade") || id.contains("lssj")
            || id.contains("ultimate") || id.contains("majin");
    }

    private FusionPartnerNamePolicy() { }
}
