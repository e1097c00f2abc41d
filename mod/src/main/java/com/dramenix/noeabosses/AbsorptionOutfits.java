/*
 * Maps a fighter identity string to one of a fixed set of outfit ids. It lower-cases the identity,
 * routes "dragonminez:saga_" ids through CapturedFighterIdentity, and then tests substrings in a
 * fixed order where the first match wins. Every non-empty id that resolve returns is a member of
 * ALLOWED, so valid accepts any resolved outfit.
 */
package com.dramenix.noeabosses;

import java.util.Locale;
import java.util.Set;

/** Maps fighter identities to the outfit ids allowed for absorptions. */
public final class AbsorptionOutfits {
    private static final Set<String> ALLOWED = Set.of(
        "gokuwhis", "vegetawhis", "vegetaz_armor", "vegetanamek_armor",
        "future_gohan", "trunks_armor", "bardockdbs_armor", "goku_gi",
        "goku_super", "goku_gt", "blackgoku", "vegeta_saiyan_armor",
        "vegetabuu", "vegetasuper", "vegetagt", "demon_gi_gohan",
        "gohan_dbs", "piccolo_gi", "trunks_gi", "trunks_dbs",
        "goten_gi", "gogeta", "vegetto", "bardock_armor", "raditz",
        "turles_armor", "broly_dbz", "broly_dbs", "caulifla", "kale",
        "kefla", "pride_troper", "hit", "beerus", "whis", "majinbuu_gi",
        "super_buu", "evil_buu", "zamasu_gi", "fzamasu_gi",
        "tenshinhan_armor", "chaoz", "videl", "slug");

    /**
     * A null id is rejected before the set lookup.
     */
    public static boolean valid(String id) { return id != null && ALLOWED.contains(id); }

    /** Returns the outfit id for an identity, or an empty string when none fits. */
    public static String resolve(String identity) {
        // Uses variant 0, so future Trunks gets trunks_armor.
        return resolve(identity, 0);
    }

    /** {@code variant} above zero picks the alternate future Trunks outfit. */
    public static String resolve(String identity, int variant) {
        // A null identity becomes empty, matches no check and yields "".
        String id = identity == null ? "" : identity.toLowerCase(Locale.ROOT);
        if (id.startsWith("dragonminez:saga_")) id = CapturedFighterIdentity.resolve(id, "");
        if (id.contains("gogeta")) return "gogeta";
        if (id.contains("vegetto") || id.contains("vegito")) return "vegetto";
        // Any identity containing "black" stops here, and only one that also contains "goku" gets
        // an outfit, so a black-tagged Vegeta gets "" instead of a Vegeta outfit.
        if (id.contains("black")) return id.contains("goku") ? "blackgoku" : "";
        if (id.contains("bardock_canon")) return "bardockdbs_armor";
        if (id.contains("future_gohan")) return "future_gohan";
        // These combined tests have to run before the plain goku and vegeta branches below, which
        // would otherwise catch the same ids; for example "vegeta_namek" gives vegetanamek_armor,
        // not vegeta_saiyan_armor.
        if (id.contains("goku") && id.contains("whis")) return "gokuwhis";
        if (id.contains("vegeta") && id.contains("whis")) return "vegetawhis";
        if (id.contains("vegeta") && id.contains("namek")) return "vegetanamek_armor";
        if (id.contains("vegeta") && (id.contains("android") || id.contains("grade")))
            return "vegetaz_armor";
        if (id.contains("vegeta") && id.contains("end")) return "vegetabuu";
        if (id.contains("trunks") && (id.contains("grade") || id.contains("ssg3")))
            return "vegetaz_armor";
        // Future Trunks without "dbs" gets trunks_armor at variant 0 and vegetaz_armor at variant
        // 1 or more; a "dbs" id falls through to trunks_dbs further down.
        if (id.contains("trunks") && (id.contains("future") || id.contains("ftrunks"))
                && !id.contains("dbs"))
            return variant > 0 ? "vegetaz_armor" : "trunks_armor";
        if (id.contains("gohan"))
            return id.contains("dbs") || id.contains("beast") ? "gohan_dbs" : "demon_gi_gohan";
        // For example "goku_blue" gives goku_super, "goku_gt" gives goku_gt, and an untagged Goku
        // gets goku_gi.
        if (id.contains("goku")) return id.contains("gt") ? "goku_gt"
            : id.contains("blue") || id.contains("god") || id.contains("ultra") ? "goku_super"
                : "goku_gi";
        if (id.contains("vegeta")) return id.contains("gt") ? "vegetagt"
            : id.contains("buu") || id.contains("majin") ? "vegetabuu"
                : id.contains("blue") || id.contains("god") ? "vegetasuper" : "vegeta_saiyan_armor";
        if (id.contains("broly")) return id.contains("dbs") || id.contains("super")
            ? "broly_dbs" : "broly_dbz";
        if (id.contains("trunks")) return id.contains("dbs") ? "trunks_dbs" : "trunks_gi";
        if (id.contains("goten")) return "goten_gi";
        if (id.contains("piccolo")) return "piccolo_gi";
        if (id.contains("jiren") || id.contains("toppo") || id.contains("dyspo")) return "pride_troper";
        if (id.contains("zamasu")) return id.contains("fused") ? "fzamasu_gi" : "zamasu_gi";
        if (id.contains("buu")) return id.contains("evil") ? "evil_buu"
            : id.contains("super") ? "super_buu" : "majinbuu_gi";
        // Names are checked in this order, and most map to an outfit with the same id; bardock and
        // turles gain an "_armor" suffix, so "turles" gives turles_armor.
        for (String name : new String[] {"bardock", "raditz", "turles", "caulifla", "kefla",
                "kale", "beerus", "whis", "hit", "videl", "slug", "chaoz"})
            if (id.contains(name)) return switch (name) {
                case "bardock", "turles" -> name + "_armor";
                default -> name;
            };
        if (id.contains("tien") || id.contains("tenshinhan")) return "tenshinhan_armor";
        return "";
    }

    private AbsorptionOutfits() {}
}
