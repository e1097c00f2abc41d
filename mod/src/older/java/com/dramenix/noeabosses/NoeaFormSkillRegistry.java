/*
 * Adds this mod's form, stack and ki skills to the DragonMineZ skill configuration after the
 * server starts, along with their prices, allowed races and the masters who offer them. It does
 * this in two passes. The first pass edits the live SkillsConfig and the per-race configs in
 * memory. The second writes matching entries into the dragonminez/skills.json file in the config
 * folder. Both passes add names only when absent, comparing without regard to case, and both end
 * by moving every candy_beam offering to popo, so repeated runs add no duplicates. Per-race form
 * costs are repaired by ensureCost, which fills missing or negative price levels from default
 * lists.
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

/**
 * Subscribes the static handler below to the Forge event bus for the noeabosses mod id.
 */
@Mod.EventBusSubscriber(modid = "noeabosses")
public final class NoeaFormSkillRegistry {
    public static final String SUPER_DASH = "superdash";
    public static final String FLOW_STATE = "flowstate";
    public static final String GOD_KI_ENHANCEMENT = "godkienhancement";
    public static final String FROST_GOD_FORMS = "frostgodforms";
    public static final String CUSTOM_FORMS = "createdforms";
    public static final String DEMON_FORMS = "demonforms";
    /**
     * Shared form-skill key that ensureDemonFormCosts and ensureAliasedFormCosts seed and repair
     * alongside each race's own form group.
     */
    public static final String DEMON_FORM_SKILL = "superforms";
    public static final String SPHINXIAN_FORMS = "sphinxianforms";

    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Used three ways: as the allowed races for created forms and god ki enhancement, and as the
     * races whose created-forms cost is patched.
     */
    private static final List<String> GOD_KI_RACES = List.of(
            "saiyan", "human", "namekian", "frostdemon", "majin", "bioandroid", "demon", "sphinxian", "alien");
    /**
     * Pretty printing keeps the rewritten skills.json readable and diffable by hand.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Masters whose offering lists receive SUPER_DASH and FLOW_STATE in both passes.
     */
    private static final List<String> Z_FIGHTERS = List.of(
            "goku", "vegeta", "gohan", "piccolo", "krillin", "trunks", "yamcha", "roshi");

    private NoeaFormSkillRegistry() {
    }

    /**
     * LOWEST priority places this after any higher-priority listeners of the same event, so it
     * edits the config as they left it.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void register(ServerStartedEvent event) {
        // The live config is patched before the file is rewritten; the two steps are independent,
        // and a failure in one does not stop the other.
        applyToLiveConfig();
        persistClientSkillCatalog();
        LOGGER.info("Registered Noea forms, Super Dash and Flow State skills in DMZ.");
    }

    /**
     * Every change here is made to the objects ConfigManager returns. Any error, including
     * non-Exception throwables, is caught and logged at debug level, and edits made before the
     * failure stay in place.
     */
    public static void applyToLiveConfig() {
        try {
            SkillsConfig skills = ConfigManager.getSkillsConfig();
            // No live skills config means nothing is patched and no error is logged.
            if (skills == null) return;

            addUnique(skills.getFormSkills(), "mimicforms");
            addUnique(skills.getFormSkills(), "piccolobiodata");
            addUnique(skills.getFormSkills(), DEMON_FORMS);
            addUnique(skills.getFormSkills(), "demigraforms");
            addUnique(skills.getFormSkills(), "divinerose");
            // putIfAbsent keeps any cost entry already present, so values set in the config
            // survive a restart.
            skills.getSkills().putIfAbsent("divinerose", new SkillsConfig.SkillCosts(java.util.List.of(-1), java.util.List.of("saiyan")));
            skills.getSkills().putIfAbsent("demigraforms", new SkillsConfig.SkillCosts(DemigraForms.PRICES, java.util.List.of("demon")));
            addUnique(skills.getFormSkills(), SPHINXIAN_FORMS);
            addUnique(skills.getFormSkills(), "alienforms");
            addUnique(skills.getFormSkills(), CUSTOM_FORMS);
            addUnique(skills.getFormSkills(), "pureprogress");
            skills.getSkills().putIfAbsent("pureprogress", new SkillsConfig.SkillCosts(java.util.List.of(1_000_000, 1_500_000), java.util.List.of("namekian")));
            addUnique(skills.getStackSkills(), "friezabiodata");
            addUnique(skills.getStackSkills(), FROST_GOD_FORMS);
            addUnique(skills.getStackSkills(), GOD_KI_ENHANCEMENT);
            addUnique(skills.getKiSkills(), "candy_beam");

            // Empty global price lists; the actual majin and bioandroid prices are written per
            // race by patchRaceCosts further down.
            skills.getSkills().putIfAbsent("mimicforms", new SkillsConfig.SkillCosts(new ArrayList<>(), List.of("majin")));
            skills.getSkills().putIfAbsent("piccolobiodata", new SkillsConfig.SkillCosts(new ArrayList<>(), List.of("bioandroid")));
            skills.getSkills().putIfAbsent(DEMON_FORMS, new SkillsConfig.SkillCosts(List.of(150_000, 450_000, 1_200_000), List.of("demon")));
            skills.getSkills().putIfAbsent(SPHINXIAN_FORMS, new SkillsConfig.SkillCosts(List.of(175_000, 525_000, 1_350_000), List.of("sphinxian")));
            skills.getSkills().putIfAbsent("alienforms", new SkillsConfig.SkillCosts(List.of(175_000, 525_000, 1_350_000), List.of("alien")));
            skills.getSkills().putIfAbsent(CUSTOM_FORMS, new SkillsConfig.SkillCosts(List.of(-1), GOD_KI_RACES));
            skills.getSkills().putIfAbsent("friezabiodata", new SkillsConfig.SkillCosts(List.of(350_000, 1_500_000), List.of("bioandroid")));
            skills.getSkills().putIfAbsent(FROST_GOD_FORMS, new SkillsConfig.SkillCosts(List.of(100_000, 500_000), List.of("frostdemon")));
            skills.getSkills().putIfAbsent(SUPER_DASH, new SkillsConfig.SkillCosts(List.of(50_000, 150_000), List.of("all")));
            skills.getSkills().putIfAbsent(FLOW_STATE, new SkillsConfig.SkillCosts(List.of(100_000), List.of("all")));
            skills.getSkills().putIfAbsent(GOD_KI_ENHANCEMENT, new SkillsConfig.SkillCosts(List.of(600_000), GOD_KI_RACES));
            skills.getSkills().putIfAbsent("candy_beam", new SkillsConfig.SkillCosts(List.of(150_000), List.of("majin", "human")));

            // computeIfAbsent creates an empty list for a master that has none, then addUnique
            // skips skills the master already offers.
            for (String master : Z_FIGHTERS) {
                List<String> offerings = skills.getSkillOfferings().computeIfAbsent(master, ignored -> new ArrayList<>());
                addUnique(offerings, SUPER_DASH);
                addUnique(offerings, FLOW_STATE);
            }
            for (String master : List.of("whis", "beerus")) {
                List<String> offerings = skills.getSkillOfferings().computeIfAbsent(master, ignored -> new ArrayList<>());
                addUnique(offerings, GOD_KI_ENHANCEMENT);
            }
            // Runs after all offerings are added, so candy_beam ends up only under popo whatever
            // list it was in before.
            moveCandyBeamToPopo(skills.getSkillOfferings());

            // Unlike the putIfAbsent calls above, patchRaceCosts replaces the race's entry every
            // time, so these prices are restored on each start.
            patchRaceCosts(ConfigManager.getRaceCharacter("majin"), "mimicforms", List.of(240_000, 900_000));
            patchRaceCosts(ConfigManager.getRaceCharacter("bioandroid"), "piccolobiodata", List.of(400_000, 1_750_000));
            // Created forms get buyFromMaster set to true with a single -1 price for every race in
            // GOD_KI_RACES.
            for (String race : GOD_KI_RACES) {
                patchRaceCosts(ConfigManager.getRaceCharacter(race), CUSTOM_FORMS, true, List.of(-1));
            }
            ensureDemonFormCosts(ConfigManager.getRaceCharacter("demon"));
            ensureSphinxianFormCosts(ConfigManager.getRaceCharacter("sphinxian"));
        } catch (Throwable error) {
            LOGGER.debug("Noea live skill catalog is not ready yet: {}", error.toString());
        }
    }

    /**
     * Convenience overload with buyFromMaster set to false.
     */
    private static void patchRaceCosts(RaceCharacterConfig race, String skill, List<Integer> prices) {
        patchRaceCosts(race, skill, false, prices);
    }

    /**
     * A missing race config is skipped. A null cost map is replaced by a new one attached to the
     * race. The prices are copied into an ArrayList so the stored list is mutable and not shared
     * with the caller's List.of.
     */
    private static void patchRaceCosts(RaceCharacterConfig race, String skill, boolean buyFromMaster, List<Integer> prices) {
        if (race == null) return;
        Map<String, RaceCharacterConfig.FormSkillCost> costs = race.getFormSkillsCosts();
        if (costs == null) {
            costs = new HashMap<>();
            race.setFormSkillsCosts(costs);
        }
        costs.put(skill, new RaceCharacterConfig.FormSkillCost(buyFromMaster, new ArrayList<>(prices)));
    }

    /**
     * Makes sure the race's form costs contain both the shared form skill and the demon form group,
     * filling missing or negative levels from the defaults.
     */
    public static void ensureDemonFormCosts(RaceCharacterConfig race) {
        // The demigra group is handled first, by DemigraForms; the shared-skill and demonforms
        // repair below then runs on the same race.
        DemigraForms.ensureCosts(race);
        if (race == null) return;
        Map<String, RaceCharacterConfig.FormSkillCost> costs = race.getFormSkillsCosts();
        if (costs == null) {
            costs = new HashMap<>();
            race.setFormSkillsCosts(costs);
        }
        List<Integer> defaults = List.of(150_000, 450_000, 1_200_000);
        // The shared superforms entry is preferred as the seed, so both keys copy the same source
        // when missing. Example: costs holding only "DemonForms" = [100000] gives that entry as
        // the seed, so superforms becomes [100000, 450000, 1200000], and "DemonForms" is repaired
        // the same way and re-keyed as "demonforms".
        RaceCharacterConfig.FormSkillCost seed = findCost(costs, DEMON_FORM_SKILL);
        if (seed == null) seed = findCost(costs, DEMON_FORMS);
        ensureCost(costs, DEMON_FORM_SKILL, seed, defaults);
        ensureCost(costs, DEMON_FORMS, seed, defaults);
    }

    /**
     * Same repair as the sphinxian variant, using the same three default prices for the alienforms
     * group.
     */
    public static void ensureAlienFormCosts(RaceCharacterConfig race) {
        ensureAliasedFormCosts(race, "alienforms", List.of(175_000, 525_000, 1_350_000));
    }

    public static void ensureSphinxianFormCosts(RaceCharacterConfig race) {
        ensureAliasedFormCosts(race, SPHINXIAN_FORMS, List.of(175_000, 525_000, 1_350_000));
    }

    /**
     * Same seed-then-repair sequence as ensureDemonFormCosts, without the DemigraForms step, and
     * with the group name and defaults supplied by the caller.
     */
    private static void ensureAliasedFormCosts(RaceCharacterConfig race, String group, List<Integer> defaults) {
        if (race == null) return;
        Map<String, RaceCharacterConfig.FormSkillCost> costs = race.getFormSkillsCosts();
        if (costs == null) {
            costs = new HashMap<>();
            race.setFormSkillsCosts(costs);
        }
        RaceCharacterConfig.FormSkillCost seed = findCost(costs, DEMON_FORM_SKILL);
        if (seed == null) seed = findCost(costs, group);
        ensureCost(costs, DEMON_FORM_SKILL, seed, defaults);
        ensureCost(costs, group, seed, defaults);
    }

    /**
     * Case-insensitive lookup that returns the first matching value in the map's iteration order,
     * or null when no key matches.
     */
    private static RaceCharacterConfig.FormSkillCost findCost(
            Map<String, RaceCharacterConfig.FormSkillCost> costs, String requested) {
        return costs.entrySet().stream()
                .filter(entry -> requested.equalsIgnoreCase(entry.getKey()))
                .map(Map.Entry::getValue).findFirst().orElse(null);
    }

    /**
     * Resolves requested to any existing key that differs only in case; otherwise requested itself
     * is used. An absent entry is copied from seed with its own price list, and if there is no
     * seed it starts empty. Prices are then repaired and the result is stored under the exact
     * requested spelling.
     */
    private static void ensureCost(Map<String, RaceCharacterConfig.FormSkillCost> costs,
            String requested, RaceCharacterConfig.FormSkillCost seed, List<Integer> defaults) {
        String key = costs.keySet().stream()
                .filter(requested::equalsIgnoreCase).findFirst().orElse(requested);
        RaceCharacterConfig.FormSkillCost entry = costs.get(key);
        if (entry == null && seed != null) {
            entry = new RaceCharacterConfig.FormSkillCost(seed.isBuyFromMaster(),
                    seed.getPrices() == null ? new ArrayList<>() : new ArrayList<>(seed.getPrices()));
        }
        if (entry == null) entry = new RaceCharacterConfig.FormSkillCost(false, new ArrayList<>());
        // Works on a copy so a null price list is handled, and so that any immutable list it held
        // is replaced.
        List<Integer> repaired = entry.getPrices() == null ? new ArrayList<>() : new ArrayList<>(entry.getPrices());
        // Only levels covered by defaults are checked; extra levels are kept as they are. Example
        // with defaults [150000, 450000, 1200000]: [null, -5, 300000, 900000] becomes [150000,
        // 450000, 300000, 900000], and [] becomes the defaults.
        for (int level = 0; level < defaults.size(); level++) {
            if (level >= repaired.size()) repaired.add(defaults.get(level));
            else if (repaired.get(level) == null || repaired.get(level) < 0) {
                repaired.set(level, defaults.get(level));
            }
        }
        entry.setPrices(repaired);
        // Removing the differently cased key first leaves a single entry for the skill, under the
        // canonical name.
        if (!requested.equals(key)) {
            costs.remove(key);
            costs.put(requested, entry);
        } else {
            costs.put(requested, entry);
        }
    }

    /**
     * Skips silently when config/dragonminez/skills.json does not exist; the file is never created
     * here, only rewritten.
     */
    private static void persistClientSkillCatalog() {
        Path path = FMLPaths.CONFIGDIR.get().resolve("dragonminez").resolve("skills.json");
        if (!Files.isRegularFile(path)) return;
        try {
            JsonElement parsed = JsonParser.parseString(Files.readString(path, StandardCharsets.UTF_8));
            // A file whose root is not a JSON object is left untouched.
            if (!parsed.isJsonObject()) return;
            JsonObject root = parsed.getAsJsonObject();

            // array creates the list when missing; it also replaces a non-array value at that key
            // with an empty array.
            addUnique(array(root, "formSkills"), "mimicforms");
            addUnique(array(root, "formSkills"), "piccolobiodata");
            addUnique(array(root, "formSkills"), DEMON_FORMS);
            addUnique(array(root, "formSkills"), "demigraforms");
            addUnique(array(root, "formSkills"), "divinerose");
            addUnique(array(root, "formSkills"), SPHINXIAN_FORMS);
            addUnique(array(root, "formSkills"), "alienforms");
            addUnique(array(root, "formSkills"), CUSTOM_FORMS);
            addUnique(array(root, "formSkills"), "pureprogress");
            addUnique(array(root, "stackSkills"), "friezabiodata");
            addUnique(array(root, "stackSkills"), FROST_GOD_FORMS);
            addUnique(array(root, "stackSkills"), GOD_KI_ENHANCEMENT);
            addUnique(array(root, "kiSkills"), "candy_beam");

            JsonObject skills = object(root, "skills");
            // Existing skill entries are never overwritten, so prices already in the file win over
            // these defaults.
            if (!skills.has("pureprogress")) putSkillIfAbsent(skills,
                    "pureprogress", skillEntry(List.of(1_000_000, 1_500_000), List.of("namekian")));
            if (!skills.has("divinerose")) putSkillIfAbsent(skills,
                    "divinerose", skillEntry(List.of(-1), List.of("saiyan")));
            if (!skills.has("demigraforms")) putSkillIfAbsent(skills,
                    "demigraforms", skillEntry(DemigraForms.PRICES, List.of("demon")));
            putSkillIfAbsent(skills, "mimicforms", skillEntry(List.of(), List.of("majin")));
            putSkillIfAbsent(skills, "piccolobiodata", skillEntry(List.of(), List.of("bioandroid")));
            putSkillIfAbsent(skills, DEMON_FORMS, skillEntry(List.of(150_000, 450_000, 1_200_000), List.of("demon")));
            putSkillIfAbsent(skills, SPHINXIAN_FORMS, skillEntry(List.of(175_000, 525_000, 1_350_000), List.of("sphinxian")));
            putSkillIfAbsent(skills, "alienforms", skillEntry(List.of(175_000, 525_000, 1_350_000), List.of("alien")));
            putSkillIfAbsent(skills, CUSTOM_FORMS, skillEntry(List.of(-1), GOD_KI_RACES));
            putSkillIfAbsent(skills, "friezabiodata", skillEntry(List.of(350_000, 1_500_000), List.of("bioandroid")));
            putSkillIfAbsent(skills, FROST_GOD_FORMS, skillEntry(List.of(100_000, 500_000), List.of("frostdemon")));
            putSkillIfAbsent(skills, SUPER_DASH, skillEntry(List.of(50_000, 150_000), List.of("all")));
            putSkillIfAbsent(skills, FLOW_STATE, skillEntry(List.of(100_000), List.of("all")));
            putSkillIfAbsent(skills, GOD_KI_ENHANCEMENT, skillEntry(List.of(600_000), GOD_KI_RACES));
            putSkillIfAbsent(skills, "candy_beam", skillEntry(List.of(150_000), List.of("majin", "human")));

            // Master names that are not yet present in skillOfferings get new arrays through
            // array.
            JsonObject offerings = object(root, "skillOfferings");
            for (String master : Z_FIGHTERS) {
                addUnique(array(offerings, master), SUPER_DASH);
                addUnique(array(offerings, master), FLOW_STATE);
            }
            for (String master : List.of("whis", "beerus")) {
                addUnique(array(offerings, master), GOD_KI_ENHANCEMENT);
            }
            moveCandyBeamToPopo(offerings);

            // The backup is made only on the first patch; later runs keep that first copy and do
            // not refresh it.
            Path backup = path.resolveSibling("skills.json.pre_noea_085c_backup");
            if (!Files.exists(backup)) Files.copy(path, backup, StandardCopyOption.COPY_ATTRIBUTES);
            // Overwrites the whole file with the re-serialised tree. Any formatting or ordering
            // from the original text is lost, and a trailing line separator is added.
            Files.writeString(path, GSON.toJson(root) + System.lineSeparator(), StandardCharsets.UTF_8);
        } catch (IOException | RuntimeException error) {
            LOGGER.error("Could not patch DMZ's client-synced skills.json", error);
        }
    }

    /**
     * Builds an object of the form {"costs": [...], "allowedRaces": [...]} from the two lists,
     * keeping their order.
     */
    private static JsonObject skillEntry(List<Integer> costs, List<String> races) {
        JsonObject entry = new JsonObject();
        JsonArray costArray = new JsonArray();
        costs.forEach(costArray::add);
        JsonArray raceArray = new JsonArray();
        races.forEach(raceArray::add);
        entry.add("costs", costArray);
        entry.add("allowedRaces", raceArray);
        return entry;
    }

    /**
     * Returns the existing array, or attaches a new empty one under key so that additions to the
     * returned array are saved with owner.
     */
    private static JsonArray array(JsonObject owner, String key) {
        JsonElement value = owner.get(key);
        if (value != null && value.isJsonArray()) return value.getAsJsonArray();
        JsonArray created = new JsonArray();
        owner.add(key, created);
        return created;
    }

    /**
     * Object counterpart of array: a missing or non-object value is replaced by an attached empty
     * object.
     */
    private static JsonObject object(JsonObject owner, String key) {
        JsonElement value = owner.get(key);
        if (value != null && value.isJsonObject()) return value.getAsJsonObject();
        JsonObject created = new JsonObject();
        owner.add(key, created);
        return created;
    }

    /**
     * Comparison ignores case, so "Flowstate" already in the list blocks adding "flowstate".
     */
    private static void addUnique(List<String> values, String value) {
        if (values.stream().noneMatch(value::equalsIgnoreCase)) values.add(value);
    }

    /**
     * Non-primitive elements are ignored when checking for the value; a numeric primitive is
     * compared by its string form.
     */
    private static void addUnique(JsonArray values, String value) {
        for (JsonElement element : values) {
            if (element.isJsonPrimitive() && value.equalsIgnoreCase(element.getAsString())) return;
        }
        values.add(value);
    }

    /**
     * Null offering lists are skipped. Popo's own list is also cleared of candy_beam and then gets
     * it back once; for example, popo ["Candy_Beam", "x"] becomes ["x", "candy_beam"].
     */
    static void moveCandyBeamToPopo(Map<String, List<String>> offerings) {
        if (offerings == null) return;
        for (List<String> offered : offerings.values()) {
            if (offered != null) offered.removeIf(offering -> "candy_beam".equalsIgnoreCase(offering));
        }
        List<String> popo = offerings.computeIfAbsent("popo", ignored -> new ArrayList<>());
        addUnique(popo, "candy_beam");
    }

    /**
     * JSON counterpart of the map version; entries whose value is not an array are skipped.
     */
    private static void moveCandyBeamToPopo(JsonObject offerings) {
        for (Map.Entry<String, JsonElement> entry : offerings.entrySet()) {
            if (!entry.getValue().isJsonArray()) continue;
            JsonArray source = entry.getValue().getAsJsonArray();
            // Iterating backwards means removing an index does not shift the elements still to be
            // visited.
            for (int index = source.size() - 1; index >= 0; index--) {
                JsonElement skill = source.get(index);
                if (skill.isJsonPrimitive()
                        && "candy_beam".equalsIgnoreCase(skill.getAsString())) {
                    source.remove(index);
                }
            }
        }
        // Added after the loop so the entry set is not changed while it is being iterated.
        addUnique(array(offerings, "popo"), "candy_beam");
    }

    /**
     * Gson's asMap view writes through to the object, so putIfAbsent here keeps an existing key
     * and adds only missing ones.
     */
    private static void putSkillIfAbsent(JsonObject object, String key, JsonElement element) {
        object.asMap().putIfAbsent(key, element);
    }
}
