package com.dramenix.noeabosses;

/**
 * Maps entity id strings to health multipliers for story enemies, and derives damage multipliers
 * from them; ids outside the dragonminez saga_ and noeabosses namespaces get 1.0. Checks run in
 * order and the first match wins, so saga_cell_perfect gets 2000/45 before the broader cell_ test
 * is reached.
 */
public final class RealisticStoryBalance {
    public static boolean isStoryEnemy(String id) {
        return id.startsWith("dragonminez:saga_") || id.startsWith("noeabosses:");
    }

    public static double enemyFactor(String id) {
        if (!id.startsWith("dragonminez:saga_") && !id.startsWith("noeabosses:")) return 1.0;
        // The key is the text after the first colon, so dragonminez:saga_buu becomes saga_buu.
        String key = id.substring(id.indexOf(':') + 1);
        if (key.equals("saga_frieza_fp")) return 500.0 / 12.0;
        if (key.contains("beerus")) return 6400.0 / 17.0;
        if (key.contains("golden_frieza") || key.contains("goldenfrieza")
                || key.contains("ssblue") || key.contains("ssb")) return 10000.0 / 21.0;
        if (key.contains("ssj3") || key.contains("buu") || key.contains("janemba")
                || key.contains("hirudegarn")) return 4000.0 / 30.0;
        if (key.contains("ssj2") || key.contains("cell_superperfect") || key.contains("cell_perfect")
                || key.contains("dabura") || key.contains("vegeta_majin")) return 2000.0 / 45.0;
        if (key.contains("broly_lssj")) return 5000.0 / 45.0;
        // The pattern matches saga_a13 to saga_a19 with or without super_, for example
        // saga_super_a17, but not saga_a20.
        if (key.contains("ssj") || key.contains("cell_") || key.matches("saga_(super_)?a1[3-9]")
                || key.contains("drgero") || key.contains("dr_gero") || key.contains("cooler")
                || key.contains("bojack") || key.equals("saga_frieza_base")
                || key.equals("saga_frieza_fp") || key.contains("mecha_frieza")
                || key.contains("mechafrieza") || key.contains("kingcold")
                || key.contains("king_cold")) return 1000.0 / 30.0;
        if (key.equals("saga_frieza_third")) return 8.0;
        if (key.equals("saga_frieza_second")) return 4.0;
        if (key.equals("saga_frieza_first")) return 2.0;
        // Checked after all the tiers above, so saga_oozaruvegeta gets 10.0.
        if (key.contains("oozaru") || key.contains("ozaru")) return 10.0;
        return 1.0;
    }

    public static double enemyDamageFactor(String id) {
        double tier = enemyFactor(id);
        // Both Vegeta great ape ids deal a quarter of their tier, 10 times 0.25 = 2.5; Frieza saga
        // ids deal half, so saga_frieza_second gives 2.
        if (id.equals("dragonminez:saga_ozaruvegeta")
                || id.equals("dragonminez:saga_oozaruvegeta")) return tier * 0.25;
        if (id.startsWith("dragonminez:saga_frieza_")) return tier * 0.5;
        // Exact comparison works because enemyFactor returns these same expressions; the 4000/30
        // tier deals 0.4 of it (about 53.3) and the 2000/45 tier 0.6.
        return tier * (tier == 4000.0 / 30.0 ? 0.4 : tier == 2000.0 / 45.0 ? 0.6 : 1.0);
    }

    private RealisticStoryBalance() {}
}
