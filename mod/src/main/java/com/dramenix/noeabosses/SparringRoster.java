/*
 * Builds a fixed, in-memory table of fighters once, in the static initialiser, and answers lookups
 * by id and by master from it. Three adder methods fill the table: regular fighters point at an
 * existing entity type and have an empty style, while both kinds of special share the
 * noeabosses:sparring_master entity and carry a non-empty style. The backing LinkedHashMap keeps
 * insertion order, so the order of the add calls is the order that every list and set returned
 * here follows. Each fighter's tournament gate is resolved from TournamentStoryProgress at the
 * moment the fighter is added.
 */
package com.dramenix.noeabosses;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

/**
 * Static catalogue of fighters exposed by the Sparring mode.
 *
 * <p>Tournament reuses this same catalogue under master id {@link #TOURNAMENT}.
 */
public final class SparringRoster {

    /** Master id reserved for the Tournament tab; it is not listed among the sparring masters. */
    public static final String TOURNAMENT = "tournament";

    /**
     * Keyed by fighter id. get() lowercases its argument before looking up, so ids must be stored
     * in lowercase, as all ids added here are, or they can never be found. Re-adding an existing
     * id replaces the fighter but keeps it at its first position, because LinkedHashMap does not
     * change insertion order when a key is replaced.
     */
    private static final Map<String, Fighter> BY_ID = new LinkedHashMap<>();

    /**
     * battlePower is a long because several values exceed the int range, for example
     * 3_000_000_000_000L for broly_super_full_power. tournamentGate comes from
     * TournamentStoryProgress.gateFor(id) at construction, not from the literal rows below.
     */
    public record Fighter(String id, String master, String name, ResourceLocation entityType, String style,
                          long battlePower, String difficulty, int rewardTp, TournamentStoryProgress.Gate tournamentGate) {
        /**
         * add() always passes an empty style, while addSpecial and addTournamentSpecial pass their
         * style argument, so this is true only for fighters created by those two adders.
         */
        public boolean isSpecial() {
            return !style.isEmpty();
        }
    }

    private SparringRoster() {}

    static {
        // Arguments are id, master, display name, entity type, battle power, difficulty label and
        // reward; the difficulty is a plain label that nothing here checks.
        add("goku_saiyan", "goku", "Saiyan Saga Goku", "dragonminez:saga_goku_early", 8_000L, "Easy", 350);
        add("goku_saiyan_full", "goku", "Saiyan Saga Goku (No Weights)", "dragonminez:saga_goku_early_noweights", 12_000L, "Normal", 500);
        add("goku_namek", "goku", "Namek Saga Goku", "dragonminez:saga_goku_mid_base", 3_000_000L, "Hard", 1_500);
        add("goku_namek_ssj", "goku", "Super Saiyan Goku", "dragonminez:saga_goku_mid_ssj", 150_000_000L, "Extreme", 4_000);
        add("goku_end", "goku", "End Saga Goku", "dragonminez:saga_goku_end_base", 60_000_000L, "Extreme", 4_500);
        add("goku_end_ssj", "goku", "End Saga Super Saiyan Goku", "dragonminez:saga_goku_end_ssj", 3_000_000_000L, "Godlike", 8_000);
        add("goku_end_ssj2", "goku", "End Saga Super Saiyan 2 Goku", "dragonminez:saga_goku_end_ssj2", 6_000_000_000L, "Godlike", 10_000);
        add("goku_end_ssj3", "goku", "Super Saiyan 3 Goku", "dragonminez:saga_goku_end_ssj3", 24_000_000_000L, "Legendary", 16_000);

        add("vegeta_saiyan", "vegeta", "Saiyan Saga Vegeta", "dragonminez:saga_vegeta", 18_000L, "Normal", 500);
        add("vegeta_oozaru", "vegeta", "Great Ape Vegeta", "dragonminez:saga_ozaruvegeta", 180_000L, "Hard", 1_200);
        add("vegeta_namek", "vegeta", "Namek Saga Vegeta", "dragonminez:saga_vegeta_namek", 2_400_000L, "Hard", 1_300);
        add("vegeta_android", "vegeta", "Android Saga Vegeta", "dragonminez:saga_vegeta_mid_base", 55_000_000L, "Extreme", 3_500);
        add("vegeta_android_ssj", "vegeta", "Super Saiyan Vegeta", "dragonminez:saga_vegeta_mid_ssj", 2_500_000_000L, "Godlike", 7_000);
        add("vegeta_grade2", "vegeta", "Super Vegeta", "dragonminez:saga_vegeta_mid_ssg2", 4_500_000_000L, "Godlike", 9_000);
        add("vegeta_end", "vegeta", "End Saga Vegeta", "dragonminez:saga_vegeta_end_base", 55_000_000L, "Extreme", 4_000);
        add("vegeta_end_ssj", "vegeta", "End Saga Super Saiyan Vegeta", "dragonminez:saga_vegeta_end_ssj", 2_750_000_000L, "Godlike", 7_500);
        add("vegeta_end_ssj2", "vegeta", "Super Saiyan 2 Vegeta", "dragonminez:saga_vegeta_end_ssj2", 5_500_000_000L, "Godlike", 10_000);
        add("vegeta_majin", "vegeta", "Majin Vegeta", "dragonminez:saga_vegeta_majin", 7_000_000_000L, "Legendary", 13_000);

        add("gohan_kid", "gohan", "Kid Gohan", "dragonminez:saga_kid_gohan", 2_800L, "Easy", 300);
        add("gohan_cell", "gohan", "Cell Games Gohan", "dragonminez:saga_gohan_mid_base", 45_000_000L, "Hard", 3_000);
        add("gohan_cell_ssj", "gohan", "Super Saiyan Gohan", "dragonminez:saga_gohan_mid_ssj", 2_250_000_000L, "Extreme", 6_000);
        add("gohan_cell_ssj2", "gohan", "Super Saiyan 2 Gohan", "dragonminez:saga_gohan_mid_ssj2", 9_000_000_000L, "Legendary", 14_000);
        add("gohan_end", "gohan", "End Saga Gohan", "dragonminez:saga_gohan_end_base", 50_000_000L, "Extreme", 3_500);
        add("gohan_end_ssj", "gohan", "End Saga Super Saiyan Gohan", "dragonminez:saga_gohan_end_ssj", 2_500_000_000L, "Godlike", 7_000);
        add("gohan_end_ssj2", "gohan", "End Saga Super Saiyan 2 Gohan", "dragonminez:saga_gohan_end_ssj2", 5_000_000_000L, "Godlike", 9_500);
        add("gohan_ultimate", "gohan", "Ultimate Gohan", "dragonminez:saga_gohan_end_ultimate", 18_000_000_000L, "Legendary", 15_000);

        add("piccolo_saiyan", "piccolo", "Saiyan Saga Piccolo", "dragonminez:saga_piccolo", 3_500L, "Easy", 300);
        add("piccolo_kami", "piccolo", "Kami-Fused Piccolo", "dragonminez:saga_piccolo_kami", 1_800_000_000L, "Extreme", 6_000);

        add("trunks_future", "trunks", "Future Trunks", "dragonminez:saga_ftrunks_base", 45_000_000L, "Hard", 2_500);
        add("trunks_future_ssj", "trunks", "Super Saiyan Future Trunks", "dragonminez:saga_ftrunks_ssj", 2_200_000_000L, "Extreme", 6_500);
        add("trunks_grade3", "trunks", "Super Saiyan Grade 3 Trunks", "dragonminez:saga_ftrunks_ssg3", 5_000_000_000L, "Godlike", 10_000);
        add("trunks_kid", "trunks", "Kid Trunks", "dragonminez:saga_kid_trunks", 20_000_000L, "Hard", 2_000);
        add("trunks_kid_ssj", "trunks", "Super Saiyan Kid Trunks", "dragonminez:saga_kid_trunks_ssj", 1_000_000_000L, "Extreme", 5_000);

        add("frieza_first", "frieza", "Frieza First Form", "dragonminez:saga_frieza_first", 530_000L, "Hard", 1_500);
        add("frieza_second", "frieza", "Frieza Second Form", "dragonminez:saga_frieza_second", 1_000_000L, "Hard", 2_000);
        add("frieza_third", "frieza", "Frieza Third Form", "dragonminez:saga_frieza_third", 2_000_000L, "Hard", 2_500);
        add("frieza_final", "frieza", "Final Form Frieza", "dragonminez:saga_frieza_base", 60_000_000L, "Extreme", 4_000);
        add("frieza_full_power", "frieza", "100% Full Power Frieza", "dragonminez:saga_frieza_fp", 120_000_000L, "Extreme", 5_000);
        add("frieza_mecha", "frieza", "Mecha Frieza", "dragonminez:saga_mecha_frieza", 254_139_508L, "Extreme", 5_500);

        add("cell_imperfect", "cell", "Imperfect Cell", "dragonminez:saga_cell_imperfect", 1_400_000_000L, "Extreme", 5_000);
        add("cell_semi", "cell", "Semi-Perfect Cell", "dragonminez:saga_cell_semiperfect", 2_700_000_000L, "Godlike", 7_000);
        add("cell_perfect", "cell", "Perfect Cell", "dragonminez:saga_cell_perfect", 6_000_000_000L, "Godlike", 10_000);
        add("cell_super", "cell", "Super Perfect Cell", "dragonminez:saga_cell_superperfect", 10_000_000_000L, "Legendary", 14_000);

        add("krillin", "krillin", "Krillin", "dragonminez:saga_krillin", 75_000L, "Normal", 700);
        add("yamcha", "yamcha", "Yamcha", "dragonminez:saga_yamcha", 45_000L, "Normal", 600);
        add("gero", "gero", "Dr. Gero", "dragonminez:saga_drgero", 850_000_000L, "Extreme", 4_000);
        add("babidi", "babidi", "Babidi", "dragonminez:saga_babidi", 25_000_000L, "Hard", 2_000);

        // These regular fighters are filed directly under TOURNAMENT, so they appear only in the
        // tournament list and add no entry to supportedMasters.
        add("raditz", TOURNAMENT, "Raditz", "dragonminez:saga_raditz", 1_200L, "Easy", 250);
        add("nappa", TOURNAMENT, "Nappa", "dragonminez:saga_nappa", 4_000L, "Normal", 400);
        add("ginyu", TOURNAMENT, "Captain Ginyu", "dragonminez:saga_ginyu", 120_000L, "Hard", 900);
        add("android_16", TOURNAMENT, "Android 16", "dragonminez:saga_a16", 1_600_000_000L, "Extreme", 5_000);
        add("android_17", TOURNAMENT, "Android 17", "dragonminez:saga_a17", 1_700_000_000L, "Extreme", 5_500);
        add("android_18", TOURNAMENT, "Android 18", "dragonminez:saga_a18", 1_650_000_000L, "Extreme", 5_500);
        add("majin_buu", TOURNAMENT, "Majin Buu", "dragonminez:saga_buufat", 12_000_000_000L, "Legendary", 14_000);
        add("evil_buu", TOURNAMENT, "Evil Buu", "dragonminez:saga_evilbuu", 13_000_000_000L, "Legendary", 15_000);
        add("super_buu", TOURNAMENT, "Super Buu", "dragonminez:saga_superbuu", 20_000_000_000L, "Legendary", 18_000);
        add("buuhan", TOURNAMENT, "Buu (Gohan Absorbed)", "dragonminez:saga_superbuu_gohan", 32_000_000_000L, "Legendary", 22_000);
        add("kid_buu", TOURNAMENT, "Kid Buu", "dragonminez:saga_kidbuu", 22_000_000_000L, "Legendary", 20_000);
        add("vegito", TOURNAMENT, "Vegito", "dragonminez:saga_vegetto_base", 30_000_000_000L, "Legendary", 22_000);
        add("vegito_ssj", TOURNAMENT, "Super Vegito", "dragonminez:saga_vegetto_ssj", 75_000_000_000L, "Divine", 28_000);
        add("cooler", TOURNAMENT, "Cooler", "dragonminez:saga_cooler", 470_000_000L, "Extreme", 6_000);
        add("cooler_final", TOURNAMENT, "Fifth Form Cooler", "dragonminez:saga_cooler_5ta", 4_700_000_000L, "Godlike", 10_000);
        add("broly", TOURNAMENT, "Broly", "dragonminez:saga_broly_base", 8_000_000_000L, "Godlike", 12_000);
        add("broly_ssj", TOURNAMENT, "Super Saiyan Broly", "dragonminez:saga_broly_ssj", 30_000_000_000L, "Legendary", 20_000);
        add("broly_lssj", TOURNAMENT, "Legendary Super Saiyan Broly", "dragonminez:saga_broly_lssj", 90_000_000_000L, "Divine", 30_000);
        add("janemba", TOURNAMENT, "Super Janemba", "dragonminez:saga_super_janemba", 38_000_000_000L, "Legendary", 22_000);

        // Tournament-only specials.
        addTournamentSpecial("bardock_canon", "Bardock (Canon)", "bardock_canon", 10_000L, "Normal", 500);
        // Like the line above, each of these goes under TOURNAMENT and uses the shared
        // sparring_master actor, with the style passed separately from the id.
        addTournamentSpecial("broly_super_base", "Broly (Super) - Base", "broly_super_base", 120_000_000_000L, "Divine", 28_000);
        addTournamentSpecial("broly_super_ssj", "Broly (Super) - Super Saiyan", "broly_super_ssj", 750_000_000_000L, "Impossible", 42_000);
        addTournamentSpecial("broly_super_full_power", "Broly (Super) - Full Power", "broly_super_full_power", 3_000_000_000_000L, "Impossible", 60_000);
        addTournamentSpecial("frost_base", "Frost - Base", "frost_base", 25_000_000_000L, "Legendary", 18_000);
        addTournamentSpecial("frost_final", "Frost - Final Form", "frost_final", 140_000_000_000L, "Divine", 28_000);
        addTournamentSpecial("bergamo", "Bergamo", "bergamo", 120_000_000_000L, "Divine", 26_000);
        addTournamentSpecial("cabba_base", "Cabba - Base", "cabba_base", 45_000_000_000L, "Legendary", 20_000);
        addTournamentSpecial("caulifla_base", "Caulifla - Base", "caulifla_base", 55_000_000_000L, "Divine", 22_000);
        addTournamentSpecial("kale_base", "Kale - Base", "kale_base", 50_000_000_000L, "Divine", 22_000);
        addTournamentSpecial("kefla", "Kefla", "kefla", 650_000_000_000L, "Impossible", 44_000);
        addTournamentSpecial("fused_zamasu", "Fused Zamasu", "fused_zamasu", 1_600_000_000_000L, "Impossible", 52_000);
        addTournamentSpecial("fused_zamasu_corrupted", "Corrupted Fused Zamasu", "fused_zamasu_corrupted", 2_400_000_000_000L, "Impossible", 58_000);
        addTournamentSpecial("future_gohan_custom", "Future Gohan", "future_gohan_custom", 1_800_000_000L, "Extreme", 7_000);
        addTournamentSpecial("gogeta_super", "Gogeta (Super Movie)", "gogeta_super", 2_000_000_000_000L, "Impossible", 58_000);
        addTournamentSpecial("gogeta_z", "Super Gogeta (Fusion Reborn)", "gogeta_z", 120_000_000_000L, "Divine", 30_000);
        addTournamentSpecial("goku_whis_gi", "Goku (Whis Gi)", "goku_whis_gi", 120_000_000_000L, "Divine", 28_000);
        addTournamentSpecial("vegeta_god_whis_armor", "Super Saiyan God Vegeta (Whis Armor)", "vegeta_god_whis_armor", 900_000_000_000L, "Impossible", 46_000);
        addTournamentSpecial("goku_gt_base", "GT Goku - Base", "goku_gt_base", 80_000_000_000L, "Divine", 24_000);
        addTournamentSpecial("vegeta_gt_base", "GT Vegeta - Base", "vegeta_gt_base", 70_000_000_000L, "Divine", 24_000);
        addTournamentSpecial("goku_gt_ssj4", "GT Goku - Super Saiyan 4", "goku_gt_ssj4", 1_200_000_000_000L, "Impossible", 50_000);
        addTournamentSpecial("vegeta_gt_ssj4", "GT Vegeta - Super Saiyan 4", "vegeta_gt_ssj4", 1_100_000_000_000L, "Impossible", 48_000);
        addTournamentSpecial("gogeta_gt_ssj4", "GT Gogeta - Super Saiyan 4", "gogeta_gt_ssj4", 5_000_000_000_000L, "Impossible", 70_000);
        addTournamentSpecial("goku_ssj4_daima", "Daima Goku - Super Saiyan 4", "goku_ssj4_daima", 900_000_000_000L, "Impossible", 46_000);
        addTournamentSpecial("gas_young", "Young Gas", "gas_young", 300_000_000_000L, "Divine", 34_000);
        addTournamentSpecial("gas_adult", "Adult Gas", "gas_adult", 2_000_000_000_000L, "Impossible", 58_000);
        addTournamentSpecial("gas_awakened_aging", "Awakened Gas (Aging)", "gas_awakened_aging", 4_500_000_000_000L, "Impossible", 68_000);
        // Here the style differs from the id: the fighter is found as sonic, while isSpecial and
        // its style refer to sonic_super.
        addTournamentSpecial("sonic", "Sonic (50s Super / 50s Base)", "sonic_super", 6_000_000_000L, "Impossible", 36_000);
        addTournamentSpecial("goku_black", "Goku Black", "goku_black", 450_000_000_000L, "Impossible", 42_000);
        addTournamentSpecial("goku_black_rose", "Super Saiyan Rosé Goku Black", "goku_black_rose", 1_200_000_000_000L, "Impossible", 52_000);

        // addSpecial derives the id from the master, so this row is stored as karin_master under
        // master karin. Each of these five specials gives its master a one-fighter roster in
        // supportedMasters.
        addSpecial("karin", "Korin", "karin", 2_000L, "Easy", 250);
        addSpecial("roshi", "Master Roshi", "roshi", 139L, "Easy", 250);
        addSpecial("oldkai", "Elder Kai", "oldkai", 5_000_000L, "Hard", 2_000);
        // The style beerus_custom differs from both the master beerus and the derived id
        // beerus_master; only the id is the lookup key.
        addSpecial("beerus", "Beerus", "beerus_custom", 1_000_000_000_000L, "Divine", 25_000);
        addSpecial("whis", "Whis", "whis_custom", 2_000_000_000_000L, "Impossible", 35_000);
    }

    /**
     * The entity string is parsed as a namespace:path location, and the style is left empty so
     * isSpecial reports false.
     */
    private static void add(String id, String master, String name, String entity, long battlePower, String difficulty, int reward) {
        BY_ID.put(id, new Fighter(id, master, name, ResourceLocation.parse(entity), "", battlePower, difficulty, reward, TournamentStoryProgress.gateFor(id)));
    }

    /** Special fights have no DBZ-master fight NPC; NoeaBosses supplies the custom actor. */
    private static void addSpecial(String master, String name, String style, long battlePower, String difficulty, int reward) {
        // For example, master oldkai gives id oldkai_master. Calling addSpecial twice with the
        // same master would overwrite the first row.
        String id = master + "_master";
        BY_ID.put(id, new Fighter(id, master, name, ResourceLocation.fromNamespaceAndPath("noeabosses", "sparring_master"), style, battlePower, difficulty, reward, TournamentStoryProgress.gateFor(id)));
    }

    /**
     * Unlike addSpecial, the id is used as given and the master is fixed to TOURNAMENT, so these
     * fighters never add a sparring master.
     */
    private static void addTournamentSpecial(String id, String name, String style, long battlePower, String difficulty, int reward) {
        BY_ID.put(id, new Fighter(id, TOURNAMENT, name, ResourceLocation.fromNamespaceAndPath("noeabosses", "sparring_master"), style, battlePower, difficulty, reward, TournamentStoryProgress.gateFor(id)));
    }

    public static Fighter get(String id) {
        // Null and unknown ids both give null. Matching ignores case only because the stored keys
        // are lowercase, so get("Beerus_Master") finds the beerus_master row.
        return id == null ? null : BY_ID.get(id.toLowerCase(Locale.ROOT));
    }

    /**
     * All fighters bound to {@code master}, in insertion order; {@link #TOURNAMENT} gets every fighter.
     * Empty list if the tab has no roster.
     */
    public static List<Fighter> forMaster(String master) {
        // Checked before lowercasing, which would otherwise throw on null.
        if (master == null) return List.of();
        String m = master.toLowerCase(Locale.ROOT);
        // The tournament result is an unmodifiable snapshot that includes fighters filed under
        // real masters, while every other master gets a fresh mutable ArrayList. For example,
        // forMaster("Piccolo") lowercases to piccolo and returns piccolo_saiyan, then
        // piccolo_kami.
        if (TOURNAMENT.equals(m)) return List.copyOf(BY_ID.values());
        List<Fighter> out = new ArrayList<>();
        for (Fighter f : BY_ID.values()) if (f.master().equals(m)) out.add(f);
        return out;
    }

    /**
     * True for the tournament id and for any master with at least one row. An unknown master such
     * as bulma yields an empty list and so false.
     */
    public static boolean canSparWith(String master) {
        return !forMaster(master).isEmpty();
    }

    /**
     * Collects distinct masters in first-seen order, skipping TOURNAMENT. With the current table
     * that is goku, vegeta, gohan, piccolo, trunks, frieza, cell, krillin, yamcha, gero, babidi,
     * then karin, roshi, oldkai, beerus and whis, sixteen in all.
     */
    public static Set<String> supportedMasters() {
        LinkedHashSet<String> out = new LinkedHashSet<>();
        for (Fighter f : BY_ID.values()) if (!TOURNAMENT.equals(f.master())) out.add(f.master());
        // The view wraps a set built anew on each call, so callers cannot add or remove masters
        // through it.
        return Collections.unmodifiableSet(out);
    }
}
