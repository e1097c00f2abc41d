/*
 * On server start, makes sure the Majin race config has a forms directory and runs the addon form
 * overlay install. If the character file exists, it then adds a default mimicforms cost entry and
 * rewrites the file. Any failure, including malformed JSON, is logged rather than thrown. The
 * entry method is synchronized, so overlapping calls run one at a time.
 */
package com.dramenix.noeabosses;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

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

/**
 * Prepares the Super/Extra Super Majin mimic forms and their skill costs
 * before DragonMineZ's initial scan reads the character files.
 */
@Mod.EventBusSubscriber(modid = "noeabosses")
public final class MajinMimicConfigInstaller {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private MajinMimicConfigInstaller() {
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void install(ServerStartedEvent event) {
        installBeforeInitialScan();
    }

    public static synchronized void installBeforeInitialScan() {
        Path majin = FMLPaths.CONFIGDIR.get().resolve("dragonminez").resolve("races").resolve("majin");
        try {
            Files.createDirectories(majin.resolve("forms"));
            DmzAddonFormOverlayInstaller.installMissing();
            Path characterFile = majin.resolve("character.json");
            if (Files.isRegularFile(characterFile)) {
                mergeCosts(characterFile);
            }
            LOGGER.info("Prepared Super Majin and Extra Super Majin mimic forms before DMZ's scan.");
        } catch (Exception exception) {
            LOGGER.error("Could not install Majin mimic forms.", exception);
        }
    }

    private static void mergeCosts(Path characterFile) throws Exception {
        JsonObject root = JsonParser.parseString(Files.readString(characterFile, StandardCharsets.UTF_8)).getAsJsonObject();
        // A missing or non-object formSkillsCosts is replaced by an empty object, which the next
        // line stores back into the root.
        JsonObject costs = root.has("formSkillsCosts") && root.get("formSkillsCosts").isJsonObject()
                ? root.getAsJsonObject("formSkillsCosts")
                : new JsonObject();
        root.add("formSkillsCosts", costs);
        JsonObject mimicForms = new JsonObject();
        mimicForms.addProperty("buyFromMaster", false);
        JsonArray prices = new JsonArray();
        prices.add(240_000);
        prices.add(900_000);
        mimicForms.add("prices", prices);
        // An existing mimicforms entry is kept unchanged; the default one disables master purchase
        // and lists two prices, 240000 and 900000.
        if (!costs.has("mimicforms")) {
            costs.add("mimicforms", mimicForms);
        }
        // The backup is taken only once, so it keeps the file as it was before the first rewrite.
        Path backup = characterFile.resolveSibling("character.json.pre_noea_mimic_backup");
        if (!Files.exists(backup)) {
            Files.copy(characterFile, backup, StandardCopyOption.COPY_ATTRIBUTES);
        }
        // The file is rewritten, pretty-printed with a trailing line separator, on every run, even
        // when nothing was added.
        Files.writeString(characterFile, GSON.toJson(root) + System.lineSeparator(), StandardCharsets.UTF_8);
    }
}
