/*
 * Builds, once at class load, a fixed catalogue of enhanced form variants keyed by race, form
 * group and form. Each entry pairs generated descriptive text with a VisualProfile of seven colour
 * ints and a particle pattern. build() registers every entry through the adaptation, inspired and
 * original helpers, which differ only in the SourceKind they pass to add. add rejects duplicate
 * visual identities and duplicate keys, so a bad registration stops class initialization instead
 * of leaving a partial ledger. Callers read the shared map through find, findByVisualIdentity,
 * findBorrowedFusionForm and entries(), all of which pass their input through
 * FormCompositionRequest.id so it compares like the stored values.
 */
package com.dramenix.noeabosses;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Static-only holder: the private constructor blocks instances, and all state lives in the single
 * ENTRIES map.
 */
public final class GodKiVariantLedger {
    /**
     * Filled by build() during static initialization, with keys shaped race/group/form by key().
     * If add throws IllegalStateException for a duplicate, the error surfaces as
     * ExceptionInInitializerError on first use of the class and later accesses fail too, so no
     * method ever sees a half-built map. Iteration follows registration order because build wraps
     * a LinkedHashMap.
     */
    private static final Map<String, Entry> ENTRIES = build();

    /** Finds the ledger entry for a native Enhance with God Ki selection. */
    public static Entry find(String race, String group, String form) {
        // Each part goes through FormCompositionRequest.id, the same call add and key used when
        // storing, so callers may pass any form that id accepts.
        String normalizedRace = FormCompositionRequest.id(race);
        String normalizedGroup = FormCompositionRequest.id(group);
        String normalizedForm = FormCompositionRequest.id(form);
        // A blank group or form selects the race's base entry. Every race in build has a base/base
        // entry, so find("human", "", "") resolves the same as find("human", "base", "base").
        if (normalizedGroup.isBlank()) normalizedGroup = "base";
        if (normalizedForm.isBlank()) normalizedForm = "base";
        // key() applies FormCompositionRequest.id again to these parts, exactly as it did when add
        // stored the entry, so the lookup string is built the same way on both sides.
        Entry exact = ENTRIES.get(key(normalizedRace, normalizedGroup, normalizedForm));
        // Only a miss triggers the fallback, so a key registered directly under "glind" would win
        // over the demon one. Example: find("glind", "demonforms", "sovereign") has no glind key
        // and returns the demon/demonforms/sovereign entry with identity demon_god_3. A miss under
        // demon as well yields null.
        if (exact == null && "glind".equals(normalizedRace)) {
            // Glind falls back to the entries registered under the demon race.
            return ENTRIES.get(key("demon", normalizedGroup, normalizedForm));
        }
        // Null when nothing matches and the race is not "glind", so callers must handle a null
        // result.
        return exact;
    }

    /** Resolves an entry by its unique visual identity. */
    public static Entry findByVisualIdentity(String identity) {
        // The identity goes through the same FormCompositionRequest.id call add used on
        // visualIdentity, so a caller's value and the stored one compare alike.
        String normalized = FormCompositionRequest.id(identity);
        // A blank identity returns null at once, without scanning.
        if (normalized.isBlank()) return null;
        // Linear scan in registration order. add guarantees that visual identities are unique, so
        // the first match is the only one.
        for (Entry entry : ENTRIES.values()) {
            if (entry.visualIdentity().equals(normalized)) return entry;
        }
        return null;
    }

    /** Returns every ledger entry. */
    public static List<Entry> entries() {
        // Returns an unmodifiable snapshot in registration order, from the saiyan entries first to
        // the alien entries last. ENTRIES never changes after class load, so every call yields an
        // equal list.
        return List.copyOf(ENTRIES.values());
    }

    /**
     * Finds the entry matching a fused form selector. Returns null when entries
     * of more than one race share the same form group and form.
     */
    public static Entry findBorrowedFusionForm(String group, String form) {
        String normalizedGroup = FormCompositionRequest.id(group);
        String normalizedForm = FormCompositionRequest.id(form);
        // Both selectors are required. Unlike find, a blank group or form does not default to
        // base; it returns null.
        if (normalizedGroup.isBlank() || normalizedForm.isBlank()) return null;
        // found keeps the most recent match. A match from a different race makes the selector
        // ambiguous and ends the search.
        Entry found = null;
        for (Entry entry : ENTRIES.values()) {
            if (entry.formGroup().equals(normalizedGroup)
                    && entry.form().equals(normalizedForm)) {
                // Worked cases: ("superforms", "fullpower") first matches the human entry, then
                // the namekian one; the races differ, so the result is null. ("legendaryforms",
                // "mecha") matches only the frostdemon entry and returns machine_god_class.
                // ("base", "base") is always ambiguous, since every race has one.
                if (found != null && !found.race().equals(entry.race())) return null;
                found = entry;
            }
        }
        // Null also when no entry has that group and form.
        return found;
    }

    /**
     * Each helper call appends one entry, so the call order fixes iteration order everywhere.
     * Entries of one race sit together, headed by that race's base/base entry.
     */
    private static Map<String, Entry> build() {
        // LinkedHashMap keeps insertion order, and entries(), findByVisualIdentity and
        // findBorrowedFusionForm all iterate in that order.
        LinkedHashMap<String, Entry> entries = new LinkedHashMap<>();
        // Saiyan
        original(entries, "saiyan", "base", "base", "Saiyan Beyond God",
                "saiyan_beyond_god",
                "Dragon Ball Super's mortal God Ki training",
                p(3791346, 12582911, 2141939, 16308318, 16777215,
                        3464693, 16773280, "saiyan_flare"));
        adaptation(entries, "saiyan", "legendaryforms", "ikari",
                "Evil Saiyan", "evil_saiyan",
                "Super Dragon Ball Heroes — Evil Saiyan",
                p(1445406, 16766554, 7864344, 14161744, 16757309,
                        15083607, 3802902, "saiyan_dark_flare"));
        inspired(entries, "saiyan", "legendaryforms", "ssjhybrid",
                "Super Saiyan Berserk", "ssj_berserk",
                "Super Dragon Ball Heroes berserk Saiyan states",
                p(16042050, 16777215, 16766008, 12850237, 9187071,
                        16767317, 15149140, "saiyan_berserk"));
        adaptation(entries, "saiyan", "legendaryforms", "ssjfullpower",
                "Controlled Berserk", "controlled_berserk",
                "Super Dragon Ball Heroes — Super Saiyan God SS Vegeta (Berserk Controlled)",
                p(7598682, 13172688, 3794538, 9187071, 15192575,
                        6484611, 14862591, "saiyan_controlled"));
        original(entries, "saiyan", "oozaru", "oozaru",
                "Divine Great Ape", "divine_great_ape",
                "Great Ape combined with trained God Ki",
                p(5649698, 6485247, 1401560, 15777346, 16777215,
                        2522344, 15976017, "saiyan_giant"));
        inspired(entries, "saiyan", "oozaru", "goldenoozaru",
                "Crimson Golden Great Ape", "crimson_golden_great_ape",
                "Super Dragon Ball Heroes' crimson Limit Breaker presentation",
                p(15316779, 16725599, 10424877, 16758062, 16741065,
                        13967432, 16765790, "saiyan_giant_crimson"));
        // The form "supersaiyan4" is registered here under oozaru and again below under
        // supersaiyan. Group is part of the key, so the two do not collide, and
        // findBorrowedFusionForm tells them apart by group.
        adaptation(entries, "saiyan", "oozaru", "supersaiyan4",
                "Super Full Power Saiyan 4 Limit Breaker", "limit_breaker",
                "Super Dragon Ball Heroes — Super Full Power Saiyan 4 Limit Breaker",
                p(4524053, 16777215, 16717391, 16746190, 16777215,
                        16724573, 16752090, "saiyan_limit_breaker"));

        original(entries, "saiyan", "ssgrades", "supersaiyan",
                "Super Saiyan Blue Grade 1", "blue_grade_1",
                "Super Saiyan Blue applied to the first graded Super Saiyan state",
                p(4775924, 13238271, 2144255, 9041407, 16774042,
                        3068400, 14090239, "saiyan_blue_grade_1"));
        original(entries, "saiyan", "ssgrades", "supersaiyangrade2",
                "Super Saiyan Blue Grade 2", "blue_grade_2",
                "Super Saiyan Grade 2 composed with Super Saiyan Blue",
                p(2146281, 11074303, 556248, 3596284, 16777215,
                        1350617, 10942207, "saiyan_blue_grade_2"));
        original(entries, "saiyan", "ssgrades", "supersaiyangrade3",
                "Super Saiyan Blue Grade 3", "blue_grade_3",
                "Super Saiyan Grade 3 composed with Super Saiyan Blue",
                p(1473198, 15532031, 474516, 1621227, 12122367,
                        681400, 6940927, "saiyan_blue_grade_3"));

        inspired(entries, "saiyan", "supersaiyan", "supersaiyanmastered",
                "False Super Saiyan Blue", "false_blue",
                "Dragon Ball's False Super Saiyan visual language combined with Blue",
                p(2940146, 9238527, 1686005, 11072767, 16777215,
                        3399159, 15793919, "saiyan_false_blue"));
        adaptation(entries, "saiyan", "supersaiyan", "supersaiyan2",
                "Super Saiyan Rage", "ssj_rage",
                "Dragon Ball Super — Future Trunks' Super Saiyan Rage",
                p(16771230, 16777215, 16766011, 3332351, 11007231,
                        3526655, 16777215, "saiyan_rage"));
        original(entries, "saiyan", "supersaiyan", "supersaiyan3",
                "Super Saiyan 3 Blue", "ssj3_blue",
                "Super Saiyan 3 composed with Super Saiyan Blue",
                p(3395570, 12123391, 1477631, 6416639, 16777215,
                        2211839, 15334911, "saiyan_ssj3_blue"));
        original(entries, "saiyan", "supersaiyan", "supersaiyan4",
                "DAIMA Super Saiyan 4 Blue", "daima_blue",
                "Dragon Ball DAIMA's Super Saiyan 4 silhouette composed with Blue",
                p(4578809, 16777215, 1490927, 7269375, 15990783,
                        2806256, 11139071, "saiyan_daima_blue"));

        // Human
        original(entries, "human", "base", "base", "Earthling God State",
                "earthling_god_state",
                "Earthling martial arts refined through Whis-style God Ki control",
                p(15988991, 16767344, 6867455, 16773549, 16777215,
                        8444159, 16771211, "human_star"));
        inspired(entries, "human", "androidforms", "androidbase",
                "Divine Android Circuit", "divine_android_circuit",
                "Dragon Ball android energy cores stabilized with God Ki",
                p(14477296, 5436159, 1230809, 15948718, 16777215,
                        3334376, 16742850, "human_circuit"));
        original(entries, "human", "androidforms", "superandroid",
                "Super Divine Android", "super_divine_android",
                "Super Android output driven through a divine energy circuit",
                p(8186879, 16773245, 1214696, 16735132, 15335423,
                        1416927, 16741295, "human_circuit_super"));
        original(entries, "human", "androidforms", "fusedandroid",
                "Fused Divine Android", "fused_divine_android",
                "Fused Android synchronization stabilized by God Ki",
                p(12163327, 16774307, 6436553, 16749112, 16777215,
                        9331944, 16757851, "human_circuit_fused"));

        original(entries, "human", "legendaryforms", "shiyoken",
                "Divine Shiyoken", "divine_shiyoken",
                "Tenshinhan's four-arm Shiyoken technique empowered by God Ki",
                p(15910983, 16730698, 15305246, 6479871, 16777215,
                        15900966, 8842239, "human_four_arms"));
        original(entries, "human", "legendaryforms", "shin_shiyoken",
                "Shin Divine Shiyoken", "shin_divine_shiyoken",
                "An advanced Shiyoken state with concentrated divine control",
                p(15399935, 5240319, 8777727, 16238654, 16777215,
                        10548735, 16769645, "human_four_arms_shin"));
        original(entries, "human", "legendaryforms", "chou_shiyoken",
                "Chou Divine Shiyoken", "chou_divine_shiyoken",
                "The highest Shiyoken state composed with God Ki",
                p(16116223, 16765018, 10898943, 16739125, 6154239,
                        12676095, 16749408, "human_four_arms_chou"));

        original(entries, "human", "superforms", "buffed",
                "God Power Earthling", "god_power_earthling",
                "Master Roshi-style maximum-power physique with divine control",
                p(16242279, 16777215, 15770920, 6742015, 16777215,
                        16105029, 9366271, "human_power"));
        // human and namekian both register superforms/fullpower. find separates them by race, but
        // findBorrowedFusionForm("superforms", "fullpower") returns null for this pair.
        original(entries, "human", "superforms", "fullpower",
                "Earthling God Maximum", "earthling_god_maximum",
                "Full Power Earthling refined into a sustainable divine state",
                p(16774077, 6811647, 16758062, 16145469, 16777215,
                        16765530, 16744554, "human_maximum"));
        inspired(entries, "human", "superforms", "overdrive",
                "Ultra Supervillain Earthling", "ultra_supervillain_earthling",
                "Dragon Ball Xenoverse 2 — Ultra Supervillain power",
                p(2757949, 16725071, 7084712, 14155835, 16743384,
                        9316303, 16724319, "human_supervillain"));
        original(entries, "human", "superforms", "solaris",
                "Solaris Godburst", "solaris_godburst",
                "Solaris' solar identity focused through God Ki",
                p(16769898, 16777215, 16751650, 16773280, 6483967,
                        16758846, 16774333, "human_solar"));

        // Namekian
        original(entries, "namekian", "base", "base", "Dragon God Namekian",
                "dragon_god_namekian",
                "Namekian dragon-clan mysticism composed with trained God Ki",
                p(6678123, 10942463, 2144618, 6547711, 16769629,
                        3789947, 9368575, "namekian_dragon"));
        original(entries, "namekian", "legendaryforms", "evilnamek",
                "Dark Dragon Namekian", "dark_dragon_namekian",
                "Evil Namekian power disciplined without erasing its dark identity",
                p(3235382, 15878859, 4657263, 12062531, 7399679,
                        7086489, 15284345, "namekian_dark"));
        original(entries, "namekian", "legendaryforms", "evilgiantnamek",
                "Dark Dragon Giant", "dark_dragon_giant",
                "Giant Evil Namekian power enclosed in a divine shell",
                p(4418354, 16737869, 6362153, 14182948, 16769634,
                        9054773, 16095805, "namekian_dark_giant"));
        inspired(entries, "namekian", "legendaryforms", "buffednamek",
                "Warrior Clan God Class", "warrior_clan_god_class",
                "Super Dragon Ball Heroes Namekian avatar God Class-up progression",
                p(6216824, 16770922, 2194395, 6482175, 16777215,
                        4508009, 8843775, "namekian_warrior_class"));
        inspired(entries, "namekian", "superforms", "giant",
                "Great Namekian God Class", "great_namekian_god_class",
                "Super Dragon Ball Heroes Namekian avatar God Class-up composed with Great Namekian size",
                p(3063416, 7992319, 1199514, 4447431, 15335423,
                        2334056, 6940892, "namekian_great_class"));
        original(entries, "namekian", "superforms", "fullpower",
                "Dragon Clan Ascendant", "dragon_clan_ascendant",
                "Namekian Dragon Clan mysticism refined through trained God Ki",
                p(8446821, 12225791, 3495623, 9064416, 15267839,
                        6474322, 11106799, "namekian_dragon_ascendant"));
        inspired(entries, "namekian", "superforms", "supernamekian",
                "Super God Class Namekian", "super_god_class_namekian",
                "Super Dragon Ball Heroes Namekian avatar Super God Class-up progression",
                p(4511400, 16777215, 2385880, 10175208, 6225904,
                        3258505, 11692787, "namekian_super_god_class"));

        // Frost Demon
        inspired(entries, "frostdemon", "base", "base", "Frost Demon God Class",
                "frost_demon_god_class",
                "Super Dragon Ball Heroes Frieza Clan avatar God Class-up progression",
                p(14478335, 6878719, 4153066, 11820287, 16777215,
                        7838207, 13601791, "frost_god_class"));
        inspired(entries, "frostdemon", "evolutionforms", "second",
                "God Class Assault Form", "god_class_assault_form",
                "Super Dragon Ball Heroes Frieza Clan God Class-up composed with Second Form",
                p(12900607, 16732046, 2840775, 14762894, 15398911,
                        6523624, 15756196, "frost_god_class_assault"));
        inspired(entries, "frostdemon", "evolutionforms", "third",
                "God Class Nightmare Form", "god_class_nightmare_form",
                "Super Dragon Ball Heroes Frieza Clan God Class-up composed with Third Form",
                p(12116223, 10183935, 1915791, 7223252, 5697791,
                        5010125, 9265380, "frost_god_class_nightmare"));
        inspired(entries, "frostdemon", "evolutionforms", "final",
                "Frost Demon Super God Class", "frost_demon_super_god_class",
                "Super Dragon Ball Heroes Frieza Clan Super God Class-up progression",
                p(15660799, 4584447, 2379263, 9256191, 16777215,
                        6127871, 11167999, "frost_super_god_class"));
        inspired(entries, "frostdemon", "evolutionforms", "fullpower",
                "Super God Class Full Power", "super_god_class_full_power",
                "Super Dragon Ball Heroes Frieza Clan Super God Class-up composed with Full Power",
                p(16777215, 16730219, 3876751, 13966682, 7661823,
                        7164359, 15550319, "frost_super_god_full"));
        inspired(entries, "frostdemon", "evolutionforms", "fifth",
                "Fifth Form God Class", "fifth_form_god_class",
                "Super Dragon Ball Heroes Frieza Clan God Class-up composed with Cooler's Fifth Form",
                p(13170687, 16731076, 1458088, 12065215, 16777215,
                        4618722, 13980632, "frost_fifth_god_class"));
        // Only frostdemon registers legendaryforms/mecha, so findBorrowedFusionForm resolves this
        // selector to this entry.
        original(entries, "frostdemon", "legendaryforms", "mecha",
                "Machine God Class", "machine_god_class",
                "Mecha Frieza's rebuilt body stabilized by a Noea-authored divine circuit",
                p(12898787, 16733035, 3234692, 15018837, 15335423,
                        7242393, 15752569, "frost_machine_class"));
        inspired(entries, "frostdemon", "legendaryforms", "metal",
                "Meta God Class", "meta_god_class",
                "Super Dragon Ball Heroes Frieza Clan God Class-up composed with Meta-Cooler",
                p(12447487, 7240959, 1797813, 6375656, 16777215,
                        5159131, 8416495, "frost_meta_class"));
        original(entries, "frostdemon", "legendaryforms", "metalcore",
                "Big Gete God Core", "big_gete_god_core",
                "The Big Gete Star core converted into a Noea-authored divine network",
                p(14286836, 9306014, 2391697, 5032821, 15204351,
                        6141615, 7530896, "frost_gete_god_core"));

        // Majin
        original(entries, "majin", "base", "base", "Majin Creation God",
                "majin_creation_god",
                "Majin creation magic stabilized by God Ki",
                p(16752080, 16773800, 16079785, 16766822, 16777215,
                        16218553, 16770188, "majin_creation"));
        original(entries, "majin", "legendaryforms", "innocencedemon",
                "Divine Innocence Majin", "divine_innocence_majin",
                "Innocent Majin magic protected by a calm divine shell",
                p(16034005, 7269119, 15163818, 7134451, 16777215,
                        15565505, 9694970, "majin_innocence"));
        original(entries, "majin", "legendaryforms", "giantinnocencedemon",
                "Giant Divine Innocence", "giant_divine_innocence",
                "Giant Innocent Majin power expanded through God Ki",
                p(16744639, 16777215, 13053571, 16765010, 10810623,
                        15093152, 16769656, "majin_innocence_giant"));
        original(entries, "majin", "legendaryforms", "superdemon",
                "Super Majin God", "super_majin_god",
                "Super Majin absorption power disciplined by divine control",
                p(13990104, 16770922, 8202920, 15813787, 6744831,
                        10963655, 16349363, "majin_super"));
        original(entries, "majin", "pureforms", "kid",
                "Pure Majin God", "pure_majin_god",
                "Kid/Pure Majin instinct contained without erasing its volatility",
                p(15895493, 16727622, 11866959, 2365230, 16766029,
                        13970802, 5977183, "majin_pure"));
        original(entries, "majin", "pureforms", "evil",
                "Dark Evil Majin God", "dark_evil_majin_god",
                "Evil Majin's grey malice fused with controlled divine pressure",
                p(10260904, 15743186, 4072527, 10686312, 16777215,
                        6902392, 13908899, "majin_evil"));
        inspired(entries, "majin", "pureforms", "super",
                "Super Absorption God", "super_absorption_god",
                "Dragon Ball's Super Buu absorption states composed with God Ki",
                p(16083889, 5631999, 10363743, 3109608, 16770138,
                        14107788, 6461938, "majin_absorption"));
        original(entries, "majin", "pureforms", "ultra",
                "Ultra Majin God", "ultra_majin_god",
                "Ultra Majin's maximum form stabilized by divine creation energy",
                p(16732024, 16773226, 11668789, 15895839, 16777215,
                        14561624, 16757054, "majin_ultra"));

        // Bio-Android
        original(entries, "bioandroid", "base", "base", "Bio-Android God Seed",
                "bio_android_god_seed",
                "Cell's mixed biological potential germinated with God Ki",
                p(7858805, 16769119, 3197306, 16238909, 16777215,
                        5364078, 16507242, "bio_seed"));
        original(entries, "bioandroid", "bioevolution", "semiperfect",
                "Divine Semi-Perfect Cell", "divine_semi_perfect_cell",
                "Semi-Perfect Cell's absorption engine stabilized by God Ki",
                p(8640346, 16743221, 4957229, 15225639, 16769883,
                        6930242, 16022595, "bio_semi"));
        original(entries, "bioandroid", "bioevolution", "perfect",
                "Perfect God Cell", "perfect_god_cell",
                "Perfect Cell's completed biology composed with divine control",
                p(5822830, 5631999, 2329420, 15123261, 16777215,
                        4177249, 15915103, "bio_perfect"));
        original(entries, "bioandroid", "bioevolution", "superperfect",
                "Super Perfect God Cell", "super_perfect_god_cell",
                "Super Perfect Cell's lightning state refined through God Ki",
                p(10154090, 16773226, 6142774, 2789096, 16777215,
                        7918413, 6206709, "bio_super_perfect"));
        inspired(entries, "bioandroid", "bioevolution", "ultraperfect",
                "Cell Max Ascendant", "cell_max_ascendant",
                "Dragon Ball Super: SUPER HERO — Cell Max",
                p(16734776, 16046141, 13836586, 6232696, 16777215,
                        15547700, 9517224, "bio_cell_max"));
        inspired(entries, "bioandroid", "legendaryforms", "xeno",
                "Xeno Cell Dark Factor", "xeno_cell_dark_factor",
                "Super Dragon Ball Heroes' Dark Factor and Xeno Cell imagery",
                p(8533944, 16727910, 4133983, 11995192, 7530751,
                        6760855, 14691672, "bio_xeno"));
        inspired(entries, "bioandroid", "legendaryforms", "xenofp",
                "Xeno Cell Dark Factor Full Power", "xeno_cell_dark_factor_full",
                "Super Dragon Ball Heroes' empowered Xeno villains",
                p(10700753, 16760399, 6231678, 14887493, 16777215,
                        8860853, 15751781, "bio_xeno_full"));
        inspired(entries, "bioandroid", "legendaryforms", "xenomax",
                "Cell-X Dark God", "cell_x_dark_god",
                "Dragon Ball Online's Cell-X and Heroes-style dark power",
                p(2365230, 16723832, 3604551, 11010117, 16765763,
                        6034798, 14822002, "bio_xeno_max"));

        // Glind, registered under the demon race.
        original(entries, "demon", "base", "base", "Glind God Ki Covenant",
                "glind_arcane",
                "Dragon Ball DAIMA's Glind heritage and divine realm magic",
                p(15256831, 6745855, 7744456, 15489279, 16767078,
                        10244319, 15759615, "glind_arcane"));
        // These demon entries are also what find returns to "glind" callers, because no key uses
        // the glind race.
        inspired(entries, "demon", "demonforms", "awakened",
                "Demon God", "demon_god_1",
                "Super Dragon Ball Heroes' Demon Gods",
                p(16118271, 16118271, 11023871, 16725659, 6871551,
                        12733439, 16737715, "glind_demon_god"));
        inspired(entries, "demon", "demonforms", "archdemon",
                "Transcended Demon God", "demon_god_2",
                "Super Dragon Ball Heroes' evolved Demon God states",
                p(15321087, 15321087, 6099624, 12593407, 2747647,
                        8267972, 14109951, "glind_archdemon_god"));
        adaptation(entries, "demon", "demonforms", "sovereign",
                "Dark King", "demon_god_3",
                "Super Dragon Ball Heroes — Dark King",
                p(16777215, 16777215, 2360115, 13107253, 16728973,
                        5441382, 15675743, "glind_dark_king"));

        // Sphinxian
        original(entries, "sphinxian", "base", "base", "Sphinxian God Instinct",
                "sphinxian_god_instinct",
                "Sphinxian battle instinct refined through trained God Ki",
                p(11897829, 16769898, 7356597, 3661300, 16777215,
                        9528530, 7662335, "sphinxian_divine_pulse"));
        original(entries, "sphinxian", "sphinxianforms", "huntinginstinct",
                "Divine Hunting Instinct", "sphinxian_divine_hunter",
                "Hunting Instinct composed with controlled God Ki",
                p(13015794, 16773786, 8802763, 5040127, 16777215,
                        11041760, 9105919, "sphinxian_hunt"));
        original(entries, "sphinxian", "sphinxianforms", "apex",
                "Celestial Sphinxian Apex", "sphinxian_celestial_apex",
                "Apex Sphinxian physiology stabilized by a celestial aura",
                p(14730495, 16777215, 5975441, 2607344, 16770418,
                        8999361, 6415871, "sphinxian_apex"));
        original(entries, "sphinxian", "sphinxianforms", "primordial",
                "Primordial God Beast", "sphinxian_primordial_god",
                "Primordial Sphinxian power mastered through divine control",
                p(16050687, 16777215, 3478351, 11547122, 5565695,
                        7219870, 13591807, "sphinxian_primordial"));

        // Alien
        original(entries, "alien", "base", "base", "Alien God Ki",
                "alien_divine_base",
                "Alien biology refined through trained God Ki",
                p(11005659, 16771241, 2648458, 7464423, 16777215,
                        6920913, 14133748, "alien_divine_base"));
        // The alien entries repeat the same colour values and source text. add checks only
        // identity strings and keys for duplicates, so identical colours are allowed as long as
        // identities such as alien_divine_adaptation differ.
        original(entries, "alien", "alienforms", "adaptation",
                "Divine Adaptation", "alien_divine_adaptation",
                "Alien biology refined through trained God Ki",
                p(11005659, 16771241, 2648458, 7464423, 16777215,
                        6920913, 14133748, "alien_divine_adaptation"));
        original(entries, "alien", "alienforms", "ascendant",
                "Celestial Evolution", "alien_divine_ascendant",
                "Alien biology refined through trained God Ki",
                p(11005659, 16771241, 2648458, 7464423, 16777215,
                        6920913, 14133748, "alien_divine_ascendant"));
        original(entries, "alien", "alienforms", "cosmic",
                "Cosmic God Evolution", "alien_divine_cosmic",
                "Alien biology refined through trained God Ki",
                p(11005659, 16771241, 2648458, 7464423, 16777215,
                        6920913, 14133748, "alien_divine_cosmic"));
        // The wrapper makes any put or remove through ENTRIES throw UnsupportedOperationException.
        // The inner LinkedHashMap is referenced nowhere else once build returns.
        return Collections.unmodifiableMap(entries);
    }

    /**
     * Registers an entry tagged SourceKind.DIRECT_ADAPTATION and forwards every other argument to
     * add unchanged.
     */
    private static void adaptation(Map<String, Entry> entries, String race,
            String group, String form, String name, String identity, String source,
            VisualProfile visuals) {
        add(entries, race, group, form, name, identity, SourceKind.DIRECT_ADAPTATION,
                source, visuals);
    }

    /**
     * Registers an entry tagged SourceKind.FRANCHISE_INSPIRED and forwards every other argument to
     * add unchanged.
     */
    private static void inspired(Map<String, Entry> entries, String race,
            String group, String form, String name, String identity, String source,
            VisualProfile visuals) {
        add(entries, race, group, form, name, identity, SourceKind.FRANCHISE_INSPIRED,
                source, visuals);
    }

    /**
     * Registers an entry tagged SourceKind.NOEA_ORIGINAL and forwards every other argument to add
     * unchanged.
     */
    private static void original(Map<String, Entry> entries, String race,
            String group, String form, String name, String identity, String source,
            VisualProfile visuals) {
        add(entries, race, group, form, name, identity, SourceKind.NOEA_ORIGINAL,
                source, visuals);
    }

    /**
     * Validates, then stores one entry. The identity check runs before the key check, so a call
     * that duplicates both reports the identity. Race, group and form are stored in the Entry as
     * passed, while the map key and the identity go through FormCompositionRequest.id.
     */
    private static void add(Map<String, Entry> entries, String race, String group,
            String form, String enhancedName, String visualIdentity, SourceKind sourceKind,
            String sourceReference, VisualProfile visuals) {
        String normalizedIdentity = FormCompositionRequest.id(visualIdentity);
        // Scans every entry already added, so registration cost grows quadratically with ledger
        // size. This check is what lets findByVisualIdentity assume at most one match.
        if (entries.values().stream().anyMatch(
                entry -> entry.visualIdentity().equals(normalizedIdentity))) {
            throw new IllegalStateException("Duplicate God Ki visual identity: "
                    + normalizedIdentity);
        }
        String key = key(race, group, form);
        // Arguments map onto Entry components by position. The stored identity is followed by
        // mechanicalIdentity (built from group and form), inspiration (the kind's label, ": ", the
        // source reference and a period), differenceFromExisting (naming the identity),
        // fusionBehavior, unlockConditions and assetProvenance, then the kind, the raw reference
        // and the visuals. Example: the legendaryforms/ikari call yields a mechanicalIdentity
        // beginning "Native legendaryforms/ikari mechanics".
        Entry entry = new Entry(race, group, form, enhancedName, normalizedIdentity,
                "Native " + group + "/" + form
                        + " mechanics composed with the bounded server God Ki stack.",
                sourceKind.label + ": " + sourceReference + ".",
                "Retains the native form geometry while applying the exact "
                        + normalizedIdentity + " hair, eyes, three-layer aura, outline "
                        + "and particle signature.",
                "Eligible fused controllers may use it temporarily; split never "
                        + "grants race, form, mastery or God Ki progression.",
                "Learn Enhance with God Ki from Beerus or Whis and meet the native "
                        + "form's own prerequisites.",
                "Noea-authored palette and metadata; DMZ 2.1.3 native geometry "
                        + "is referenced in place and no external form files are overwritten.",
                sourceKind, sourceReference, visuals);
        // On a clash, putIfAbsent leaves the first entry in place and returns it. A non-null
        // result therefore means the key was already registered, and the build fails instead of
        // silently keeping one of the two.
        if (entries.putIfAbsent(key, entry) != null) {
            throw new IllegalStateException("Duplicate God Ki ledger entry: " + key);
        }
    }

    /**
     * Argument order equals the VisualProfile component order: hair, eyes, inner aura, outer aura,
     * crown aura, the two outline colours, then the particle pattern, which the record's
     * constructor validates.
     */
    private static VisualProfile p(int hair, int eyes, int inner, int outer,
            int crown, int outlinePrimary, int outlineSecondary, String particlePattern) {
        return new VisualProfile(hair, eyes, inner, outer, crown,
                outlinePrimary, outlineSecondary, particlePattern);
    }

    /**
     * Used both when storing (add) and when looking up (find), so both sides build the same
     * string. For parts that id returns unchanged, ("saiyan", "oozaru", "oozaru") gives
     * "saiyan/oozaru/oozaru".
     */
    private static String key(String race, String group, String form) {
        return FormCompositionRequest.id(race) + "/" + FormCompositionRequest.id(group)
                + "/" + FormCompositionRequest.id(form);
    }

    /**
     * Classifies where an entry's concept comes from. build sets it only through the three helper
     * methods, never directly.
     */
    public enum SourceKind {
        DIRECT_ADAPTATION("Direct Dragon Ball adaptation"),
        FRANCHISE_INSPIRED("Dragon Ball franchise-inspired"),
        NOEA_ORIGINAL("Noea-original");

        /**
         * Read only by add, which puts it in front of the source reference to build
         * Entry.inspiration. No accessor exposes it.
         */
        private final String label;

        SourceKind(String label) {
            this.label = label;
        }
    }

    /**
     * Colour components are plain ints stored without any range check; only the particle pattern
     * is validated.
     */
    public record VisualProfile(int hairColor, int eyeColor, int innerAuraColor,
            int outerAuraColor, int crownAuraColor, int outlinePrimaryColor,
            int outlineSecondaryColor, String particlePattern) {
        public VisualProfile {
            // Reassigning the parameter in a compact constructor changes the value stored in the
            // component, so particlePattern() always returns the id-normalized form.
            particlePattern = FormCompositionRequest.id(particlePattern);
            // Rejects a blank pattern with IllegalArgumentException. If that happens during build,
            // class initialization fails just as it does for the duplicate checks.
            if (particlePattern.isBlank()) {
                throw new IllegalArgumentException("God Ki particle pattern cannot be blank");
            }
        }
    }

    /**
     * Plain data carrier. race, formGroup and form keep the values passed to add, visualIdentity
     * is normalized, and the six text fields are generated by add.
     */
    public record Entry(String race, String formGroup, String form, String enhancedName,
            String visualIdentity, String mechanicalIdentity, String inspiration,
            String differenceFromExisting, String fusionBehavior,
            String unlockConditions, String assetProvenance, SourceKind sourceKind,
            String sourceReference, VisualProfile visuals) {}

    /**
     * Prevents instantiation, so the class is used only through its static methods.
     */
    private GodKiVariantLedger() {}
}
