/*
 * Turns data-pack JSON files into per-master fusion recipes and builds fallback recipes for
 * masters, sparring fighters and vanilla mobs that have no file. On each resource reload, apply
 * parses every file and fills each missing field from deterministic fallbacks keyed by the master
 * id. It then swaps the whole lookup map in at once. forMaster reads that map first and otherwise
 * assembles a default. forFighter and forMob start from such defaults and override tints, race and
 * hair through ordered substring rules.
 */
package com.dramenix.noeabosses;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraftforge.event.AddReloadListenerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Registers the static event handler below so that the listener is added every time the server
 * builds its reload list.
 */
@Mod.EventBusSubscriber(modid = "noeabosses")
public final class MasterFusionRecipes extends SimpleJsonResourceReloadListener {
    private static final Gson GSON = new GsonBuilder().create();
    /**
     * One shared listener instance is added on every reload, so only the static recipes field
     * carries state between reloads.
     */
    private static final MasterFusionRecipes LISTENER = new MasterFusionRecipes();
    /**
     * Volatile and replaced as a whole, never mutated, so readers on other threads see either the
     * previous complete map or the new one. It starts empty until the first reload finishes.
     */
    private static volatile Map<String, Recipe> recipes = Map.of();

    /**
     * The parent class scans the noea/fusion_recipes directory of data packs and hands apply one
     * parsed JsonElement per file.
     */
    private MasterFusionRecipes() {
        super(GSON, "noea/fusion_recipes");
    }

    @SubscribeEvent
    public static void addReloadListener(AddReloadListenerEvent event) {
        event.addListener(LISTENER);
    }

    /**
     * Builds a fresh map keyed by normalized master id. A later entry for the same master
     * overwrites an earlier one in the entries map's iteration order. Any runtime failure inside
     * an entry, such as a non-object root or a non-numeric hairPreset, drops only that entry.
     */
    @Override
    protected void apply(Map<ResourceLocation, JsonElement> entries, ResourceManager resources, ProfilerFiller profiler) {
        Map<String, Recipe> loaded = new HashMap<>();
        for (Map.Entry<ResourceLocation, JsonElement> entry : entries.entrySet()) {
            try {
                JsonObject json = entry.getValue().getAsJsonObject();
                // With no "master" key, the master id defaults to the key's m_135815_() value.
                // Entries that normalize to an empty id are skipped.
                String master = V090Data.normalizeId(string(json, "master", entry.getKey().m_135815_()));
                if (master.isEmpty()) continue;
                String recipeId = entry.getKey().toString();
                String layer = resource(string(json, "layer", "noeabosses:textures/entity/fusion_marks.png"));
                String mask = resource(string(json, "mask", "noeabosses:textures/entity/fusion_marks_mask.png"));
                String move = bounded(string(json, "move", "Master Technique"), 48);
                String effect = effect(string(json, "effect", fallbackEffect(master)));
                int primary = color(json, "primaryTint", stableColor(master, 0x9E3779B9));
                int secondary = color(json, "secondaryTint", stableColor(master, 0x7F4A7C15));
                // The roster appearance, when present, only supplies defaults here. Explicit JSON
                // keys still win, unlike authoredMaster, which overrides the fallback recipe's
                // appearance fields outright.
                FusionRoster.Appearance look = masterAppearance(master);
                int hair = color(json, "hairTint", look == null ? fallbackHairTint(master) : look.hair());
                int eyes = color(json, "eyeTint", look == null ? fallbackEyeTint(master) : look.eyes());
                int skin = color(json, "skinTint", look == null ? fallbackSkinTint(master) : look.skin());
                String potaraLayer = resource(string(json, "potaraLayer", fallbackPotaraLayer(master)));
                String partnerGender = gender(string(json, "partnerGender", look == null ? fallbackGender(master) : look.gender()));
                String partnerRace = race(string(json, "partnerRace", look == null ? fallbackRace(master) : look.race()));
                // Clamped into 0..255, so 300 becomes 255 and -4 becomes 0. maxFusionForm below is
                // clamped the same way into 0..2, so 5 stores 2.
                int hairPreset = json.has("hairPreset") ? Math.max(0, Math.min(255, json.get("hairPreset").getAsInt()))
                        : (look == null ? fallbackHairPreset(master) : look.hairPreset());
                int maxFusionForm = json.has("maxFusionForm")
                        ? Math.max(0, Math.min(2, json.get("maxFusionForm").getAsInt()))
                        : fallbackMaxFusionForm(master);
                loaded.put(master, new Recipe(master, recipeId, layer, mask, potaraLayer, partnerGender, partnerRace,
                        hairPreset, maxFusionForm, move, effect, primary, secondary, hair, eyes, skin));
            } catch (RuntimeException ignored) {
            }
        }
        // Publishing an unmodifiable copy in one assignment keeps half-built maps invisible to
        // forMaster.
        recipes = Collections.unmodifiableMap(loaded);
    }

    /**
     * Loaded recipes are returned unchanged. Otherwise a recipe is built purely from the fallback
     * helpers and then passed through authoredMaster, so identical ids always yield identical
     * colors and presets.
     */
    public static Recipe forMaster(String masterId) {
        String master = V090Data.normalizeId(masterId);
        Recipe loaded = recipes.get(master);
        if (loaded != null) return loaded;
        return authoredMaster(new Recipe(
                master,
                "noeabosses:master/" + master,
                "noeabosses:textures/entity/fusion_marks.png",
                "noeabosses:textures/entity/fusion_marks_mask.png",
                fallbackPotaraLayer(master),
                fallbackGender(master),
                fallbackRace(master),
                fallbackHairPreset(master),
                fallbackMaxFusionForm(master),
                "Master Technique",
                fallbackEffect(master),
                stableColor(master, 0x9E3779B9),
                stableColor(master, 0x7F4A7C15),
                fallbackHairTint(master),
                fallbackEyeTint(master),
                fallbackSkinTint(master)
        ));
    }

    /**
     * Replaces gender, race, hair preset and the three body tints with the roster appearance when
     * one exists. Layers, move, effect, form cap and primary or secondary tints stay from the
     * given recipe.
     */
    private static Recipe authoredMaster(Recipe recipe) {
        FusionRoster.Appearance look = masterAppearance(recipe.masterId());
        if (look == null) return recipe;
        return new Recipe(recipe.masterId(), recipe.recipeId(), recipe.layer(), recipe.mask(), recipe.potaraLayer(),
                look.gender(), look.race(), look.hairPreset(), recipe.maxFusionForm(), recipe.move(), recipe.effect(),
                recipe.primaryTint(), recipe.secondaryTint(), look.hair(), look.eyes(), look.skin());
    }

    /**
     * Looks up the plain id first, then retries with a "_master" suffix, so "roshi" can fall back
     * to the roster entry "roshi_master".
     */
    private static FusionRoster.Appearance masterAppearance(String master) {
        FusionRoster.Appearance look = FusionRoster.appearance(master);
        return look == null ? FusionRoster.appearance(master + "_master") : look;
    }

    /**
     * A fighter inherits layers and effect from its family's master recipe. An empty or
     * "tournament" family makes the fighter its own family. A null fighter gets the "unknown"
     * master recipe.
     */
    public static Recipe forFighter(SparringRoster.Fighter fighter) {
        if (fighter == null) return forMaster("unknown");
        String id = V090Data.normalizeId(fighter.id());
        String family = V090Data.normalizeId(fighter.master());
        if (family.isEmpty() || "tournament".equals(family)) family = id;
        Recipe base = forMaster(family);
        // The combined "id_family" string feeds every substring rule below, so a match in either
        // part counts, as with a fighter whose family is "vegeta".
        String identity = id + "_" + family;
        FusionRoster.Appearance authored = FusionRoster.appearance(id);
        // An authored roster appearance short-circuits the rule-based tints but still takes the
        // primary and secondary tints from the family recipe. Only a "saiyan" race unlocks form
        // cap 2.
        if (authored != null) {
            return new Recipe(id, "noeabosses:expert/fighter/" + id, base.layer(), base.mask(), base.potaraLayer(),
                    authored.gender(), authored.race(), authored.hairPreset(),
                    "saiyan".equals(authored.race()) ? 2 : 0, fighter.name() + " Technique", base.effect(),
                    base.primaryTint(), base.secondaryTint(), authored.hair(), authored.eyes(), authored.skin());
        }
        // Race comes from the identity policy on the bare id, not from fighterRace, so the
        // race-keyed tint helpers below use that value.
        String race = FusionContributorIdentityPolicy.raceForIdentity(id);
        int hair = fighterHairTint(identity, race, base.hairTint());
        int maxForm = "saiyan".equals(race) ? 2 : 0;
        int hairPreset = fighterHairPreset(id, family, race, base.hairPreset());
        return new Recipe(id, "noeabosses:expert/fighter/" + id, base.layer(), base.mask(), base.potaraLayer(),
                containsAny(identity, "caulifla", "kale", "kefla") ? "female" : base.partnerGender(), race,
                hairPreset, maxForm, fighter.name() + " Technique", base.effect(),
                fighterPrimaryTint(identity, race, base.primaryTint()),
                fighterSecondaryTint(identity, race, base.secondaryTint()), hair,
                fighterEyeTint(identity, race, base.eyeTint()), fighterSkinTint(identity, race, base.skinTint()));
    }

    /**
     * True only when the resolved potara layer is a PNG under the fusion/potara texture folder.
     * With no JSON override, that happens only for the masters listed in fallbackPotaraLayer.
     */
    public static boolean hasAuthoredPotaraAppearance(SparringRoster.Fighter fighter) {
        if (fighter == null) return false;
        String layer = forFighter(fighter).potaraLayer();
        return layer != null && layer.startsWith("noeabosses:textures/entity/fusion/potara/") && layer.endsWith(".png");
    }

    /**
     * Only saiyan and human fighters get a non-zero preset. Checks run in order and the first
     * match wins, so "trunks_vegeta" returns 2 before the trunks rule. A fallback of 0 is raised
     * to 1.
     */
    private static int fighterHairPreset(String id, String family, String race, int fallback) {
        if (!"saiyan".equals(race) && !"human".equals(race)) return 0;
        String identity = id + "_" + family;
        if (containsAny(identity, "goku", "kakarot", "vegito", "gogeta")) return 1;
        if (containsAny(identity, "vegeta", "cabba")) return 2;
        if (containsAny(identity, "trunks")) return 3;
        if (containsAny(identity, "gohan", "goten")) return 4;
        if (containsAny(identity, "yamcha", "raditz", "bardock")) return 5;
        if (containsAny(identity, "broly")) return 6;
        if (containsAny(identity, "caulifla")) return 7;
        if (containsAny(identity, "kale", "kefla")) return 8;
        return Math.max(1, fallback);
    }

    /**
     * A null entity type falls back to "minecraft:pig". Each mob gets a fixed male "mob" recipe
     * with form cap 0, and primary, secondary and skin tints are derived from one base color.
     */
    public static Recipe forMob(ResourceLocation entityType) {
        String id = entityType == null ? "minecraft:pig" : entityType.toString();
        String stable = V090Data.normalizeId(id);
        int base = mobBaseColor(stable);
        return new Recipe(
                stable,
                "noeabosses:expert/mob/" + stable.replace(':', '/'),
                "noeabosses:textures/entity/fusion_marks.png",
                "noeabosses:textures/entity/fusion_marks_mask.png",
                "noeabosses:textures/entity/fusion_marks.png",
                "male",
                "mob",
                0,
                0,
                "Mob Fusion Instinct",
                fallbackEffect(stable),
                base,
                blendDark(base),
                stableColor(stable, 0x22334455),
                stableColor(stable, 0x66554433),
                base
        );
    }

    /**
     * Normalizes again itself, so callers may pass raw ids. Unlisted mobs get a hashed color whose
     * channels each fall in 64..191.
     */
    static int mobBaseColor(String id) {
        return switch (V090Data.normalizeId(id)) {
            case "minecraft:zombie" -> 0x557A52;
            case "minecraft:skeleton" -> 0xC9C9C2;
            case "minecraft:creeper" -> 0x4DAA43;
            case "minecraft:blaze" -> 0xF2A21A;
            case "minecraft:pig" -> 0xD98F91;
            case "minecraft:cow" -> 0x604331;
            case "minecraft:sheep" -> 0xE7E7E7;
            case "minecraft:panda" -> 0xE5E5E5;
            case "minecraft:enderman" -> 0x17131C;
            case "minecraft:endermite" -> 0x6B4293;
            case "minecraft:bat" -> 0x49372D;
            case "minecraft:axolotl" -> 0xE99AB6;
            case "minecraft:cat" -> 0xD99C54;
            case "minecraft:ender_dragon" -> 0x21162C;
            case "minecraft:tadpole" -> 0x66543D;
            case "minecraft:salmon" -> 0xB9574A;
            case "minecraft:cod" -> 0xB99062;
            default -> stableColor(V090Data.normalizeId(id), 0x184A73D1);
        };
    }

    /**
     * Scales each channel by 0.58 and rounds. For 0x557A52, 85→49, 122→71 and 82→48, giving
     * 0x314730.
     */
    private static int blendDark(int color) {
        int r = Math.max(0, Math.round(((color >>> 16) & 255) * 0.58F));
        int g = Math.max(0, Math.round(((color >>> 8) & 255) * 0.58F));
        int b = Math.max(0, Math.round((color & 255) * 0.58F));
        return (r << 16) | (g << 8) | b;
    }

    /**
     * Hyphens become underscores so that "grand-priest" style ids hit the "grand_priest" needle.
     * The groups are tested in order by substring, so an id matching two groups takes the earlier
     * race. Anything unmatched is "human".
     */
    static String fighterRace(String value) {
        String id = V090Data.normalizeId(value).replace('-', '_');
        if (containsAny(id, "goku", "vegeta", "gohan", "trunks", "bardock", "raditz", "nappa", "cabba",
                "caulifla", "kale", "broly", "gogeta", "vegito", "kefla", "turles")) return "saiyan";
        if (containsAny(id, "piccolo", "namek", "dende", "guru", "slug")) return "namekian";
        if (containsAny(id, "frieza", "freeza", "cooler", "frost")) return "frostdemon";
        if (containsAny(id, "cell", "bioandroid")) return "bioandroid";
        if (containsAny(id, "buu", "majin")) return "majin";
        if (containsAny(id, "zamasu", "kai", "shinjin", "babidi", "demigra")) return "demon";
        if (containsAny(id, "beerus", "champa", "belmod")) return "destroyer";
        if (containsAny(id, "whis", "vados", "grand_priest", "angel")) return "angel";
        if (containsAny(id, "karin", "korin", "bergamo", "animal")) return "animal";
        return "human";
    }

    private static boolean containsAny(String value, String... needles) {
        for (String needle : needles) if (value.contains(needle)) return true;
        return false;
    }

    /**
     * The order matters because needles overlap. "blueevolved" and "ssbe" must be tested before
     * "blue" and "ssb", which they contain, or they would get the plain blue tint.
     */
    private static int formHairTint(String id, int fallback) {
        if (containsAny(id, "rose", "ros\u00c3\u0192\u00c2\u00a9")) return 0xE95B9F;
        if (containsAny(id, "blueevolved", "blue_evolved", "ssbe")) return 0x3DC8FF;
        if (containsAny(id, "blue", "ssb")) return 0x36E1FF;
        if (containsAny(id, "god", "ssg")) return 0xD41945;
        if (containsAny(id, "ssj", "super_saiyan", "lssj")) return 0xF8D34A;
        return fallback;
    }

    static int fighterHairTint(String identity, int fallback) {
        return fighterHairTint(identity, fighterRace(identity), fallback);
    }

    /**
     * A fallback of -1 serves as a "no form matched" sentinel. Every real tint is a non-negative
     * 24-bit value, so any result of 0 or more means a form color was found.
     */
    private static int fighterHairTint(String identity, String race, int fallback) {
        int transformed = formHairTint(identity, -1);
        if (transformed >= 0) return transformed;
        String id = V090Data.normalizeId(identity);
        if (containsAny(id, "trunks")) return 0x8C78C6;
        if (containsAny(id, "bulma")) return 0x42BEEA;
        if (containsAny(id, "android17", "android_17", "a17")) return 0x171717;
        return switch (V090Data.normalizeId(race)) {
            case "saiyan" -> 0x171717;
            case "frostdemon" -> 0xE8E7F2;
            case "bioandroid" -> 0x244A2B;
            case "majin" -> 0xE88FAE;
            // Masking drops any alpha byte, so every tint leaving these helpers is plain 0xRRGGBB.
            default -> fallback & 0x00FFFFFF;
        };
    }

    /**
     * Package-level overloads like this one derive the race from fighterRace. The private versions
     * take the race that forFighter got from the identity policy.
     */
    static int fighterPrimaryTint(String identity, int fallback) {
        return fighterPrimaryTint(identity, fighterRace(identity), fallback);
    }

    private static int fighterPrimaryTint(String identity, String race, int fallback) {
        String id = V090Data.normalizeId(identity);
        if (containsAny(id, "trunks")) return 0x445D9A;
        if (containsAny(id, "android17", "android_17", "a17")) return 0x315D43;
        return switch (V090Data.normalizeId(race)) {
            // Within frost demons, "cooler" is tested before "frieza"/"freeza". Other frost demons
            // keep the masked fallback.
            case "frostdemon" -> containsAny(id, "cooler") ? 0x5965A8 : (containsAny(id, "frieza", "freeza") ? 0xEEEAF5 : fallback & 0x00FFFFFF);
            case "bioandroid" -> 0x4C8A35;
            case "majin" -> 0xE88FAE;
            default -> fallback & 0x00FFFFFF;
        };
    }

    static int fighterSecondaryTint(String identity, int fallback) {
        return fighterSecondaryTint(identity, fighterRace(identity), fallback);
    }

    private static int fighterSecondaryTint(String identity, String race, int fallback) {
        String id = V090Data.normalizeId(identity);
        if (containsAny(id, "trunks")) return 0x8C78C6;
        if (containsAny(id, "android17", "android_17", "a17")) return 0x171717;
        return switch (V090Data.normalizeId(race)) {
            case "frostdemon" -> 0x744AA8;
            case "bioandroid" -> 0x1D2430;
            case "majin" -> 0x5F396D;
            default -> fallback & 0x00FFFFFF;
        };
    }

    static int fighterEyeTint(String identity, int fallback) {
        return fighterEyeTint(identity, fighterRace(identity), fallback);
    }

    private static int fighterEyeTint(String identity, String race, int fallback) {
        String id = V090Data.normalizeId(identity);
        // These id rules run before the race switch, so they win over any race-based eye color.
        if (containsAny(id, "trunks", "android17", "android_17", "a17")) return 0x4A78A9;
        return switch (V090Data.normalizeId(race)) {
            case "frostdemon" -> containsAny(id, "frieza", "freeza", "cooler") ? 0xCC3344 : fallback & 0x00FFFFFF;
            case "bioandroid" -> 0xE6B83F;
            case "majin" -> 0xB73545;
            default -> fallback & 0x00FFFFFF;
        };
    }

    static int fighterSkinTint(String identity, int fallback) {
        return fighterSkinTint(identity, fighterRace(identity), fallback);
    }

    private static int fighterSkinTint(String identity, String race, int fallback) {
        return switch (V090Data.normalizeId(race)) {
            case "namekian" -> 0x5FAE3A;
            case "frostdemon" -> 0xE7E4F4;
            case "bioandroid" -> 0x4EA64E;
            case "majin" -> 0xD86AAE;
            case "destroyer" -> 0x8B68B5;
            case "angel" -> 0xA9DDE8;
            // Among demon-race ids, only ones containing "zamasu" get the green skin. The rest
            // keep the masked fallback.
            case "demon" -> V090Data.normalizeId(identity).contains("zamasu") ? 0x79B67B : fallback & 0x00FFFFFF;
            default -> fallback & 0x00FFFFFF;
        };
    }

    /**
     * Missing keys and non-primitive values such as objects, arrays or JSON null return the
     * fallback. A numeric primitive is returned as its string form.
     */
    private static String string(JsonObject json, String key, String fallback) {
        return json.has(key) && json.get(key).isJsonPrimitive() ? json.get(key).getAsString() : fallback;
    }

    /**
     * Accepts hex with or without '#': "#FF8800" gives 0xFF8800. Text that does not parse, or
     * overflows an int such as "FFFF8800", yields the fallback. A non-primitive value throws
     * before the try, and apply then drops the whole entry.
     */
    private static int color(JsonObject json, String key, int fallback) {
        if (!json.has(key)) return fallback;
        String value = json.get(key).getAsString().replace("#", "");
        try { return Integer.parseInt(value, 16) & 0x00FFFFFF; } catch (RuntimeException ignored) { return fallback; }
    }

    /**
     * Normalizes a resource location string. Anything ResourceLocation.parse rejects becomes the
     * default fusion-marks texture.
     */
    private static String resource(String value) {
        try { return ResourceLocation.parse(value).toString(); } catch (RuntimeException ignored) { return "noeabosses:textures/entity/fusion_marks.png"; }
    }

    /**
     * Strips control characters, trims, then cuts to the limit, so a 60-character move name keeps
     * its first 48 characters. Null becomes "".
     */
    private static String bounded(String value, int limit) {
        String clean = value == null ? "" : value.replaceAll("[\\p{Cntrl}]", "").trim();
        return clean.length() > limit ? clean.substring(0, limit) : clean;
    }

    /**
     * Trimmed and case-insensitive, so " Binding " gives "binding". Unknown names and null
     * collapse to "impact".
     */
    private static String effect(String value) {
        String clean = value == null ? "impact" : value.trim().toLowerCase(Locale.ROOT);
        return switch (clean) {
            case "impact", "binding", "recovery", "drain" -> clean;
            default -> "impact";
        };
    }

    /**
     * floorMod keeps the index in 0..3 even for negative hash codes. For example, a hash of -5
     * selects index 3, "drain".
     */
    private static String fallbackEffect(String master) {
        String[] effects = {"impact", "binding", "recovery", "drain"};
        return effects[Math.floorMod(master.hashCode(), effects.length)];
    }

    /**
     * Only the listed masters get a dedicated potara texture, and both trunks ids share one. All
     * other masters reuse the plain fusion-marks texture, which hasAuthoredPotaraAppearance treats
     * as not authored.
     */
    private static String fallbackPotaraLayer(String master) {
        String result = switch (master) {
            case "goku", "vegeta", "piccolo", "krillin", "yamcha", "gohan" -> master;
            case "trunks", "future_trunks" -> "trunks";
            default -> "";
        };
        return result.isEmpty() ? "noeabosses:textures/entity/fusion_marks.png"
                : "noeabosses:textures/entity/fusion/potara/" + result + ".png";
    }

    /**
     * Substring checks catch variants such as "bulma_young". "a18" must match exactly.
     */
    private static String fallbackGender(String master) {
        return master.contains("bulma") || master.contains("videl") || master.contains("uranai")
                || master.contains("android18") || master.equals("a18") ? "female" : "male";
    }

    private static String fallbackRace(String master) {
        return switch (master) {
            case "goku", "vegeta", "gohan", "trunks", "future_trunks" -> "saiyan";
            case "piccolo" -> "namekian";
            case "frieza" -> "frostdemon";
            case "cell" -> "bioandroid";
            case "oldkai", "babidi" -> "demon";
            case "beerus" -> "destroyer";
            case "whis" -> "angel";
            case "karin" -> "animal";
            default -> "human";
        };
    }

    /**
     * Any non-empty normalized race string is accepted as is. An empty one becomes "human".
     */
    private static String race(String value) {
        String normalized = V090Data.normalizeId(value);
        return normalized.isEmpty() ? "human" : normalized;
    }

    private static int fallbackHairPreset(String master) {
        return switch (master) {
            case "goku" -> 1;
            case "vegeta" -> 2;
            case "trunks", "future_trunks" -> 3;
            case "gohan" -> 4;
            case "yamcha" -> 5;
            case "krillin", "piccolo" -> 0;
            // Unlisted masters get a hashed preset in 1..8. The explicit 0 entries stay
            // presetless.
            default -> 1 + Math.floorMod(master.hashCode(), 8);
        };
    }

    private static int fallbackMaxFusionForm(String master) {
        return switch (master) {
            case "goku", "vegeta", "gohan", "trunks", "future_trunks" -> 2;
            default -> 0;
        };
    }

    private static int fallbackHairTint(String master) {
        return switch (master) {
            case "trunks", "future_trunks", "uranai" -> 0x8C78C6;
            case "bulma" -> 0x42BEEA;
            case "whis", "grand_priest", "karin", "roshi", "oldkai" -> 0xE5E5E5;
            default -> 0x171717;
        };
    }

    private static int fallbackEyeTint(String master) {
        return switch (master) {
            case "frieza" -> 0xCC3344;
            case "whis", "grand_priest" -> 0x7353C6;
            default -> 0x202020;
        };
    }

    private static int fallbackSkinTint(String master) {
        // Reuses the fighter skin rules with the master id as the identity, so "piccolo" resolves
        // to namekian green. Unmatched ids get the 0xE8BE9C fallback.
        return fighterSkinTint(master, 0xE8BE9C);
    }

    /**
     * Any value other than "female", ignoring case and including null, is treated as "male".
     */
    private static String gender(String value) { return "female".equalsIgnoreCase(value) ? "female" : "male"; }

    /**
     * A salted 31-multiplier string hash. Each channel takes 7 bits plus 64, so it lies in
     * 64..191. Different salts give the same id different but repeatable colors.
     */
    private static int stableColor(String value, int salt) {
        int hash = salt;
        for (int i = 0; i < value.length(); i++) hash = 31 * hash + value.charAt(i);
        int r = 64 + (hash & 127), g = 64 + ((hash >>> 8) & 127), b = 64 + ((hash >>> 16) & 127);
        return (r << 16) | (g << 8) | b;
    }

    /**
     * Immutable fusion description. All tints are 24-bit RGB with no alpha. The JSON path keeps
     * hairPreset within 0..255 and maxFusionForm within 0..2, and the fighter and mob paths only
     * produce 0 or 2 for the form cap.
     */
    public record Recipe(
            String masterId,
            String recipeId,
            String layer,
            String mask,
            String potaraLayer,
            String partnerGender,
            String partnerRace,
            int hairPreset,
            int maxFusionForm,
            String move,
            String effect,
            int primaryTint,
            int secondaryTint,
            int hairTint,
            int eyeTint,
            int skinTint) {}
}
