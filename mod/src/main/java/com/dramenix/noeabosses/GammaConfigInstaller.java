/*
 * Repairs form settings in the live configuration once the server has started, and writes some of
 * the fixes back to disk where the config files exist. validate runs the Saiyan repairs first,
 * then widens the Bio-Android superforms cost array, and finally only logs whether the
 * androidforms groups exist. The God Forms type fix and the purchase costs are persisted through
 * JSON rewrites that keep a one-time backup. The Beast Forms type fix lives in memory only, so it
 * is reapplied on every start.
 */
package com.dramenix.noeabosses;

import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.FormConfig;
import com.dragonminez.common.config.RaceCharacterConfig;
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
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.FMLPaths;

import org.slf4j.Logger;

/** Validates and repairs the DMZ form configuration once the server has started. */
@Mod.EventBusSubscriber(modid = "noeabosses")
public final class GammaConfigInstaller {
    private static final Logger LOGGER = LogUtils.getLogger();

    private GammaConfigInstaller() {}

    @SubscribeEvent
    public static void validate(ServerStartedEvent event) {
        repairSaiyanGodForms();
        RaceCharacterConfig bio = ConfigManager.getRaceCharacter("bioandroid");
        var current = bio.getFormSkillTpCosts("superforms");
        // Pads the array to five slots, keeping existing costs and filling the rest with -1; for
        // example, {100, 200, 300} becomes {100, 200, 300, -1, -1}. Arrays of five or more are
        // left as they are.
        if (current.length < 5) {
            Integer[] costs = new Integer[5];
            for (int i = 0; i < costs.length; i++) costs[i] = i < current.length ? current[i] : -1;
            bio.setFormSkillTpCosts("superforms", costs);
            LOGGER.info("Added the quest-only fifth Bio-Android Super Forms slot required by Cell Max.");
        }
        // These two checks only log; nothing is repaired when a group is missing.
        boolean hasHuman = ConfigManager.getFormGroup("human", "androidforms") != null;
        boolean hasBio = ConfigManager.getFormGroup("bioandroid", "androidforms") != null;
        if (hasHuman && hasBio) LOGGER.info("Dragon Block Noea Gamma form groups validated for Human and Bio-Android.");
        else LOGGER.warn("Dragon Block Noea Gamma forms are missing from Dragon Mine Z config (human={}, bioandroid={}). "
                + "Install the v1.5.13 config folder and restart.", hasHuman, hasBio);
    }

    private static void repairSaiyanGodForms() {
        FormConfig godForms = ConfigManager.getFormGroup("saiyan", "godforms");
        if (godForms == null) LOGGER.warn("Saiyan God Forms form group was unavailable.");
        else if (!"godforms".equalsIgnoreCase(godForms.getFormType())) {
            String previous = godForms.getFormType();
            godForms.setFormType("godforms");
            persistSaiyanGodFormTypeRepair();
            LOGGER.info("Repaired Saiyan God Forms type from '{}' to 'godforms'; DMZ can now resolve the purchased skill.", previous);
        }

        FormConfig beastForms = ConfigManager.getFormGroup("saiyan", "beastforms");
        if (beastForms == null) LOGGER.warn("Saiyan Beast Forms group is unavailable. Install the current Dragon Block Noea config folder.");
        else if (!"beastforms".equalsIgnoreCase(beastForms.getFormType())) {
            // Unlike the God Forms type fix, this one is never written to disk.
            beastForms.setFormType("beastforms");
            LOGGER.info("Repaired the independent Saiyan Beast Forms type for this session.");
        }

        RaceCharacterConfig saiyan = ConfigManager.getRaceCharacter("saiyan");
        if (saiyan == null || saiyan.getFormSkillsCosts() == null) {
            LOGGER.warn("Saiyan character config was unavailable; God Forms could not be repaired.");
            return;
        }
        var costs = saiyan.getFormSkillsCosts();
        // Both entries are repaired in the live cost map first. The character file is then
        // rewritten with the returned lists, which happens on every start while the file exists.
        var god = repairFormSkillCost(costs, "godforms", List.of(75000, 150000, 300000, 1000000));
        var beast = repairFormSkillCost(costs, "beastforms", List.of(600000));
        persistSaiyanFormSkillRepair(god, beast);
        LOGGER.info("Validated three normal God Forms levels, the wish-gated Rosé purchase, and Gohan's independent Beast Forms skill.");
    }

    /**
     * Returns a copy of the configured prices when there is at least one, leaving the entry
     * untouched. Otherwise the prices become the defaults (a missing godforms entry gets [75000,
     * 150000, 300000, 1000000]), and the entry is created or updated with buyFromMaster set true,
     * which mutates the passed map.
     */
    private static List<Integer> repairFormSkillCost(Map<String, RaceCharacterConfig.FormSkillCost> costs, String key, List<Integer> defaults) {
        RaceCharacterConfig.FormSkillCost entry = costs.get(key);
        if (entry != null && entry.getPrices() != null && !entry.getPrices().isEmpty()) {
            return new ArrayList<>(entry.getPrices());
        } else {
            List<Integer> prices = entry != null && entry.getPrices() != null ? new ArrayList<>(entry.getPrices()) : new ArrayList<>();
            while (prices.size() < defaults.size()) prices.add(defaults.get(prices.size()));
            if (prices.size() > defaults.size()) prices = new ArrayList<>(prices.subList(0, defaults.size()));
            if (entry == null) {
                entry = new RaceCharacterConfig.FormSkillCost(true, prices);
                costs.put(key, entry);
            } else {
                entry.setBuyFromMaster(true);
                entry.setPrices(prices);
            }
            return prices;
        }
    }

    /** Writes the God Forms type repair back to disk, keeping a one-time backup of the original file. */
    private static void persistSaiyanGodFormTypeRepair() {
        Path godForms = FMLPaths.CONFIGDIR.get()
                .resolve("dragonminez").resolve("races").resolve("saiyan").resolve("forms").resolve("godforms.json");
        // A missing file is skipped silently; the in-memory type is already fixed.
        if (!Files.isRegularFile(godForms)) return;
        try {
            // Parsing happens before the backup and the write, so unreadable JSON leaves both the
            // file and any backup untouched.
            JsonObject root = JsonParser.parseString(Files.readString(godForms, StandardCharsets.UTF_8)).getAsJsonObject();
            root.addProperty("formType", "godforms");
            Path backup = godForms.resolveSibling("godforms.json.pre_noea_type_backup");
            // An existing backup is never overwritten, so it keeps the file as it was before the
            // first repair.
            if (!Files.exists(backup)) Files.copy(godForms, backup, StandardCopyOption.COPY_ATTRIBUTES);
            Gson gson = new GsonBuilder().setPrettyPrinting().create();
            // Output is pretty-printed and ends with a line separator.
            Files.writeString(godForms, gson.toJson(root) + System.lineSeparator(), StandardCharsets.UTF_8);
        } catch (Exception error) {
            LOGGER.warn("God Forms work for this session, but the form-type repair could not be persisted: {}",
                    error.getMessage());
        }
    }

    /** Writes the God/Beast Forms purchase costs to the Saiyan character config, keeping a one-time backup. */
    private static void persistSaiyanFormSkillRepair(List<Integer> god, List<Integer> beast) {
        Path character = FMLPaths.CONFIGDIR.get()
                .resolve("dragonminez").resolve("races").resolve("saiyan").resolve("character.json");
        if (!Files.isRegularFile(character)) return;
        try {
            JsonObject root = JsonParser.parseString(Files.readString(character, StandardCharsets.UTF_8)).getAsJsonObject();
            // Existing objects are reused, so unrelated keys inside them survive; only
            // buyFromMaster and prices are replaced.
            JsonObject costs = root.has("formSkillsCosts") && root.get("formSkillsCosts").isJsonObject()
                    ? root.getAsJsonObject("formSkillsCosts") : new JsonObject();
            root.add("formSkillsCosts", costs);
            JsonObject g = costs.has("godforms") && costs.get("godforms").isJsonObject()
                    ? costs.getAsJsonObject("godforms") : new JsonObject();
            costs.add("godforms", g);
            // buyFromMaster is written as true even when the prices were kept unchanged from the
            // config.
            g.addProperty("buyFromMaster", true);
            JsonArray gp = new JsonArray();
            god.forEach(gp::add);
            g.add("prices", gp);
            JsonObject beastCost = costs.has("beastforms") && costs.get("beastforms").isJsonObject()
                    ? costs.getAsJsonObject("beastforms") : new JsonObject();
            costs.add("beastforms", beastCost);
            beastCost.addProperty("buyFromMaster", true);
            JsonArray bp = new JsonArray();
            beast.forEach(bp::add);
            beastCost.add("prices", bp);

            // The backup copies the unmodified file, taken after the new JSON is built but before
            // the rewrite.
            Path backup = character.resolveSibling("character.json.pre_noea_beastforms_backup");
            if (!Files.exists(backup)) Files.copy(character, backup, StandardCopyOption.COPY_ATTRIBUTES);
            Gson gson = new GsonBuilder().setPrettyPrinting().create();
            Files.writeString(character, gson.toJson(root) + System.lineSeparator(), StandardCharsets.UTF_8);
            LOGGER.info("Persisted the God/Beast Forms purchase repair to {}.", character);
        } catch (Exception error) {
            LOGGER.warn("God/Beast Forms work for this session, but the config repair could not be persisted: {}",
                    error.getMessage());
        }
    }
}
