/*
 * Writes a fixed stat row onto an entity, chosen by the entity type's registry id. apply skips two
 * kinds of entity: those with the NoeaDeepSpacePower tag, and quest-tagged mobs when
 * RealisticProgression and V1Config.REALISM_STORY are both on. Otherwise it looks up PROFILES. It
 * writes two attributes and current health on a LivingEntity. On a DBSagasEntity it also writes ki
 * blast damage, AI tier and battle power, and a CLASS_BP entry for the exact runtime class wins
 * over the row's battle power. Both matchesLegacy methods rebuild the same expected values through
 * the shared profile helper and compare them with what a saga mob holds now. Static initializers
 * fill both maps once, and the class only reads them afterwards.
 */
package com.dramenix.noeabosses;

import com.dragonminez.common.init.entities.sagas.DBSagasEntity;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Fixed stat profiles (health, melee, ki blast damage, AI tier, battle power)
 * for DragonMineZ entity types, keyed by registry id.
 */
public final class CanonicalProfiles {

    /**
     * Maps a registry id string, in the namespace:path form ResourceLocation.toString produces, to
     * its row. A type with no key here gets no stats: apply returns false and both match methods
     * return false. HashMap.put replaces an existing value, so a repeated key keeps only the last
     * row written.
     */
    private static final Map<String, Profile> PROFILES = new HashMap<>();

    static {
        // Argument order is health, melee, ki, AI tier, battle power. Ki is the only float column,
        // hence the f suffix. Battle power is an int, so Integer.MAX_VALUE (2147483647) is the
        // highest any row can hold. apply writes ki with no zero check, so a 0.0f like this one
        // sets ki blast damage to zero on a DBSagasEntity.
        PROFILES.put("dragonminez:dino1", new Profile(900.0, 12.0, 0.0f, 1, 271770));
        PROFILES.put("dragonminez:mini_buu", new Profile(183700.0, 7348.0, 6613.2f, 3, 1600000000));
        PROFILES.put("dragonminez:saga_a13", new Profile(294000.0, 11400.0, 10540.0f, 2, Integer.MAX_VALUE));
        PROFILES.put("dragonminez:saga_a14", new Profile(154000.0, 6000.0, 5440.0f, 2, 1199874565));
        PROFILES.put("dragonminez:saga_a15", new Profile(129500.0, 5280.0, 4760.0f, 2, 904312898));
        // Several rows follow melee = health × 0.04 and ki = melee × 0.9. Here 129120 × 0.04 =
        // 5164.8 and 5164.8 × 0.9 = 4648.32. Other rows, such as dino1 and raditz, do not follow
        // it, so the columns are independent inputs, not derived at runtime.
        PROFILES.put("dragonminez:saga_a16", new Profile(129120.0, 5164.8, 4648.32f, 3, 900000000));
        PROFILES.put("dragonminez:saga_a17", new Profile(248500.0, 10500.0, 9520.0f, 3, Integer.MAX_VALUE));
        PROFILES.put("dragonminez:saga_a18", new Profile(315000.0, 13200.0, 11900.0f, 2, Integer.MAX_VALUE));
        PROFILES.put("dragonminez:saga_a19", new Profile(77000.0, 3000.0, 2720.0f, 2, 387101292));
        PROFILES.put("dragonminez:saga_babidi", new Profile(245000.0, 10200.0, 9180.0f, 1, Integer.MAX_VALUE));
        PROFILES.put("dragonminez:saga_bido", new Profile(210000.0, 8400.0, 7480.0f, 1, 1990570053));
        PROFILES.put("dragonminez:saga_bio_broly", new Profile(805000.0, 33600.0, 30600.0f, 2, Integer.MAX_VALUE));
        PROFILES.put("dragonminez:saga_bio_broly_giant", new Profile(1120000.0, 46800.0, 42500.0f, 3, Integer.MAX_VALUE));
        PROFILES.put("dragonminez:saga_bojack", new Profile(434000.0, 17400.0, 15980.0f, 2, Integer.MAX_VALUE));
        PROFILES.put("dragonminez:saga_bojack_fp", new Profile(574000.0, 23400.0, 21080.0f, 3, Integer.MAX_VALUE));
        PROFILES.put("dragonminez:saga_broly_base", new Profile(434000.0, 17400.0, 15980.0f, 2, Integer.MAX_VALUE));
        PROFILES.put("dragonminez:saga_broly_lssj", new Profile(1295000.0, 54600.0, 49300.0f, 3, Integer.MAX_VALUE));
        PROFILES.put("dragonminez:saga_broly_ssj", new Profile(945000.0, 39600.0, 35700.0f, 2, Integer.MAX_VALUE));
        PROFILES.put("dragonminez:saga_broly_ssj_restricted", new Profile(204090.0, 8163.6, 7347.24f, 3, 1900000000));
        PROFILES.put("dragonminez:saga_bujin", new Profile(129500.0, 5280.0, 4760.0f, 1, 904312898));
        // Rows with the same first four columns, such as this one, saga_chaoz and saga_videl,
        // differ only in battle power. CLASS_BP can still replace that last column per class.
        PROFILES.put("dragonminez:saga_bulma", new Profile(100.0, 4.0, 3.6f, 1, 100));
        PROFILES.put("dragonminez:saga_burter", new Profile(4862.0, 265.0, 238.0f, 2, 4264156));
        PROFILES.put("dragonminez:saga_buufat", new Profile(437500.0, 18300.0, 16660.0f, 2, Integer.MAX_VALUE));
        PROFILES.put("dragonminez:saga_cell_imperfect", new Profile(266000.0, 11100.0, 10030.0f, 3, Integer.MAX_VALUE));
        PROFILES.put("dragonminez:saga_cell_jr", new Profile(150500.0, 5940.0, 6545.0f, 2, 1155687975));
        PROFILES.put("dragonminez:saga_cell_perfect", new Profile(217000.0, 8700.0, 7990.0f, 3, 2100000000));
        PROFILES.put("dragonminez:saga_cell_semiperfect", new Profile(147000.0, 5700.0, 5270.0f, 2, 1112146218));
        PROFILES.put("dragonminez:saga_cell_superperfect", new Profile(287000.0, 11700.0, 10540.0f, 3, Integer.MAX_VALUE));
        PROFILES.put("dragonminez:saga_chaoz", new Profile(100.0, 4.0, 3.6f, 1, 610));
        PROFILES.put("dragonminez:saga_cooler", new Profile(61880.0, 2873.0, 2499.0f, 2, 270939489));
        PROFILES.put("dragonminez:saga_cooler_5ta", new Profile(75140.0, 3536.0, 2999.0f, 3, 371956774));
        PROFILES.put("dragonminez:saga_cui", new Profile(2652.0, 155.0, 179.0f, 1, 1585611));
        PROFILES.put("dragonminez:saga_dabura", new Profile(308000.0, 12900.0, 11730.0f, 2, Integer.MAX_VALUE));
        PROFILES.put("dragonminez:saga_dodoria", new Profile(3205.0, 189.0, 221.0f, 1, 2159953));
        PROFILES.put("dragonminez:saga_dore", new Profile(7514.0, 421.0, 524.0f, 1, 8677446));
        PROFILES.put("dragonminez:saga_dr_wheelo", new Profile(6500.0, 364.0, 364.0f, 3, 6849177));
        PROFILES.put("dragonminez:saga_drgero", new Profile(64750.0, 2640.0, 2380.0f, 2, 291747739));
        PROFILES.put("dragonminez:saga_evilbuu", new Profile(402500.0, 16800.0, 15300.0f, 3, Integer.MAX_VALUE));
        PROFILES.put("dragonminez:saga_fgohan_base", new Profile(196000.0, 8100.0, 7310.0f, 2, 1778584373));
        PROFILES.put("dragonminez:saga_fgohan_ssj", new Profile(238000.0, 9600.0, 8840.0f, 3, Integer.MAX_VALUE));
        PROFILES.put("dragonminez:saga_frieza_base", new Profile(30940.0, 1437.0, 1250.0f, 3, 87409992));
        PROFILES.put("dragonminez:saga_frieza_first", new Profile(9282.0, 464.0, 428.0f, 3, 12250967));
        PROFILES.put("dragonminez:saga_frieza_fp", new Profile(37570.0, 1768.0, 1499.0f, 3, 120000000));
        PROFILES.put("dragonminez:saga_frieza_second", new Profile(18785.0, 928.0, 821.0f, 3, 38714176));
        PROFILES.put("dragonminez:saga_frieza_third", new Profile(3150.0, 126.0, 113.4f, 2, 2100000));
        PROFILES.put("dragonminez:saga_friezasoldier01", new Profile(1547.0, 100.0, 107.0f, 1, 657884));
        PROFILES.put("dragonminez:saga_friezasoldier02", new Profile(1879.0, 122.0, 131.0f, 1, 903562));
        PROFILES.put("dragonminez:saga_friezasoldier03", new Profile(2100.0, 137.0, 143.0f, 1, 1083369));
        PROFILES.put("dragonminez:saga_ftrunks_base", new Profile(182000.0, 7500.0, 6800.0f, 2, 1575962329));
        // Same 0.04 and 0.9 pattern: 5360 × 0.04 = 214.4 melee, and 214.4 × 0.9 = 192.96 ki.
        PROFILES.put("dragonminez:saga_ftrunks_kid_base", new Profile(5360.0, 214.4, 192.96f, 2, 5000000));
        PROFILES.put("dragonminez:saga_ftrunks_kid_ssj", new Profile(58900.0, 2356.0, 2120.4f, 3, 250000000));
        PROFILES.put("dragonminez:saga_ftrunks_ssg3", new Profile(219990.0, 8799.6, 7919.64f, 3, Integer.MAX_VALUE));
        PROFILES.put("dragonminez:saga_ftrunks_ssj", new Profile(129120.0, 5164.8, 4648.32f, 3, 900000000));
        PROFILES.put("dragonminez:saga_garlick_jr", new Profile(3120.0, 182.0, 273.0f, 2, 2067245));
        PROFILES.put("dragonminez:saga_garlick_jr_transformed", new Profile(6500.0, 364.0, 364.0f, 3, 6849177));
        PROFILES.put("dragonminez:saga_gete_robot", new Profile(3094.0, 200.0, 214.0f, 1, 2039203));
        PROFILES.put("dragonminez:saga_ginyu", new Profile(7072.0, 376.0, 333.0f, 2, 7859962));
        PROFILES.put("dragonminez:saga_ginyu_goku", new Profile(3978.0, 211.0, 185.0f, 2, 3073231));
        PROFILES.put("dragonminez:saga_gohan_end_base", new Profile(217000.0, 9000.0, 8160.0f, 2, 2100000000));
        PROFILES.put("dragonminez:saga_gohan_end_ssj", new Profile(197440.0, 7897.6, 7107.84f, 3, 1800000000));
        PROFILES.put("dragonminez:saga_gohan_end_ssj2", new Profile(219990.0, 8799.6, 7919.64f, 3, Integer.MAX_VALUE));
        PROFILES.put("dragonminez:saga_gohan_end_ultimate", new Profile(219990.0, 8799.6, 7919.64f, 3, Integer.MAX_VALUE));
        PROFILES.put("dragonminez:saga_gohan_mid_base", new Profile(10510.0, 420.4, 378.36f, 2, 15000000));
        PROFILES.put("dragonminez:saga_gohan_mid_ssj", new Profile(115470.0, 4618.8, 4156.92f, 3, 750000000));
        PROFILES.put("dragonminez:saga_gohan_mid_ssj2", new Profile(197440.0, 7897.6, 7107.84f, 3, 1800000000));
        PROFILES.put("dragonminez:saga_goku_early", new Profile(100.0, 4.0, 3.6f, 1, 416));
        PROFILES.put("dragonminez:saga_goku_early_noweights", new Profile(100.0, 4.0, 3.6f, 1, 416));
        PROFILES.put("dragonminez:saga_goku_end_base", new Profile(24570.0, 982.8, 884.52f, 2, 60000000));
        PROFILES.put("dragonminez:saga_goku_end_ssj", new Profile(219990.0, 8799.6, 7919.64f, 3, Integer.MAX_VALUE));
        PROFILES.put("dragonminez:saga_goku_end_ssj2", new Profile(420000.0, 17700.0, 15980.0f, 3, Integer.MAX_VALUE));
        PROFILES.put("dragonminez:saga_goku_end_ssj3", new Profile(542500.0, 22800.0, 20740.0f, 3, Integer.MAX_VALUE));
        PROFILES.put("dragonminez:saga_goku_mid_base", new Profile(3120.0, 182.0, 273.0f, 2, 2067245));
        PROFILES.put("dragonminez:saga_goku_mid_ssj", new Profile(43070.0, 1722.8, 1550.52f, 3, 150000000));
        PROFILES.put("dragonminez:saga_gokua", new Profile(217000.0, 8700.0, 7820.0f, 2, 2100000000));
        // The AI tier column holds only 1, 2 or 3 across this table. It is passed on unchanged, so
        // a new row should keep to a value setAiTierById accepts.
        PROFILES.put("dragonminez:saga_goten", new Profile(350000.0, 14400.0, 13260.0f, 1, Integer.MAX_VALUE));
        PROFILES.put("dragonminez:saga_goten_ssj", new Profile(154010.0, 6160.4, 5544.36f, 3, 1200000000));
        PROFILES.put("dragonminez:saga_gotenks", new Profile(315000.0, 13200.0, 11900.0f, 2, Integer.MAX_VALUE));
        PROFILES.put("dragonminez:saga_gotenks_ssj", new Profile(219990.0, 8799.6, 7919.64f, 3, Integer.MAX_VALUE));
        PROFILES.put("dragonminez:saga_gotenks_ssj3", new Profile(472500.0, 19800.0, 17850.0f, 3, Integer.MAX_VALUE));
        PROFILES.put("dragonminez:saga_guldo", new Profile(1989.0, 122.0, 119.0f, 2, 991480));
        PROFILES.put("dragonminez:saga_hirudegarn", new Profile(1295000.0, 54600.0, 49300.0f, 3, Integer.MAX_VALUE));
        PROFILES.put("dragonminez:saga_hirudegarn_incomplete1", new Profile(204090.0, 8163.6, 7347.24f, 3, 1900000000));
        PROFILES.put("dragonminez:saga_hirudegarn_incomplete2", new Profile(1225000.0, 51600.0, 46920.0f, 2, Integer.MAX_VALUE));
        PROFILES.put("dragonminez:saga_janemba_fat", new Profile(1120000.0, 46800.0, 42500.0f, 2, Integer.MAX_VALUE));
        PROFILES.put("dragonminez:saga_jeice", new Profile(4862.0, 265.0, 238.0f, 2, 4264156));
        PROFILES.put("dragonminez:saga_kibito", new Profile(33600.0, 1344.0, 1209.6f, 3, 100000000));
        PROFILES.put("dragonminez:saga_kid_gohan", new Profile(3120.0, 182.0, 273.0f, 1, 2067245));
        PROFILES.put("dragonminez:saga_kid_trunks", new Profile(378000.0, 15600.0, 14280.0f, 1, Integer.MAX_VALUE));
        PROFILES.put("dragonminez:saga_kid_trunks_ssj", new Profile(154010.0, 6160.4, 5544.36f, 3, 1200000000));
        PROFILES.put("dragonminez:saga_kidbuu", new Profile(770000.0, 32400.0, 29240.0f, 3, Integer.MAX_VALUE));
        PROFILES.put("dragonminez:saga_king_cold", new Profile(31500.0, 1290.0, 1190.0f, 1, 90006846));
        PROFILES.put("dragonminez:saga_krillin", new Profile(273000.0, 11400.0, 10370.0f, 1, Integer.MAX_VALUE));
        PROFILES.put("dragonminez:saga_mecha_frieza", new Profile(59500.0, 2400.0, 2210.0f, 2, 254139508));
        PROFILES.put("dragonminez:saga_metal_cooler", new Profile(61880.0, 2873.0, 2499.0f, 3, 270939489));
        PROFILES.put("dragonminez:saga_metal_cooler_core", new Profile(75140.0, 3536.0, 2999.0f, 3, 371956774));
        PROFILES.put("dragonminez:saga_morosoldier", new Profile(65870.0, 2634.8, 2371.32f, 3, 300000000));
        PROFILES.put("dragonminez:saga_nail", new Profile(290.0, 11.6, 10.44f, 1, 42000));
        PROFILES.put("dragonminez:saga_nappa", new Profile(975.0, 59.0, 91.0f, 2, 309697));
        PROFILES.put("dragonminez:saga_neiz", new Profile(5304.0, 309.0, 357.0f, 1, 4914823));
        PROFILES.put("dragonminez:saga_ozaru", new Profile(6500.0, 364.0, 364.0f, 3, 6849177));
        PROFILES.put("dragonminez:saga_ozaruvegeta", new Profile(3250.0, 182.0, 182.0f, 3, 2209669));
        PROFILES.put("dragonminez:saga_paikuhan", new Profile(805000.0, 33600.0, 30600.0f, 2, Integer.MAX_VALUE));
        PROFILES.put("dragonminez:saga_paragus", new Profile(217000.0, 8700.0, 7820.0f, 1, 2100000000));
        PROFILES.put("dragonminez:saga_piccolo", new Profile(100.0, 4.0, 3.6f, 1, 230));
        PROFILES.put("dragonminez:saga_piccolo_kami", new Profile(68520.0, 2740.8, 2466.72f, 3, 320000000));
        PROFILES.put("dragonminez:saga_puipui", new Profile(252000.0, 10500.0, 9520.0f, 1, Integer.MAX_VALUE));
        PROFILES.put("dragonminez:saga_raditz", new Profile(450.0, 22.0, 39.0f, 1, 87678));
        PROFILES.put("dragonminez:saga_recoome", new Profile(4862.0, 265.0, 238.0f, 2, 4264156));
        PROFILES.put("dragonminez:saga_saibaman1", new Profile(100.0, 4.0, 3.6f, 1, 1200));
        PROFILES.put("dragonminez:saga_saibaman2", new Profile(100.0, 4.0, 3.6f, 1, 1200));
        PROFILES.put("dragonminez:saga_saibaman3", new Profile(100.0, 4.0, 3.6f, 1, 1200));
        PROFILES.put("dragonminez:saga_saibaman4", new Profile(100.0, 4.0, 3.6f, 1, 1200));
        PROFILES.put("dragonminez:saga_saibaman5", new Profile(100.0, 4.0, 3.6f, 1, 1200));
        PROFILES.put("dragonminez:saga_saibaman6", new Profile(100.0, 4.0, 3.6f, 1, 1200));
        PROFILES.put("dragonminez:saga_salza", new Profile(6409.0, 377.0, 441.0f, 1, 6693371));
        PROFILES.put("dragonminez:saga_shin", new Profile(231000.0, 9600.0, 8670.0f, 2, Integer.MAX_VALUE));
        PROFILES.put("dragonminez:saga_slug", new Profile(3120.0, 182.0, 273.0f, 2, 2067245));
        PROFILES.put("dragonminez:saga_slug_giant", new Profile(6500.0, 364.0, 364.0f, 3, 6849177));
        PROFILES.put("dragonminez:saga_slug_soldier", new Profile(1040.0, 66.0, 91.0f, 1, 344098));
        PROFILES.put("dragonminez:saga_spopovitch", new Profile(238000.0, 9900.0, 8840.0f, 2, Integer.MAX_VALUE));
        PROFILES.put("dragonminez:saga_super_a13", new Profile(434000.0, 17400.0, 15980.0f, 3, Integer.MAX_VALUE));
        // This row has the largest health in the table, 1540000. Every health here is below 2^24,
        // so the float cast in apply keeps each one exact.
        PROFILES.put("dragonminez:saga_super_hirudegarn", new Profile(1540000.0, 64800.0, 58480.0f, 3, Integer.MAX_VALUE));
        PROFILES.put("dragonminez:saga_super_janemba", new Profile(1225000.0, 51600.0, 46920.0f, 3, Integer.MAX_VALUE));
        PROFILES.put("dragonminez:saga_superbuu", new Profile(507500.0, 21300.0, 19380.0f, 3, Integer.MAX_VALUE));
        PROFILES.put("dragonminez:saga_superbuu_gohan", new Profile(612500.0, 25800.0, 23460.0f, 3, Integer.MAX_VALUE));
        PROFILES.put("dragonminez:saga_superbuu_gotenks", new Profile(560000.0, 23400.0, 21250.0f, 3, Integer.MAX_VALUE));
        PROFILES.put("dragonminez:saga_superbuu_piccolo", new Profile(219990.0, 8799.6, 7919.64f, 3, Integer.MAX_VALUE));
        PROFILES.put("dragonminez:saga_tien_early", new Profile(100.0, 4.0, 3.6f, 1, 1830));
        PROFILES.put("dragonminez:saga_turles", new Profile(6500.0, 364.0, 364.0f, 3, 6849177));
        PROFILES.put("dragonminez:saga_vegeta", new Profile(1560.0, 91.0, 137.0f, 2, 666931));
        PROFILES.put("dragonminez:saga_vegeta_end_base", new Profile(245000.0, 10200.0, 9350.0f, 2, Integer.MAX_VALUE));
        PROFILES.put("dragonminez:saga_vegeta_end_ssj", new Profile(219990.0, 8799.6, 7919.64f, 3, Integer.MAX_VALUE));
        PROFILES.put("dragonminez:saga_vegeta_end_ssj2", new Profile(507500.0, 21300.0, 19380.0f, 3, Integer.MAX_VALUE));
        PROFILES.put("dragonminez:saga_vegeta_majin", new Profile(336000.0, 14100.0, 12750.0f, 3, Integer.MAX_VALUE));
        PROFILES.put("dragonminez:saga_vegeta_mid_base", new Profile(9630.0, 385.2, 346.68f, 2, 13000000));
        PROFILES.put("dragonminez:saga_vegeta_mid_ssg2", new Profile(105780.0, 4231.2, 3808.08f, 3, 650000000));
        PROFILES.put("dragonminez:saga_vegeta_mid_ssj", new Profile(105780.0, 4231.2, 3808.08f, 3, 650000000));
        PROFILES.put("dragonminez:saga_vegeta_namek", new Profile(3978.0, 221.0, 274.0f, 2, 3073231));
        PROFILES.put("dragonminez:saga_videl", new Profile(100.0, 4.0, 3.6f, 1, 100));
        PROFILES.put("dragonminez:saga_yakon", new Profile(273000.0, 11400.0, 10370.0f, 2, Integer.MAX_VALUE));
        PROFILES.put("dragonminez:saga_yamcha", new Profile(100.0, 4.0, 3.6f, 1, 1480));
        PROFILES.put("dragonminez:saga_zangya", new Profile(154000.0, 6000.0, 5440.0f, 1, 1199874565));
        PROFILES.put("dragonminez:saga_zarbon", new Profile(3757.0, 211.0, 262.0f, 1, 2799501));
        PROFILES.put("dragonminez:saga_zarbont1", new Profile(230.0, 9.2, 8.28f, 1, 30000));
    }

    // Battle power overrides by concrete entity class; these win over the profile's value.
    private static final Map<String, Integer> CLASS_BP = new HashMap<>();

    static {
        // Keys are Class.getName() strings, so nested classes are spelled with $. A key that does
        // not match the runtime name letter for letter never hits, and the profile's battle power
        // is used instead. Lookup uses the exact runtime class, so a subclass of a listed class
        // does not pick up its override.
        CLASS_BP.put("com.dragonminez.common.init.entities.sagas.SagaCellEntity$SagaSemiPerfectCellEntity", 1450000000);
        CLASS_BP.put("com.dragonminez.common.init.entities.sagas.SagaCellEntity$SagaPerfectCellEntity", 2100000000);
        CLASS_BP.put("com.dragonminez.common.init.entities.sagas.SagaCellEntity$SagaSuperPerfectCellEntity", 2100000000);
        CLASS_BP.put("com.dragonminez.common.init.entities.sagas.SagaCellEntity$SagaImperfectCellEntity", 750000000);
        // If an entity of this class is registered as dragonminez:saga_cell_jr, apply gives it
        // 2100000000 from here, not the 1155687975 in its profile row.
        CLASS_BP.put("com.dragonminez.common.init.entities.sagas.SagaCellEntity$SagaCellJREntity", 2100000000);
        CLASS_BP.put("com.dragonminez.common.init.entities.sagas.SagaCuiEntity", 18000);
        CLASS_BP.put("com.dragonminez.common.init.entities.sagas.SagaDodoriaEntity", 22000);
        CLASS_BP.put("com.dragonminez.common.init.entities.sagas.SagaGokuEntity$SagaGokuEarlyEntity", 416);
        CLASS_BP.put("com.dragonminez.common.init.entities.sagas.SagaGokuEntity$SagaGokuMidBaseEntity", 3000000);
        CLASS_BP.put("com.dragonminez.common.init.entities.sagas.SagaGokuEntity$SagaGokuMidSSJEntity", 150000000);
        CLASS_BP.put("com.dragonminez.common.init.entities.sagas.SagaVegetaEntity$SagaVegetaNamekEntity", 24000);
        CLASS_BP.put("com.dragonminez.common.init.entities.sagas.SagaVegetaEntity$SagaVegetaMidSSG2Entity", 650000000);
        CLASS_BP.put("com.dragonminez.common.init.entities.sagas.SagaVegetaEntity$SagaVegetaMidSSJEntity", 650000000);
        CLASS_BP.put("com.dragonminez.common.init.entities.sagas.SagaVegetaEntity$SagaVegetaExplorerEntity", 18000);
        CLASS_BP.put("com.dragonminez.common.init.entities.sagas.SagaVegetaEntity$SagaVegetaMidBaseEntity", 13000000);
        CLASS_BP.put("com.dragonminez.common.init.entities.sagas.SagaPiccoloEntity$SagaNailEntity", 42000);
        CLASS_BP.put("com.dragonminez.common.init.entities.sagas.SagaPiccoloEntity$SagaPiccoloKamiEntity", 320000000);
        CLASS_BP.put("com.dragonminez.common.init.entities.sagas.SagaPiccoloEntity$SagaPiccoloEarlyEntity", 230);
        CLASS_BP.put("com.dragonminez.common.init.entities.sagas.SagaGohanEntity$SagaKidGohanEntity", 200000);
        CLASS_BP.put("com.dragonminez.common.init.entities.sagas.SagaZarbonEntity$SagaZarbonT1Entity", 30000);
        // This outer class and its nested SagaZarbonT1Entity are separate keys with no fallback
        // between them. An instance of the nested class gets 30000; an instance of exactly this
        // class gets 23000.
        CLASS_BP.put("com.dragonminez.common.init.entities.sagas.SagaZarbonEntity", 23000);
        CLASS_BP.put("com.dragonminez.common.init.entities.sagas.SagaZFightersEntity$SagaKrillinEntity", 13000);
        CLASS_BP.put("com.dragonminez.common.init.entities.sagas.SagaRaditzEntity", 1200);
        CLASS_BP.put("com.dragonminez.common.init.entities.sagas.SagaNappaEntity", 4000);
        CLASS_BP.put("com.dragonminez.common.init.entities.sagas.SagaGinyuForcesEntity$SagaGinyuGokuEntity", 120000);
        CLASS_BP.put("com.dragonminez.common.init.entities.sagas.SagaGinyuForcesEntity$SagaRecoomeEntity", 40000);
        CLASS_BP.put("com.dragonminez.common.init.entities.sagas.SagaGinyuForcesEntity$SagaBurterEntity", 40000);
        CLASS_BP.put("com.dragonminez.common.init.entities.sagas.SagaGinyuForcesEntity$SagaJeiceEntity", 40000);
        CLASS_BP.put("com.dragonminez.common.init.entities.sagas.SagaGinyuForcesEntity$SagaGuldoEntity", 10000);
        CLASS_BP.put("com.dragonminez.common.init.entities.sagas.SagaGinyuForcesEntity$SagaGinyuEntity", 120000);
        CLASS_BP.put("com.dragonminez.common.init.entities.sagas.SagaFriezaEntity$SagaFriezaThirdForm", 2100000);
        CLASS_BP.put("com.dragonminez.common.init.entities.sagas.SagaFriezaEntity$SagaFriezaFPForm", 120000000);
        CLASS_BP.put("com.dragonminez.common.init.entities.sagas.SagaFriezaEntity$SagaFriezaFinalForm", 120000000);
        CLASS_BP.put("com.dragonminez.common.init.entities.sagas.SagaFriezaEntity$SagaFriezaSecondForm", 1000000);
        CLASS_BP.put("com.dragonminez.common.init.entities.sagas.SagaFriezaEntity$SagaFriezaFirstForm", 530000);
        CLASS_BP.put("com.dragonminez.common.init.entities.sagas.SagaFriezaEntity$SagaKingCold", 80000000);
        CLASS_BP.put("com.dragonminez.common.init.entities.sagas.SagaFriezaEntity$SagaMechaFrieza", 120000000);
        // An override only takes effect when the entity's type also has a PROFILES row. apply and
        // matchesLegacyQuestPower both return before battle power is considered when no row is
        // found.
        CLASS_BP.put("com.dragonminez.common.init.entities.sagas.SagaOzaruEntity", 180000);
    }

    /**
     * The constructor is empty and private; the class is used only through its static methods.
     */
    private CanonicalProfiles() {
    }

    /**
     * Applies the profile for the entity's type, unless the entity carries deep-space power
     * or is a story quest mob under realistic progression. Returns whether a profile was applied.
     */
    public static boolean apply(Entity entity) {
        // This check runs before any lookup. When m_128441_ reports the NoeaDeepSpacePower key in
        // persistent data, apply returns false and writes nothing, so the entity keeps its current
        // stats.
        if (entity.getPersistentData().m_128441_("NoeaDeepSpacePower")) {
            return false;
        }
        // The quest skip needs all four conditions: a non-null m_20194_,
        // RealisticProgression.enabled on it, V1Config.REALISM_STORY, and either dmz_quest_hp or
        // dmz_quest_key in persistent data. The null check comes first because m_20194_ is then
        // passed to enabled. When it is null, the whole condition is false and the entity goes on
        // to the profile lookup.
        if (entity.m_20194_() != null
                && RealisticProgression.enabled(entity.m_20194_())
                && V1Config.value(V1Config.REALISM_STORY)
                && (entity.getPersistentData().m_128441_("dmz_quest_hp")
                || entity.getPersistentData().m_128441_("dmz_quest_key"))) {
            return false;
        }
        // The key comes from the entity's type through the Forge entity-type registry. Every
        // instance of one type therefore gets the same row whatever its Java class; only CLASS_BP
        // tells classes apart. An unregistered type gives null and returns false.
        ResourceLocation id = ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_());
        if (id == null) {
            return false;
        }
        // Nothing has been written up to here. A type with no row returns false and the entity is
        // left exactly as it was.
        Profile profile = PROFILES.get(id.toString());
        if (profile == null) {
            return false;
        }
        // Each attribute write goes through set. A LivingEntity missing one of the two attribute
        // instances keeps that value unchanged, but its health is still set below.
        if (entity instanceof LivingEntity living) {
            set(living, Attributes.f_22276_, profile.health);
            set(living, Attributes.f_22281_, profile.melee);
            // This runs after both attribute writes. The double health is narrowed to float for
            // m_21153_; for example, 900.0 becomes 900.0f exactly.
            living.m_21153_((float) profile.health);
        }
        // An entity that is both a LivingEntity and a DBSagasEntity goes through both blocks. One
        // that is neither still makes apply return true.
        if (entity instanceof DBSagasEntity dbs) {
            // ki is already a float in Profile, so it passes through with no conversion.
            dbs.setKiBlastDamage(profile.ki);
            dbs.setAiTierById(profile.ai);
            // The class override is checked first and the profile value second. For example, a
            // SagaOzaruEntity instance whose type id is dragonminez:saga_ozaru gets 180000 here,
            // not the row's 6849177.
            Integer classBp = CLASS_BP.get(entity.getClass().getName());
            dbs.setBattlePower(classBp != null ? classBp : profile.battlePower);
        }
        // true means a row was found. It does not mean any field was written, since the instanceof
        // checks above may both fail.
        return true;
    }

    /** True while a saga mob still carries its profile's health, melee and ki exactly, as the old overwrite of quest mobs left them. */
    public static boolean matchesLegacyQuestOverwrite(DBSagasEntity saga) {
        // This uses the same registry-id lookup as apply but none of apply's NoeaDeepSpacePower or
        // quest checks. A mob that apply would now skip can still match here.
        Profile profile = profile(saga);
        // Comparisons use exact == on doubles and on the float ki. Any change to one of these
        // values, even a rounding difference, makes the result false. Only the two attributes and
        // ki are compared; current health and battle power are not.
        return profile != null && saga.m_21172_(Attributes.f_22276_) == profile.health
                && saga.m_21172_(Attributes.f_22281_) == profile.melee && saga.getKiBlastDamage() == profile.ki;
    }

    /** True while a saga mob's battle power is still the one the old overwrite gave it. */
    public static boolean matchesLegacyQuestPower(DBSagasEntity saga) {
        // When the type has no row, the result is false, even if CLASS_BP has an entry for the
        // class. The override lookup still runs but its result is ignored.
        Profile profile = profile(saga);
        Integer classBp = CLASS_BP.get(saga.getClass().getName());
        // The expected battle power is built just as apply builds it. For example, a
        // SagaRaditzEntity instance under dragonminez:saga_raditz matches only at 1200, not the
        // row's 87678.
        return profile != null && saga.getBattlePower() == (classBp != null ? classBp : profile.battlePower);
    }

    /**
     * This is the shared lookup for both match methods. It returns null when the type has no
     * registry key or no PROFILES row, and callers must check for null.
     */
    private static Profile profile(Entity entity) {
        ResourceLocation id = ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_());
        return id == null ? null : PROFILES.get(id.toString());
    }

    /**
     * The value goes through m_22100_ on the instance from m_21051_. When that instance is null
     * the write is skipped without error, so an entity missing the attribute does not throw and
     * keeps what it had.
     */
    private static void set(LivingEntity entity, Attribute attribute, double value) {
        AttributeInstance instance = entity.m_21051_(attribute);
        if (instance != null) {
            instance.m_22100_(value);
        }
    }

    /**
     * Each Profile is one table row. Its fields are final and set only by the constructor, so a
     * row cannot change after the static block builds it. apply and the match methods read the
     * fields directly.
     */
    private static final class Profile {
        final double health;
        final double melee;
        final float ki;
        /**
         * AI tier goes to setAiTierById, and only for DBSagasEntity targets.
         */
        final int ai;
        /**
         * battlePower is the fallback, used only when CLASS_BP has no entry for the entity's exact
         * class.
         */
        final int battlePower;

        /**
         * Parameter order must match the table's columns. Swapping health and melee in a row would
         * compile, because both are doubles, and write the values into the wrong attributes.
         */
        Profile(double health, double melee, float ki, int ai, int battlePower) {
            this.health = health;
            this.melee = melee;
            this.ki = ki;
            this.ai = ai;
            this.battlePower = battlePower;
        }
    }
}
