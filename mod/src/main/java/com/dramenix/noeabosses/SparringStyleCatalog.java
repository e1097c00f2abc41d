/*
 * Builds, once at class load, a fixed table from sparring style id to a Style holding a model
 * name, a full texture location, an aura type and an aura color, and answers lookups by id. Each
 * static entry goes through add, which picks the texture folder from the model name, so callers of
 * get receive a ready ResourceLocation rather than a bare texture name.
 */
package com.dramenix.noeabosses;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

/** Sparring style IDs mapped to their model, texture and aura. */
public final class SparringStyleCatalog {
    /**
     * The texture is already the complete noeabosses resource path built by add; model and
     * auraType are kept as the plain strings given in the table.
     */
    public record Style(String model, ResourceLocation texture, String auraType, int auraColor) {}

    /**
     * LinkedHashMap keeps entries in the order they are added below; a repeated id would replace
     * the earlier Style while keeping its original position.
     */
    private static final Map<String, Style> STYLES = new LinkedHashMap<>();
    static {
        add("bardock_canon","noea_player_slim_goku","bardock_canon","base",0x74D66A);
        add("broly_super_base","noea_player_slim_broly","broly_super_base","base",0x73E36A);
        add("broly_super_ssj","noea_player_slim_broly","broly_super_ssj","super",0xD8FF5A);
        add("broly_super_full_power","noea_player_slim_broly","broly_super_full_power","legendary",0x55FF78);
        add("frost_base","noea_player_slim_frost","frost_base","base",0xA8D8FF);
        add("frost_final","noea_player_slim_frost","frost_final","base",0xB690FF);
        add("bergamo","noea_player_classic_hair","bergamo","base",0x5A83E8);
        add("cabba_base","noea_player_slim_vegeta","cabba_base","base",0x77B7FF);
        add("caulifla_base","noea_player_slim_female","caulifla_base","base",0x9D65FF);
        add("kale_base","noea_player_slim_female","kale_base","base",0x7FE36A);
        add("kefla","noea_player_slim_goku_ssj","kefla","super",0x57FF83);
        add("fused_zamasu","noea_player_slim_goku","fused_zamasu","god",0xB578FF);
        add("fused_zamasu_corrupted","noea_player_slim_goku","fused_zamasu_corrupted","god",0xD24DFF);
        // The id and the texture name need not match: here id future_gohan_custom resolves to
        // texture future_gohan.png.
        add("future_gohan_custom","noea_player_slim_goku","future_gohan",  "base",  0xffd76a);
        add("gogeta_super","noea_player_slim_goku_ssj","gogeta_super",    "god",   0x57d9ff);
        add("gogeta_z","noea_player_slim_goku_ssj","gogeta_z",              "super", 0xfff06a);
        add("goku_ssj4_daima","noea_player_slim_goku","goku_ssj4_daima",   "god",   0xff3b72);
        add("goku_whis_gi","noea_player_slim_goku","goku_whis_gi",          "god",   0x5dcbff);
        add("goku_black","noea_player_slim_goku","goku_black",              "god",   0x9a55c8);
        add("goku_black_rose","noea_player_slim_goku_ssj","goku_black_rose","god",   0xed7dd9);
        add("vegeta_god_whis_armor","noea_player_slim_vegeta","vegeta_god_whis_armor","god",0xff405f);
        add("vegeta_gt_base","noea_player_slim_vegeta","vegeta_gt_base",    "base",  0x83a6ff);
        add("goku_gt_base","noea_player_slim_goku","goku_gt_base",          "base",  0x7ec8ff);
        add("gogeta_gt_ssj4","noea_player_slim_goku","gogeta_gt_ssj4",     "god",   0xff375d);
        add("goku_gt_ssj4","noea_player_slim_goku","goku_gt_ssj4",          "god",   0xe92868);
        add("vegeta_gt_ssj4","noea_player_slim_vegeta","vegeta_gt_ssj4",    "god",   0xe93a62);
        add("gas_young","noea_player_slim_male","gas_young","god",0x78DDFF);
        add("gas_adult","noea_player_classic_hair","gas_adult","god",0x91E7FF);
        add("gas_awakened_aging","noea_player_classic_hair","gas_awakened_aging","god",0xC29AFF);
        add("sonic_base","noea_sonic_base","sonic_base","base",0x2a7bff);
        add("sonic_super","noea_sonic_super","sonic_super","god",0xfff04c);
        add("top_zeno","noea_top_zeno","top_zeno","base",0x72e8ff);
    }
    private SparringStyleCatalog() {}
    private static void add(String id, String model, String texture, String auraType, int auraColor) {
        // Four model names get the hair_fixed subfolder, so broly_super_ssj with model
        // noea_player_slim_broly becomes
        // textures/entity/sagas/new_characters/hair_fixed/broly_super_ssj.png, while sonic_base
        // becomes textures/entity/sagas/new_characters/sonic_base.png.
        String textureFolder = usesDedicatedHairPalette(model) ? "new_characters/hair_fixed/" : "new_characters/";
        STYLES.put(id, new Style(model, ResourceLocation.fromNamespaceAndPath("noeabosses",
                "textures/entity/sagas/" + textureFolder + texture + ".png"), auraType, auraColor));
    }
    /**
     * Exact, case-sensitive match against the four model names; any other model, including
     * noea_player_slim_female, uses the plain folder.
     */
    private static boolean usesDedicatedHairPalette(String model) {
        return "noea_player_slim_goku".equals(model) || "noea_player_slim_goku_ssj".equals(model)
                || "noea_player_slim_vegeta".equals(model) || "noea_player_slim_broly".equals(model);
    }
    /**
     * Returns null both for a null id and for an id not in the table, so callers must handle a
     * missing style.
     */
    public static Style get(String style) { return style == null ? null : STYLES.get(style); }
}
