/*
 * Fixed, ordered registry of GT and Daima fusion identities, filled once in the static initializer
 * and then only read. Each Entry turns itself into a SparringRoster fighter and a FusionRoster
 * appearance. The fighter inherits master, battle power and tournament gate from any sparring
 * fighter already registered under the same id. Lookups normalize the id through
 * V090Data.normalizeId, while keys are stored exactly as written. An id therefore resolves only
 * when its normalized form equals a key. Registering the same id twice aborts class
 * initialization.
 */
package com.dramenix.noeabosses;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

public final class GtDaimaFusionRoster {
    /**
     * nativeBody marks entries created through body(). Those always use race "mob", hair preset 0
     * and the vegetto outfit, with the tint stored in skin.
     */
    public record Entry(
            String id,
            String name,
            String entity,
            String family,
            String race,
            String gender,
            int hairPreset,
            int skin,
            int hair,
            String outfit,
            boolean nativeBody,
            String symbol
    ) {
        /**
         * With a sparring fighter under this id, its master, battle power and gate are reused.
         * Without one, the family becomes the master, the power is taken from the "goku_end"
         * fighter and the gate is POST_STORY. The fallback therefore needs SparringRoster to
         * contain goku_end. The entity is always resolved in the dragonminez namespace.
         */
        public SparringRoster.Fighter fighter() {
            SparringRoster.Fighter previous = SparringRoster.get(this.id);
            return new SparringRoster.Fighter(
                    this.id,
                    previous == null ? this.family : previous.master(),
                    this.name,
                    ResourceLocation.fromNamespaceAndPath("dragonminez", this.entity),
                    "",
                    previous == null ? SparringRoster.get("goku_end").battlePower() : previous.battlePower(),
                    "Fusion",
                    0,
                    previous == null ? TournamentStoryProgress.Gate.POST_STORY : previous.tournamentGate()
            );
        }

        /**
         * Passes race, gender, hair preset, skin and hair, then a fixed 0x303030 value shared by
         * every entry, then the outfit.
         */
        public FusionRoster.Appearance appearance() {
            return new FusionRoster.Appearance(
                    this.race, this.gender, this.hairPreset, this.skin, this.hair, 0x303030, this.outfit);
        }
    }

    /**
     * LinkedHashMap keeps insertion order, so entries() returns identities in the order the static
     * block declares them.
     */
    private static final Map<String, Entry> ENTRIES = new LinkedHashMap<>();

    static {
        // Order here becomes roster order. Symbols are not checked for uniqueness, for example
        // "G4" and "III" each appear twice.
        human("uub", "Uub", "saga_uub", "uub", "human", 4, 0xA87855, "goku_gi", "U");
        human("majuub", "Majuub", "saga_majuub", "majuub", "human", 4, 0xA87855, "goku_gi", "MU");
        human("goku_gt_base", "Goku (GT)", "saga_goku_gt", "goku", "saiyan", 1, 0xE8BE9C, "goku_gt", "GT");
        human("vegeta_gt_base", "Vegeta (GT)", "saga_vegeta_gt", "vegeta", "saiyan", 2, 0xE8BE9C, "vegetagt", "V");
        human("gohan_gt_base", "Gohan (GT)", "saga_gohan_gt", "gohan", "saiyan", 4, 0xE8BE9C, "gohan_dbs", "GH");
        human("goten_gt_base", "Goten (GT)", "saga_goten_gt", "goten", "saiyan", 4, 0xE8BE9C, "goten_gi", "GN");
        human("trunks_gt_base", "Trunks (GT)", "saga_trunks_gt", "trunks", "saiyan", 3, 0xE8BE9C, "trunks_gi", "T");
        // Pan and Android 18 go through add directly because they are female and need their own
        // hair colour, which the male-only human helper cannot express.
        add("pan_gt", "Pan", "saga_pan", "pan", "saiyan", "female", 7, 0xE8BE9C, 0x171717, "videl", false, "P");
        add("android_18_gt", "Android 18 (GT)", "saga_a18_gt", "android_18", "human", "female", 3,
                0xE8BE9C, 0xE5C465, "a18", false, "18");
        human("gogeta_gt_ssj4", "Gogeta (GT)", "saga_gogeta_ssj4", "gogeta", "saiyan", 1,
                0xE8BE9C, "gogeta", "G4");
        human("goku_gt_ssj4", "Goku (GT, Super Saiyan 4)", "saga_goku_gt_ssj4", "goku", "saiyan", 1,
                0xE8BE9C, "goku_gt", "G4");
        human("vegeta_gt_ssj4", "Vegeta (GT, Super Saiyan 4)", "saga_vegeta_gt_ssj4", "vegeta", "saiyan", 2,
                0xE8BE9C, "vegetagt", "V4");
        human("goku_daima_base", "Goku (Daima)", "saga_goku_daima", "goku", "saiyan", 1, 0xE8BE9C, "goku_gi", "D");
        human("goku_ssj4_daima", "Goku (Daima, Super Saiyan 4)", "saga_goku_daima_ssj4", "goku", "saiyan", 1,
                0xE8BE9C, "goku_gi", "D4");
        human("goku_mini", "Goku (Mini)", "saga_goku_mini", "goku", "saiyan", 1, 0xE8BE9C, "goku_gi", "GM");
        human("vegeta_daima_base", "Vegeta (Daima)", "saga_vegeta_daima", "vegeta", "saiyan", 2,
                0xE8BE9C, "vegetaz_armor", "VD");
        human("vegeta_mini", "Vegeta (Mini)", "saga_vegeta_mini", "vegeta", "saiyan", 2,
                0xE8BE9C, "vegetaz_armor", "VM");
        human("glorio", "Glorio", "saga_glorio", "glorio", "demon", 5,
                0x78B3DB, "vegetto", "GL");
        human("gomah_mini", "Gomah", "saga_gomah_mini", "gomah", "demon", 0,
                0x9B68B6, "vegetto", "GO");
        human("gomah_third_eye", "Gomah (Third Eye)", "saga_gomah_third_eye", "gomah", "demon", 0,
                0x9B68B6, "vegetto", "III");
        human("majin_duu", "Majin Duu", "saga_majin_duu", "majin_duu", "majin", 0,
                0xE8A0BD, "majinbuu_gi", "DU");
        human("majin_kuu", "Majin Kuu", "saga_majin_kuu", "majin_kuu", "majin", 0,
                0xCAD979, "majinbuu_gi", "KU");
        human("ledgic", "Ledgic", "saga_ledgic", "ledgic", "alien", 0,
                0x8086BA, "vegetto", "L");
        human("bon_para", "Bon Para", "saga_bon_para", "bon_para", "alien", 0,
                0x8796CC, "vegetto", "BP");
        human("don_para", "Don Para", "saga_don_para", "don_para", "alien", 0,
                0x8796CC, "vegetto", "DP");
        human("son_para", "Son Para", "saga_son_para", "son_para", "alien", 0,
                0x8796CC, "vegetto", "SP");
        human("baby_vegeta", "Baby Vegeta", "saga_baby_vegeta", "vegeta", "saiyan", 2,
                0xD6B89E, "vegetagt", "BV");
        human("super_17", "Super 17", "saga_super_17", "android_17", "human", 5,
                0xE8BE9C, "a17", "17");
        // Body entries reuse their id as the family, so fighter() falls back to the id itself as
        // master when no sparring fighter exists.
        body("luud", "Lord Luud", "saga_luud", 0xD6A84D, "LU");
        body("rilldo", "General Rilldo", "saga_rilldo", 0xAAA9C7, "R");
        body("baby", "Baby", "saga_baby", 0x99C3CE, "B");
        body("baby_golden_ozaru", "Golden Great Ape Baby", "saga_baby_golden_ozaru", 0xE1BC38, "BA");
        body("tamagami_1", "Tamagami Number 1", "saga_tamagami_1", 0xD7B358, "I");
        body("tamagami_2", "Tamagami Number 2", "saga_tamagami_2", 0x77A5D1, "II");
        body("tamagami_3", "Tamagami Number 3", "saga_tamagami_3", 0xE3934C, "III");
        body("liang_xing_long", "Haze Shenron", "saga_liang_xing_long", 0x8E7FAD, "2");
        body("wu_xing_long", "Rage Shenron", "saga_wu_xing_long", 0xBE76BB, "5");
        body("liu_xing_long", "Oceanus Shenron", "saga_liu_xing_long", 0x79BFD0, "6");
        body("qi_xing_long", "Naturon Shenron", "saga_qi_xing_long", 0xB99D71, "7");
        body("neo_shenron", "Nuova Shenron", "saga_neo_shenron", 0xF5B548, "4");
        body("eis_shenron", "Eis Shenron", "saga_eis_shenron", 0x8CCAEF, "3");
        body("syn_shenron", "Syn Shenron", "saga_syn_shenron", 0xD9DBE1, "1");
        body("omega_shenron", "Omega Shenron", "saga_omega_shenron", 0xE7E9F4, "O");
    }

    /**
     * Fills in gender "male", hair 0x171717 and nativeBody false for player-model characters.
     */
    private static void human(String id, String name, String entity, String family, String race,
                              int hairPreset, int skin, String outfit, String symbol) {
        add(id, name, entity, family, race, "male", hairPreset, skin, 0x171717, outfit, false, symbol);
    }

    private static void body(String id, String name, String entity, int tint, String symbol) {
        add(id, name, entity, id, "mob", "male", 0, tint, 0x171717, "vegetto", true, symbol);
    }

    private static void add(String id, String name, String entity, String family, String race,
                            String gender, int preset, int skin, int hair, String outfit,
                            boolean body, String symbol) {
        // put returns the previous value for an existing key. A non-null result means a duplicate
        // id, and the thrown exception surfaces as a class-initialization failure.
        if (ENTRIES.put(id, new Entry(id, name, entity, family, race, gender, preset, skin, hair, outfit, body, symbol)) != null) {
            throw new IllegalStateException("Duplicate GT/Daima identity " + id);
        }
    }

    /**
     * Returns a fresh unmodifiable copy, so callers cannot alter the registry through it.
     */
    public static Collection<Entry> entries() {
        return List.copyOf(ENTRIES.values());
    }

    /**
     * Null is returned for unknown ids, so callers must check before use.
     */
    public static Entry get(String id) {
        return ENTRIES.get(V090Data.normalizeId(id));
    }

    /**
     * Unknown ids return false rather than failing.
     */
    public static boolean nativeBody(String id) {
        Entry entry = get(id);
        return entry != null && entry.nativeBody();
    }

    private GtDaimaFusionRoster() {
    }
}
