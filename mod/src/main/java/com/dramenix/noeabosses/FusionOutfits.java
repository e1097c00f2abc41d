/*
 * Decides whether a fused player without a mob gets a fusion outfit, and picks that outfit from
 * roster data, name substrings or the absorption table. It also lists the body bones the outfit
 * covers and folds overlay skin coordinates onto base coordinates.
 */
package com.dramenix.noeabosses;

import java.util.Locale;

/** Picks fusion outfits and maps body bones and skin UVs for them. */
public final class FusionOutfits {
    private FusionOutfits() {
    }

    /**
     * True only for a fused player with no mob and method id "potara" or "arm_band".
     */
    public static boolean owns(String method, boolean fused, String mob) {
        return fused && (mob == null || mob.isBlank())
                && ("potara".equals(method) || "arm_band".equals(method));
    }

    public static String resolve(String partner, String recipe) {
        String value = partner == null ? "" : partner.toLowerCase(java.util.Locale.ROOT);
        String identity = recipe == null ? "" : recipe.toLowerCase(java.util.Locale.ROOT);
        int fighter = identity.lastIndexOf("/fighter/");
        // A recipe path overrides the partner name with the text after its last "/fighter/". For
        // example, "x/fighter/nappa" gives "nappa", which maps to "vegeta_saiyan_armor" if the
        // roster has no entry for it.
        if (fighter >= 0) value = identity.substring(fighter + "/fighter/".length());
        // Authored roster appearances win; name matching is only a fallback.
        FusionRoster.Appearance authored = FusionRoster.appearance(value);
        // Also tries the "_master" roster entry before any name matching.
        if (authored == null) authored = FusionRoster.appearance(value + "_master");
        if (authored != null) return authored.outfit();
        // Checks run in order and the first match wins, so a value containing both "nappa" and
        // "cabba" gets the armour from the nappa check.
        if (value.contains("goku_black") || value.contains("black_goku")) return "blackgoku";
        if (value.contains("kid_goku") || value.contains("goku_kid")) return "goku_kid";
        if (value.contains("goten") && value.contains("dbs")) return "goten_dbs";
        if (value.contains("nappa")) return "vegeta_saiyan_armor";
        if (value.contains("cabba")) return "vegetaz_armor";
        if (value.contains("guru") || value.contains("dende")) return "dragon_clan";
        if (value.contains("android_17") || value.contains("android17"))
            return (value.contains("super") || value.contains("top")) ? "a17super" : "a17";
        if (value.contains("android_18") || value.contains("android18")) return "a18";
        if (value.contains("android_16") || value.contains("android16")) return "a16";
        if (value.contains("gamma_1") || value.contains("gamma1")) return "gamma1";
        if (value.contains("gamma_2") || value.contains("gamma2")) return "gamma2";
        if (value.contains("krillin") || value.contains("yamcha")) return "goku_gi";
        // Falls back to the absorption outfit, then to vegetto.
        String absorbed = AbsorptionOutfits.resolve(value);
        return absorbed.isEmpty() ? "vegetto" : absorbed;
    }

    /** Bones covered by the body outfit; head parts are not included. */
    public static boolean bodyBone(String bone) {
        return switch (bone) {
            case "body", "body_layer", "boobas", "right_arm", "left_arm", "right_arm_layer",
                    "left_arm_layer", "right_forearm", "left_forearm", "right_leg", "left_leg",
                    "right_leg_layer", "left_leg_layer", "right_knee", "left_knee" -> true;
            default -> false;
        };
    }

    /** Maps an overlay-layer skin UV onto its base-layer UV, packed as u << 8 | v. */
    public static int baseUv(int u, int v) {
        // Rows 32–47 with u below 56 move up 16 rows; in rows 48–63, columns below 16 move right
        // 16 and columns from 48 move left 16. Example: (20,36) becomes (20,20), packed as
        // 20<<8|20 = 5140, and is unpacked as packed>>8 and packed&0xff.
        if (v >= 32 && v < 48 && u < 56) return (u << 8) | (v - 16);
        if (v >= 48 && v < 64) {
            if (u < 16) return ((u + 16) << 8) | v;
            if (u >= 48) return ((u - 16) << 8) | v;
        }
        return (u << 8) | v;
    }
}
