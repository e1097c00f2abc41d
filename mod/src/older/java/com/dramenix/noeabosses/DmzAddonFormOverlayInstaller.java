/*
 * Keeps the JSON form and skill files in the config directory's dragonminez folder in line with
 * copies bundled on the classpath, without discarding what is already there. installInto first
 * ensures skills.json, then copies any listed form file that is absent, then runs a fixed sequence
 * of migrations. Each migration reads one file, checks for an exact earlier value pattern and
 * rewrites only the fields it owns. Every rewrite first keeps a one-time sibling copy of the
 * pre-change file through backupOnce or writeMigration, then replaces the file through writeJson.
 * resetOwnedFiles is the separate path that overwrites every listed file with the bundled copy.
 */
package com.dramenix.noeabosses;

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
import java.util.List;
import java.util.Set;

import net.minecraftforge.fml.loading.FMLPaths;

import org.slf4j.Logger;

/**
 * Has no instance state: every method is static, and the only shared values are the logger, the
 * pretty-printing Gson instance and the three fixed lists below.
 */
public final class DmzAddonFormOverlayInstaller {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Pretty printing means every file this class rewrites is reformatted as a whole, not just at
     * the changed keys.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Prefix for classpath lookups, so a relative path such as forms/ultraego.json is opened as
     * data/noeabosses/dmz_overlay/forms/ultraego.json.
     */
    private static final String RESOURCE_ROOT = "data/noeabosses/dmz_overlay/";

    /**
     * Relative, slash-separated paths of the 24 form files that installInto copies when absent and
     * resetOwnedFiles overwrites. Each must exist under RESOURCE_ROOT or those methods throw.
     * forms/ultimate.json is not listed, so migrateUltimateStacking only acts on a copy that is
     * already present.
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
            "races/alien/forms/createdforms.json");
    /**
     * Skill ids that ensureSkills copies into the skills object when they are missing, and the
     * only ids mergeSkillOfferings will append to an existing master's offering list. Its size, 6,
     * is also what ensureSkills reports as merged when it replaces an unreadable skills.json.
     */
    static final List<String> REQUIRED_DIVINE_SKILLS = List.of(
            "ultrainstinct", "ultraego", "hakai", "frostgodforms", "godkienhancement", "createdforms");
    /**
     * Races whose createdforms.json and character.json are visited in the per-race loop of
     * installInto; each race has a matching createdforms path in REQUIRED_FORMS.
     */
    static final List<String> CREATED_FORM_RACES = List.of(
            "saiyan", "human", "namekian", "frostdemon", "majin", "bioandroid", "demon", "sphinxian", "alien");

    private DmzAddonFormOverlayInstaller() {
    }

    /**
     * Resolves the target folder and opens bundled files through the class loader.
     * getResourceAsStream yields null for an absent resource, and each caller turns that null into
     * an IOException.
     */
    public static void installMissing() {
        Path root = FMLPaths.CONFIGDIR.get().resolve("dragonminez");
        // Any failure, including malformed JSON in a form file, stops the remaining steps of
        // installInto but is only logged, so the caller never sees an exception. Files already
        // written stay written.
        try {
            InstallResult result = installInto(root,
                    resource -> DmzAddonFormOverlayInstaller.class.getClassLoader()
                            .getResourceAsStream(RESOURCE_ROOT + resource));
            // Logs only when something changed, so a second run over an up-to-date folder is
            // silent.
            if (result.installed() > 0 || result.migrated() > 0 || result.skillsInstalled() || result.skillsMerged() > 0) {
                LOGGER.info("Prepared Noea DMZ overlay: {} forms installed, {} forms migrated, skills installed={}, {} divine catalog entries repaired.",
                        result.installed(), result.migrated(), result.skillsInstalled(), result.skillsMerged());
            }
        } catch (Exception exception) {
            LOGGER.error("Could not prepare the Noea DMZ form overlay.", exception);
        }
    }

    /**
     * Unlike installInto, this overwrites every listed form file and skills.json with the bundled
     * copy, with no backups and no migrations. On success it returns 25, the 24 forms plus
     * skills.json. If a bundled file is missing it throws after the earlier files have already
     * been replaced.
     */
    static int resetOwnedFiles() throws IOException {
        Path root = FMLPaths.CONFIGDIR.get().resolve("dragonminez");
        int reset = 0;
        for (String relative : REQUIRED_FORMS) {
            // Turns each slash in the relative path into the file system's own separator before
            // resolving, so races/human/forms/createdforms.json also resolves on a backslash
            // system.
            Path target = root.resolve(relative.replace('/', root.getFileSystem().getSeparator().charAt(0)));
            Files.createDirectories(target.getParent());
            try (InputStream input = DmzAddonFormOverlayInstaller.class.getClassLoader()
                    .getResourceAsStream(RESOURCE_ROOT + relative)) {
                if (input == null) throw new IOException("Missing bundled form overlay: " + relative);
                Files.copy(input, target, StandardCopyOption.REPLACE_EXISTING);
                reset++;
            }
        }
        // No createDirectories is needed here because the loop above has already created root
        // while creating each form's parent folder.
        Path skills = root.resolve("skills.json");
        try (InputStream input = DmzAddonFormOverlayInstaller.class.getClassLoader()
                .getResourceAsStream(RESOURCE_ROOT + "skills.json")) {
            if (input == null) throw new IOException("Missing bundled skills overlay");
            Files.copy(input, skills, StandardCopyOption.REPLACE_EXISTING);
            reset++;
        }
        return reset;
    }

    /**
     * Order matters: skills first, then copying of absent forms, then migrations, so migrations
     * also see form files copied a moment earlier. Each migration re-reads its file from disk, so
     * a later step on the same file sees the earlier writes. Every migration adds 0 or 1 to the
     * migrated count.
     */
    static InstallResult installInto(Path root, ResourceOpener resources) throws IOException {
        SkillsResult skills = ensureSkills(root.resolve("skills.json"), resources);
        int installed = 0;
        for (String relative : REQUIRED_FORMS) {
            Path target = root.resolve(relative.replace('/', root.getFileSystem().getSeparator().charAt(0)));
            // Existing files are never replaced. Files.copy without REPLACE_EXISTING would throw
            // if the target existed, so this check also keeps reruns from failing.
            if (Files.exists(target)) continue;
            Files.createDirectories(target.getParent());
            try (InputStream input = resources.open(relative)) {
                if (input == null) throw new IOException("Missing bundled form overlay: " + relative);
                Files.copy(input, target);
                installed++;
            }
        }

        int migrated = 0;
        migrated += mergeGammaForms(root.resolve("races/human/forms/androidforms.json"), resources,
                "races/human/forms/androidforms.json");
        migrated += mergeGammaForms(root.resolve("races/bioandroid/forms/androidforms.json"), resources,
                "races/bioandroid/forms/androidforms.json");
        migrated += mergeMissingCellMax(root.resolve("races/bioandroid/forms/bioevolution.json"), resources);
        // Each race gets both its createdform2 merge and its skill-cost check; either one is a
        // no-op when that race's file is absent.
        for (String race : CREATED_FORM_RACES) {
            String relative = "races/" + race + "/forms/createdforms.json";
            migrated += mergeMissingCreatedFormTwo(root.resolve(relative), resources, relative);
            migrated += migrateCreatedFormRaceSkillCost(root.resolve("races/" + race + "/character.json"));
        }
        // These three calls copy a whole formSkillsCosts group from the bundled character file,
        // and only when the user's file lacks that group.
        migrated += mergeMissingFormSkillGroup(root.resolve("races/bioandroid/character.json"),
                resources, "races/bioandroid/character.json", "androidforms");
        migrated += mergeMissingFormSkillGroup(root.resolve("races/human/character.json"),
                resources, "races/human/character.json", "majinandroidforms");
        migrated += mergeMissingFormSkillGroup(root.resolve("races/namekian/character.json"),
                resources, "races/namekian/character.json", "pureprogress");
        // Runs after the namekian pureprogress group merge above, so a group just copied from the
        // bundle is also checked for the single -1 price that this step rewrites.
        migrated += migrateOrangeProgression(root.resolve("races/namekian/character.json"));
        migrated += migrateOrangePiccolo(root.resolve("races/namekian/forms/pureprogress.json"), resources);
        // The four majinandroid steps run in this order on the same file, and each re-reads it.
        // NativeAnatomy leaves hairType base together with the colours MatchedEyes expects, so
        // both can apply in one run. BaseHair covers files that already have those colours but
        // still have hairType ssj2.
        migrated += migrateMajinAndroidBaseHair(
                root.resolve("races/human/forms/majinandroidforms.json"));
        migrated += migrateMajinAndroidNativeAnatomy(
                root.resolve("races/human/forms/majinandroidforms.json"));
        migrated += migrateMajinAndroidMatchedEyes(
                root.resolve("races/human/forms/majinandroidforms.json"));
        migrated += migrateMajinAndroidInstinctLightning(
                root.resolve("races/human/forms/majinandroidforms.json"));
        migrated += migrateGodEnhancement(root.resolve("forms/godkienhancement.json"));
        migrated += migrateUltraInstinct(root.resolve("forms/ultrainstinct.json"));
        migrated += migrateUltraEgo(root.resolve("forms/ultraego.json"));
        migrated += migrateFrostBlackFullBody(root.resolve("forms/frostgodforms.json"));
        migrated += migrateSaiyanGodEyes(root.resolve("races/saiyan/forms/godforms.json"));
        migrated += migrateUltimateStacking(root.resolve("forms/ultimate.json"));
        migrated += migrateBeastStacking(root.resolve("races/saiyan/forms/beastforms.json"));
        return new InstallResult(installed, migrated, skills.installed(), skills.merged());
    }

    /**
     * Forces formSkillsCosts.createdforms in a race's character.json to buyFromMaster true with
     * prices exactly [-1], keeping its other keys. A missing file returns 0, and a createdforms
     * value that is not an object is replaced by a fresh one. Example: prices [500] makes
     * correctPrice false, so the array becomes [-1] and the file is backed up and rewritten.
     */
    private static int migrateCreatedFormRaceSkillCost(Path target) throws IOException {
        JsonObject root = read(target);
        if (root == null) {
            return 0;
        }
        // object creates formSkillsCosts in memory when it is absent; that change only reaches
        // disk if this method writes.
        JsonObject costs = object(root, "formSkillsCosts");
        JsonObject current = costs.has("createdforms") && costs.get("createdforms").isJsonObject()
                ? costs.getAsJsonObject("createdforms") : new JsonObject();
        boolean correctMaster = current.has("buyFromMaster") && current.get("buyFromMaster").getAsBoolean();
        boolean correctPrice = current.has("prices") && current.get("prices").isJsonArray()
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
        // The backup is taken after the in-memory edit but before the write, so it still copies
        // the untouched file on disk.
        backupOnce(target, ".pre_noea_095a81623_created_form_ownership_backup");
        writeJson(target, root);
        return 1;
    }

    /**
     * Converts the namekian pureprogress price list from the single value [-1] to the two prices
     * 1000000 and 1500000, and turns buyFromMaster off. Any other price list, including one
     * already converted, is left alone, so the step applies at most once per file.
     */
    private static int migrateOrangeProgression(Path target) throws IOException {
        JsonObject root = read(target);
        if (root == null) {
            return 0;
        }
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
     * Makes three independent edits on pureprogress.json: switch orangepiccolo off the
     * namekian_orange model, add giantorangepiccolo from the bundle when it is missing, and raise
     * unlock levels to a floor. The file is written once, with one backup, if any of them applied.
     */
    private static int migrateOrangePiccolo(Path target, ResourceOpener resources) throws IOException {
        JsonObject current = read(target);
        if (current == null) {
            return 0;
        }
        JsonObject currentForms = object(current, "forms");
        boolean changed = false;
        JsonObject orange = form(current, "orangepiccolo");
        if (orange != null && matches(orange, "customModel", "namekian_orange")) {
            orange.addProperty("customModel", "namekian_buffed");
            orange.addProperty("keepBaseFormHeadBones", true);
            orange.addProperty("hairType", "base");
            changed = true;
        }
        // The bundled file is opened only when the form is missing. If the bundle lacks that form
        // too, nothing is added.
        if (!currentForms.has("giantorangepiccolo")) {
            JsonObject template;
            try (InputStream input = resources.open("races/namekian/forms/pureprogress.json")) {
                if (input == null) throw new IOException("Missing bundled Orange Piccolo overlay");
                template = JsonParser.parseString(new String(input.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
            }
            JsonObject giant = form(template, "giantorangepiccolo");
            if (giant != null) {
                currentForms.add("giantorangepiccolo", giant.deepCopy());
                changed = true;
            }
        }
        for (String name : List.of("orangepiccolo", "giantorangepiccolo")) {
            JsonObject entry = form(current, name);
            // Floors are 1 for orangepiccolo and 2 for giantorangepiccolo. For example, a giant
            // level of 1 becomes 2, while 3 is kept. A form without the key is not given one.
            int minimum = name.equals("orangepiccolo") ? 1 : 2;
            if (entry != null && entry.has("unlockOnSkillLevel")
                    && entry.get("unlockOnSkillLevel").getAsInt() < minimum) {
                entry.addProperty("unlockOnSkillLevel", minimum);
                changed = true;
            }
        }
        if (!changed) return 0;
        backupOnce(target, ".pre_noea_095a811_orange_anatomy_backup");
        writeJson(target, current);
        return 1;
    }

    /**
     * Rewrites the majinandroid form only when every listed field matches one exact earlier
     * preset; if any field differs, the file is left alone. read may return null, which form
     * treats as no form. An empty customModel only matches when the key is present with an empty
     * string.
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
                || !matches(majinAndroid, "hairType", "ssj2")) return 0;
        backupOnce(target, ".pre_noea_095a812_majin_android_anatomy_backup");
        majinAndroid.addProperty("customModel", "majin");
        majinAndroid.addProperty("keepBaseFormHeadBones", true);
        majinAndroid.addProperty("bodyColor2", "#D96AAE");
        majinAndroid.addProperty("bodyColor3", "#F08BC2");
        majinAndroid.addProperty("hairType", "base");
        writeJson(target, root);
        return 1;
    }

    /**
     * Sets hairType to base for the preset that already has the majin model and its colours but
     * still has ssj2 hair and the listed hairColor.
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
                || !matches(majinAndroid, "hairColor", "#F5F2F5")) return 0;
        backupOnce(target, ".pre_noea_095a813_majin_android_base_hair_backup");
        majinAndroid.addProperty("hairType", "base");
        writeJson(target, root);
        return 1;
    }

    /**
     * Copies the existing eye2Color into eye1Color, only for the exact preset that results from
     * the anatomy and hair steps.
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
                || !matches(majinAndroid, "eye2Color", "#55C7FF")) return 0;
        backupOnce(target, ".pre_noea_095a81634_majin_android_eye_backup");
        majinAndroid.addProperty("eye1Color", "#55C7FF");
        writeJson(target, root);
        return 1;
    }

    /**
     * Turns lightning off for the majin preset with the listed lightning colour. Unlike the other
     * majinandroid steps, it does not check hairType or head bones, so it applies after any of
     * them.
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
                || !matches(majinAndroid, "lightningColor", "#FF9ED4")) return 0;
        backupOnce(target, ".pre_noea_095a81641_majin_instinct_lightning_backup");
        majinAndroid.addProperty("hasLightnings", false);
        writeJson(target, root);
        return 1;
    }

    /**
     * Adds the corruptedgiant form from the bundled bioevolution.json when the user's file is
     * present but lacks that form. An existing entry is kept whatever its contents.
     */
    private static int mergeMissingCellMax(Path target, ResourceOpener resources) throws IOException {
        JsonObject current = read(target);
        if (current == null || object(current, "forms").has("corruptedgiant")) {
            return 0;
        }
        try (InputStream input = resources.open("races/bioandroid/forms/bioevolution.json")) {
            if (input == null) throw new IOException("Missing bundled Cell Max definition");
            JsonObject template = JsonParser.parseString(new String(input.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
            object(current, "forms").add("corruptedgiant", form(template, "corruptedgiant").deepCopy());
        }
        backupOnce(target, ".pre_noea_cell_max_backup");
        writeJson(target, current);
        return 1;
    }

    /**
     * Copies each of gamma, gamma120 and gamma150 that the bundle has and the user's file lacks;
     * existing entries are never replaced. It is called for both the human and bioandroid
     * androidforms files, each with its own bundled counterpart. Example: the user has only gamma
     * and the bundle has all three, so two are added and the method still returns 1.
     */
    private static int mergeGammaForms(Path target, ResourceOpener resources, String resource) throws IOException {
        JsonObject current = read(target);
        if (current == null) return 0;
        JsonObject template;
        try (InputStream input = resources.open(resource)) {
            if (input == null) throw new IOException("Missing bundled Gamma overlay: " + resource);
            template = JsonParser.parseString(new String(input.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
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
        if (!changed) return 0;
        backupOnce(target, ".pre_noea_090an_gamma_backup");
        writeJson(target, current);
        return 1;
    }

    /**
     * Handles createdform2 in one race's createdforms.json in one of two ways. When the form is
     * absent, it is added from the bundle. When it is present, only a formRequisite of
     * createdforms-createdform, in any case, is rewritten to createdforms.createdform. Each branch
     * has its own backup suffix, and the method returns 0 if the bundle has no createdform2.
     */
    private static int mergeMissingCreatedFormTwo(Path target, ResourceOpener resources,
            String resource) throws IOException {
        JsonObject current = read(target);
        if (current == null) return 0;
        JsonObject currentForms = object(current, "forms");
        JsonObject template;
        try (InputStream input = resources.open(resource)) {
            if (input == null) throw new IOException("Missing bundled Created Form overlay: " + resource);
            template = JsonParser.parseString(new String(input.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        }
        JsonObject formTwo = form(template, "createdform2");
        if (formTwo == null) return 0;
        String backupSuffix;
        if (!currentForms.has("createdform2")) {
            currentForms.add("createdform2", formTwo.deepCopy());
            backupSuffix = ".pre_noea_095a8165_created_form_two_backup";
        } else {
            JsonObject installed = form(current, "createdform2");
            // A non-object entry gives an empty requisite, which fails the comparison below, so
            // installed is non-null wherever it is used.
            String requisite = installed != null && installed.has("formRequisite")
                    ? installed.get("formRequisite").getAsString() : "";
            if (!"createdforms-createdform".equalsIgnoreCase(requisite)) return 0;
            installed.addProperty("formRequisite", "createdforms.createdform");
            backupSuffix = ".pre_noea_095a81615_created_form_hierarchy_backup";
        }
        backupOnce(target, backupSuffix);
        writeJson(target, current);
        return 1;
    }

    /**
     * Copies one named group of formSkillsCosts from the bundled character file when the user's
     * file lacks it; an existing group is never altered here. All three callers use the same
     * backup suffix.
     */
    private static int mergeMissingFormSkillGroup(Path target, ResourceOpener resources,
            String resource, String group) throws IOException {
        JsonObject current = read(target);
        if (current == null) return 0;
        JsonObject template;
        try (InputStream input = resources.open(resource)) {
            if (input == null) throw new IOException("Missing bundled character overlay: " + resource);
            template = JsonParser.parseString(new String(input.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        }
        JsonObject currentCosts = object(current, "formSkillsCosts");
        JsonObject templateCosts = object(template, "formSkillsCosts");
        if (currentCosts.has(group) || !templateCosts.has(group)) return 0;
        currentCosts.add(group, templateCosts.get(group).deepCopy());
        backupOnce(target, ".pre_noea_090dg_gamma_character_backup");
        writeJson(target, current);
        return 1;
    }

    /**
     * Brings skills.json in line with the bundle in three tiers. A missing file is copied
     * (installed true, merged 0). An unreadable file or one that is not a JSON object is replaced
     * by the bundle. Otherwise only missing pieces are merged in. The bundle is parsed before the
     * user's file, so a missing bundle fails before anything is touched.
     */
    private static SkillsResult ensureSkills(Path target, ResourceOpener resources) throws IOException {
        if (!Files.exists(target)) {
            Files.createDirectories(target.getParent());
            try (InputStream input = resources.open("skills.json")) {
                if (input == null) throw new IOException("Missing bundled skills overlay");
                Files.copy(input, target);
            }
            return new SkillsResult(true, 0);
        }

        JsonObject template;
        try (InputStream input = resources.open("skills.json")) {
            if (input == null) throw new IOException("Missing bundled skills overlay");
            template = JsonParser.parseString(new String(input.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        }
        JsonObject current;
        // Gson reports malformed JSON as an unchecked exception. It is caught only here, so a
        // broken skills.json is backed up and replaced, while an IOException from reading still
        // propagates.
        try {
            current = read(target);
        } catch (RuntimeException invalidJson) {
            current = null;
        }
        if (current == null) {
            backupOnce(target, ".pre_noea_090ae_divine_backup");
            writeJson(target, template);
            // Reports the fixed count of required skills as merged, not the number of entries that
            // actually differed.
            return new SkillsResult(true, REQUIRED_DIVINE_SKILLS.size());
        }

        int merged = 0;
        // Each addArrayEntry, each skill copy, the cap migration and each offering addition adds
        // to merged. The file is written only when at least one of them applied.
        merged += addArrayEntry(current, "stackSkills", "frostgodforms");
        merged += addArrayEntry(current, "formSkills", "createdforms");
        JsonObject currentSkills = object(current, "skills");
        JsonObject templateSkills = object(template, "skills");
        for (String id : REQUIRED_DIVINE_SKILLS) {
            if (!currentSkills.has(id) && templateSkills.has(id)) {
                currentSkills.add(id, templateSkills.get(id).deepCopy());
                merged++;
            }
        }
        int createdFormCapMigrated = migrateCreatedFormSkillCap(currentSkills, templateSkills);
        merged += createdFormCapMigrated;
        merged += mergeSkillOfferings(current, template, "beerus");
        merged += mergeSkillOfferings(current, template, "whis");
        merged += mergeSkillOfferings(current, template, "frieza");
        if (merged > 0) {
            // Chooses one suffix for the single backup: the cap suffix when the createdforms cost
            // list was filled in, otherwise the general one. backupOnce never overwrites, so an
            // earlier backup under the chosen suffix is kept.
            backupOnce(target, createdFormCapMigrated > 0
                    ? ".pre_noea_095a8166_created_form_skill_cap_backup"
                    : ".pre_noea_090ae_divine_backup");
            writeJson(target, current);
        }
        return new SkillsResult(false, merged);
    }

    /**
     * Fills skills.createdforms.costs from the bundle only when both sides are objects, the user's
     * costs are missing, not an array or empty, and the bundle's costs are a non-empty array.
     * Returns 1 when it copied.
     */
    private static int migrateCreatedFormSkillCap(JsonObject currentSkills, JsonObject templateSkills) {
        if (!currentSkills.has("createdforms") || !currentSkills.get("createdforms").isJsonObject()
                || !templateSkills.has("createdforms") || !templateSkills.get("createdforms").isJsonObject()) {
            return 0;
        }
        JsonObject current = currentSkills.getAsJsonObject("createdforms");
        if (current.has("costs") && current.get("costs").isJsonArray()
                && !current.getAsJsonArray("costs").isEmpty()) {
            return 0;
        }
        JsonObject template = templateSkills.getAsJsonObject("createdforms");
        if (!template.has("costs") || !template.get("costs").isJsonArray()
                || template.getAsJsonArray("costs").isEmpty()) {
            return 0;
        }
        current.add("costs", template.get("costs").deepCopy());
        return 1;
    }

    /**
     * Updates skillOfferings for one master. A missing or non-array list is replaced by the
     * bundle's whole list and counts as 1. Otherwise only bundle ids that are in
     * REQUIRED_DIVINE_SKILLS and not already listed are appended, one count each. Example: bundle
     * [ultraego, hakai, x] and user [hakai] adds ultraego and returns 1; x is skipped because it
     * is not required.
     */
    private static int mergeSkillOfferings(JsonObject current, JsonObject template, String master) {
        JsonObject currentOfferings = object(current, "skillOfferings");
        JsonObject templateOfferings = object(template, "skillOfferings");
        if (!templateOfferings.has(master) || !templateOfferings.get(master).isJsonArray()) return 0;
        if (!currentOfferings.has(master) || !currentOfferings.get(master).isJsonArray()) {
            currentOfferings.add(master, templateOfferings.get(master).deepCopy());
            return 1;
        }
        Set<String> existing = new HashSet<>();
        // Non-primitive entries are ignored when collecting existing ids. Matching here is
        // case-sensitive, unlike in addArrayEntry.
        currentOfferings.getAsJsonArray(master).forEach(offering -> {
            if (offering.isJsonPrimitive()) existing.add(offering.getAsString());
        });
        int merged = 0;
        for (JsonElement value : templateOfferings.getAsJsonArray(master)) {
            if (!value.isJsonPrimitive()) continue;
            String id = value.getAsString();
            // existing.add returns false for an id already seen, which also keeps a duplicate in
            // the bundle list from being appended twice.
            if (REQUIRED_DIVINE_SKILLS.contains(id) && existing.add(id)) {
                currentOfferings.getAsJsonArray(master).add(id);
                merged++;
            }
        }
        return merged;
    }

    /**
     * Appends requested to the array under key unless an equal string, compared ignoring case, is
     * already there. A missing or non-array value is first replaced with a new array. Returns 1
     * only when it appended.
     */
    private static int addArrayEntry(JsonObject owner, String key, String requested) {
        JsonArray values;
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
     * Returns the child object under key, creating an empty one when the key is missing or holds a
     * non-object. This edits parent, so a wrong-typed value is lost if the tree is later written.
     */
    private static JsonObject object(JsonObject parent, String key) {
        if (!parent.has(key) || !parent.get(key).isJsonObject()) {
            parent.add(key, new JsonObject());
        }
        return parent.getAsJsonObject(key);
    }

    /**
     * Copies file to a sibling named after its file name plus suffix, and only if that backup does
     * not exist yet, so the first pre-change state is kept across runs. file must exist, since
     * Files.copy throws otherwise.
     */
    private static void backupOnce(Path file, String suffix) throws IOException {
        Path backup = file.resolveSibling(file.getFileName() + suffix);
        if (!Files.exists(backup)) {
            Files.copy(file, backup, StandardCopyOption.COPY_ATTRIBUTES);
        }
    }

    /**
     * Writes the whole tree to a .noea_tmp sibling and then moves it over the target, so the
     * target is replaced whole rather than rewritten in place. If the atomic move fails with an
     * IOException, it retries with a plain replacing move.
     */
    private static void writeJson(Path file, JsonObject root) throws IOException {
        Path temporary = file.resolveSibling(file.getFileName() + ".noea_tmp");
        Files.writeString(temporary, GSON.toJson(root) + System.lineSeparator(), StandardCharsets.UTF_8);
        try {
            Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException unsupportedAtomicMove) {
            Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Rewrites enhancewithgodki fields only where each still holds its exact old value; |= lets
     * every check run even after one has made a change. Example: auraLayer 0 becomes 1, while
     * auraLayer 2 is left as it is. Writing goes through writeMigration, whose backup suffix is
     * shared by all the visual steps.
     */
    private static int migrateGodEnhancement(Path file) throws IOException {
        JsonObject root = read(file);
        JsonObject form = form(root, "enhancewithgodki");
        if (form == null) return 0;
        boolean changed = false;
        changed |= replaceString(form, "bodyColor2", "#6EEBFF", "");
        changed |= replaceString(form, "hairColor", "#45DDF9", "");
        changed |= replaceString(form, "eye1Color", "#5DF4FF", "");
        changed |= replaceString(form, "eye2Color", "#FFFFFF", "");
        changed |= replaceInt(form, "auraLayer", 0, 1);
        changed |= replaceString(form, "lightningColor", "#D9FCFF", "#25D8FF");
        changed |= replaceString(form, "tintColor", "#39DDF7", "#39DDFF");
        return changed ? writeMigration(file, root) : 0;
    }

    /**
     * Edits the sign and mastered forms independently. The eye changes copy eye1Color into
     * eye2Color for exact old pairs. The aura changes add a kakarot extra aura layer only when the
     * base aura matches and the extra aura fields are still empty.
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
            if (matches(sign, "auraType", "god") && matches(sign, "auraLayer", "0")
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
        if (mastered != null && matches(mastered, "eye1Color", "#F7FBFF")
                && matches(mastered, "eye2Color", "#DDEAFF")) {
            mastered.addProperty("eye2Color", "#F7FBFF");
            changed = true;
        }
        if (mastered != null && matches(mastered, "auraType", "god")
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
        // An aura change takes a second, dedicated backup in addition to the one writeMigration
        // makes. Both are copied from the file before this method writes it.
        if (auraChanged) {
            backupOnce(file, ".pre_noea_095a73_ui_aura_backup");
        }
        return changed ? writeMigration(file, root) : 0;
    }

    /**
     * Makes two edits on ultraego.json. For a mastered form with the listed hairColor, it clears
     * hairType ssj2 and fills empty eye colours. It removes the sign form entirely when it matches
     * one exact older definition.
     */
    private static int migrateUltraEgo(Path file) throws IOException {
        JsonObject root = read(file);
        if (root == null) return 0;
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
        // matches compares text, so numeric and boolean fields are checked by their string form.
        // The unlock level may be either 1 or 999, and shareMasteryWith must hold exactly one
        // entry.
        if (sign != null && matches(sign, "hairColor", "#66023C")
                && (matches(sign, "unlockOnSkillLevel", "1")
                || matches(sign, "unlockOnSkillLevel", "999"))
                && matches(sign, "strMultiplier", "2.0")
                && matches(sign, "defMultiplier", "2.25")
                && matches(sign, "formStackable", "true")
                && exactStringArray(sign, "shareMasteryWith", "ultraego.mastered")) {
            // forms is an object here because form returned a non-null sign from it.
            root.getAsJsonObject("forms").remove("sign");
            changed = true;
        }
        if (changed) {
            backupOnce(file, ".pre_noea_095a83_single_ultra_ego_backup");
        }
        return changed ? writeMigration(file, root) : 0;
    }

    /**
     * Recognises several earlier presets for the frost black form, all sharing the same bodyColor2
     * and bodyColor3, and rewrites each to one target: bodyColor1 #111116 with an empty extra
     * layer and colour. A form that matches none of them is left alone.
     */
    private static int migrateFrostBlackFullBody(Path file) throws IOException {
        JsonObject root = read(file);
        JsonObject black = form(root, "black");
        if (black == null) return 0;
        if (!matches(black, "bodyColor2", "#2A1736") || !matches(black, "bodyColor3", "#5C2478")) return 0;
        boolean emptyLayer = matches(black, "extraFormLayer", "") && matches(black, "extraFormColor", "");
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
        boolean oldNoeaPreset = (emptyLayer && (matches(black, "bodyColor1", "#111116")
                || matches(black, "bodyColor1", "#F4F1F5")
                || matches(black, "bodyColor1", "#2B2832")))
                || (alpha72Layer && matches(black, "bodyColor1", "#F4F1F5"))
                || alpha81Layer || alpha82Layer;
        if (!oldNoeaPreset) return 0;
        // The target state itself counts as an old preset above, so this check keeps it from being
        // rewritten and backed up again on every run.
        if (emptyLayer && matches(black, "bodyColor1", "#111116")) return 0;
        backupOnce(file, ".pre_noea_095a85_black_palette_backup");
        black.addProperty("bodyColor1", "#111116");
        black.addProperty("extraFormLayer", "");
        black.addProperty("extraFormColor", "");
        writeJson(file, root);
        return 1;
    }

    /**
     * For each of the two rose forms, sets eye2Color equal to eye1Color only when both fields hold
     * the listed pair. If neither form matches, nothing is written.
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
     * Makes the ultimate form stackable and clears incompatibleWith, only when the form is not
     * stackable and its list is exactly [ultimate.ultimate].
     */
    private static int migrateUltimateStacking(Path file) throws IOException {
        JsonObject root = read(file);
        JsonObject ultimate = form(root, "ultimate");
        if (ultimate == null
                || !matches(ultimate, "formStackable", "false")
                || !exactStringArray(ultimate, "incompatibleWith", "ultimate.ultimate")) return 0;
        ultimate.addProperty("formStackable", true);
        ultimate.add("incompatibleWith", new JsonArray());
        return writeMigration(file, root);
    }

    /**
     * The reverse case for the beast form: stackable true with an empty incompatibleWith array is
     * turned to false. A missing array fails exactStringArray and leaves the form alone.
     */
    private static int migrateBeastStacking(Path file) throws IOException {
        JsonObject root = read(file);
        JsonObject beast = form(root, "beast");
        if (beast == null || !matches(beast, "formStackable", "true")
                || !exactStringArray(beast, "incompatibleWith")) return 0;
        beast.addProperty("formStackable", false);
        return writeMigration(file, root);
    }

    /**
     * True only when key holds an array with exactly expected.length entries that equal expected
     * in order, compared case-sensitively. With no expected values it requires an empty array.
     */
    private static boolean exactStringArray(JsonObject object, String key, String... expected) {
        if (!object.has(key) || !object.get(key).isJsonArray()
                || object.getAsJsonArray(key).size() != expected.length) return false;
        for (int index = 0; index < expected.length; index++) {
            JsonElement value = object.getAsJsonArray(key).get(index);
            if (!value.isJsonPrimitive() || !expected[index].equals(value.getAsString())) return false;
        }
        return true;
    }

    /**
     * Returns null for a missing or non-regular file and for a top-level value that is not an
     * object. Malformed JSON throws an unchecked Gson exception.
     */
    private static JsonObject read(Path file) throws IOException {
        if (!Files.isRegularFile(file)) return null;
        JsonElement parsed = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8));
        return parsed.isJsonObject() ? parsed.getAsJsonObject() : null;
    }

    /**
     * Looks up forms.name. Returns null when root is null or when either level is missing or not
     * an object, so callers can pass read's result straight in.
     */
    private static JsonObject form(JsonObject root, String name) {
        if (root == null || !root.has("forms") || !root.get("forms").isJsonObject()) return null;
        JsonObject forms = root.getAsJsonObject("forms");
        return forms.has(name) && forms.get(name).isJsonObject() ? forms.getAsJsonObject(name) : null;
    }

    /**
     * Sets key to replacement only when its current value equals expected as text. replacement may
     * be empty, which is how several steps clear a value.
     */
    private static boolean replaceString(JsonObject object, String key, String expected, String replacement) {
        if (!matches(object, key, expected)) return false;
        object.addProperty(key, replacement);
        return true;
    }

    /**
     * Numeric counterpart of replaceString; returns false when the key is absent or not a
     * primitive.
     */
    private static boolean replaceInt(JsonObject object, String key, int expected, int replacement) {
        if (!object.has(key) || !object.get(key).isJsonPrimitive()
                || object.get(key).getAsInt() != expected) return false;
        object.addProperty(key, replacement);
        return true;
    }

    /**
     * Compares Gson's string form of a primitive, so a boolean matches the text true or false,
     * while a missing key or a nested value never matches.
     */
    private static boolean matches(JsonObject object, String key, String expected) {
        return object.has(key) && object.get(key).isJsonPrimitive()
                && expected.equals(object.get(key).getAsString());
    }

    /**
     * Backs up under the one suffix shared by the visual migrations, then writes. Always returns
     * 1, so callers can add the result straight to the migrated count.
     */
    private static int writeMigration(Path file, JsonObject root) throws IOException {
        Path backup = file.resolveSibling(file.getFileName() + ".pre_noea_090ad_visual_backup");
        if (!Files.exists(backup)) {
            Files.copy(file, backup, StandardCopyOption.COPY_ATTRIBUTES);
        }
        writeJson(file, root);
        return 1;
    }

    @FunctionalInterface
    interface ResourceOpener {
        InputStream open(String resourceName) throws IOException;
    }

    /**
     * Counts returned by installInto: forms copied, migrations applied, whether skills.json was
     * written from the bundle, and skill entries merged.
     */
    record InstallResult(int installed, int migrated, boolean skillsInstalled, int skillsMerged) {
    }

    /**
     * Outcome of ensureSkills. installed is true both when skills.json was copied and when it was
     * replaced.
     */
    private record SkillsResult(boolean installed, int merged) {
    }
}
