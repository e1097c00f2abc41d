/*
 * Builds two static tables when the class loads: fusion fighters that add to or override
 * SparringRoster, and appearance data keyed by fighter id. look derives eye colour from race. add
 * builds a Fighter whose battle power is borrowed from a reference SparringRoster fighter, then
 * records its look. GtDaimaFusionRoster entries are applied last, so they replace any earlier
 * entry with the same id. get and appearance normalise the id through V090Data first.
 */
package com.dramenix.noeabosses;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

public final class FusionRoster {
    public record Appearance(String race, String gender, int hairPreset, int skin, int hair, int eyes, String outfit) {}

    /**
     * Insertion-ordered so that all lists these fighters in the order they were registered.
     */
    private static final Map<String, SparringRoster.Fighter> EXTRA = new LinkedHashMap<>();
    /**
     * Also holds looks for fighters that exist only in SparringRoster, such as krillin, which have
     * no EXTRA entry.
     */
    private static final Map<String, Appearance> APPEARANCE = new LinkedHashMap<>();

    static {
        look("krillin", "human", "male", 0, 0xE8BE9C, 0x171717, "goku_gi");
        look("yamcha", "human", "male", 5, 0xE8BE9C, 0x171717, "goku_gi");
        look("roshi_master", "human", "male", 0, 0xE8BE9C, 0xEEEEEE, "goku_gi");
        look("gero", "human", "male", 0, 0xE8BE9C, 0xEEEEEE, "gero");
        look("android_16", "human", "male", 2, 0xE8BE9C, 0xD16B32, "a16");
        look("android_17", "human", "male", 5, 0xE8BE9C, 0x171717, "a17");
        look("android_18", "human", "female", 3, 0xE8BE9C, 0xE5C465, "a18");
        look("beerus_master", "sphinxian", "male", 0, 0x8154B8, 0x17131D, "beerus");
        look("whis_master", "human", "male", 5, 0xA9DDE8, 0xEEEEEE, "whis");
        look("oldkai_master", "demon", "male", 0, 0xA784B8, 0xEEEEEE, "kaioshin");
        look("fused_zamasu", "demon", "male", 5, 0x79B67B, 0xEEEEEE, "fzamasu_gi");
        look("fused_zamasu_corrupted", "demon", "male", 5, 0x79B67B, 0xEEEEEE, "fzamasu_gi");
        for (String id : List.of("gas_young", "gas_adult", "gas_awakened_aging")) {
            look(id, "alien", "male", 0, 0x82A399, 0x171717, "gas");
        }
        look("ginyu", "alien", "male", 0, 0x9275AA, 0x171717, "vegeta_saiyan_armor");

        add("tien", "Tien", "saga_tien_early", "human", "male", 0, 0xE8BE9C, "tenshinhan_armor", TournamentStoryProgress.Gate.SAIYAN);
        add("chaoz", "Chiaotzu", "saga_chaoz", "human", "male", 0, 0xEEE6DC, "chaoz", TournamentStoryProgress.Gate.SAIYAN);
        add("goten", "Goten", "saga_goten", "saiyan", "male", 4, 0xE8BE9C, "goten_gi", TournamentStoryProgress.Gate.BUU);
        add("gotenks", "Gotenks", "saga_gotenks", "saiyan", "male", 2, 0xE8BE9C, "gogeta", TournamentStoryProgress.Gate.BUU);
        add("videl", "Videl", "saga_videl", "human", "female", 7, 0xE8BE9C, "videl", TournamentStoryProgress.Gate.BUU);
        add("shin", "Supreme Kai", "saga_shin", "demon", "male", 5, 0xA784B8, "kaioshin", TournamentStoryProgress.Gate.BUU);
        add("kibito", "Kibito", "saga_kibito", "demon", "male", 5, 0xCF8190, "kibito", TournamentStoryProgress.Gate.BUU);
        add("turles", "Turles", "saga_turles", "saiyan", "male", 1, 0xBD956F, "turles_armor", TournamentStoryProgress.Gate.MOVIES);
        add("slug", "Lord Slug", "saga_slug", "namekian", "male", 0, 0x5FAE3A, "slug", TournamentStoryProgress.Gate.MOVIES);
        add("android_13", "Android 13", "saga_a13", "human", "male", 5, 0xE8BE9C, "a13", TournamentStoryProgress.Gate.MOVIES);
        add("android_14", "Android 14", "saga_a14", "human", "male", 5, 0xBDCAD0, "a14", TournamentStoryProgress.Gate.MOVIES);
        add("salza", "Salza", "saga_salza", "alien", "male", 0, 0x7FAAB1, "cooler_soldier", TournamentStoryProgress.Gate.MOVIES);
        add("dore", "Dore", "saga_dore", "alien", "male", 0, 0x60984D, "cooler_soldier", TournamentStoryProgress.Gate.MOVIES);
        add("neiz", "Neiz", "saga_neiz", "alien", "male", 0, 0xAC654D, "cooler_soldier", TournamentStoryProgress.Gate.MOVIES);
        add("dende", "Dende", "master_dende", "namekian", "male", 0, 0x5FAE3A, "dragon_clan", TournamentStoryProgress.Gate.FRIEZA);
        add("guru", "Grand Elder Guru", "master_guru", "namekian", "male", 0, 0x5FAE3A, "dragon_clan", TournamentStoryProgress.Gate.FRIEZA);

        // Runs after the hand-written entries, so a shared id takes its fighter and appearance
        // from GtDaimaFusionRoster.
        for (GtDaimaFusionRoster.Entry entry : GtDaimaFusionRoster.entries()) {
            EXTRA.put(entry.id(), entry.fighter());
            APPEARANCE.put(entry.id(), entry.appearance());
        }
    }

    /**
     * Eye colour is not a parameter: sphinxian fighters get 0xE9CC37 and every other race gets
     * 0x303030.
     */
    private static void look(String id, String race, String gender, int preset, int skin, int hair, String outfit) {
        APPEARANCE.put(id, new Appearance(race, gender, preset, skin, hair,
                "sphinxian".equals(race) ? 0xE9CC37 : 0x303030, outfit));
    }

    /**
     * Registers a fusion fighter whose entity lives in the dragonminez namespace. Hair is 0xEEEEEE
     * for shin, kibito and android_13, and 0x171717 for everyone else.
     */
    private static void add(String id, String name, String entity, String race, String gender,
                            int preset, int skin, String outfit, TournamentStoryProgress.Gate gate) {
        EXTRA.put(id, new SparringRoster.Fighter(id, id, name,
                ResourceLocation.fromNamespaceAndPath("dragonminez", entity), "",
                referencePower(id), "Fusion", 0, gate));
        look(id, race, gender, preset, skin,
                List.of("shin", "kibito", "android_13").contains(id) ? 0xEEEEEE : 0x171717, outfit);
    }

    /**
     * Runs during static initialisation, so each reference id must already resolve in
     * SparringRoster. For example, slug, salza, dore and neiz all take ginyu's battle power, and
     * any unlisted id falls back to krillin.
     */
    private static long referencePower(String id) {
        String reference = switch (id) {
            case "goten", "gotenks" -> "trunks_kid";
            case "shin", "kibito" -> "piccolo_kami";
            case "android_13", "android_14" -> "android_17";
            case "turles" -> "vegeta_saiyan";
            case "slug", "salza", "dore", "neiz" -> "ginyu";
            default -> "krillin";
        };
        return SparringRoster.get(reference).battlePower();
    }

    /**
     * An EXTRA entry always wins over a SparringRoster fighter with the same normalised id.
     */
    public static SparringRoster.Fighter get(String id) {
        String key = V090Data.normalizeId(id);
        SparringRoster.Fighter override = EXTRA.get(key);
        return override == null ? SparringRoster.get(key) : override;
    }

    /**
     * Returns null for an id with no registered look.
     */
    public static Appearance appearance(String id) {
        return APPEARANCE.get(V090Data.normalizeId(id));
    }

    public static List<SparringRoster.Fighter> all() {
        // Extra fusion fighters replace tournament entries with the same id.
        Map<String, SparringRoster.Fighter> all = new LinkedHashMap<>();
        SparringRoster.forMaster("tournament").forEach(f -> all.put(f.id(), f));
        all.putAll(EXTRA);
        // The returned list cannot be modified, so callers cannot change the roster through it.
        return List.copyOf(all.values());
    }

    private FusionRoster() {
    }
}
