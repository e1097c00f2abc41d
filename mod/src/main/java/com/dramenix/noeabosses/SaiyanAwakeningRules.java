/*
 * Stateless rules for Saiyan awakenings: which god forms need an awakening level, which super
 * forms count as tier 1 or 2, when a transformation awakens Blue or Blue Evolved, and how much
 * health a diseased heart drains per step. The chance constants are probabilities compared against
 * a random double.
 */
package com.dramenix.noeabosses;

public final class SaiyanAwakeningRules {
    public static final String GOD = "supersaiyangod", BLUE = "supersaiyanblue", EVOLVED = "supersaiyanblueevolved";
    public static final double MUTANT_CHANCE = 0.01, MYTHIC_CHANCE = 0.0005, DISEASE_CHANCE = 0.001;

    /**
     * Only the godforms group has requirements: Blue and Rose need 1, their evolved forms need 2,
     * and anything else needs 0.
     */
    public static int required(String group, String form) {
        if (!"godforms".equals(group)) return 0;
        return switch (form) {
            case BLUE, "supersaiyanrose" -> 1;
            case EVOLVED, "supersaiyanroseevolved" -> 2;
            default -> 0;
        };
    }

    public static int superTier(String group, String form) {
        if (!("ssgrades".equals(group) || "superforms".equals(group) || "supersaiyan".equals(group))) return 0;
        return switch (form) {
            case "supersaiyan", "supersaiyanmastered" -> 1;
            case "supersaiyan2" -> 2;
            default -> 0;
        };
    }

    /**
     * Returns 1 when leaving SSG for a tier-1 form with god skill 2 or more. Returns 2 when
     * leaving SSG or Blue for SSJ2 with god skill 3 or more and at least awakening 1. Otherwise
     * returns 0.
     */
    public static int awakening(String oldGroup, String oldForm, String group, String form, int godSkill, int unlocked) {
        if (!"godforms".equals(oldGroup)) return 0;
        int tier = superTier(group, form);
        if (tier == 1 && GOD.equals(oldForm) && godSkill >= 2) return 1;
        if (tier == 2 && (GOD.equals(oldForm) || BLUE.equals(oldForm)) && godSkill >= 3 && unlocked >= 1) return 2;
        return 0;
    }

    /**
     * Drains max(0.1, 0.5% of max) but never goes below min(1, health): 20 of 20 becomes 19.9, 100
     * of 100 becomes 99.5, and 0.5 stays 0.5.
     */
    public static float diseaseHealth(float health, float maximum) {
        return Math.max(Math.min(1, health), health - Math.max(0.1F, maximum * 0.005F));
    }

    private SaiyanAwakeningRules() {}
}
