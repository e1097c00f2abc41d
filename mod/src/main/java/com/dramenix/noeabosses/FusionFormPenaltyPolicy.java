/*
 * Maps a fusion contributor's transformation, given as a group and a form name, to a recovery
 * penalty drawn from four tick tiers, and builds a normalized signature for a pair of stacked
 * forms. Every input passes through normalize first, so casing, outer spaces and hyphens never
 * change a result. penaltyTicks uses fixed tables for a few groups, then substring matching on the
 * combined group:form text.
 */
package com.dramenix.noeabosses;

import java.util.Locale;

/** Tier-specific recovery penalties for fusion forms. */
public final class FusionFormPenaltyPolicy {
    /**
     * Tick counts run at Minecraft's 20 ticks per second, so the tiers span one minute (1,200) to
     * five minutes (6,000).
     */
    public static final long SSJ_TICKS = 1_200L;
    public static final long SSJ2_3_TICKS = 3_600L;
    public static final long GOD_TICKS = 2_400L;
    public static final long BLUE_TICKS = 6_000L;

    public static long penaltyTicks(String group, String form) {
        String normalizedGroup = normalize(group);
        String normalizedForm = normalize(form);
        // Every other form costs at least SSJ_TICKS, because forms that match nothing still fall
        // through to it.
        if (normalizedGroup.isEmpty() || normalizedForm.isEmpty()
                || normalizedForm.equals("base") || normalizedForm.equals("none")) return 0L;

        if ("demigraforms".equals(normalizedGroup)) {
            return "awakening".equals(normalizedForm) ? GOD_TICKS : BLUE_TICKS;
        }
        if ("alienforms".equals(normalizedGroup)) {
            return switch (normalizedForm) {
                case "adaptation" -> SSJ_TICKS;
                case "cosmic" -> BLUE_TICKS;
                case "ascendant" -> SSJ2_3_TICKS;
                default -> SSJ_TICKS;
            };
        }
        if ("kaioken".equals(normalizedGroup)) {
            // This is a substring test, so a form such as x10 or x20 costs 3,600 ticks and x3
            // costs 1,200.
            return containsAny(normalizedForm, "10", "20") ? SSJ2_3_TICKS : SSJ_TICKS;
        }
        if ("sphinxianforms".equals(normalizedGroup)) {
            return switch (normalizedForm) {
                case "huntinginstinct" -> SSJ_TICKS;
                case "apex" -> SSJ2_3_TICKS;
                case "primordial" -> BLUE_TICKS;
                default -> SSJ_TICKS;
            };
        }

        // The colon lets needles such as :black or :final match only where the form itself begins,
        // so frieza:black is BLUE, but blackforms:x is not.
        String value = normalizedGroup + ":" + normalizedForm;
        // Tiers are checked from the costliest down, so text that matches several gets the higher
        // tier: supersaiyan4 reaches BLUE before supersaiyan can reach SSJ, and ssj3 is tested
        // before the bare ssj.
        if (containsAny(value, "blue", "ssb", "rose", "rosé", "ultra_instinct", "ultrainstinct",
                "ultra_ego", "ultraego", "beast", "golden", "black_frieza", "blackfrieza",
                "pure_progress", "pureprogress", "orange_piccolo", "orangepiccolo", "fifth",
                "gamma", "solaris", "overdrive", "ultraperfect", "corruptedgiant", "sovereign",
                "metalcore", "xenomax", "awakenedgolden", ":black", "supersaiyan4", "ssj4",
                "chou_shiyoken", "superdemon")) return BLUE_TICKS;
        if (containsAny(value, "god", "ssg", "divine", "god_ki", "godki",
                "potential_unleashed", "potentialunleashed", "ultimate", "super_buu", "superbuu")) {
            return GOD_TICKS;
        }
        if (containsAny(value, "ssj3", "super_saiyan_3", "supersaiyan3", "ssj2", "super_saiyan_2",
                "supersaiyan2", "semi_perfect", "semiperfect", "perfect", "full_power",
                "fullpower", "kid_buu", "kidbuu", ":final", "archdemon", "supermajin",
                ":kid", ":ultra", "fusedandroid", "superandroid", "shin_shiyoken",
                ":metal", "xenofp", ":super")) {
            return SSJ2_3_TICKS;
        }
        if (containsAny(value, "ssj", "super_saiyan", "supersaiyan", "second_form", "secondform", "third_form",
                "thirdform", "imperfect", "super_namekian", "supernamekian", "evil_buu",
                "evilbuu", ":second", ":third", ":buffed", ":giant", ":awakened",
                ":evil", "innocencedemon")) return SSJ_TICKS;
        return SSJ_TICKS;
    }

    /**
     * signature("SSJ", "Super Saiyan 2", null, null) gives ssj/super_saiyan_2+/, because null
     * parts become empty.
     */
    public static String signature(String group, String form, String stackGroup, String stackForm) {
        return normalize(group) + "/" + normalize(form) + "+" + normalize(stackGroup) + "/" + normalize(stackForm);
    }

    private static boolean containsAny(String value, String... needles) {
        for (String needle : needles) if (value.contains(needle)) return true;
        return false;
    }

    private static String normalize(String value) {
        // Only spaces and hyphens become underscores, so "Ultra Instinct" and "ultra-instinct"
        // both give ultra_instinct.
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT).replace(' ', '_').replace('-', '_');
    }

    private FusionFormPenaltyPolicy() {}
}
