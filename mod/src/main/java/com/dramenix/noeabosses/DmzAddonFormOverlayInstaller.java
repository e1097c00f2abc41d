/*
 * Brings bundled form, character and skill presets into the dragonminez config directory and keeps
 * them current without overwriting edits. installMissing calls installInto, which merges
 * skills.json first, writes the Glind groups, and writes only the required form files that are
 * absent. Where the native factory also produces a file, the bundled forms are merged into the
 * native defaults. A fixed sequence of migrations then runs: each rereads its file and changes it
 * only when values still match an exact earlier preset. Before its first change each migration
 * copies the file once to a suffixed backup, and it writes through a temporary file; some also
 * leave a stamp so they review a file only once.
 */
package com.dramenix.noeabosses;

import com.dragonminez.common.config.DefaultFormsFactory;
import com.dragonminez.common.config.FormConfig;
import com.dragonminez.common.config.SkillsConfig;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraftforge.fml.loading.FMLPaths;

import org.slf4j.Logger;

/**
 * Installs the Noea form overlay into the DragonMineZ config.
 *
 * Missing files receive the bundled presets. Existing files only receive
 * missing forms and exact historical preset corrections, each backed up
 * before the first change.
 */
public final class DmzAddonFormOverlayInstaller {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Every file written here is pretty-printed through this instance, and the native FormConfig
     * and SkillsConfig objects are turned into JSON trees with it, so those trees carry Gson's
     * default field-name keys.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Classpath prefix for bundled presets; names such as "skills.json" or REQUIRED_FORMS entries
     * are appended to it directly, which is why it ends in a slash.
     */
    private static final String RESOURCE_ROOT = "data/noeabosses/dmz_overlay/";

    /**
     * Slash-separated relative paths used both as bundled resource names and as targets under the
     * config root. They must match the key format built by nativeFormDefaults, or a natively
     * generated file would be treated as addon-owned and overwritten by resetOwnedFiles.
     */
    static final List<String> REQUIRED_FORMS = List.of(
            "forms/frostgodforms.json",
            "forms/friezabiodata.json",
            "forms/godkienhancement.json",
            "forms/ultraego.json",
            "forms/ultrainstinct.json",
            "races/human/forms/androidforms.json",
            "races/bioandroid/forms/androidforms.json",
            "races/bioandroid/forms/bioevolution.json",
            "races/bioandroid/forms/piccolobiodata.json",
            "races/human/forms/majinandroidforms.json",
            "races/majin/forms/mimicforms.json",
            "races/namekian/forms/pureprogress.json",
            "races/saiyan/forms/beastforms.json",
            "races/saiyan/forms/godforms.json",
            "races/saiyan/forms/divinerose.json",
            "races/saiyan/forms/createdforms.json",
            "races/human/forms/createdforms.json",
            "races/namekian/forms/createdforms.json",
            "races/frostdemon/forms/createdforms.json",
            "races/majin/forms/createdforms.json",
            "races/bioandroid/forms/createdforms.json",
            "races/demon/forms/createdforms.json",
            "races/sphinxian/forms/createdforms.json",
            "races/alien/forms/createdforms.json"
    );

    /**
     * Skill ids that ensureSkills copies into the catalog when absent, and the only ids
     * mergeSkillOfferings will add to a master's offerings.
     */
    static final List<String> REQUIRED_DIVINE_SKILLS =
            List.of("ultrainstinct", "ultraego", "hakai", "frostgodforms", "godkienhancement", "createdforms");
    /**
     * Races whose createdforms.json gets the createdform2 merge and whose character.json gets the
     * created-form cost migration on every install.
     */
    static final List<String> CREATED_FORM_RACES =
            List.of("saiyan", "human", "namekian", "frostdemon", "majin", "bioandroid", "demon", "sphinxian", "alien");
    static final List<Integer> GLIND_ASCENSION_PRICES = List.of(150_000, 450_000, 1_200_000);

    private DmzAddonFormOverlayInstaller() {
    }

    /**
     * Never throws: any failure is logged and the remaining steps are skipped, including a bundled
     * preset missing from the classpath or an unreadable skills catalog. A run with nothing to
     * change logs nothing.
     */
    public static void installMissing() {
        Path root = FMLPaths.CONFIGDIR.get().resolve("dragonminez");
        try {
            // The opener yields null for an absent resource, and every reader in installInto turns
            // that into an IOException.
            InstallResult result = installInto(root,
                    resource -> DmzAddonFormOverlayInstaller.class.getClassLoader()
                            .getResourceAsStream(RESOURCE_ROOT + resource));
            if (result.installed() > 0
                    || result.migrated() > 0
                    || result.skillsInstalled()
                    || result.skillsMerged() > 0) {
                LOGGER.info("Prepared Noea DMZ overlay: {} forms installed, {} forms migrated, skills installed={}, {} divine catalog entries repaired.",
                        result.installed(),
                        result.migrated(),
                        result.skillsInstalled(),
                        result.skillsMerged());
            }
        } catch (Exception exception) {
            LOGGER.error("Could not prepare the Noea DMZ form overlay.", exception);
        }
    }

    /**
     * Restores every addon-owned form file to its bundled copy, overwriting operator edits, and
     * returns how many files it overwrote. Files that nativeFormDefaults also produces are
     * skipped, and the count excludes anything the following installMissing adds.
     */
    static int resetOwnedFiles() throws IOException {
        Path root = FMLPaths.CONFIGDIR.get().resolve("dragonminez");
        Map<String, JsonObject> nativeForms = nativeFormDefaults(root);
        int reset = 0;
        for (String relative : REQUIRED_FORMS) {
            if (nativeForms.containsKey(relative)) {
                // Files that DMZ also generates natively are not overwritten;
                // installMissing only adds the missing addon forms to them.
                continue;
            }
            Path target = root.resolve(relative);
            // Race folders may not exist yet; creating them first keeps the copy from failing.
            Files.createDirectories(target.getParent());
            try (InputStream input = DmzAddonFormOverlayInstaller.class.getClassLoader()
                    .getResourceAsStream(RESOURCE_ROOT + relative)) {
                // A missing bundled file stops the reset partway, after earlier files in the list
                // have already been overwritten.
                if (input == null) {
                    throw new IOException("Missing bundled form overlay: " + relative);
                }
                Files.copy(input, target, StandardCopyOption.REPLACE_EXISTING);
                reset++;
            }
        }
        // Running the full install afterwards restores skills, Glind groups and missing merged
        // files, and reapplies every migration to the freshly copied presets.
        installMissing();
        return reset;
    }

    /**
     * Builds the native default groups in memory, keyed in the REQUIRED_FORMS path format, for
     * example "forms/ultrainstinct.json" or "races/saiyan/forms/godforms.json". Each value is the
     * Gson tree of the FormConfig the factory put into the map.
     */
    static Map<String, JsonObject> nativeFormDefaults(Path root) throws IOException {
        DefaultFormsFactory factory = new DefaultFormsFactory();
        Map<String, JsonObject> result = new LinkedHashMap<>();
        Map<String, FormConfig> forms = new LinkedHashMap<>();
        factory.createDefaultStackForms(root.resolve("forms"), forms);
        forms.forEach((id, form) -> result.put("forms/" + id + ".json", GSON.toJsonTree(form).getAsJsonObject()));
        // Only these races are asked for native groups, so a REQUIRED_FORMS path under demon,
        // sphinxian or alien is never a key of the result and always counts as addon-owned.
        for (String race : List.of("human", "saiyan", "namekian", "frostdemon", "majin", "bioandroid", "glind")) {
            // The map is reused, so it is cleared for each race; otherwise one race's groups would
            // also be keyed under every later race's path.
            forms.clear();
            factory.createDefaultFormsForRace(race, root.resolve("races").resolve(race).resolve("forms"), forms);
            forms.forEach((id, form) -> result.put(
                    "races/" + race + "/forms/" + id + ".json",
                    GSON.toJsonTree(form).getAsJsonObject()));
        }
        return result;
    }

    /**
     * Returns a new group holding the native forms plus only those addon forms whose id is absent;
     * on a clash the native entry wins. Example: native forms {a, b} and addon forms {b, c} give
     * {a, native b, c}. The deep copy leaves the native tree untouched, and a missing "forms"
     * object on either side counts as empty.
     */
    static JsonObject withMissingAddonForms(JsonObject nativeDefaults, JsonObject addon) {
        JsonObject result = nativeDefaults.deepCopy();
        JsonObject current = object(result, "forms");
        JsonObject additions = object(addon, "forms");
        for (String id : additions.keySet()) {
            if (!current.has(id)) {
                current.add(id, additions.get(id).deepCopy());
            }
        }
        return result;
    }

    /**
     * Runs the whole install against any root and resource source and returns its counts. The
     * skills catalog comes first, so a broken skills.json stops everything after it. Existing form
     * files are never replaced here; they only pass through the migrations below.
     */
    static InstallResult installInto(Path root, ResourceOpener resources) throws IOException {
        SkillsResult skills = ensureSkills(root.resolve("skills.json"), resources);
        int installed = installGlindForms(root.resolve("races/glind/forms"));
        Map<String, JsonObject> nativeForms = nativeFormDefaults(root);
        for (String relative : REQUIRED_FORMS) {
            // Converts the slash-separated key to the root file system's separator before
            // resolving, so one key serves as both resource name and path.
            Path target = root.resolve(relative.replace('/', root.getFileSystem().getSeparator().charAt(0)));
            // An existing file, however edited, is left to the migrations.
            if (Files.exists(target)) {
                continue;
            }
            Files.createDirectories(target.getParent());
            try (InputStream input = resources.open(relative)) {
                if (input == null) {
                    throw new IOException("Missing bundled form overlay: " + relative);
                }
                // For a natively generated group, the native defaults with the missing addon forms
                // added are written instead of the raw bundled copy.
                if (nativeForms.containsKey(relative)) {
                    JsonObject addon = JsonParser.parseString(new String(input.readAllBytes(), StandardCharsets.UTF_8))
                            .getAsJsonObject();
                    writeJson(target, withMissingAddonForms(nativeForms.get(relative), addon));
                } else {
                    // Plain copy without replacing, since the file was just found absent.
                    Files.copy(input, target);
                }
                installed++;
            }
        }
        // Each step returns 1 when it rewrote its file and 0 otherwise, so migrated counts
        // rewriting steps, not changed fields. The order is fixed and each step rereads the file,
        // so a later step sees what an earlier one wrote.
        int migrated = 0;
        migrated += mergeGammaForms(root.resolve("races/human/forms/androidforms.json"), resources,
                "races/human/forms/androidforms.json");
        migrated += mergeGammaForms(root.resolve("races/bioandroid/forms/androidforms.json"), resources,
                "races/bioandroid/forms/androidforms.json");
        migrated += mergeMissingCellMax(root.resolve("races/bioandroid/forms/bioevolution.json"), resources);
        for (String race : CREATED_FORM_RACES) {
            String relative = "races/" + race + "/forms/createdforms.json";
            migrated += mergeMissingCreatedFormTwo(root.resolve(relative), resources, relative);
            // The cost entry is migrated in every listed race's character.json, whether or not its
            // createdforms.json exists.
            migrated += migrateCreatedFormRaceSkillCost(root.resolve("races/" + race + "/character.json"));
        }
        // The pureprogress cost group is merged into the namekian character before
        // migrateOrangeProgression runs, so a freshly copied group is also reviewed in the same
        // pass.
        migrated += mergeMissingFormSkillGroup(root.resolve("races/bioandroid/character.json"), resources,
                "races/bioandroid/character.json", "androidforms");
        migrated += mergeMissingFormSkillGroup(root.resolve("races/human/character.json"), resources,
                "races/human/character.json", "majinandroidforms");
        migrated += mergeMissingFormSkillGroup(root.resolve("races/namekian/character.json"), resources,
                "races/namekian/character.json", "pureprogress");
        migrated += migrateOrangeProgression(root.resolve("races/namekian/character.json"));
        // migrateOrangePiccolo may add the giant form, and migrateOrangeUpkeep runs after it so
        // that form is reviewed too.
        migrated += migrateOrangePiccolo(root.resolve("races/namekian/forms/pureprogress.json"), resources);
        migrated += migrateOrangeUpkeep(root.resolve("races/namekian/forms/pureprogress.json"));
        // These majin-android steps chain. NativeAnatomy moves the earliest preset to the Majin
        // model with base hair, which may then meet MatchedEyes' conditions in the same run.
        // BaseHair only catches a file already on the Majin model that still has ssj2 hair.
        // Stacking is reviewed last.
        migrated += migrateMajinAndroidBaseHair(root.resolve("races/human/forms/majinandroidforms.json"));
        migrated += migrateMajinAndroidNativeAnatomy(root.resolve("races/human/forms/majinandroidforms.json"));
        migrated += migrateMajinAndroidMatchedEyes(root.resolve("races/human/forms/majinandroidforms.json"));
        migrated += migrateMajinAndroidInstinctLightning(root.resolve("races/human/forms/majinandroidforms.json"));
        migrated += migrateMajinAndroidStacking(root.resolve("races/human/forms/majinandroidforms.json"));
        migrated += migrateGodEnhancement(root.resolve("forms/godkienhancement.json"));
        migrated += migrateUltraInstinct(root.resolve("forms/ultrainstinct.json"));
        migrated += migrateUltraEgo(root.resolve("forms/ultraego.json"));
        migrated += migrateFrostBlackFullBody(root.resolve("forms/frostgodforms.json"));
        // Runs after migrateFrostBlackFullBody on the same file with its own backup suffix, so its
        // backup holds the file as that earlier step left it.
        migrated += migrateMasteryTraining(root.resolve("forms/frostgodforms.json"), resources,
                "forms/frostgodforms.json", List.of("golden", "black"));
        migrated += migrateMasteryTraining(root.resolve("races/bioandroid/forms/bioevolution.json"), resources,
                "races/bioandroid/forms/bioevolution.json", List.of("corruptedgiant"));
        migrated += migrateSaiyanGodEyes(root.resolve("races/saiyan/forms/godforms.json"));
        migrated += migrateDivineLightning(root.resolve("forms/ultrainstinct.json"), "ultrainstinct",
                List.of("sign", "mastered"), "#FFFFFF");
        migrated += migrateDivineLightning(root.resolve("races/saiyan/forms/godforms.json"), "godforms",
                List.of("supersaiyanblue"), "#D9FAFF");
        // forms/ultimate.json is not in REQUIRED_FORMS, so this step only acts when that file
        // already exists.
        migrated += migrateUltimateStacking(root.resolve("forms/ultimate.json"));
        migrated += migrateBeastStacking(root.resolve("races/saiyan/forms/beastforms.json"));
        // skillsMerged is 0 whenever skills.json was created in this run, so the log shows either
        // a fresh catalog or repaired entries.
        return new InstallResult(installed, migrated, skills.installed(), skills.merged());
    }

    /**
     * Writes the two Glind groups only when their files are absent, naming each file after its
     * groupName. The ascension group is given formType "demonforms" and both get a configVersion
     * before the existence check, so those values reach disk only in a new file.
     */
    private static int installGlindForms(Path directory) throws IOException {
        JsonObject ascension = DemonRaceConfigInstaller.forms();
        ascension.addProperty("formType", "demonforms");
        JsonObject demigra = DemigraForms.definition();
        int installed = 0;
        for (JsonObject definition : List.of(ascension, demigra)) {
            definition.addProperty("configVersion", "2.2.1");
            Path target = directory.resolve(definition.get("groupName").getAsString() + ".json");
            if (!Files.exists(target)) {
                Files.createDirectories(directory);
                writeJson(target, definition);
                installed++;
            }
        }
        return installed;
    }

    /**
     * Makes a race's createdforms cost entry master-bought with the single price -1, leaving other
     * cost groups alone. Example: {buyFromMaster: false, prices: [50]} becomes {buyFromMaster:
     * true, prices: [-1]}, while an entry already holding true and [-1] causes no write. A missing
     * entry or cost object is created.
     */
    private static int migrateCreatedFormRaceSkillCost(Path target) throws IOException {
        JsonObject root = read(target);
        if (root == null) {
            return 0;
        }
        JsonObject costs = object(root, "formSkillsCosts");
        JsonObject current = costs.has("createdforms") && costs.get("createdforms").isJsonObject()
                ? costs.getAsJsonObject("createdforms")
                : new JsonObject();
        // A missing flag counts as false, so an entry without buyFromMaster is always rewritten.
        boolean correctMaster = current.has("buyFromMaster") && current.get("buyFromMaster").getAsBoolean();
        boolean correctPrice = current.has("prices")
                && current.get("prices").isJsonArray()
                && current.getAsJsonArray("prices").size() == 1
                && current.getAsJsonArray("prices").get(0).getAsInt() == -1;
        if (correctMaster && correctPrice) {
            return 0;
        }
        JsonArray prices = new JsonArray();
        prices.add(-1);
        current.addProperty("buyFromMaster", true);
        current.add("prices", prices);
        costs.add("createdforms", current);
        // The backup copies the file as it is on disk, before the write below; the in-memory
        // changes above are not in it.
        backupOnce(target, ".pre_noea_095a81623_created_form_ownership_backup");
        writeJson(target, root);
        return 1;
    }

    /**
     * Gives the two Orange forms a nonzero upkeep once per file. The stamp is written after every
     * review of a pureprogress group, changed or not, so a later operator choice of zero is kept.
     * A missing file or a different group writes no stamp and is retried on later runs.
     */
    private static int migrateOrangeUpkeep(Path file) throws IOException {
        Path stamp = file.resolveSibling(file.getFileName() + ".noea_orange_upkeep_v1");
        if (Files.exists(stamp)) {
            return 0;
        }
        JsonObject root = read(file);
        if (root == null
                || !matches(root, "groupName", "pureprogress")
                || !matches(root, "formType", "pureprogress")) {
            return 0;
        }
        boolean changed = false;
        for (String name : List.of("orangepiccolo", "giantorangepiccolo")) {
            JsonObject form = form(root, name);
            // Only a zero upkeep is replaced; any other value is kept.
            if (form != null && matches(form, "name", name)
                    && form.has("energyDrain")
                    && form.get("energyDrain").getAsDouble() == 0.0) {
                // Orange gets 0.12 and the giant form 0.24, twice the base rate.
                form.addProperty("energyDrain", name.equals("orangepiccolo") ? 0.12 : 0.24);
                changed = true;
            }
        }
        if (changed) {
            backupOnce(file, ".pre_noea_orange_upkeep_backup");
            writeJson(file, root);
        }
        Files.writeString(stamp, "Orange upkeep reviewed; subsequent operator edits are preserved.\n",
                StandardCharsets.UTF_8);
        return changed ? 1 : 0;
    }

    /**
     * Turns the pureprogress skill from a master-only unlock into a purchasable two-level skill,
     * only when its prices are exactly [-1]. Example: [-1] becomes [1000000, 1500000] with
     * buyFromMaster false, while [-1, 5] or [200] is kept. No stamp is needed, because a converted
     * list no longer matches.
     */
    private static int migrateOrangeProgression(Path target) throws IOException {
        JsonObject root = read(target);
        if (root == null) {
            return 0;
        }
        // Missing formSkillsCosts or pureprogress objects are created in memory only; an empty
        // entry fails the prices check and nothing is written.
        JsonObject skill = object(object(root, "formSkillsCosts"), "pureprogress");
        if (!skill.has("prices") || !skill.get("prices").isJsonArray()) {
            return 0;
        }
        JsonArray old = skill.getAsJsonArray("prices");
        if (old.size() != 1 || old.get(0).getAsInt() != -1) {
            return 0;
        }
        JsonArray prices = new JsonArray();
        prices.add(1_000_000);
        prices.add(1_500_000);
        skill.add("prices", prices);
        skill.addProperty("buyFromMaster", false);
        backupOnce(target, ".pre_noea_1038_orange_progression_backup");
        writeJson(target, root);
        return 1;
    }

    /**
     * Updates the pureprogress group in three independent ways and writes once if any applies. It
     * moves Orange off the old model, adds the giant form from the bundled group when absent, and
     * raises unlock levels that are below their minimum.
     */
    private static int migrateOrangePiccolo(Path target, ResourceOpener resources) throws IOException {
        JsonObject current = read(target);
        if (current == null) {
            return 0;
        }
        // A missing forms object is created in memory, so the giant form can still be added and
        // written.
        JsonObject currentForms = object(current, "forms");
        boolean changed = false;
        JsonObject orange = form(current, "orangepiccolo");
        if (orange != null && matches(orange, "customModel", "namekian_orange")) {
            // Switch the old orange model to the buffed Namekian model with the base head.
            orange.addProperty("customModel", "namekian_buffed");
            orange.addProperty("keepBaseFormHeadBones", true);
            orange.addProperty("hairType", "base");
            changed = true;
        }
        if (!currentForms.has("giantorangepiccolo")) {
            JsonObject template;
            try (InputStream input = resources.open("races/namekian/forms/pureprogress.json")) {
                if (input == null) {
                    throw new IOException("Missing bundled Orange Piccolo overlay");
                }
                template = JsonParser.parseString(new String(input.readAllBytes(), StandardCharsets.UTF_8))
                        .getAsJsonObject();
            }
            // If the bundled group lacks the giant form, nothing is added and the step goes on
            // without failing.
            JsonObject giant = form(template, "giantorangepiccolo");
            if (giant != null) {
                currentForms.add("giantorangepiccolo", giant.deepCopy());
                changed = true;
            }
        }
        // Raise unlock levels below the minimum; higher levels are kept.
        for (String name : List.of("orangepiccolo", "giantorangepiccolo")) {
            JsonObject entry = form(current, name);
            // Example: an Orange unlock of 0 becomes 1 and a giant unlock of 1 becomes 2, while a
            // giant unlock of 3 stays. A form without unlockOnSkillLevel is left alone.
            int minimum = name.equals("orangepiccolo") ? 1 : 2;
            if (entry != null
                    && entry.has("unlockOnSkillLevel")
                    && entry.get("unlockOnSkillLevel").getAsInt() < minimum) {
                entry.addProperty("unlockOnSkillLevel", minimum);
                changed = true;
            }
        }
        if (!changed) {
            return 0;
        }
        backupOnce(target, ".pre_noea_095a811_orange_anatomy_backup");
        writeJson(target, current);
        return 1;
    }

    /**
     * Matches the earliest majin-android preset field by field; any edited field, or a missing
     * file or form, leaves the file untouched. "keepBaseFormHeadBones" is compared as the string
     * "false", which a JSON boolean false gives.
     */
    private static int migrateMajinAndroidNativeAnatomy(Path target) throws IOException {
        JsonObject root = read(target);
        JsonObject majinAndroid = form(root, "majinandroid");
        if (majinAndroid == null
                || !matches(majinAndroid, "customModel", "")
                || !matches(majinAndroid, "keepBaseFormHeadBones", "false")
                || !matches(majinAndroid, "bodyColor1", "#F08BC2")
                || !matches(majinAndroid, "bodyColor2", "#C95A9D")
                || !matches(majinAndroid, "bodyColor3", "#FFD1E9")
                || !matches(majinAndroid, "hairType", "ssj2")) {
            return 0;
        }
        backupOnce(target, ".pre_noea_095a812_majin_android_anatomy_backup");
        majinAndroid.addProperty("customModel", "majin");
        majinAndroid.addProperty("keepBaseFormHeadBones", true);
        // Switch to the Majin model with matching skin colors and base hair.
        majinAndroid.addProperty("bodyColor2", "#D96AAE");
        majinAndroid.addProperty("bodyColor3", "#F08BC2");
        majinAndroid.addProperty("hairType", "base");
        writeJson(target, root);
        return 1;
    }

    /**
     * Catches a file already on the Majin model and palette that still has ssj2 hair and the
     * listed hair colour, and changes only the hair type.
     */
    private static int migrateMajinAndroidBaseHair(Path target) throws IOException {
        JsonObject root = read(target);
        JsonObject majinAndroid = form(root, "majinandroid");
        if (majinAndroid == null
                || !matches(majinAndroid, "customModel", "majin")
                || !matches(majinAndroid, "keepBaseFormHeadBones", "true")
                || !matches(majinAndroid, "bodyColor1", "#F08BC2")
                || !matches(majinAndroid, "bodyColor2", "#D96AAE")
                || !matches(majinAndroid, "bodyColor3", "#F08BC2")
                || !matches(majinAndroid, "hairType", "ssj2")
                || !matches(majinAndroid, "hairColor", "#F5F2F5")) {
            return 0;
        }
        backupOnce(target, ".pre_noea_095a813_majin_android_base_hair_backup");
        majinAndroid.addProperty("hairType", "base");
        writeJson(target, root);
        return 1;
    }

    /**
     * Sets the first eye colour equal to the second for the preset with one white and one coloured
     * eye; every other listed field must already hold its current value.
     */
    private static int migrateMajinAndroidMatchedEyes(Path target) throws IOException {
        JsonObject root = read(target);
        JsonObject majinAndroid = form(root, "majinandroid");
        if (majinAndroid == null
                || !matches(majinAndroid, "customModel", "majin")
                || !matches(majinAndroid, "keepBaseFormHeadBones", "true")
                || !matches(majinAndroid, "bodyColor1", "#F08BC2")
                || !matches(majinAndroid, "bodyColor2", "#D96AAE")
                || !matches(majinAndroid, "bodyColor3", "#F08BC2")
                || !matches(majinAndroid, "hairType", "base")
                || !matches(majinAndroid, "eye1Color", "#FFFFFF")
                || !matches(majinAndroid, "eye2Color", "#55C7FF")) {
            return 0;
        }
        backupOnce(target, ".pre_noea_095a81634_majin_android_eye_backup");
        majinAndroid.addProperty("eye1Color", "#55C7FF");
        writeJson(target, root);
        return 1;
    }

    /**
     * Turns off the lightning of the Majin-model preset while it still has the listed lightning
     * colour; the colour value itself stays in the file.
     */
    private static int migrateMajinAndroidInstinctLightning(Path target) throws IOException {
        JsonObject root = read(target);
        JsonObject majinAndroid = form(root, "majinandroid");
        if (majinAndroid == null
                || !matches(majinAndroid, "customModel", "majin")
                || !matches(majinAndroid, "bodyColor1", "#F08BC2")
                || !matches(majinAndroid, "bodyColor2", "#D96AAE")
                || !matches(majinAndroid, "bodyColor3", "#F08BC2")
                || !matches(majinAndroid, "hasLightnings", "true")
                || !matches(majinAndroid, "lightningColor", "#FF9ED4")) {
            return 0;
        }
        backupOnce(target, ".pre_noea_095a81641_majin_instinct_lightning_backup");
        majinAndroid.addProperty("hasLightnings", false);
        writeJson(target, root);
        return 1;
    }

    /**
     * Reviewed once per file through a marker. Unlike migrateOrangeUpkeep, the marker is written
     * whenever the form exists, even if the group or values do not match, so that file is never
     * reviewed again. A missing file or form writes no marker.
     */
    private static int migrateMajinAndroidStacking(Path target) throws IOException {
        Path marker = target.resolveSibling(target.getFileName() + ".noea_majin_stacking_v1");
        if (Files.exists(marker)) {
            return 0;
        }
        JsonObject root = read(target);
        JsonObject majin = form(root, "majinandroid");
        if (majin == null) {
            return 0;
        }
        int changed = 0;
        // Only the untouched former preset (not stackable, default stacking
        // values, no incompatibilities) is made stackable.
        if (matches(root, "groupName", "majinandroidforms")
                && matches(majin, "name", "majinandroid")
                && matches(majin, "customModel", "majin")
                && majin.has("formStackable")
                && !majin.get("formStackable").getAsBoolean()
                && majin.has("stackOnMastery")
                && majin.get("stackOnMastery").getAsDouble() == 0.0
                && majin.has("stackDrainMultiplier")
                && majin.get("stackDrainMultiplier").getAsDouble() == 1.0
                && majin.has("incompatibleWith")
                && majin.get("incompatibleWith").isJsonArray()
                && majin.getAsJsonArray("incompatibleWith").isEmpty()) {
            backupOnce(target, ".pre_noea_majin_stacking_backup");
            majin.addProperty("formStackable", true);
            writeJson(target, root);
            changed = 1;
        }
        Files.writeString(marker,
                "Majin Android stacking preset reviewed; subsequent administrator edits are preserved.\n",
                StandardCharsets.UTF_8);
        return changed;
    }

    /**
     * Adds the bundled corruptedgiant form to an existing bioevolution group that lacks it. An
     * existing form with that id is kept whatever it holds, and a missing file is skipped.
     */
    private static int mergeMissingCellMax(Path target, ResourceOpener resources) throws IOException {
        JsonObject current = read(target);
        if (current != null && !object(current, "forms").has("corruptedgiant")) {
            try (InputStream input = resources.open("races/bioandroid/forms/bioevolution.json")) {
                if (input == null) {
                    throw new IOException("Missing bundled Cell Max definition");
                }
                JsonObject template = JsonParser.parseString(new String(input.readAllBytes(), StandardCharsets.UTF_8))
                        .getAsJsonObject();
                object(current, "forms").add("corruptedgiant", form(template, "corruptedgiant").deepCopy());
            }
            backupOnce(target, ".pre_noea_cell_max_backup");
            writeJson(target, current);
            return 1;
        }
        return 0;
    }

    /**
     * Copies any of the three gamma forms that the local group lacks and the bundled one has;
     * forms already present are never changed. Both android files use the same suffix, and each
     * gets its own backup copy.
     */
    private static int mergeGammaForms(Path target, ResourceOpener resources, String resource)
            throws IOException {
        JsonObject current = read(target);
        if (current == null) {
            return 0;
        }
        JsonObject template;
        try (InputStream input = resources.open(resource)) {
            if (input == null) {
                throw new IOException("Missing bundled Gamma overlay: " + resource);
            }
            template = JsonParser.parseString(new String(input.readAllBytes(), StandardCharsets.UTF_8))
                    .getAsJsonObject();
        }
        JsonObject currentForms = object(current, "forms");
        JsonObject templateForms = object(template, "forms");
        boolean changed = false;
        for (String id : List.of("gamma", "gamma120", "gamma150")) {
            if (!currentForms.has(id) && templateForms.has(id)) {
                currentForms.add(id, templateForms.get(id).deepCopy());
                changed = true;
            }
        }
        if (!changed) {
            return 0;
        }
        backupOnce(target, ".pre_noea_090an_gamma_backup");
        writeJson(target, current);
        return 1;
    }

    /**
     * Adds the bundled "createdform2" when it is missing, or corrects the old
     * broken requisite of an existing one.
     */
    private static int mergeMissingCreatedFormTwo(Path target, ResourceOpener resources, String resource)
            throws IOException {
        JsonObject current = read(target);
        if (current == null) {
            return 0;
        }
        JsonObject currentForms = object(current, "forms");
        JsonObject template;
        try (InputStream input = resources.open(resource)) {
            if (input == null) {
                throw new IOException("Missing bundled Created Form overlay: " + resource);
            }
            template = JsonParser.parseString(new String(input.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        }
        // A bundled group without createdform2 makes this a no-op, including the requisite
        // correction.
        JsonObject formTwo = form(template, "createdform2");
        if (formTwo == null) {
            return 0;
        }
        final String backupSuffix;
        if (!currentForms.has("createdform2")) {
            currentForms.add("createdform2", formTwo.deepCopy());
            backupSuffix = ".pre_noea_095a8165_created_form_two_backup";
        } else {
            // Only the exact old requisite is corrected; any other value is kept.
            JsonObject installed = form(current, "createdform2");
            String requisite = installed != null && installed.has("formRequisite")
                    ? installed.get("formRequisite").getAsString()
                    : "";
            // The comparison ignores case, so "CreatedForms-CreatedForm" is rewritten too, while
            // an empty or missing requisite is kept. The new value joins group and form with a
            // dot.
            if (!"createdforms-createdform".equalsIgnoreCase(requisite)) {
                return 0;
            }
            installed.addProperty("formRequisite", "createdforms.createdform");
            backupSuffix = ".pre_noea_095a81615_created_form_hierarchy_backup";
        }
        // Each case has its own suffix, so the two kinds of change never share one backup.
        backupOnce(target, backupSuffix);
        writeJson(target, current);
        return 1;
    }

    /**
     * Copies one form-skill cost group from the bundled character file when the local character
     * lacks it; an existing group, even an empty one, is kept. All callers share one suffix, but
     * backupOnce keys it per file, so each character file keeps its own first copy.
     */
    private static int mergeMissingFormSkillGroup(Path target, ResourceOpener resources, String resource,
                                                  String group) throws IOException {
        JsonObject current = read(target);
        if (current == null) {
            return 0;
        }
        JsonObject template;
        try (InputStream input = resources.open(resource)) {
            if (input == null) {
                throw new IOException("Missing bundled character overlay: " + resource);
            }
            template = JsonParser.parseString(new String(input.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        }
        JsonObject currentCosts = object(current, "formSkillsCosts");
        JsonObject templateCosts = object(template, "formSkillsCosts");
        if (!currentCosts.has(group) && templateCosts.has(group)) {
            currentCosts.add(group, templateCosts.get(group).deepCopy());
            backupOnce(target, ".pre_noea_090dg_gamma_character_backup");
            writeJson(target, current);
            return 1;
        }
        return 0;
    }

    /**
     * Creates skills.json from the native SkillsConfig defaults when absent, and otherwise repairs
     * it in place. Either way it merges the divine skills, two list entries and three masters'
     * offerings from the bundled catalog. An existing file that cannot be parsed, or whose top
     * level is not an object, is left as it is and reported as an IOException, which stops
     * installInto before any form work.
     */
    private static SkillsResult ensureSkills(Path target, ResourceOpener resources) throws IOException {
        boolean installing = !Files.exists(target);
        final JsonObject current;
        if (installing) {
            SkillsConfig nativeSkills = new SkillsConfig();
            nativeSkills.setConfigVersion("2.2.1");
            current = GSON.toJsonTree(nativeSkills).getAsJsonObject();
        } else {
            current = null;
        }
        JsonObject template;
        try (InputStream input = resources.open("skills.json")) {
            if (input == null) {
                throw new IOException("Missing bundled skills overlay");
            }
            template = JsonParser.parseString(new String(input.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        }

        JsonObject currentRoot;
        if (installing) {
            currentRoot = current;
        } else {
            try {
                currentRoot = read(target);
            } catch (RuntimeException invalidJson) {
                throw new IOException("Invalid shared skills catalog preserved: " + target, invalidJson);
            }
            if (currentRoot == null) {
                throw new IOException("Unreadable shared skills catalog preserved: " + target);
            }
        }
        int merged = 0;
        // frostgodforms must be listed as a stack skill and createdforms as a form skill; each is
        // appended at most once, compared without case.
        merged += addArrayEntry(currentRoot, "stackSkills", "frostgodforms");
        merged += addArrayEntry(currentRoot, "formSkills", "createdforms");

        JsonObject currentSkills = object(currentRoot, "skills");
        JsonObject templateSkills = object(template, "skills");
        for (String id : REQUIRED_DIVINE_SKILLS) {
            if (!currentSkills.has(id) && templateSkills.has(id)) {
                currentSkills.add(id, templateSkills.get(id).deepCopy());
                merged++;
            }
        }
        // Fill a missing or empty createdforms cost list from the template.
        int createdFormCapMigrated = migrateCreatedFormSkillCap(currentSkills, templateSkills);
        merged += createdFormCapMigrated;
        merged += mergeSkillOfferings(currentRoot, template, "beerus");
        merged += mergeSkillOfferings(currentRoot, template, "whis");
        merged += mergeSkillOfferings(currentRoot, template, "frieza");
        // A new file is always written; an existing one only when something merged, so an
        // up-to-date catalog is not rewritten on every start.
        if (merged > 0 || installing) {
            Files.createDirectories(target.getParent());
            if (!installing) {
                // Only one backup is taken per run. When the cap migration ran it uses its own
                // suffix, so a file repaired for both reasons in one run is saved under that
                // suffix alone.
                backupOnce(target, createdFormCapMigrated > 0
                        ? ".pre_noea_095a8166_created_form_skill_cap_backup"
                        : ".pre_noea_090ae_divine_backup");
            }
            writeJson(target, currentRoot);
        }
        // merged is reported only for an existing file; for a new file the merges are part of its
        // creation.
        return new SkillsResult(installing, installing ? 0 : merged);
    }

    /**
     * Copies the template's createdforms costs only when the current list is
     * missing or empty; any defined pricing is kept.
     */
    private static int migrateCreatedFormSkillCap(JsonObject currentSkills, JsonObject templateSkills) {
        // Nothing happens unless both sides hold createdforms as an object. A missing local entry
        // was already copied whole from the template by the loop in ensureSkills.
        if (!currentSkills.has("createdforms") || !currentSkills.get("createdforms").isJsonObject()
                || !templateSkills.has("createdforms") || !templateSkills.get("createdforms").isJsonObject()) {
            return 0;
        }
        JsonObject current = currentSkills.getAsJsonObject("createdforms");
        // Example: costs [] or a missing costs key is filled from the template, costs [10] stays,
        // and an empty template list changes nothing.
        if (current.has("costs") && current.get("costs").isJsonArray()
                && !current.getAsJsonArray("costs").isEmpty()) {
            return 0;
        }
        JsonObject template = templateSkills.getAsJsonObject("createdforms");
        if (template.has("costs") && template.get("costs").isJsonArray()
                && !template.getAsJsonArray("costs").isEmpty()) {
            current.add("costs", template.get("costs").deepCopy());
            return 1;
        }
        return 0;
    }

    /**
     * Adds to one master's offerings only the template ids that are required divine skills and not
     * yet offered. Example: current ["hakai"] and template ["hakai", "ultraego", "x"] add
     * "ultraego" and return 1. A missing or non-array list is first replaced by an empty one, and
     * non-primitive entries are ignored.
     */
    private static int mergeSkillOfferings(JsonObject current, JsonObject template, String master) {
        JsonObject currentOfferings = object(current, "skillOfferings");
        JsonObject templateOfferings = object(template, "skillOfferings");
        if (!templateOfferings.has(master) || !templateOfferings.get(master).isJsonArray()) {
            return 0;
        }
        if (!currentOfferings.has(master) || !currentOfferings.get(master).isJsonArray()) {
            currentOfferings.add(master, new JsonArray());
        }
        // Unlike addArrayEntry this comparison is case-sensitive; existing.add also stops a
        // template id listed twice from being added twice.
        Set<String> existing = new HashSet<>();
        currentOfferings.getAsJsonArray(master).forEach(element -> {
            if (element.isJsonPrimitive()) {
                existing.add(element.getAsString());
            }
        });
        int merged = 0;
        for (JsonElement value : templateOfferings.getAsJsonArray(master)) {
            if (!value.isJsonPrimitive()) {
                continue;
            }
            String id = value.getAsString();
            // Only the required divine skills are added, each at most once.
            if (REQUIRED_DIVINE_SKILLS.contains(id) && existing.add(id)) {
                currentOfferings.getAsJsonArray(master).add(id);
                merged++;
            }
        }
        return merged;
    }

    /**
     * Appends the requested string unless an equal one, ignoring case, is already present, and
     * returns 1 only when it appends. A missing or non-array value is replaced by a new array,
     * which then always receives the entry.
     */
    private static int addArrayEntry(JsonObject owner, String key, String requested) {
        final JsonArray values;
        if (owner.has(key) && owner.get(key).isJsonArray()) {
            values = owner.getAsJsonArray(key);
        } else {
            values = new JsonArray();
            owner.add(key, values);
        }
        for (JsonElement value : values) {
            if (value.isJsonPrimitive() && requested.equalsIgnoreCase(value.getAsString())) {
                return 0;
            }
        }
        values.add(requested);
        return 1;
    }

    /**
     * Returns the child object, first putting an empty object under the key when it is missing or
     * not an object. This changes the parent, so if the caller writes the tree afterwards, any
     * non-object value that was there is saved as {}.
     */
    private static JsonObject object(JsonObject parent, String key) {
        if (!parent.has(key) || !parent.get(key).isJsonObject()) {
            parent.add(key, new JsonObject());
        }
        return parent.getAsJsonObject(key);
    }

    /**
     * Copies the file beside itself under the suffix, keeping attributes, unless that backup
     * already exists, so the first backup is never replaced. Callers call it before writeJson,
     * while the file still holds its old contents, and the file must exist.
     */
    private static void backupOnce(Path file, String suffix) throws IOException {
        Path backup = file.resolveSibling(file.getFileName() + suffix);
        if (!Files.exists(backup)) {
            Files.copy(file, backup, StandardCopyOption.COPY_ATTRIBUTES);
        }
    }

    /**
     * Writes the pretty-printed tree plus a platform line separator to a sibling ".noea_tmp" file,
     * then moves it over the target. With an atomic move, readers see either the old file or the
     * whole new one. If the file system refuses an atomic move, a plain replacing move is used.
     */
    private static void writeJson(Path file, JsonObject root) throws IOException {
        Path temporary = file.resolveSibling(file.getFileName() + ".noea_tmp");
        Files.writeString(temporary, GSON.toJson(root) + System.lineSeparator(), StandardCharsets.UTF_8);
        try {
            Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException unsupportedAtomicMove) {
            Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /** Replace only values that still match the old Noea visual preset. */
    private static int migrateGodEnhancement(Path file) throws IOException {
        JsonObject root = read(file);
        JsonObject form = form(root, "enhancewithgodki");
        if (form == null) {
            return 0;
        }
        boolean changed = false;
        // Each field is replaced only while it still holds the old preset value.
        changed |= replaceString(form, "bodyColor2", "#6EEBFF", "");
        changed |= replaceString(form, "hairColor", "#45DDF9", "");
        changed |= replaceString(form, "eye1Color", "#5DF4FF", "");
        changed |= replaceString(form, "eye2Color", "#FFFFFF", "");
        changed |= replaceInt(form, "auraLayer", 0, 1);
        changed |= replaceString(form, "lightningColor", "#D9FCFF", "#25D8FF");
        changed |= replaceString(form, "tintColor", "#39DDF7", "#39DDFF");
        // Using |= rather than || lets every replacement run after one has matched. Any change is
        // written through writeMigration, which keeps one shared visual backup.
        return changed ? writeMigration(file, root) : 0;
    }

    /**
     * Updates sign and mastered independently. It clears the old sign hair colour, sets each
     * second eye colour to the first when both still hold the old pair, and adds a kakarot extra
     * aura layer when the god aura keeps its old settings with no extra layer. An aura change
     * takes its own backup besides the shared visual one.
     */
    private static int migrateUltraInstinct(Path file) throws IOException {
        JsonObject root = read(file);
        JsonObject sign = form(root, "sign");
        JsonObject mastered = form(root, "mastered");
        boolean changed = false;
        boolean auraChanged = false;
        if (sign != null) {
            changed |= replaceString(sign, "hairColor", "#111820", "");
            if (matches(sign, "eye1Color", "#EAF4FF") && matches(sign, "eye2Color", "#BFD8FF")) {
                sign.addProperty("eye2Color", "#EAF4FF");
                changed = true;
            }
            // The layer values are compared by their text, so a 0 in the file matches "0" but 0.0
            // would not.
            if (matches(sign, "auraType", "god")
                    && matches(sign, "auraLayer", "0")
                    && matches(sign, "auraColor", "#E8F0FF")
                    && matches(sign, "extraAuraLayer", "0")
                    && matches(sign, "extraAuraColor", "")
                    && matches(sign, "extraAuraType", "")) {
                sign.addProperty("extraAuraLayer", 1);
                sign.addProperty("extraAuraColor", "#8998C4");
                sign.addProperty("extraAuraType", "kakarot");
                changed = true;
                auraChanged = true;
            }
        }
        if (mastered != null
                && matches(mastered, "eye1Color", "#F7FBFF")
                && matches(mastered, "eye2Color", "#DDEAFF")) {
            mastered.addProperty("eye2Color", "#F7FBFF");
            changed = true;
        }
        if (mastered != null
                && matches(mastered, "auraType", "god")
                && matches(mastered, "auraLayer", "0")
                && matches(mastered, "auraColor", "#F8FBFF")
                && matches(mastered, "extraAuraLayer", "0")
                && matches(mastered, "extraAuraColor", "")
                && matches(mastered, "extraAuraType", "")) {
            mastered.addProperty("extraAuraLayer", 1);
            mastered.addProperty("extraAuraColor", "#C7D8FF");
            mastered.addProperty("extraAuraType", "kakarot");
            changed = true;
            auraChanged = true;
        }
        // Both backups copy the unchanged file, because the write happens only inside
        // writeMigration.
        if (auraChanged) {
            backupOnce(file, ".pre_noea_095a73_ui_aura_backup");
        }
        return changed ? writeMigration(file, root) : 0;
    }

    /**
     * Updates the mastered form only while its hair colour is still the old preset value, and
     * removes the separate sign form when every listed field still matches. The sign unlock level
     * may be 1 or 999. Any change takes this single-form backup first, then the shared visual one.
     */
    private static int migrateUltraEgo(Path file) throws IOException {
        JsonObject root = read(file);
        if (root == null) {
            return 0;
        }
        boolean changed = false;
        JsonObject mastered = form(root, "mastered");
        if (mastered != null && matches(mastered, "hairColor", "#66023C")) {
            changed |= replaceString(mastered, "hairType", "ssj2", "");
            if (matches(mastered, "eye1Color", "") && matches(mastered, "eye2Color", "")) {
                mastered.addProperty("eye1Color", "#D86BC4");
                mastered.addProperty("eye2Color", "#D86BC4");
                changed = true;
            }
        }
        JsonObject sign = form(root, "sign");
        // Remove the old "sign" form only when it exactly matches the former preset.
        if (sign != null
                && matches(sign, "hairColor", "#66023C")
                && (matches(sign, "unlockOnSkillLevel", "1") || matches(sign, "unlockOnSkillLevel", "999"))
                && matches(sign, "strMultiplier", "2.0")
                && matches(sign, "defMultiplier", "2.25")
                && matches(sign, "formStackable", "true")
                && exactStringArray(sign, "shareMasteryWith", "ultraego.mastered")) {
            // form returned the sign entry, so "forms" exists here and is an object.
            root.getAsJsonObject("forms").remove("sign");
            changed = true;
        }
        if (changed) {
            backupOnce(file, ".pre_noea_095a83_single_ultra_ego_backup");
        }
        return changed ? writeMigration(file, root) : 0;
    }

    /**
     * Moves the frost black form to the target palette from any earlier layout recognised below;
     * all of them need the two listed secondary colours. The result is bodyColor1 #111116 with no
     * extra layer. A form already there, or in an unrecognised state, is left alone.
     */
    private static int migrateFrostBlackFullBody(Path file) throws IOException {
        JsonObject root = read(file);
        JsonObject black = form(root, "black");
        if (black == null) {
            return 0;
        }
        if (!matches(black, "bodyColor2", "#2A1736") || !matches(black, "bodyColor3", "#5C2478")) {
            return 0;
        }
        boolean emptyLayer = matches(black, "extraFormLayer", "")
                && matches(black, "extraFormColor", "");
        boolean alpha72Layer = matches(black, "extraFormLayer",
                        "noeabosses:textures/entity/forms/frost_black_regions.png")
                && matches(black, "extraFormColor", "#111116");
        boolean alpha81Layer = matches(black, "extraFormLayer",
                        "noeabosses:textures/entity/forms/frost_black_regions.png")
                && matches(black, "extraFormColor", "#F2EFF4")
                && matches(black, "bodyColor1", "#2B2832");
        boolean alpha82Layer = matches(black, "extraFormLayer",
                        "noeabosses:textures/entity/forms/frost_black_regions_v2.png")
                && matches(black, "extraFormColor", "#F2EFF4")
                && matches(black, "bodyColor1", "#2B2832");
        // && binds tighter than ||, giving four alternatives. They are an empty layer with one of
        // three body colours, the first textured layer with one body colour, or either later layer
        // layout, which already fix bodyColor1. Example: an empty layer with bodyColor1 #F4F1F5
        // qualifies and is rewritten.
        boolean oldNoeaPreset = emptyLayer && (matches(black, "bodyColor1", "#111116")
                        || matches(black, "bodyColor1", "#F4F1F5")
                        || matches(black, "bodyColor1", "#2B2832"))
                || alpha72Layer && matches(black, "bodyColor1", "#F4F1F5")
                || alpha81Layer
                || alpha82Layer;
        if (!oldNoeaPreset) {
            return 0;
        }
        // Already on the target palette.
        if (emptyLayer && matches(black, "bodyColor1", "#111116")) {
            return 0;
        }
        backupOnce(file, ".pre_noea_095a85_black_palette_backup");
        black.addProperty("bodyColor1", "#111116");
        black.addProperty("extraFormLayer", "");
        black.addProperty("extraFormColor", "");
        writeJson(file, root);
        return 1;
    }

    /**
     * Copies the three mastery rates from the bundled group into forms whose rates are all still
     * zero and whose cap and unlock settings match. Each file is reviewed once: the stamp is
     * written whenever its group and formType match the bundled ones, whether or not a form
     * changed.
     */
    private static int migrateMasteryTraining(Path file, ResourceOpener resources, String relative,
                                              List<String> names) throws IOException {
        Path stamp = file.resolveSibling(file.getFileName() + ".noea_mastery_training_v1");
        JsonObject root = read(file);
        if (root == null || Files.exists(stamp)) {
            return 0;
        }
        JsonObject defaults;
        try (InputStream input = resources.open(relative)) {
            if (input == null) {
                throw new IOException("Missing mastery defaults: " + relative);
            }
            defaults = JsonParser.parseString(new String(input.readAllBytes(), StandardCharsets.UTF_8))
                    .getAsJsonObject();
        }
        // The bundled file must contain groupName and formType, and the local group must equal
        // both.
        if (!matches(root, "groupName", defaults.get("groupName").getAsString())
                || !matches(root, "formType", defaults.get("formType").getAsString())) {
            return 0;
        }
        boolean changed = false;
        for (String name : names) {
            JsonObject current = form(root, name);
            JsonObject template = form(defaults, name);
            if (current == null || template == null || !matches(current, "name", name)) {
                continue;
            }
            // Only forms whose mastery rates are all still zero, with the
            // default cap and matching unlock settings, are updated.
            List<String> rates = List.of("masteryPerHitDealt", "masteryPerHitReceived",
                    "passiveMasteryEveryFiveSeconds");
            // Each rate must be a number equal to zero; a string or missing rate skips the form.
            // Example: rates 0, 0, 0 with maxMastery 100 and the bundled unlock level and
            // requisite are replaced by the bundled rates.
            if (!rates.stream().allMatch(rateKey -> current.has(rateKey)
                    && current.get(rateKey).isJsonPrimitive()
                    && current.get(rateKey).getAsJsonPrimitive().isNumber()
                    && current.get(rateKey).getAsDouble() == 0.0)) {
                continue;
            }
            // maxMastery is compared as a double, so 100 and 100.0 both pass, unlike the text
            // comparison used for formRequisite.
            if (!current.has("maxMastery")
                    || current.get("maxMastery").getAsDouble() != 100.0
                    || !current.has("unlockOnSkillLevel")
                    || current.get("unlockOnSkillLevel").getAsInt()
                    != template.get("unlockOnSkillLevel").getAsInt()
                    || !matches(current, "formRequisite", template.get("formRequisite").getAsString())) {
                continue;
            }
            for (String key : rates) {
                current.add(key, template.get(key).deepCopy());
            }
            changed = true;
        }
        if (changed) {
            backupOnce(file, ".pre_noea_mastery_training_backup");
            writeJson(file, root);
        }
        Files.writeString(stamp, "Noea mastery training migration v1 reviewed.\n",
                StandardCharsets.UTF_8);
        return changed ? 1 : 0;
    }

    /**
     * Turns off lightning on the named forms of one group while they are still lit with the given
     * old colour. A per-file stamp makes this a one-time review once group and formType match; a
     * missing file or another group writes no stamp.
     */
    private static int migrateDivineLightning(Path file, String group, List<String> names,
                                              String oldColor) throws IOException {
        Path stamp = file.resolveSibling(file.getFileName() + ".noea_divine_lightning_v1");
        JsonObject root = read(file);
        if (root == null
                || Files.exists(stamp)
                || !matches(root, "groupName", group)
                || !matches(root, "formType", group)) {
            return 0;
        }
        boolean changed = false;
        for (String name : names) {
            JsonObject current = form(root, name);
            // Require both exact old values so other lightning settings are kept.
            if (current != null
                    && matches(current, "name", name)
                    && matches(current, "lightningColor", oldColor)
                    && matches(current, "hasLightnings", "true")) {
                current.addProperty("hasLightnings", false);
                changed = true;
            }
        }
        if (changed) {
            backupOnce(file, ".pre_noea_divine_lightning_backup");
            writeJson(file, root);
        }
        Files.writeString(stamp, "Noea divine lightning migration v1 reviewed.\n",
                StandardCharsets.UTF_8);
        return changed ? 1 : 0;
    }

    /**
     * For each Rose form, when both eye colours still hold the old pair, sets the second eye to
     * the first so both eyes share one colour. Each form is checked on its own.
     */
    private static int migrateSaiyanGodEyes(Path file) throws IOException {
        JsonObject root = read(file);
        boolean changed = false;
        JsonObject rose = form(root, "supersaiyanrose");
        if (rose != null && matches(rose, "eye1Color", "#F7B3E7")
                && matches(rose, "eye2Color", "#D633A6")) {
            rose.addProperty("eye2Color", "#F7B3E7");
            changed = true;
        }
        JsonObject evolved = form(root, "supersaiyanroseevolved");
        if (evolved != null && matches(evolved, "eye1Color", "#FFD4F5")
                && matches(evolved, "eye2Color", "#E852C7")) {
            evolved.addProperty("eye2Color", "#FFD4F5");
            changed = true;
        }
        return changed ? writeMigration(file, root) : 0;
    }

    /**
     * Makes the ultimate form stackable and empties its incompatibility list only when it is not
     * stackable and lists exactly one entry, itself. Any other list, including extra entries,
     * leaves it unchanged.
     */
    private static int migrateUltimateStacking(Path file) throws IOException {
        JsonObject root = read(file);
        JsonObject ultimate = form(root, "ultimate");
        if (ultimate == null
                || !matches(ultimate, "formStackable", "false")
                || !exactStringArray(ultimate, "incompatibleWith", "ultimate.ultimate")) {
            return 0;
        }
        ultimate.addProperty("formStackable", true);
        ultimate.add("incompatibleWith", new JsonArray());
        return writeMigration(file, root);
    }

    /**
     * Turns stacking off for the beast form only when it is stackable with an empty
     * incompatibility list. Calling exactStringArray with no expected values tests for an empty
     * array.
     */
    private static int migrateBeastStacking(Path file) throws IOException {
        JsonObject root = read(file);
        JsonObject beast = form(root, "beast");
        if (beast == null
                || !matches(beast, "formStackable", "true")
                || !exactStringArray(beast, "incompatibleWith")) {
            return 0;
        }
        beast.addProperty("formStackable", false);
        return writeMigration(file, root);
    }

    /**
     * True only when the key holds an array of exactly the expected length whose primitive values
     * equal the expected strings in order, compared case-sensitively.
     */
    private static boolean exactStringArray(JsonObject object, String key, String... expected) {
        if (!object.has(key) || !object.get(key).isJsonArray()
                || object.getAsJsonArray(key).size() != expected.length) {
            return false;
        }
        for (int index = 0; index < expected.length; index++) {
            JsonElement value = object.getAsJsonArray(key).get(index);
            if (!value.isJsonPrimitive() || !expected[index].equals(value.getAsString())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns null for a missing path, a directory, or a file whose top level is not a JSON
     * object, so callers treat these as nothing to do. Malformed JSON is not caught here: Gson's
     * runtime parse exception propagates, ensureSkills wraps it, and from the form steps it
     * reaches installMissing.
     */
    private static JsonObject read(Path file) throws IOException {
        if (!Files.isRegularFile(file)) {
            return null;
        }
        JsonElement parsed = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8));
        return parsed.isJsonObject() ? parsed.getAsJsonObject() : null;
    }

    /**
     * Returns the named form, or null when the root is null, has no forms object, or the entry is
     * missing or not an object, so every migration can pass read's result straight in.
     */
    private static JsonObject form(JsonObject root, String name) {
        if (root == null || !root.has("forms") || !root.get("forms").isJsonObject()) {
            return null;
        }
        JsonObject forms = root.getAsJsonObject("forms");
        return forms.has(name) && forms.get(name).isJsonObject() ? forms.getAsJsonObject(name) : null;
    }

    /**
     * Replaces the value only while it equals the expected string, and reports whether it did for
     * the |= chains.
     */
    private static boolean replaceString(JsonObject object, String key, String expected, String replacement) {
        if (!matches(object, key, expected)) {
            return false;
        }
        object.addProperty(key, replacement);
        return true;
    }

    private static boolean replaceInt(JsonObject object, String key, int expected, int replacement) {
        if (!object.has(key) || !object.get(key).isJsonPrimitive()
                || object.get(key).getAsInt() != expected) {
            return false;
        }
        object.addProperty(key, replacement);
        return true;
    }

    /**
     * Compares the value's text exactly and case-sensitively, so booleans match "true" or "false"
     * and numbers match their text as written in the file. A missing key never matches, not even
     * "".
     */
    private static boolean matches(JsonObject object, String key, String expected) {
        return object.has(key) && object.get(key).isJsonPrimitive()
                && expected.equals(object.get(key).getAsString());
    }

    /**
     * Shared writer for the visual-preset steps. Every file they touch gets the same backup
     * suffix, created only on that file's first change, and it always reports one rewritten file.
     */
    private static int writeMigration(Path file, JsonObject root) throws IOException {
        Path backup = file.resolveSibling(file.getFileName() + ".pre_noea_090ad_visual_backup");
        if (!Files.exists(backup)) {
            Files.copy(file, backup, StandardCopyOption.COPY_ATTRIBUTES);
        }
        writeJson(file, root);
        return 1;
    }

    /**
     * installed counts Glind groups and required form files written; migrated counts migration
     * steps that rewrote a file.
     */
    record InstallResult(int installed, int migrated, boolean skillsInstalled, int skillsMerged) {
    }

    /**
     * Opens a bundled resource by its slash-separated relative name and returns null when it is
     * absent, which every caller reports as an IOException. installMissing supplies a class-loader
     * lookup under RESOURCE_ROOT.
     */
    @FunctionalInterface
    interface ResourceOpener {
        InputStream open(String resource) throws IOException;
    }

    /**
     * installed is true when skills.json was created in this run; merged counts entries added or
     * repaired in an existing file.
     */
    private record SkillsResult(boolean installed, int merged) {
    }
}
