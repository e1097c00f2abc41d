/*
 * Adds this mod's form, stack, ki and master-taught skills to the DMZ skill catalog in two places:
 * the in-memory SkillsConfig and race configs held by ConfigManager, and the skills.json file on
 * disk that clients receive. Both paths run once the server has started and apply the same skill
 * names, prices, allowed races and master offerings. List additions go through case-insensitive
 * addUnique helpers, so repeated runs never duplicate names. Some skill entries are overwritten on
 * every run, while others are only filled in when absent. Candy beam always ends up offered by
 * Popo alone.
 */
package com.dramenix.noeabosses;

import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.RaceCharacterConfig;
import com.dragonminez.common.config.SkillsConfig;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.FMLPaths;

import org.slf4j.Logger;

@Mod.EventBusSubscriber(modid = "noeabosses")
public final class NoeaFormSkillRegistry {
    public static final String SUPER_DASH = "superdash";
    public static final String FLOW_STATE = "flowstate";
    public static final String GOD_KI_ENHANCEMENT = "godkienhancement";
    public static final String FROST_GOD_FORMS = "frostgodforms";
    public static final String CUSTOM_FORMS = "createdforms";
    public static final String DEMON_FORMS = "demonforms";
    /**
     * Its value is "superforms", the key that the demon, sphinxian and alien cost repairs keep in
     * step with their own group key.
     */
    public static final String DEMON_FORM_SKILL = "superforms";
    public static final String SPHINXIAN_FORMS = "sphinxianforms";
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Races allowed to buy the god ki enhancement, used for both the live config and skills.json.
     */
    private static final List<String> GOD_KI_RACES = List.of("saiyan", "human", "namekian", "frostdemon", "majin", "bioandroid", "demon", "sphinxian", "alien", "glind");
    /**
     * Pretty printing keeps the rewritten skills.json readable for hand edits.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Masters whose offerings gain Super Dash and Flow State.
     */
    private static final List<String> Z_FIGHTERS = List.of("goku", "vegeta", "gohan", "piccolo", "krillin", "trunks", "yamcha", "roshi");
    private NoeaFormSkillRegistry() {}
    /**
     * LOWEST priority makes this run after ServerStarted listeners of higher priority on the same
     * bus.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void register(ServerStartedEvent event) {
        // A failure here is caught inside applyToLiveConfig, so the file patch below still runs.
        Throwable liveConfigFailure = applyToLiveConfig();
        persistClientSkillCatalog();
        if (liveConfigFailure != null) LOGGER.error("Could not patch DMZ's live skill catalog; it may be only partly patched", liveConfigFailure);
        else LOGGER.info("Registered Noea forms, Super Dash and Flow State skills in DMZ.");
    }
    /**
     * putIfAbsent and computeIfAbsent keep a configured entry, and plain put replaces it on every
     * call. Calling this more than once adds no duplicate names. Returns what the patch threw part
     * way through, or null when it did not throw.
     */
    public static Throwable applyToLiveConfig() {
        try {
            SkillsConfig skills = ConfigManager.getSkillsConfig();
            // A null config means there is nothing loaded to patch yet, so it returns quietly.
            if (skills == null) return null;
            addUnique(skills.getFormSkills(), "mimicforms");
            addUnique(skills.getFormSkills(), "piccolobiodata");
            addUnique(skills.getFormSkills(), "demonforms");
            addUnique(skills.getFormSkills(), "demigraforms");
            addUnique(skills.getFormSkills(), "divinerose");
            skills
                .getSkills()
                .putIfAbsent("divinerose", new SkillsConfig.SkillCosts(List.of(-1), List.of("saiyan")));
            // computeIfAbsent returns either the stored entry or the new one, so the glind check
            // below runs on whichever is present.
            var demigra = skills
                .getSkills()
                .computeIfAbsent(
                    "demigraforms",
                    ignored ->
                        new SkillsConfig.SkillCosts(DemigraForms.PRICES, GlindRace.IDS)
                );
            // Glind is added only where demon is already allowed. A new SkillCosts holding a
            // copied list replaces the entry rather than changing the old list in place.
            if (
                demigra.getAllowedRaces() != null &&
                demigra.getAllowedRaces().contains("demon") &&
                !demigra.getAllowedRaces().contains("glind")
            ) {
                var allowed = new ArrayList<>(demigra.getAllowedRaces());
                allowed.add("glind");
                skills
                    .getSkills()
                    .put("demigraforms", new SkillsConfig.SkillCosts(demigra.getCosts(), allowed));
            }
            addUnique(skills.getFormSkills(), "sphinxianforms");
            addUnique(skills.getFormSkills(), "alienforms");
            addUnique(skills.getFormSkills(), "createdforms");
            addUnique(skills.getFormSkills(), "pureprogress");
            skills
                .getSkills()
                .putIfAbsent(
                    "pureprogress",
                    new SkillsConfig.SkillCosts(
                        List.of(1_000_000, 1_500_000),
                        List.of("namekian")
                    )
                );
            addUnique(skills.getStackSkills(), "friezabiodata");
            addUnique(skills.getStackSkills(), FROST_GOD_FORMS);
            addUnique(skills.getStackSkills(), GOD_KI_ENHANCEMENT);
            addUnique(skills.getKiSkills(), "candy_beam");
            // These puts replace any existing entry, so config edits to these skills are
            // overwritten on every run.
            skills.getSkills().put("mimicforms", new SkillsConfig.SkillCosts(new ArrayList<>(), List.of("majin")));
            skills.getSkills().put("piccolobiodata", new SkillsConfig.SkillCosts(new ArrayList<>(), List.of("bioandroid")));
            skills.getSkills().put("demonforms", new SkillsConfig.SkillCosts(DmzAddonFormOverlayInstaller.GLIND_ASCENSION_PRICES, GlindRace.IDS));
            skills.getSkills().put("sphinxianforms", new SkillsConfig.SkillCosts(List.of(175_000, 525_000, 1_350_000), List.of("sphinxian")));
            skills.getSkills().put("alienforms", new SkillsConfig.SkillCosts(List.of(175_000, 525_000, 1_350_000), List.of("alien")));
            skills.getSkills().put(CUSTOM_FORMS, new SkillsConfig.SkillCosts(List.of(-1), DmzAddonFormOverlayInstaller.CREATED_FORM_RACES));
            skills.getSkills().put("friezabiodata", new SkillsConfig.SkillCosts(List.of(350_000, 1_500_000), List.of("bioandroid")));
            skills.getSkills().put(FROST_GOD_FORMS, new SkillsConfig.SkillCosts(List.of(100_000, 500_000), List.of("frostdemon")));
            skills.getSkills().put(SUPER_DASH, new SkillsConfig.SkillCosts(List.of(50_000, 150_000), List.of("all")));
            skills.getSkills().put(FLOW_STATE, new SkillsConfig.SkillCosts(List.of(100_000), List.of("all")));
            // Step vanish keeps any configured cost, but Goku's offering list always gains it.
            skills.getSkills().putIfAbsent("stepvanish", new SkillsConfig.SkillCosts(List.of(50_000), List.of("all")));
            addUnique(skills.getSkillOfferings().computeIfAbsent("goku", ignored -> new ArrayList<>()), "stepvanish");
            skills.getSkills().put(GOD_KI_ENHANCEMENT, new SkillsConfig.SkillCosts(List.of(600_000), GOD_KI_RACES));
            skills
                .getSkills()
                .put(
                    "candy_beam",
                    new SkillsConfig.SkillCosts(
                        List.of(150_000),
                        List.of("majin", "human")
                    )
                );
            // computeIfAbsent gives a master with no offerings an empty list first, so every
            // listed master ends up offering both skills.
            for (String master : Z_FIGHTERS) {
                var offerings = skills.getSkillOfferings().computeIfAbsent(master, ignored -> new ArrayList<>());
                addUnique(offerings, SUPER_DASH);
                addUnique(offerings, FLOW_STATE);
            }
            for (String master : List.of("whis", "beerus")) {
                var offerings = skills.getSkillOfferings().computeIfAbsent(master, ignored -> new ArrayList<>());
                addUnique(offerings, GOD_KI_ENHANCEMENT);
            }
            // This runs after all offerings are added, so candy_beam is left only under popo.
            moveCandyBeamToPopo(skills.getSkillOfferings());
            // These race costs are replaced outright. patchRaceCosts skips a race that
            // ConfigManager returns as null.
            patchRaceCosts(ConfigManager.getRaceCharacter("majin"), "mimicforms", List.of(240_000, 900_000));
            patchRaceCosts(ConfigManager.getRaceCharacter("bioandroid"), "piccolobiodata", List.of(400_000, 1_750_000));
            // Created forms are the only race cost here with buyFromMaster set to true.
            for (String race : DmzAddonFormOverlayInstaller.CREATED_FORM_RACES) {
                patchRaceCosts(ConfigManager.getRaceCharacter(race), CUSTOM_FORMS, true, List.of(-1));
            }
            ensureDemonFormCosts(ConfigManager.getRaceCharacter("demon"));
            ensureGlindFormCosts(ConfigManager.getRaceCharacter("glind"));
            ensureSphinxianFormCosts(ConfigManager.getRaceCharacter("sphinxian"));
        } catch (Throwable error) {
            // Client ticks retry this every second until the config is ready, so only a debug line
            // is logged here; register reports a failure at server start.
            LOGGER.debug("Noea live skill catalog is not ready yet: {}", error.toString());
            return error;
        }
        return null;
    }
    /**
     * Same as the four-argument form with buyFromMaster false.
     */
    private static void patchRaceCosts(RaceCharacterConfig race, String skill, List<Integer> prices) {
        patchRaceCosts(race, skill, false, prices);
    }
    /**
     * Creates and attaches the cost map when the race has none. The prices are copied into a new
     * ArrayList, so the stored list is mutable and never shares the caller's list.
     */
    private static void patchRaceCosts(RaceCharacterConfig race, String skill, boolean buyFromMaster, List<Integer> prices) {
        if (race == null) return;
        var costs = race.getFormSkillsCosts();
        if (costs == null) {
            costs = new HashMap<>();
            race.setFormSkillsCosts(costs);
        }
        costs.put(skill, new RaceCharacterConfig.FormSkillCost(buyFromMaster, new ArrayList<>(prices)));
    }
    /**
     * Fills both "superforms" and "demonforms" from one seed, taken first from superforms and then
     * from demonforms. Each is then padded or repaired to at least the three default prices.
     */
    public static void ensureDemonFormCosts(RaceCharacterConfig race) {
        DemigraForms.ensureCosts(race);
        if (race == null) return;
        var costs = race.getFormSkillsCosts();
        if (costs == null) {
            costs = new HashMap<>();
            race.setFormSkillsCosts(costs);
        }
        var defaults = List.of(150_000, 450_000, 1_200_000);
        var seed = findCost(costs, DEMON_FORM_SKILL);
        if (seed == null) seed = findCost(costs, DEMON_FORMS);
        ensureCost(costs, DEMON_FORM_SKILL, seed, defaults);
        ensureCost(costs, DEMON_FORMS, seed, defaults);
    }
    public static void ensureAlienFormCosts(RaceCharacterConfig race) {
        ensureAliasedFormCosts(race, "alienforms", List.of(175_000, 525_000, 1_350_000));
    }
    /**
     * Unlike the demon repair, this keeps any existing demonforms cost untouched and does no
     * per-level repair.
     */
    public static void ensureGlindFormCosts(RaceCharacterConfig race) {
        if (race == null) return;
        DemigraForms.ensureCosts(race);
        race.getFormSkillsCosts().putIfAbsent(
            "demonforms",
            new RaceCharacterConfig.FormSkillCost(
                false,
                new ArrayList<>(DmzAddonFormOverlayInstaller.GLIND_ASCENSION_PRICES)
            )
        );
    }
    public static void ensureSphinxianFormCosts(RaceCharacterConfig race) {
        ensureAliasedFormCosts(race, "sphinxianforms", List.of(175_000, 525_000, 1_350_000));
    }
    /**
     * Seeds from "superforms" first and then from the group key, then makes both keys hold at
     * least the default prices. For a race with neither key, both get a fresh copy of the
     * defaults.
     */
    private static void ensureAliasedFormCosts(
        RaceCharacterConfig race,
        String group,
        List<Integer> defaults
    ) {
        if (race == null) return;
        var costs = race.getFormSkillsCosts();
        if (costs == null) {
            costs = new HashMap<>();
            race.setFormSkillsCosts(costs);
        }
        var seed = findCost(costs, DEMON_FORM_SKILL); if (seed == null) seed = findCost(costs, group);
        ensureCost(costs, DEMON_FORM_SKILL, seed, defaults); ensureCost(costs, group, seed, defaults);
    }
    /**
     * Returns the value of the first key equal to requested ignoring case, or null. In a HashMap,
     * which key counts as first among several case variants is not fixed.
     */
    private static RaceCharacterConfig.FormSkillCost findCost(Map<String, RaceCharacterConfig.FormSkillCost> costs, String requested) {
        return costs.entrySet().stream().filter(entry -> requested.equalsIgnoreCase(entry.getKey())).map(Map.Entry::getValue).findFirst().orElse(null);
    }
    /**
     * Example: a stored "DemonForms" with prices [200000, null] and defaults [150000, 450000,
     * 1200000] keeps 200000, replaces null with 450000 and appends 1200000. It is then stored
     * under "demonforms". Prices beyond the defaults' length are left as they are, and the seed is
     * copied only when no entry exists.
     */
    private static void ensureCost(Map<String, RaceCharacterConfig.FormSkillCost> costs, String requested, RaceCharacterConfig.FormSkillCost seed, List<Integer> defaults) {
        String key = costs.keySet().stream().filter(requested::equalsIgnoreCase).findFirst().orElse(requested);
        var entry = costs.get(key);
        if (entry == null && seed != null) {
            entry = new RaceCharacterConfig.FormSkillCost(seed.isBuyFromMaster(), seed.getPrices() == null ? new ArrayList<>() : new ArrayList<>(seed.getPrices()));
        }
        if (entry == null) entry = new RaceCharacterConfig.FormSkillCost(false, new ArrayList<>());
        // Any null or negative price at a level the defaults cover is replaced by that level's
        // default.
        var repaired = entry.getPrices() == null ? new ArrayList<Integer>() : new ArrayList<>(entry.getPrices());
        for (int level = 0; level < defaults.size(); level++) {
            if (level >= repaired.size()) repaired.add(defaults.get(level));
            else if (repaired.get(level) == null || repaired.get(level) < 0) repaired.set(level, defaults.get(level));
        }
        entry.setPrices(repaired);
        // Removes the differently cased key, so only the exact requested key remains.
        if (!requested.equals(key)) {
            costs.remove(key);
        }
        costs.put(requested, entry);
    }
    /**
     * Patches config/dragonminez/skills.json. It does nothing if the file is missing or its root
     * is not a JSON object, and in both cases nothing is written.
     */
    private static void persistClientSkillCatalog() {
        Path path = FMLPaths.CONFIGDIR.get().resolve("dragonminez").resolve("skills.json");
        if (!Files.isRegularFile(path)) return;
        try {
            JsonElement parsed = JsonParser.parseString(Files.readString(path, StandardCharsets.UTF_8));
            if (!parsed.isJsonObject()) return;
            JsonObject root = parsed.getAsJsonObject();
            addUnique(array(root, "formSkills"), "mimicforms");
            addUnique(array(root, "formSkills"), "piccolobiodata");
            addUnique(array(root, "formSkills"), "demonforms");
            addUnique(array(root, "formSkills"), "demigraforms");
            addUnique(array(root, "formSkills"), "divinerose");
            addUnique(array(root, "formSkills"), "sphinxianforms");
            addUnique(array(root, "formSkills"), "alienforms");
            addUnique(array(root, "formSkills"), "createdforms");
            addUnique(array(root, "formSkills"), "pureprogress");
            addUnique(array(root, "stackSkills"), "friezabiodata");
            addUnique(array(root, "stackSkills"), FROST_GOD_FORMS);
            addUnique(array(root, "stackSkills"), GOD_KI_ENHANCEMENT);
            addUnique(array(root, "kiSkills"), "candy_beam");
            // object() and array() create missing or wrongly typed sections, so the additions
            // below always have a place to go.
            JsonObject skills = object(root, "skills");
            if (!skills.has("pureprogress"))
                skills.add("pureprogress", skillEntry(List.of(1_000_000, 1_500_000), List.of("namekian")));
            if (!skills.has("divinerose"))
                skills.add("divinerose", skillEntry(List.of(-1), List.of("saiyan")));
            if (!skills.has("demigraforms"))
                skills.add("demigraforms", skillEntry(DemigraForms.PRICES, GlindRace.IDS));
            // Same rule as the live config: glind is added wherever demon is already allowed,
            // changing the array in place.
            JsonArray demigraRaces = array(object(skills, "demigraforms"), "allowedRaces");
            if (demigraRaces.contains(new JsonPrimitive("demon")))
                addUnique(demigraRaces, "glind");
            // JsonObject.add replaces an existing member, so these entries are rewritten on every
            // start.
            skills.add("mimicforms", skillEntry(List.of(), List.of("majin")));
            skills.add("piccolobiodata", skillEntry(List.of(), List.of("bioandroid")));
            skills.add("demonforms", skillEntry(DmzAddonFormOverlayInstaller.GLIND_ASCENSION_PRICES, GlindRace.IDS));
            skills.add("sphinxianforms", skillEntry(List.of(175_000, 525_000, 1_350_000), List.of("sphinxian")));
            skills.add("alienforms", skillEntry(List.of(175_000, 525_000, 1_350_000), List.of("alien")));
            skills.add(CUSTOM_FORMS, skillEntry(List.of(-1), DmzAddonFormOverlayInstaller.CREATED_FORM_RACES));
            skills.add("friezabiodata", skillEntry(List.of(350_000, 1_500_000), List.of("bioandroid")));
            skills.add(FROST_GOD_FORMS, skillEntry(List.of(100_000, 500_000), List.of("frostdemon")));
            skills.add(SUPER_DASH, skillEntry(List.of(50_000, 150_000), List.of("all")));
            skills.add(FLOW_STATE, skillEntry(List.of(100_000), List.of("all")));
            if (!skills.has("stepvanish"))
                skills.add("stepvanish", skillEntry(List.of(50_000), List.of("all")));
            skills.add(GOD_KI_ENHANCEMENT, skillEntry(List.of(600_000), GOD_KI_RACES));
            skills.add("candy_beam", skillEntry(List.of(150_000), List.of("majin", "human")));
            JsonObject offerings = object(root, "skillOfferings");
            addUnique(array(offerings, "goku"), "stepvanish");
            for (String master : Z_FIGHTERS) {
                addUnique(array(offerings, master), SUPER_DASH);
                addUnique(array(offerings, master), FLOW_STATE);
            }
            for (String master : List.of("whis", "beerus"))
                addUnique(array(offerings, master), GOD_KI_ENHANCEMENT);
            moveCandyBeamToPopo(offerings);
            // The backup is made only once, so it keeps the file as it was before the first patch,
            // and later runs leave it alone.
            Path backup = path.resolveSibling("skills.json.pre_noea_085c_backup");
            if (!Files.exists(backup)) Files.copy(path, backup, StandardCopyOption.COPY_ATTRIBUTES);
            // The whole root is rewritten with a trailing line separator.
            Files.writeString(path, GSON.toJson(root) + System.lineSeparator(), StandardCharsets.UTF_8);
        } catch (IOException | RuntimeException error) {
            LOGGER.error("Could not patch DMZ's client-synced skills.json", error);
        }
    }
    /**
     * Builds an object of the form {"costs": [...], "allowedRaces": [...]}.
     */
    private static JsonObject skillEntry(List<Integer> costs, List<String> races) {
        JsonObject entry = new JsonObject(); JsonArray costArray = new JsonArray(); costs.forEach(costArray::add);
        JsonArray raceArray = new JsonArray(); races.forEach(raceArray::add); entry.add("costs", costArray); entry.add("allowedRaces", raceArray);
        return entry;
    }
    /**
     * Returns the existing array. A missing or non-array value is replaced by a new empty array
     * attached to owner, so later additions land in the document.
     */
    private static JsonArray array(JsonObject owner, String key) { JsonElement value = owner.get(key); if (value != null && value.isJsonArray()) return value.getAsJsonArray(); JsonArray created = new JsonArray(); owner.add(key, created); return created; }
    /**
     * Same as array() but for objects, replacing a missing or wrongly typed member.
     */
    private static JsonObject object(JsonObject owner, String key) { JsonElement value = owner.get(key); if (value != null && value.isJsonObject()) return value.getAsJsonObject(); JsonObject created = new JsonObject(); owner.add(key, created); return created; }
    /**
     * Case-insensitive, so an existing "Candy_Beam" stops "candy_beam" from being added.
     */
    private static void addUnique(List<String> values, String value) { if (values.stream().noneMatch(value::equalsIgnoreCase)) values.add(value); }
    /**
     * Only primitive elements are compared. Objects or arrays in the list never count as a match.
     */
    private static void addUnique(JsonArray values, String value) { for (JsonElement element : values) if (element.isJsonPrimitive() && value.equalsIgnoreCase(element.getAsString())) return; values.add(value); }

    /**
     * Strips candy_beam from every master, skipping null lists, then adds it to popo's list,
     * creating that list if needed.
     */
    static void moveCandyBeamToPopo(Map<String, List<String>> offerings) {
        if (offerings == null) return;
        for (List<String> offered : offerings.values()) {
            if (offered != null) offered.removeIf(skill -> "candy_beam".equalsIgnoreCase(skill));
        }
        addUnique(offerings.computeIfAbsent("popo", ignored -> new ArrayList<>()), "candy_beam");
    }

    private static void moveCandyBeamToPopo(JsonObject offerings) {
        for (var entry : offerings.entrySet()) {
            if (!entry.getValue().isJsonArray()) continue;
            JsonArray source = entry.getValue().getAsJsonArray();
            // Walking backward means removing an element never shifts the indices still to be
            // visited.
            for (int index = source.size() - 1; index >= 0; index--) {
                JsonElement skill = source.get(index);
                if (skill.isJsonPrimitive() && "candy_beam".equalsIgnoreCase(skill.getAsString()))
                    source.remove(index);
            }
        }
        // array() creates popo's list if it is missing or not an array.
        addUnique(array(offerings, "popo"), "candy_beam");
    }
}
