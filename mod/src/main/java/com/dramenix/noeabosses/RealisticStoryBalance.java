/*
 * Maps a story enemy's id to a fixed power tier and turns that tier into a strength multiplier and
 * an outgoing-damage multiplier. tier() classifies the id with prefix and substring tests in a
 * fixed order. Tier.factor() divides the tier's target by the authored strength of a reference
 * form when one is set. The public entry points supply RealisticModeService::authoredStrength as
 * that lookup, and any non-finite result falls back to 1.0.
 */
package com.dramenix.noeabosses;

import java.util.function.ToDoubleFunction;

/** Realistic Mode story factors. */
public final class RealisticStoryBalance {
    /**
     * The lookup passed to Tier.factor receives one of these constants; its group and form strings
     * go along with it.
     */
    enum NativeForm {
        SSJ("ssgrades", "supersaiyan"),
        SSJ2("supersaiyan", "supersaiyan2"),
        SSJ3("supersaiyan", "supersaiyan3"),
        GOD("godforms", "supersaiyangod"),
        BLUE("godforms", "supersaiyanblue");

        final String group;
        final String form;

        NativeForm(String group, String form) {
            this.group = group;
            this.form = form;
        }
    }

    /**
     * target is the multiplier a tier aims for. damageWeight scales only the damage factor, so
     * SSJ2 deals 0.6 and SSJ3 0.4 of their strength factor.
     */
    private enum Tier {
        BASE(1.0, null, 1.0),
        FIRST(2.0, null, 1.0),
        SECOND(4.0, null, 1.0),
        THIRD(8.0, null, 1.0),
        OOZARU(10.0, null, 1.0),
        SSJ(50.0, NativeForm.SSJ, 1.0),
        FULL_FRIEZA(62.5, NativeForm.SSJ, 1.0),
        SSJ2(100.0, NativeForm.SSJ2, 0.6),
        LEGENDARY(250.0, NativeForm.SSJ2, 1.0),
        SSJ3(400.0, NativeForm.SSJ3, 0.4),
        GOD(1600.0, NativeForm.GOD, 1.0),
        BLUE(2500.0, NativeForm.BLUE, 1.0);

        final double target;
        final double damageWeight;
        final NativeForm reference;

        Tier(double target, NativeForm reference, double damageWeight) {
            this.target = target;
            this.reference = reference;
            this.damageWeight = damageWeight;
        }

        /**
         * Without a reference, the target is returned as is, so FIRST gives 2.0. With one, the
         * target is divided by the authored strength: if SSJ is authored at 25, the SSJ tier gives
         * 50/25 = 2.0. A zero, negative or non-finite baseline yields NaN, which callers replace
         * with 1.0.
         */
        double factor(ToDoubleFunction<NativeForm> authored) {
            if (reference == null) {
                return target;
            }
            double baseline = authored.applyAsDouble(reference);
            return Double.isFinite(baseline) && baseline > 0.0 ? target / baseline : Double.NaN;
        }
    }

    public static boolean isStoryEnemy(String id) {
        return id.startsWith("dragonminez:saga_") || id.startsWith("noeabosses:");
    }

    private static Tier tier(String id) {
        if (!isStoryEnemy(id)) {
            return Tier.BASE;
        }

        // Drops the namespace, so "dragonminez:saga_cell_perfect" becomes "saga_cell_perfect".
        String key = id.substring(id.indexOf(':') + 1);
        // Checks run from the highest tier down, so broad substrings can't win early.
        // "saga_cell_perfect" contains "cell_" but is caught by the SSJ2 rule before the SSJ rule
        // sees it.
        if (key.equals("saga_frieza_fp")) {
            return Tier.FULL_FRIEZA;
        }
        if (key.contains("beerus")) {
            return Tier.GOD;
        }
        if (key.contains("golden_frieza") || key.contains("goldenfrieza")
                || key.contains("ssblue") || key.contains("ssb")) {
            return Tier.BLUE;
        }
        if (key.contains("ssj3") || key.contains("buu") || key.contains("janemba")
                || key.contains("hirudegarn")) {
            return Tier.SSJ3;
        }
        if (key.contains("ssj2") || key.contains("cell_superperfect")
                || key.contains("cell_perfect") || key.contains("dabura")
                || key.contains("vegeta_majin")) {
            return Tier.SSJ2;
        }
        if (key.contains("broly_lssj")) {
            return Tier.LEGENDARY;
        }
        // matches() must cover the whole key: "saga_a17" and "saga_super_a13" qualify,
        // "saga_a17_x" does not.
        if (key.contains("ssj") || key.contains("cell_") || key.matches("saga_(super_)?a1[3-9]")
                || key.contains("drgero") || key.contains("dr_gero") || key.contains("cooler")
                || key.contains("bojack") || key.equals("saga_frieza_base")
                || key.contains("mecha_frieza") || key.contains("mechafrieza")
                || key.contains("kingcold") || key.contains("king_cold")) {
            return Tier.SSJ;
        }
        if (key.equals("saga_frieza_third")) {
            return Tier.THIRD;
        }
        if (key.equals("saga_frieza_second")) {
            return Tier.SECOND;
        }
        if (key.equals("saga_frieza_first")) {
            return Tier.FIRST;
        }
        if (key.contains("oozaru") || key.contains("ozaru")) {
            return Tier.OOZARU;
        }
        // Anything not matched above stays at the base tier.
        return Tier.BASE;
    }

    /** Strength multiplier for a story enemy. */
    public static double enemyFactor(String id) {
        // The package-private overload takes the lookup as a parameter so a different one can be
        // supplied.
        return enemyFactor(id, RealisticModeService::authoredStrength);
    }

    static double enemyFactor(String id, ToDoubleFunction<NativeForm> authored) {
        double factor = tier(id).factor(authored);
        return Double.isFinite(factor) ? factor : 1.0;
    }

    /** Aggregate outgoing-damage factor, including deliberate per-form de-weighting. */
    public static double enemyDamageFactor(String id) {
        return enemyDamageFactor(id, RealisticModeService::authoredStrength);
    }

    static double enemyDamageFactor(String id, ToDoubleFunction<NativeForm> authored) {
        Tier tier = tier(id);
        double factor = tier.factor(authored);
        if (!Double.isFinite(factor)) {
            return 1.0;
        }
        // These id checks use the full id and override damageWeight; with OOZARU's target of 10,
        // this returns 2.5.
        if (id.equals("dragonminez:saga_ozaruvegeta") || id.equals("dragonminez:saga_oozaruvegeta")) {
            // Oozaru Vegeta deals a quarter of the tier factor.
            return factor * 0.25;
        }
        // For example, saga_frieza_second is SECOND (4.0) and deals 2.0. FULL_FRIEZA is divided by
        // authored SSJ strength before halving.
        if (id.startsWith("dragonminez:saga_frieza_")) {
            // Frieza forms deal half of the tier factor.
            return factor * 0.5;
        }
        // For example, authored SSJ3 strength 4 gives 400/4 = 100, weighted to 40.
        return factor * tier.damageWeight;
    }

    private RealisticStoryBalance() {
    }
}
