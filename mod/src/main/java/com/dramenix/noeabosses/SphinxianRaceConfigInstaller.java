/*
 * Writes the default Sphinxian race config files (character, stats and forms JSON) under the
 * config directory's dragonminez/races/sphinxian folder when they are absent, then migrates older
 * generated defaults in the character and forms files in place. installMissing does this once per
 * process, and only resetManagedFiles re-arms it after deleting the files. Each file is written
 * first and then upgraded, so the upgrade step always reads a file that exists. The upgrade
 * methods only change values that exactly match specific old generated defaults, which leaves
 * player edits alone, and they rewrite a file only when something changed. The builder methods
 * assemble fresh Gson trees that are saved pretty-printed with a trailing line separator.
 */
package com.dramenix.noeabosses;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraftforge.fml.loading.FMLPaths;

import org.slf4j.Logger;

public final class SphinxianRaceConfigInstaller {
    public static final String RACE = "sphinxian";
    public static final String FORMS = "sphinxianforms";
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Guard for installMissing, read and written only inside methods synchronized on this class.
     */
    private static boolean attempted;

    public static synchronized void installMissing() {
        if (attempted) return;
        // The flag is set before any file work, so a failed install is not retried on later calls
        // until resetManagedFiles clears it.
        attempted = true;
        Path race = FMLPaths.CONFIGDIR.get().resolve("dragonminez").resolve("races").resolve(RACE);
        try {
            Path characterFile = race.resolve("character.json");
            writeIfMissing(characterFile, character());
            // Upgrading after writing is safe for fresh files: the generated character values
            // already match every migration target, so no rule fires and the file is not
            // rewritten.
            upgradeGeneratedCharacterConfig(characterFile);
            writeIfMissing(race.resolve("stats.json"), stats());
            Path formsFile = race.resolve("forms").resolve(FORMS + ".json");
            writeIfMissing(formsFile, forms());
            upgradeGeneratedFormsConfig(formsFile);
        } catch (IOException | RuntimeException exception) {
            LOGGER.error("Dragon Block Noea could not install the Sphinxian race; character creation will fail safely.", exception);
        }
    }

    /**
     * Returns how many of the three managed files were deleted, from 0 to 3. Reinstall errors are
     * logged inside installMissing rather than thrown, so only a failed delete reaches the caller
     * as an IOException.
     */
    static synchronized int resetManagedFiles() throws IOException {
        Path race = FMLPaths.CONFIGDIR.get().resolve("dragonminez").resolve("races").resolve(RACE);
        int removed = 0;
        for (Path file : List.of(race.resolve("character.json"), race.resolve("stats.json"), race.resolve("forms").resolve(FORMS + ".json"))) {
            if (Files.deleteIfExists(file)) removed++;
        }
        // Must be cleared before the call below, or installMissing would return at once. The
        // nested call re-enters the same class monitor, which Java allows.
        attempted = false;
        installMissing();
        return removed;
    }

    private static void writeIfMissing(Path file, JsonObject json) throws IOException {
        // An existing file is never overwritten, even if it is empty or invalid. Such a file is
        // left to the upgrade step, which may fail on it and be logged.
        if (Files.exists(file)) return;
        // Creates missing parents, including the forms subfolder for the forms file.
        Files.createDirectories(file.getParent());
        Files.writeString(file, GSON.toJson(json) + System.lineSeparator(), StandardCharsets.UTF_8);
        LOGGER.info("Installed missing Dragon Block Noea Sphinxian race file {}", file);
    }

    private static void upgradeGeneratedCharacterConfig(Path file) throws IOException {
        JsonObject root = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
        if (!upgradeGeneratedCharacterJson(root)) return;
        Files.writeString(file, GSON.toJson(root) + System.lineSeparator(), StandardCharsets.UTF_8);
        LOGGER.info("Migrated Dragon Block Noea's generated Sphinxian appearance defaults in {}", file);
    }

    /**
     * Returns true when at least one field was changed. It does nothing when raceName is missing
     * or not sphinxian, or when customModel names a different model. A blank or absent customModel
     * is still treated as a generated file.
     */
    static boolean upgradeGeneratedCharacterJson(JsonObject root) {
        if (!root.has("raceName") || !RACE.equalsIgnoreCase(root.get("raceName").getAsString())) return false;
        String model = stringValue(root, "customModel");
        if (!model.isBlank() && !RACE.equalsIgnoreCase(model)) return false;
        boolean changed = false;
        // Using |= always evaluates the right side, so every rule runs even after an earlier one
        // changed something. For example, defaultEyesType 4 with defaultAuraColor "#9b5cff"
        // becomes 7 and "#E030FF", and the method returns true.
        changed |= replaceInt(root, "defaultBodyType", 1, 0);
        changed |= replaceInt(root, "defaultHairType", 0, 5);
        changed |= replaceInt(root, "defaultEyesType", 0, 7);
        // Two earlier eye defaults, 0 and 4, both map to 7. After the line above sets 7, this rule
        // no longer matches.
        changed |= replaceInt(root, "defaultEyesType", 4, 7);
        changed |= replaceInt(root, "defaultMouthType", 0, 8);
        changed |= replaceString(root, "defaultEye1Color", "#EACB43", "#43E681");
        changed |= replaceString(root, "defaultEye2Color", "#151020", "#43E681");
        changed |= replaceString(root, "defaultAuraColor", "#9B5CFF", "#E030FF");
        return changed;
    }

    private static void upgradeGeneratedFormsConfig(Path file) throws IOException {
        JsonObject root = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
        if (!upgradeGeneratedFormsJson(root)) return;
        Files.writeString(file, GSON.toJson(root) + System.lineSeparator(), StandardCharsets.UTF_8);
        LOGGER.info("Migrated Dragon Block Noea's generated Sphinxian forms to preserve selected eye colours in {}", file);
    }

    /**
     * Requires groupName to equal the forms group name, ignoring case, and forms to be a JSON
     * object; otherwise nothing is touched.
     */
    static boolean upgradeGeneratedFormsJson(JsonObject root) {
        if (!root.has("groupName")
                || !FORMS.equalsIgnoreCase(root.get("groupName").getAsString())
                || !root.has("forms")
                || !root.get("forms").isJsonObject()) {
            return false;
        }
        JsonObject formMap = root.getAsJsonObject("forms");
        boolean changed = false;
        changed |= clearGeneratedEyes(formMap, "huntinginstinct", "#F3D850", "#151020");
        changed |= clearGeneratedEyes(formMap, "apex", "#F3D850", "#151020");
        changed |= clearGeneratedEyes(formMap, "primordial", "#FFFFFF", "#FFFFFF");
        return changed;
    }

    /**
     * Clears a form's eye colours only when both stored colours match the given generated pair,
     * ignoring case. An apex form with eye1Color "#F3D850" and eye2Color "#000000" is left as it
     * is. A missing or non-object form returns false.
     */
    private static boolean clearGeneratedEyes(JsonObject forms, String id, String first, String second) {
        if (!forms.has(id) || !forms.get(id).isJsonObject()) return false;
        JsonObject form = forms.getAsJsonObject(id);
        if (!first.equalsIgnoreCase(stringValue(form, "eye1Color")) || !second.equalsIgnoreCase(stringValue(form, "eye2Color"))) {
            return false;
        }
        form.addProperty("eye1Color", "");
        form.addProperty("eye2Color", "");
        return true;
    }

    /**
     * Builds a new tree on each call, so callers may change it freely.
     */
    static JsonObject character() {
        JsonObject root = new JsonObject();
        root.addProperty("configVersion", "2.1.3");
        root.addProperty("raceName", RACE);
        root.addProperty("hasGender", true);
        root.addProperty("useVanillaSkin", false);
        root.addProperty("customModel", RACE);
        root.addProperty("isLayered", true);
        root.add("headBones", array("hair"));
        root.addProperty("racialSkill", RACE);
        root.addProperty("hasSaiyanTail", false);
        root.addProperty("auraType", "god");
        root.add("defaultModelScaling", numbers(0.9375, 0.9375, 0.9375));
        root.addProperty("defaultBodyType", 0);
        root.addProperty("defaultHairType", 5);
        root.addProperty("defaultEyesType", 7);
        root.addProperty("defaultNoseType", 0);
        root.addProperty("defaultMouthType", 8);
        root.addProperty("defaultTattooType", 0);
        root.addProperty("defaultBodyColor", "#8154B8");
        root.addProperty("defaultBodyColor2", "#633596");
        root.addProperty("defaultBodyColor3", "#B78CE4");
        root.addProperty("defaultHairColor", "#17131D");
        root.addProperty("defaultEye1Color", "#43E681");
        root.addProperty("defaultEye2Color", "#43E681");
        root.addProperty("defaultAuraColor", "#E030FF");
        JsonObject costs = new JsonObject();
        JsonObject forms = new JsonObject();
        forms.addProperty("buyFromMaster", false);
        forms.add("prices", integers(175000, 525000, 1350000));
        costs.add(FORMS, forms);
        // deepCopy makes the superforms entry a separate object from the sphinxianforms entry
        // rather than the same instance under two keys.
        costs.add("superforms", forms.deepCopy());
        JsonObject created = new JsonObject();
        created.addProperty("buyFromMaster", true);
        created.add("prices", integers(-1));
        costs.add("createdforms", created);
        root.add("formSkillsCosts", costs);
        return root;
    }

    /**
     * Seven classes, each built from six base stats followed by seven scaling factors. Warrior,
     * for instance, gets STR 10, RES 5 and VIT 5 with STR_scaling 1.4 and ENE_scaling 1.45.
     */
    static JsonObject stats() {
        JsonObject root = new JsonObject();
        root.addProperty("configVersion", "2.1.3");
        JsonObject classes = new JsonObject();
        classes.add("warrior", classStats(10,0,5,5,0,0,1.4,1.0,1.45,0.25,1.85,0.75,1.45));
        classes.add("martialartist", classStats(0,10,0,10,0,0,0.9,1.7,1.35,0.19,2.05,0.7,1.5));
        classes.add("spiritualist", classStats(0,0,0,0,10,10,0.45,0.65,0.85,0.17,1.35,1.9,3.25));
        classes.add("tank", classStats(0,0,10,10,0,0,0.75,0.75,1.65,0.35,2.35,0.6,0.95));
        classes.add("cleric", classStats(0,0,5,0,0,15,0.6,0.6,2.3,0.18,1.2,1.0,2.8));
        classes.add("berserker", classStats(10,0,0,10,0,0,1.6,0.85,1.15,0.19,2.75,0.5,1.25));
        classes.add("paladin", classStats(0,5,10,5,0,0,0.9,1.15,1.3,0.31,1.9,0.75,1.25));
        root.add("classes", classes);
        return root;
    }

    /**
     * Arguments map by position: the six ints fill baseStats, and the seven doubles fill
     * statScaling, which also has STM and DEF entries with no base stat. The regeneration, TP and
     * disabled passive values are the same for every class.
     */
    private static JsonObject classStats(int str, int skp, int res, int vit, int pwr, int ene, double strScale, double skpScale, double stmScale, double defScale, double vitScale, double pwrScale, double eneScale) {
        JsonObject value = new JsonObject();
        JsonObject base = new JsonObject();
        base.addProperty("STR", str); base.addProperty("SKP", skp); base.addProperty("RES", res);
        base.addProperty("VIT", vit); base.addProperty("PWR", pwr); base.addProperty("ENE", ene);
        value.add("baseStats", base);
        JsonObject scaling = new JsonObject();
        scaling.addProperty("STR_scaling", strScale); scaling.addProperty("SKP_scaling", skpScale);
        scaling.addProperty("STM_scaling", stmScale); scaling.addProperty("DEF_scaling", defScale);
        scaling.addProperty("VIT_scaling", vitScale); scaling.addProperty("PWR_scaling", pwrScale);
        scaling.addProperty("ENE_scaling", eneScale);
        value.add("statScaling", scaling);
        value.addProperty("baseHp5", 1.0); value.addProperty("hp5VitScaling", 0.035);
        value.addProperty("baseEp5", 6.0); value.addProperty("ep5EneScaling", 0.12);
        value.addProperty("baseSp5", 10.0); value.addProperty("sp5StmScaling", 0.10);
        value.addProperty("tpCostMultiplier", 1.0); value.addProperty("tpGainMultiplier", 1.0);
        JsonObject passive = new JsonObject(); passive.addProperty("enabled", false); passive.add("values", new JsonObject());
        value.add("passive", passive);
        return value;
    }

    /**
     * The three forms form a chain through formRequisite, with skill levels 1 to 3:
     * huntinginstinct has none, apex needs sphinxianforms.huntinginstinct, and primordial needs
     * sphinxianforms.apex.
     */
    static JsonObject forms() {
        JsonObject root = new JsonObject();
        root.addProperty("configVersion", "2.1.3");
        root.addProperty("groupName", FORMS);
        root.addProperty("formType", "superforms");
        JsonObject forms = new JsonObject();
        forms.add("huntinginstinct", form("huntinginstinct", 1, 1.32, 0.060, "", 1.00, "#9566CC", "#7644AC"));
        forms.add("apex", form("apex", 2, 1.72, 0.130, FORMS + ".huntinginstinct", 1.05, "#6F3FA8", "#B382E0"));
        forms.add("primordial", form("primordial", 3, 2.20, 0.210, FORMS + ".apex", 1.13, "#4B246F", "#E5C7FF"));
        root.add("forms", forms);
        return root;
    }

    /**
     * Several values are derived from skill. For apex, with skill 2, this gives tintIntensity
     * 0.16, speedMultiplier about 1.09, attackSpeed about 1.07, lightning on, unlockOnMastery 25
     * and allowFreeTransformOnMastery 50.
     */
    private static JsonObject form(String name, int skill, double multiplier, double drain, String requisite, double scale, String body, String accent) {
        JsonObject form = new JsonObject();
        form.addProperty("name", name);
        form.addProperty("unlockOnSkillLevel", skill);
        form.addProperty("formCombo", "");
        form.addProperty("customModel", "");
        form.addProperty("keepBaseFormHeadBones", true);
        // Only the level-2 form gets the transf.ssg2 animation; levels 1 and 3 use transf.generic.
        form.addProperty("transformationAnimation", skill == 2 ? "transf.ssg2" : "transf.generic");
        form.addProperty("bodyColor1", body);
        form.addProperty("bodyColor2", accent);
        form.addProperty("bodyColor3", "#CBA5EE");
        form.addProperty("extraFormLayer", "");
        form.addProperty("extraFormColor", "#FFFFFF");
        form.addProperty("hairType", "base");
        form.addProperty("forcedHairCode", "");
        form.addProperty("hairColor", "#17131D");
        // Empty form eye colours keep the eye colours the player selected.
        form.addProperty("eye1Color", "");
        form.addProperty("eye2Color", "");
        form.addProperty("auraType", "kakarot");
        form.addProperty("auraLayer", 0);
        // The accent colour is reused for the aura, the tint and the outline's primary colour.
        form.addProperty("auraColor", accent);
        form.addProperty("extraAuraLayer", -1);
        form.addProperty("extraAuraColor", "#FFFFFF");
        form.addProperty("extraAuraType", "kakarot");
        // Lightning is enabled from level 2 upward, so it is off for huntinginstinct only.
        form.addProperty("hasLightnings", skill >= 2);
        form.addProperty("lightningColor", "#D8B6FF");
        form.addProperty("tintColor", accent);
        form.addProperty("tintIntensity", skill * 0.08);
        // One scale value is applied to all three axes, for example 1.05 for apex.
        form.add("modelScaling", numbers(scale, scale, scale));
        // The same multiplier goes to STR, SKP, DEF and PWR, while STM, VIT and ENE stay at 1.0.
        form.addProperty("strMultiplier", multiplier);
        form.addProperty("skpMultiplier", multiplier);
        form.addProperty("stmMultiplier", 1.0);
        form.addProperty("defMultiplier", multiplier);
        form.addProperty("vitMultiplier", 1.0);
        form.addProperty("pwrMultiplier", multiplier);
        form.addProperty("eneMultiplier", 1.0);
        form.addProperty("speedMultiplier", 1.0 + skill * 0.045);
        form.addProperty("staminaDrainMultiplier", 1.0);
        form.addProperty("energyDrain", drain);
        form.addProperty("staminaDrain", 0.0);
        form.addProperty("healthDrain", 0.0);
        form.addProperty("attackSpeed", 1.0 + skill * 0.035);
        form.addProperty("maxMastery", 100.0);
        form.addProperty("masteryPerHitDealt", 0.04);
        form.addProperty("masteryPerHitReceived", 0.04);
        form.addProperty("passiveMasteryEveryFiveSeconds", 0.006);
        form.addProperty("maxCostMultiplier", 0.75);
        form.addProperty("maxStatsMultiplier", 1.50);
        form.addProperty("formRequisite", requisite);
        form.addProperty("formRequisiteType", "all");
        // The first form has no mastery gate; the later forms need 25 mastery to unlock and 50 for
        // free transformation.
        form.addProperty("unlockOnMastery", skill == 1 ? 0.0 : 25.0);
        form.addProperty("stackOnMastery", 25.0);
        form.addProperty("instantTransformOnMastery", 40.0);
        form.addProperty("allowFreeTransformOnMastery", skill == 1 ? 0.0 : 50.0);
        form.addProperty("formStackable", true);
        form.addProperty("stackDrainMultiplier", 2.0);
        form.add("incompatibleWith", new JsonArray());
        form.add("shareMasteryWith", new JsonArray());
        form.addProperty("shareMasteryMultiplier", 1.0);
        JsonObject outline = new JsonObject();
        outline.addProperty("enabled", false); outline.addProperty("primaryColor", accent);
        outline.addProperty("secondaryColor", "#FFFFFF"); outline.addProperty("outlineThickness", 1.0);
        form.add("outlineShader", outline);
        form.add("triggerItemCosts", new JsonArray());
        form.add("durationItemCosts", new JsonArray());
        form.add("mobEffects", new JsonArray());
        return form;
    }

    /**
     * These helpers copy their varargs into a JsonArray in order, and an empty call gives an empty
     * array.
     */
    private static JsonArray array(String... values) { JsonArray array = new JsonArray(); for (String value : values) array.add(value); return array; }
    private static JsonArray numbers(double... values) { JsonArray array = new JsonArray(); for (double value : values) array.add(value); return array; }
    private static JsonArray integers(int... values) { JsonArray array = new JsonArray(); for (int value : values) array.add(value); return array; }

    private static boolean replaceInt(JsonObject root, String key, int oldValue, int newValue) {
        // A missing or non-primitive value is left alone. A primitive string that is not an
        // integer makes getAsInt throw NumberFormatException, which installMissing catches and
        // logs.
        if (!root.has(key) || !root.get(key).isJsonPrimitive() || root.get(key).getAsInt() != oldValue) return false;
        root.addProperty(key, newValue);
        return true;
    }

    private static boolean replaceString(JsonObject root, String key, String oldValue, String newValue) {
        // A missing or null key reads as "", which never equals the non-empty old values, so no
        // key is added. A match writes the new value in its fixed casing.
        if (!oldValue.equalsIgnoreCase(stringValue(root, key))) return false;
        root.addProperty(key, newValue);
        return true;
    }

    private static String stringValue(JsonObject root, String key) {
        // Missing keys and JSON null both give "". An object or array value is not handled here,
        // and getAsString on it throws.
        return root.has(key) && !root.get(key).isJsonNull() ? root.get(key).getAsString() : "";
    }

    /**
     * A private constructor, so the class cannot be instantiated; all its members are static.
     */
    private SphinxianRaceConfigInstaller() { }
}
