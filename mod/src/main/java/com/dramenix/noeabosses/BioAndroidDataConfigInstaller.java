/*
 * Installs bundled Bio-Android form files into the Dragon Mine Z config folder each time the
 * server starts, then reloads that config. install resolves the paths and creates the folders. It
 * then deletes a leftover race-level friezabiodata form and copies two bundled forms over their
 * targets. Last, it rewrites the formSkillsCosts section of character.json, all in that order.
 * Every overwrite first makes a backup with a fixed suffix, and only if that backup doesn't exist
 * yet, so the earliest original survives repeated starts. Any exception is logged and skips every
 * later step, so a failed run can leave some files installed and the config not reloaded.
 */
package com.dramenix.noeabosses;

import com.dragonminez.common.config.ConfigManager;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.FMLPaths;

import org.slf4j.Logger;

@Mod.EventBusSubscriber(modid = "noeabosses")
public final class BioAndroidDataConfigInstaller {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private BioAndroidDataConfigInstaller() {
    }

    /**
     * HIGHEST priority makes this handler run ahead of lower-priority listeners of the same event,
     * so they see the installed files.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void install(ServerStartedEvent event) {
        if (installBeforeInitialScan()) {
            ConfigManager.reload();
            LOGGER.info("Installed and loaded Golden/Black as a Stack Skill and Orange/Giant as Extra Forms.");
        }
    }

    /** Writes the files without reloading, so DMZ's own first scan already reads them. */
    public static synchronized boolean installBeforeInitialScan() {
        Path dmz = FMLPaths.CONFIGDIR.get().resolve("dragonminez");
        Path race = dmz.resolve("races").resolve("bioandroid");
        Path raceForms = race.resolve("forms");
        Path stackForms = dmz.resolve("forms");
        try {
            Files.createDirectories(raceForms);
            Files.createDirectories(stackForms);
            // Runs before the copies, so the race folder ends up without friezabiodata.json while
            // the shared forms folder gets the bundled one on the next line.
            migrateOldRaceFriezaForm(raceForms.resolve("friezabiodata.json"));
            copyOwned("bioandroid_friezabiodata.json", stackForms.resolve("friezabiodata.json"));
            copyOwned("bioandroid_piccolobiodata.json", raceForms.resolve("piccolobiodata.json"));
            mergeCosts(race.resolve("character.json"));
            // The event handler reloads only after every file is written; if any step above
            // throws, control jumps to the catch and the reload is skipped.
            return true;
        } catch (Exception exception) {
            LOGGER.error("Could not install the Bio-Android data forms.", exception);
            return false;
        }
    }

    private static void migrateOldRaceFriezaForm(Path oldTarget) throws Exception {
        if (!Files.exists(oldTarget)) {
            return;
        }
        // For example friezabiodata.json gets the backup
        // friezabiodata.json.pre_noea_stack_migration beside it.
        Path backup = oldTarget.resolveSibling(oldTarget.getFileName() + ".pre_noea_stack_migration");
        // Only the first backup is kept, so a later run never replaces it with a file this
        // installer already changed.
        if (!Files.exists(backup)) {
            Files.copy(oldTarget, backup, StandardCopyOption.COPY_ATTRIBUTES);
        }
        Files.delete(oldTarget);
    }

    private static void copyOwned(String resourceName, Path target) throws Exception {
        String resource = "data/noeabosses/gamma_configs/" + resourceName;
        try (InputStream input = BioAndroidDataConfigInstaller.class.getClassLoader().getResourceAsStream(resource)) {
            // A missing resource throws before the target is touched, and the install stops there.
            if (input == null) {
                throw new IllegalStateException("Missing bundled form " + resourceName);
            }
            if (Files.exists(target)) {
                Path backup = target.resolveSibling(target.getFileName() + ".pre_noea_biodata_backup");
                if (!Files.exists(backup)) {
                    Files.copy(target, backup, StandardCopyOption.COPY_ATTRIBUTES);
                }
            }
            // REPLACE_EXISTING means the bundled copy overwrites the target on every server start,
            // including any edits made since.
            Files.copy(input, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private static void mergeCosts(Path characterPath) throws Exception {
        if (!Files.isRegularFile(characterPath)) {
            throw new IllegalStateException("Bio-Android character.json is missing");
        }
        JsonObject root = JsonParser.parseString(Files.readString(characterPath, StandardCharsets.UTF_8))
                .getAsJsonObject();
        // A missing or non-object formSkillsCosts becomes an empty object, and the next line puts
        // it back into root, so the changes below always land in the written tree.
        JsonObject costs = root.has("formSkillsCosts") && root.get("formSkillsCosts").isJsonObject()
                ? root.getAsJsonObject("formSkillsCosts") : new JsonObject();
        root.add("formSkillsCosts", costs);
        costs.remove("friezabiodata");
        // Overwritten on every run with the price list [400000, 1750000].
        costs.add("piccolobiodata", skillCosts(400_000, 1_750_000));

        // The backup is taken only after parsing has succeeded, so malformed JSON throws before
        // either a backup or a write happens.
        Path backup = characterPath.resolveSibling("character.json.pre_noea_biodata_backup");
        if (!Files.exists(backup)) {
            Files.copy(characterPath, backup, StandardCopyOption.COPY_ATTRIBUTES);
        }
        Files.writeString(characterPath, GSON.toJson(root) + System.lineSeparator(), StandardCharsets.UTF_8);
    }

    /**
     * Builds {"buyFromMaster": false, "prices": [first, second]}.
     */
    private static JsonObject skillCosts(int first, int second) {
        JsonObject result = new JsonObject();
        result.addProperty("buyFromMaster", false);
        JsonArray prices = new JsonArray();
        prices.add(first);
        prices.add(second);
        result.add("prices", prices);
        return result;
    }
}
