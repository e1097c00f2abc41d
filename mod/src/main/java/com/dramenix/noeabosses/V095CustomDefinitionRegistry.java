/*
 * Loads custom planet and form definitions from JSON files, checks each one on its own, and
 * publishes the ones that pass as a single immutable Snapshot through a volatile field. reload
 * lists each definition directory in file-name order, bounds and parses each file, and converts
 * fields through small helpers. Each helper records any problem in a shared error list and returns
 * null or a fallback. That list also decides rejection: ids named after "planet:" or "form:" are
 * filtered out afterwards. Surviving forms are re-checked against their prerequisite graph until
 * no new errors appear, then written into per-race generated form files marked with MANAGED_BY.
 * Reloads hold the class lock, and readers see only completed snapshots through current().
 */
package com.dramenix.noeabosses;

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
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

import net.minecraftforge.fml.loading.FMLPaths;

import org.slf4j.Logger;

/**
 * Atomically validated dynamic planet/form registry.
 *
 * <p>Invalid planets and forms are rejected independently without invalidating unrelated
 * valid definitions. Accepted forms are materialized into a manager-owned DMZ entry.</p>
 */
public final class V095CustomDefinitionRegistry {
    /** Supported schema generation for custom planet and form definitions. */
    public static final int SCHEMA_VERSION = 1;
    /** Marker proving that generated DMZ content is owned by this manager. */
    public static final String MANAGED_BY = "noeabosses-v095-custom";
    /** DMZ form group reserved wholly for server-defined superforms. */
    public static final String FORM_GROUP = "noeacustomforms";
    /**
     * Name of the generated form file written under each race's forms directory; only this file
     * name is created or deleted there.
     */
    private static final String GENERATED_FORM_FILE = "noea_custom_forms.json";
    /**
     * The nine race names accepted in a form's races array, and the races that get a generated
     * form file or have it removed.
     */
    private static final Set<String> RACES = Set.of(
            "saiyan", "human", "namekian", "frostdemon", "majin",
            "bioandroid", "demon", "sphinxian", "alien");
    /**
     * Fields a planet JSON object may contain; under strict validation any other key is reported
     * and the planet is rejected.
     */
    private static final Set<String> PLANET_KEYS = Set.of(
            "schemaVersion", "enabled", "id", "displayName", "x", "y", "z",
            "tier", "palette", "bodyKind", "requiredPowerMultiplier");
    /**
     * Fields a form JSON object may contain; under strict validation any other key is reported and
     * the form is rejected.
     */
    private static final Set<String> FORM_KEYS = Set.of(
            "schemaVersion", "enabled", "id", "displayName", "races",
            "unlockOnSkillLevel", "prerequisite", "strengthMultiplier",
            "skillMultiplier", "defenseMultiplier", "powerMultiplier",
            "speedMultiplier", "attackSpeed", "energyDrain", "customModel",
            "extraFormLayer", "hairType", "hairColor", "eyeColor", "auraType",
            "auraColor", "lightningColor", "hasLightnings", "tintColor",
            "tintIntensity", "scale", "formStackable");
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Pretty printing makes the generated form files and the report readable; the same instance
     * serves every write.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Source of snapshot revisions. The initial snapshot uses 0, so the first reload publishes
     * revision 1, and each later reload adds one.
     */
    private static final AtomicInteger REVISION = new AtomicInteger();
    /**
     * Starts as an empty snapshot whose fingerprint is the hash of the literal "empty", so
     * current() returns a value even before any reload. Being volatile, a reader sees either the
     * whole old snapshot or the whole new one.
     */
    private static volatile Snapshot current =
            new Snapshot(0, List.of(), List.of(), List.of(), sha256("empty"));

    private V095CustomDefinitionRegistry() {
        // Static service.
    }

    /**
     * Returns the last completed snapshot. Gameplay and UI paths must read this immutable
     * value rather than individual JSON files.
     */
    public static Snapshot current() {
        // Lock-free read of the volatile field; it may return the previous snapshot while a reload
        // is still running.
        return current;
    }

    /**
     * Loads and activates the current DMZ/DragonMinEZ config tree.
     */
    public static synchronized Snapshot reloadDefault() {
        // An absolute, normalized config path keeps the derived definition and races directories
        // independent of the working directory.
        Path configDirectory = FMLPaths.CONFIGDIR.get().toAbsolutePath().normalize();
        V095DefinitionDirectories.Layout layout = V095DefinitionDirectories.layout(configDirectory);
        V095DefinitionDirectories.ensure(layout);
        // Generated form files go under config/dragonminez/races/<race>/forms. The policy is read
        // once here and stays fixed for the whole reload.
        return reload(layout, configDirectory.resolve("dragonminez").resolve("races"), V095ServerPolicySnapshot.current());
    }

    /**
     * Shares the class lock with reloadDefault. Two reloads therefore never interleave their file
     * writes or the publication, and the nested call from reloadDefault re-enters the same lock.
     */
    static synchronized Snapshot reload(
            V095DefinitionDirectories.Layout layout,
            Path dmzRaces,
            V095ServerPolicySnapshot policy) {
        // Every helper appends to this one list. Messages start with "planet:<id>: " or
        // "form:<id>: ", which later tells which definitions to drop, and the list ends up in the
        // snapshot and the report.
        List<String> allErrors = new ArrayList<>();
        // When policy turns planets off, their directory is never read, so no planet errors or
        // planets appear.
        List<PlanetDefinition> planets = policy.customPlanetDefinitionsEnabled()
                ? loadPlanets(layout.planets(), policy, allErrors) : List.of();
        List<FormDefinition> forms = policy.customFormDefinitionsEnabled()
                ? loadForms(layout.forms(), policy, allErrors) : List.of();
        // Runs before planets named in errors are filtered out, so spacing is checked among every
        // planet that passed loadPlanets.
        validatePlanetSpacing(planets, allErrors);
        int reported;
        // Drops forms already named in errors, then checks the graph again. A removed form can
        // leave a dependent's prerequisite missing, and that new error removes the dependent on
        // the next pass. Example: A needs B, and B has a bad colour; pass one drops B and reports
        // that A's prerequisite does not exist; pass two drops A and adds nothing, so the loop
        // ends. Each error from validateFormGraph names a form still in the list, so each pass
        // that reports something shrinks it.
        do {
            Set<String> invalidForms = referencedIds(allErrors, "form:");
            forms = forms.stream().filter(value -> !invalidForms.contains(value.id())).toList();
            reported = allErrors.size();
            validateFormGraph(forms, allErrors);
        } while (allErrors.size() > reported);

        // Collects every id named in a "planet:" error, including spacing overlaps and
        // duplicate-ID reports. For a duplicated id, the first accepted copy is dropped here as
        // well.
        Set<String> invalidPlanets = referencedIds(allErrors, "planet:");
        planets = planets.stream().filter(value -> !invalidPlanets.contains(value.id())).toList();
        // Disabling forms by policy deletes previously generated marked files, so stale forms do
        // not stay active for the other mod.
        if (policy.customFormDefinitionsEnabled()) {
            materializeForms(dmzRaces, forms, allErrors);
        } else {
            removeManagedForms(dmzRaces, allErrors);
        }
        // Keys look like "saiyan:noeacustomforms:ssj.blue" and map to the display name. A form
        // enabled for three races adds three keys with the same name.
        Map<String, String> names = new HashMap<>();
        for (FormDefinition form : forms) {
            for (String race : form.races()) {
                names.put(race + ":" + FORM_GROUP + ":" + form.id(), form.displayName());
            }
        }
        V095CustomDefinitionNames.replace(names);

        // Record toString covers every field, so any change to an accepted definition or to an
        // error message changes the fingerprint.
        String canonical = planets.toString() + '|' + forms.toString() + '|' + allErrors;
        Snapshot next = new Snapshot(REVISION.incrementAndGet(), planets, forms,
                List.copyOf(allErrors), sha256(canonical));
        // The snapshot is complete before this assignment. Later file or report failures cannot
        // change it, because the errors list was copied into it.
        current = next; // One volatile publication.
        if (allErrors.isEmpty()) {
            LOGGER.info("Activated {} custom planet(s) and {} custom form definition(s).", planets.size(), forms.size());
        } else {
            LOGGER.warn("Custom definition reload activated {} planet(s) and {} form(s) with {} rejected issue(s): {}",
                    planets.size(), forms.size(), allErrors.size(), allErrors);
        }
        // Written after publication; a report failure is only logged and does not undo the new
        // snapshot.
        writeReport(layout.reports(), next);
        return next;
    }

    /**
     * Returns planets that passed every per-file check. Cross-planet spacing, and dropping ids
     * named in errors, happen later in reload.
     */
    private static List<PlanetDefinition> loadPlanets(
            Path directory,
            V095ServerPolicySnapshot policy,
            List<String> errors) {
        ArrayList<PlanetDefinition> accepted = new ArrayList<>();
        Set<String> identifiers = new HashSet<>();
        // Files past the policy limit or that are not regular files never reach this loop;
        // jsonFiles has already reported them.
        for (Path file : jsonFiles(directory, policy.maximumCustomPlanets(), "planet", errors)) {
            JsonObject object = read(file, policy, "planet", errors);
            // A definition with "enabled": false is skipped without an error. A non-boolean value
            // yields null, is reported with the file-name context, and is also skipped.
            if (object == null || !Boolean.TRUE.equals(enabled(object, "planet:" + file.getFileName() + ": ", errors))) {
                continue;
            }
            String id = identifier(object, "id", "planet", file, errors);
            if (id == null) {
                continue;
            }
            String contextualId = "planet:" + id + ": ";
            // The first file in name order claims the id. The duplicate's error still names the
            // id, so reload later drops the first copy as well.
            if (!identifiers.add(id)) {
                errors.add(contextualId + "duplicate stable ID");
                continue;
            }
            // Unknown keys and a wrong schemaVersion stop here, before any field conversion, so
            // they produce no further field errors.
            if (!keys(object, PLANET_KEYS, policy.strictDefinitionValidation(), contextualId, errors)
                    || !schema(object, contextualId, errors)) {
                continue;
            }
            // Every field is converted before the combined null check below. This collects all
            // field errors for this planet in one reload instead of stopping at the first.
            String displayName = text(object, "displayName", humanize(id), policy, contextualId, errors);
            // x and z have no fallback, so a missing one records "is required". The bounds keep
            // coordinates within ±29,000,000 horizontally and -64 to 512 vertically.
            Double x = number(object, "x", null, -29_000_000D, 29_000_000D, contextualId, errors);
            Double y = number(object, "y", null, -64D, 512D, contextualId, errors);
            Double z = number(object, "z", null, -29_000_000D, 29_000_000D, contextualId, errors);
            Integer tier = integer(object, "tier", 1, 1, 12, contextualId, errors);
            Integer palette = integer(object, "palette", 0, 0, 5, contextualId, errors);
            String requestedBody = text(object, "bodyKind", "terrestrial", policy, contextualId, errors);
            // A null body name means text() already reported it. -1 also marks an unknown name;
            // both cases skip the planet at the check below.
            int bodyKind = requestedBody == null ? -1 : bodyKind(requestedBody.toLowerCase(Locale.ROOT));
            if (bodyKind < 0) {
                errors.add(contextualId + "bodyKind must be moon, terrestrial, ringed, gas_giant, or star");
            }
            Double multiplier = number(object, "requiredPowerMultiplier", 1D,
                    0.05D, policy.maximumMultiplier(), contextualId, errors);
            if (displayName == null || x == null || y == null || z == null || tier == null
                    || palette == null || bodyKind < 0 || multiplier == null) {
                continue;
            }
            if (V095CustomPlanetPolicy.insideProtectedRegion(x, z)) {
                errors.add(contextualId + "coordinates enter the protected canonical solar-system reserve");
                continue;
            }
            // The numeric id comes from the string id through
            // V095CustomPlanetPolicy.stableCustomId, so the same string id maps to the same number
            // on every reload.
            long numericId = V095CustomPlanetPolicy.stableCustomId(id);
            if (V095CustomPlanetPolicy.collidesWithCanonicalId(numericId)) {
                errors.add(contextualId + "numeric ID collides with a canonical world");
                continue;
            }
            // The planet's base power requirement is the balance value for its body kind and tier,
            // scaled by requiredPowerMultiplier. Example: a multiplier of 2 doubles whatever
            // requiredPower returns.
            double base = CelestialDestructionBalance.requiredPower(bodyKind, tier) * multiplier;
            // The seed is V095CustomPlanetPolicy.mix64 of the numeric id XORed with a fixed
            // constant, so it is stable for a given id.
            accepted.add(new PlanetDefinition(id, numericId, displayName, x, y, z, tier,
                    palette, bodyKind, base,
                    V095CustomPlanetPolicy.mix64(numericId ^ 0x43555354_4f4d504cL)));
        }
        return List.copyOf(accepted);
    }

    /**
     * Same flow as loadPlanets. A race, colour or boolean problem is only recorded in errors,
     * which makes reload drop the form through its "form:<id>: " prefix.
     */
    private static List<FormDefinition> loadForms(
            Path directory,
            V095ServerPolicySnapshot policy,
            List<String> errors) {
        ArrayList<FormDefinition> accepted = new ArrayList<>();
        Set<String> identifiers = new HashSet<>();
        for (Path file : jsonFiles(directory, policy.maximumCustomForms(), "form", errors)) {
            JsonObject object = read(file, policy, "form", errors);
            if (object == null || !Boolean.TRUE.equals(enabled(object, "form:" + file.getFileName() + ": ", errors))) {
                continue;
            }
            String id = identifier(object, "id", "form", file, errors);
            if (id == null) {
                continue;
            }
            String contextualId = "form:" + id + ": ";
            if (!identifiers.add(id)) {
                errors.add(contextualId + "duplicate stable ID");
                continue;
            }
            if (!keys(object, FORM_KEYS, policy.strictDefinitionValidation(), contextualId, errors)
                    || !schema(object, contextualId, errors)) {
                continue;
            }
            // Returns an empty list when the array is missing, empty or too long, which rejects
            // the form below. Bad individual entries are only recorded.
            List<String> races = races(object, policy, contextualId, errors);
            String displayName = text(object, "displayName", humanize(id), policy, contextualId, errors);
            Integer unlock = integer(object, "unlockOnSkillLevel", 1, 1, 100, contextualId, errors);
            // Empty string means no prerequisite. Whether a named prerequisite exists is checked
            // later in validateFormGraph, across all loaded forms.
            String prerequisite = identifierOptional(object, "prerequisite", contextualId, errors);
            Double strength = number(object, "strengthMultiplier", 1D, 0.05D, policy.maximumMultiplier(), contextualId, errors);
            // skill, defense and power default to the parsed strength value. strengthMultiplier 3
            // with no skillMultiplier gives skill 3. If strength itself is invalid (null) and
            // skillMultiplier is missing, the null fallback also records "skillMultiplier is
            // required".
            Double skill = number(object, "skillMultiplier", strength, 0.05D, policy.maximumMultiplier(), contextualId, errors);
            Double defense = number(object, "defenseMultiplier", strength, 0.05D, policy.maximumMultiplier(), contextualId, errors);
            Double power = number(object, "powerMultiplier", strength, 0.05D, policy.maximumMultiplier(), contextualId, errors);
            Double speed = number(object, "speedMultiplier", 1D, 0.05D, policy.maximumMultiplier(), contextualId, errors);
            Double attackSpeed = number(object, "attackSpeed", 1D, 0.05D, policy.maximumMultiplier(), contextualId, errors);
            Double energyDrain = number(object, "energyDrain", 0D, 0D, policy.maximumMultiplier(), contextualId, errors);
            Double tintIntensity = number(object, "tintIntensity", 0D, 0D, 1D, contextualId, errors);
            // The default scale is used in every axis of modelScaling when the field is missing.
            Double scale = number(object, "scale", 0.9375D, 0.25D, 4D, contextualId, errors);
            // customModel may be any lowercase asset-like token. extraFormLayer must have
            // namespace:path form, such as "mymod:layers/glow".
            String customModel = asset(object, "customModel", "", policy, false, contextualId, errors);
            String extraLayer = asset(object, "extraFormLayer", "", policy, true, contextualId, errors);
            String hairType = token(object, "hairType", "base", contextualId, errors);
            String auraType = token(object, "auraType", "kakarot", contextualId, errors);
            String hairColor = color(object, "hairColor", "", contextualId, errors);
            String eyeColor = color(object, "eyeColor", "", contextualId, errors);
            String auraColor = color(object, "auraColor", "#FFFFFF", contextualId, errors);
            String lightningColor = color(object, "lightningColor", "#FFFFFF", contextualId, errors);
            String tintColor = color(object, "tintColor", "#FFFFFF", contextualId, errors);
            // bool returns its fallback even when the value is invalid, so these two are not in
            // the null check. The error it records still rejects the form in reload.
            boolean hasLightnings = bool(object, "hasLightnings", false, contextualId, errors);
            boolean stackable = bool(object, "formStackable", true, contextualId, errors);
            if (races.isEmpty() || displayName == null || unlock == null || strength == null || skill == null
                    || defense == null || power == null || speed == null || attackSpeed == null || energyDrain == null
                    || tintIntensity == null || scale == null || customModel == null || extraLayer == null
                    || hairType == null || auraType == null || hairColor == null || eyeColor == null
                    || auraColor == null || lightningColor == null || tintColor == null) {
                continue;
            }
            accepted.add(new FormDefinition(id, displayName, races, unlock, prerequisite, strength, skill, defense,
                    power, speed, attackSpeed, energyDrain, customModel, extraLayer, hairType, hairColor,
                    eyeColor, auraType, auraColor, lightningColor, hasLightnings, tintColor,
                    tintIntensity, scale, stackable));
        }
        return List.copyOf(accepted);
    }

    /**
     * Returns at most limit paths ending in ".json" (any case), sorted by exact file name. The
     * limit therefore keeps the first names in that order. Each later file is reported with its
     * own "registry limit" error. Symbolic links and non-regular files are reported and do not
     * count toward the limit. A listing failure reports one error and returns an empty list.
     */
    private static List<Path> jsonFiles(Path directory, int limit, String kind, List<String> errors) {
        try {
            // Creating the directory first lets a missing directory count as empty instead of an
            // IOException.
            Files.createDirectories(directory);
            List<Path> raw;
            try (Stream<Path> stream = Files.list(directory)) {
                raw = stream.filter(path -> path.getFileName().toString()
                        .toLowerCase(Locale.ROOT).endsWith(".json"))
                        .sorted(Comparator.comparing(path -> path.getFileName().toString()))
                        .toList();
            }
            ArrayList<Path> accepted = new ArrayList<>();
            for (Path path : raw) {
                if (Files.isSymbolicLink(path) || !Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS)) {
                    errors.add(kind + ":" + path.getFileName() + ": symbolic links and non-files are rejected");
                    continue;
                }
                if (accepted.size() >= limit) {
                    errors.add(kind + ":" + path.getFileName() + ": registry limit of " + limit + " reached");
                } else {
                    accepted.add(path);
                }
            }
            return List.copyOf(accepted);
        } catch (IOException exception) {
            errors.add(kind + " registry could not be listed: " + exception.getMessage());
            return List.of();
        }
    }

    /**
     * Returns the parsed root object, or null after recording exactly one reason in errors. The
     * context uses the file name because the id is not yet known.
     */
    private static JsonObject read(Path file, V095ServerPolicySnapshot policy, String kind, List<String> errors) {
        String context = kind + ":" + file.getFileName() + ": ";
        try {
            // The on-disk size is checked before reading, so an oversized file is never loaded
            // into memory.
            long size = Files.size(file);
            if (size > policy.maximumDefinitionBytes()) {
                errors.add(context + "exceeds " + policy.maximumDefinitionBytes() + " UTF-8 bytes");
                return null;
            }
            String text = Files.readString(file, StandardCharsets.UTF_8);
            // Re-measures the decoded text as UTF-8 against the same limit, in case the content
            // differs from the size read a moment earlier.
            if (text.getBytes(StandardCharsets.UTF_8).length > policy.maximumDefinitionBytes()) {
                errors.add(context + "exceeds the encoded byte limit");
                return null;
            }
            // Gson syntax errors are RuntimeExceptions and land in the catch below with a "cannot
            // be read" message.
            JsonElement parsed = JsonParser.parseString(text);
            if (!parsed.isJsonObject()) {
                errors.add(context + "root must be a JSON object");
                return null;
            }
            if (!shape(parsed, policy, 0, context, errors)) {
                return null;
            }
            return parsed.getAsJsonObject();
        } catch (IOException | RuntimeException exception) {
            errors.add(context + "cannot be read: " + exception.getMessage());
            return null;
        }
    }

    /**
     * Recursively bounds a parsed tree. Depth, array length, object field count, field-name
     * length, string length and non-finite numbers are all checked, and the walk stops at the
     * first violation. The root is depth 0, so 16 nested levels pass and the 17th fails.
     */
    private static boolean shape(
            JsonElement element,
            V095ServerPolicySnapshot policy,
            int depth,
            String context,
            List<String> errors) {
        if (depth > 16) {
            errors.add(context + "JSON nesting exceeds 16 levels");
            return false;
        }
        if (element.isJsonArray()) {
            JsonArray array = element.getAsJsonArray();
            if (array.size() > policy.maximumArrayEntries()) {
                errors.add(context + "array exceeds " + policy.maximumArrayEntries() + " entries");
                return false;
            }
            for (JsonElement child : array) {
                if (!shape(child, policy, depth + 1, context, errors)) {
                    return false;
                }
            }
        } else if (element.isJsonObject()) {
            // Objects use the array-entry limit for their field count; no separate field limit is
            // used.
            if (element.getAsJsonObject().size() > policy.maximumArrayEntries()) {
                errors.add(context + "object exceeds " + policy.maximumArrayEntries() + " fields");
                return false;
            }
            for (Map.Entry<String, JsonElement> entry : element.getAsJsonObject().entrySet()) {
                if (entry.getKey().length() > policy.maximumStringLength()
                        || !shape(entry.getValue(), policy, depth + 1, context, errors)) {
                    // Repeats the length test to pick the message. When the child walk failed
                    // instead, that recursive call has already recorded its own error.
                    if (entry.getKey().length() > policy.maximumStringLength()) {
                        errors.add(context + "field name exceeds the string limit");
                    }
                    return false;
                }
            }
        } else if (element.isJsonPrimitive()) {
            JsonPrimitive primitive = element.getAsJsonPrimitive();
            if (primitive.isString() && primitive.getAsString().length() > policy.maximumStringLength()) {
                errors.add(context + "string exceeds " + policy.maximumStringLength() + " characters");
                return false;
            }
            if (primitive.isNumber() && !Double.isFinite(primitive.getAsDouble())) {
                errors.add(context + "NaN and infinite numbers are rejected");
                return false;
            }
        }
        return true;
    }

    /**
     * Checks each pair once. Two planets overlap when their straight-line distance is below both
     * body radii plus a 180-block margin. Example: terrestrial (76) and moon (18) need 274 blocks,
     * so planets 200 apart give 40000 < 75076. Only the second planet of the pair, in list order,
     * is reported and later dropped.
     */
    private static void validatePlanetSpacing(List<PlanetDefinition> planets, List<String> errors) {
        for (int i = 0; i < planets.size(); i++) {
            PlanetDefinition first = planets.get(i);
            for (int j = i + 1; j < planets.size(); j++) {
                PlanetDefinition second = planets.get(j);
                double requiredGap = radius(first.bodyKind()) + radius(second.bodyKind()) + 180D;
                if (distanceSquared(first.x(), first.y(), first.z(), second.x(), second.y(), second.z())
                        < requiredGap * requiredGap) {
                    errors.add("planet:" + second.id() + ": overlaps custom planet " + first.id());
                }
            }
        }
    }

    /**
     * Reports, for each form with a prerequisite, a missing prerequisite and any race the form has
     * that the prerequisite lacks. It then follows each prerequisite chain to find cycles. Error
     * messages start with "form:<id>: ", so reload drops the reported forms.
     */
    private static void validateFormGraph(List<FormDefinition> forms, List<String> errors) {
        Map<String, FormDefinition> byId = new HashMap<>();
        for (FormDefinition form : forms) {
            byId.put(form.id(), form);
        }
        for (FormDefinition form : forms) {
            if (form.prerequisite().isEmpty()) {
                continue;
            }
            FormDefinition prerequisite = byId.get(form.prerequisite());
            if (prerequisite == null) {
                errors.add("form:" + form.id() + ": prerequisite " + form.prerequisite() + " does not exist");
                continue;
            }
            for (String race : form.races()) {
                if (!prerequisite.races().contains(race)) {
                    errors.add("form:" + form.id() + ": prerequisite " + prerequisite.id()
                            + " is not enabled for race " + race);
                }
            }
        }
        // Walks each chain from every start form. A cycle A→B→A reports both A and B, and a form
        // C→A that leads into the cycle is reported too. The walk stops at a form with no
        // prerequisite or at a missing id.
        for (FormDefinition start : forms) {
            Set<String> seen = new HashSet<>();
            FormDefinition cursor = start;
            while (cursor != null && !cursor.prerequisite().isEmpty()) {
                if (!seen.add(cursor.id())) {
                    errors.add("form:" + start.id() + ": prerequisite cycle detected");
                    break;
                }
                cursor = byId.get(cursor.prerequisite());
            }
        }
    }

    /**
     * Groups accepted forms by race and writes one generated file per race that has forms. A race
     * with no forms has its previous generated file removed. Lookups by race cannot miss, because
     * races() admits only names in RACES.
     */
    private static void materializeForms(Path dmzRaces, List<FormDefinition> forms, List<String> errors) {
        Map<String, List<FormDefinition>> byRace = new LinkedHashMap<>();
        for (String race : RACES) {
            byRace.put(race, new ArrayList<>());
        }
        for (FormDefinition form : forms) {
            for (String race : form.races()) {
                byRace.get(race).add(form);
            }
        }
        for (Map.Entry<String, List<FormDefinition>> entry : byRace.entrySet()) {
            Path file = dmzRaces.resolve(entry.getKey()).resolve("forms").resolve(GENERATED_FORM_FILE);
            if (entry.getValue().isEmpty()) {
                removeIfManaged(file, errors);
                continue;
            }
            JsonObject root = new JsonObject();
            root.addProperty("configVersion", "2.1.3");
            root.addProperty("managedBy", MANAGED_BY);
            root.addProperty("groupName", FORM_GROUP);
            root.addProperty("formType", "superforms");
            JsonObject names = new JsonObject();
            JsonObject formsObject = new JsonObject();
            // Sorting by id keeps the generated JSON order stable across reloads, whatever order
            // the files were read in.
            entry.getValue().stream().sorted(Comparator.comparing(FormDefinition::id)).forEach(form -> {
                names.addProperty(form.id(), form.displayName());
                formsObject.add(form.id(), dmzForm(form));
            });
            root.add("noeaDisplayNames", names);
            root.add("forms", formsObject);
            // Each race file is written independently, so one failed write is recorded and does
            // not stop the others.
            writeManaged(file, root, errors);
        }
    }

    /**
     * Builds one form entry in the layout the generated race files use. Fields a definition can
     * set are copied from it; the rest get fixed values.
     */
    private static JsonObject dmzForm(FormDefinition form) {
        JsonObject out = new JsonObject();
        out.addProperty("name", form.id());
        out.addProperty("unlockOnSkillLevel", form.unlockOnSkillLevel());
        out.addProperty("formCombo", "");
        out.addProperty("customModel", form.customModel());
        out.addProperty("keepBaseFormHeadBones", true);
        out.addProperty("transformationAnimation", "transf.generic");
        out.addProperty("bodyColor1", "");
        out.addProperty("bodyColor2", "");
        out.addProperty("bodyColor3", "");
        out.addProperty("extraFormLayer", form.extraFormLayer());
        out.addProperty("extraFormColor", "#FFFFFF");
        out.addProperty("hairType", form.hairType());
        out.addProperty("forcedHairCode", "");
        out.addProperty("hairColor", form.hairColor());
        // One eyeColor value fills both eye colour fields.
        out.addProperty("eye1Color", form.eyeColor());
        out.addProperty("eye2Color", form.eyeColor());
        out.addProperty("auraType", form.auraType());
        out.addProperty("auraLayer", 0);
        out.addProperty("auraColor", form.auraColor());
        out.addProperty("extraAuraLayer", -1);
        out.addProperty("extraAuraColor", "#FFFFFF");
        out.addProperty("extraAuraType", "kakarot");
        out.addProperty("hasLightnings", form.hasLightnings());
        out.addProperty("lightningColor", form.lightningColor());
        out.addProperty("tintColor", form.tintColor());
        out.addProperty("tintIntensity", form.tintIntensity());
        // Scaling is uniform: scale 1.5 becomes [1.5, 1.5, 1.5].
        out.add("modelScaling", doubles(form.scale(), form.scale(), form.scale()));
        out.addProperty("strMultiplier", form.strengthMultiplier());
        out.addProperty("skpMultiplier", form.skillMultiplier());
        out.addProperty("stmMultiplier", 1D);
        out.addProperty("defMultiplier", form.defenseMultiplier());
        out.addProperty("vitMultiplier", 1D);
        out.addProperty("pwrMultiplier", form.powerMultiplier());
        out.addProperty("eneMultiplier", 1D);
        out.addProperty("speedMultiplier", form.speedMultiplier());
        out.addProperty("staminaDrainMultiplier", 1D);
        out.addProperty("energyDrain", form.energyDrain());
        out.addProperty("staminaDrain", 0D);
        out.addProperty("healthDrain", 0D);
        out.addProperty("attackSpeed", form.attackSpeed());
        out.addProperty("maxMastery", 100D);
        out.addProperty("masteryPerHitDealt", 0.04D);
        out.addProperty("masteryPerHitReceived", 0.04D);
        out.addProperty("passiveMasteryEveryFiveSeconds", 0.006D);
        out.addProperty("maxCostMultiplier", 0.75D);
        out.addProperty("maxStatsMultiplier", 1.5D);
        // The prerequisite is qualified with the custom group: prerequisite "ssj" becomes
        // "noeacustomforms.ssj"; no prerequisite stays an empty string.
        out.addProperty("formRequisite", form.prerequisite().isEmpty() ? "" : FORM_GROUP + '.' + form.prerequisite());
        out.addProperty("formRequisiteType", "all");
        // A form with a prerequisite gets 25 as unlockOnMastery; a form without one gets 0.
        out.addProperty("unlockOnMastery", form.prerequisite().isEmpty() ? 0D : 25D);
        out.addProperty("stackOnMastery", 0D);
        out.addProperty("instantTransformOnMastery", 40D);
        out.addProperty("allowFreeTransformOnMastery", 50D);
        out.addProperty("formStackable", form.formStackable());
        out.addProperty("stackDrainMultiplier", 2D);
        out.add("incompatibleWith", new JsonArray());
        out.add("shareMasteryWith", new JsonArray());
        out.addProperty("shareMasteryMultiplier", 1D);
        JsonObject shader = new JsonObject();
        shader.addProperty("enabled", false);
        shader.addProperty("primaryColor", form.auraColor());
        shader.addProperty("secondaryColor", "#FFFFFF");
        shader.addProperty("outlineThickness", 1D);
        out.add("outlineShader", shader);
        out.add("triggerItemCosts", new JsonArray());
        out.add("durationItemCosts", new JsonArray());
        out.add("mobEffects", new JsonArray());
        return out;
    }

    private static void removeManagedForms(Path dmzRaces, List<String> errors) {
        for (String race : RACES) {
            removeIfManaged(dmzRaces.resolve(race).resolve("forms").resolve(GENERATED_FORM_FILE), errors);
        }
    }

    /**
     * Deletes the file only if its root JSON carries the MANAGED_BY marker. A file without the
     * marker is left in place with an error. Unparseable JSON or a non-object root fails in
     * getAsJsonObject and is reported by the catch.
     */
    private static void removeIfManaged(Path file, List<String> errors) {
        if (!Files.exists(file)) {
            return;
        }
        try {
            JsonObject root = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
            if (!MANAGED_BY.equals(string(root, "managedBy"))) {
                errors.add("form:managed-output: refusing to remove unmarked " + file);
            } else {
                Files.delete(file);
            }
        } catch (IOException | RuntimeException exception) {
            errors.add("form:managed-output: could not remove " + file + ": " + exception.getMessage());
        }
    }

    private static void writeManaged(Path file, JsonObject root, List<String> errors) {
        try {
            // An existing file is overwritten only when it carries the marker, so a file placed
            // there by hand is left alone and reported.
            if (Files.exists(file)) {
                JsonObject existing = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
                if (!MANAGED_BY.equals(string(existing, "managedBy"))) {
                    errors.add("form:managed-output: refusing to overwrite unmarked " + file);
                    return;
                }
            }
            Files.createDirectories(file.getParent());
            // The temp file sits in the target directory, so the move stays on one file system and
            // can usually be atomic.
            Path temp = Files.createTempFile(file.getParent(), "noea_custom_forms-", ".tmp");
            try {
                Files.writeString(temp, GSON.toJson(root) + System.lineSeparator(), StandardCharsets.UTF_8);
                try {
                    // An atomic replace keeps readers from seeing a half-written file. On file
                    // systems without atomic moves it falls back to a plain replacing move.
                    Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
                } catch (AtomicMoveNotSupportedException ignored) {
                    Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING);
                }
            } finally {
                // After a successful move the temp path no longer exists, so this only removes
                // leftovers from a failed write or move.
                Files.deleteIfExists(temp);
            }
        } catch (IOException | RuntimeException exception) {
            errors.add("form:managed-output: could not write " + file + ": " + exception.getMessage());
        }
    }

    /**
     * Writes one summary file per reload, holding revision, fingerprint, active counts and every
     * error message. It overwrites custom-definitions-latest.json each time.
     */
    private static void writeReport(Path directory, Snapshot snapshot) {
        try {
            Files.createDirectories(directory);
            JsonObject root = new JsonObject();
            root.addProperty("schemaVersion", SCHEMA_VERSION);
            root.addProperty("revision", snapshot.revision());
            root.addProperty("fingerprint", snapshot.fingerprint());
            root.addProperty("activePlanets", snapshot.planets().size());
            root.addProperty("activeForms", snapshot.forms().size());
            JsonArray errors = new JsonArray();
            snapshot.errors().forEach(errors::add);
            root.add("errors", errors);
            Files.writeString(directory.resolve("custom-definitions-latest.json"),
                    GSON.toJson(root) + System.lineSeparator(), StandardCharsets.UTF_8);
        } catch (IOException exception) {
            LOGGER.warn("Could not write the custom-definition validation report: {}", exception.getMessage());
        }
    }

    /**
     * Extracts the id between the prefix and the next colon. Example: "form:ssj.blue: prerequisite
     * x does not exist" with prefix "form:" yields "ssj.blue". An error whose next colon comes
     * right after the prefix adds nothing. Ids cannot contain ':', so the first colon ends the id.
     */
    private static Set<String> referencedIds(List<String> errors, String prefix) {
        Set<String> ids = new HashSet<>();
        for (String error : errors) {
            if (error.startsWith(prefix)) {
                int colon = error.indexOf(':', prefix.length());
                if (colon > prefix.length()) {
                    ids.add(error.substring(prefix.length(), colon));
                }
            }
        }
        return ids;
    }

    /**
     * Returns true when the key is absent, the boolean value when it is valid, and null after
     * recording an error otherwise.
     */
    private static Boolean enabled(JsonObject object, String context, List<String> errors) {
        if (!object.has("enabled")) {
            return true;
        }
        if (!object.get("enabled").isJsonPrimitive() || !object.getAsJsonPrimitive("enabled").isBoolean()) {
            errors.add(context + "enabled must be true or false");
            return null;
        }
        return object.get("enabled").getAsBoolean();
    }

    private static boolean schema(JsonObject object, String context, List<String> errors) {
        // Minimum and maximum are both 1, so schemaVersion is required and must equal
        // SCHEMA_VERSION.
        Integer version = integer(object, "schemaVersion", null, 1, 1, context, errors);
        return version != null;
    }

    /**
     * Checks every key rather than stopping at the first unknown one, so strict mode reports all
     * unknown fields at once. In non-strict mode unknown keys are ignored and this always returns
     * true.
     */
    private static boolean keys(
            JsonObject object,
            Set<String> allowed,
            boolean strict,
            String context,
            List<String> errors) {
        boolean valid = true;
        for (String key : object.keySet()) {
            if (!allowed.contains(key)) {
                if (strict) {
                    errors.add(context + "unknown field '" + key + "'");
                    valid = false;
                }
            }
        }
        return valid;
    }

    private static String identifier(JsonObject object, String key, String kind, Path file, List<String> errors) {
        // A missing or non-primitive id reads as "" and fails the pattern. Ids are trimmed and
        // lowercased first, so " SSJ " becomes "ssj". The pattern allows 1 to 64 characters.
        String value = string(object, key).trim().toLowerCase(Locale.ROOT);
        if (!value.matches("[a-z0-9][a-z0-9_.-]{0,63}")) {
            errors.add(kind + ":" + file.getFileName() + ": " + key + " must match [a-z0-9][a-z0-9_.-]{0,63}");
            return null;
        }
        return value;
    }

    private static String identifierOptional(JsonObject object, String key, String context, List<String> errors) {
        // A missing key, JSON null or blank string all mean no prerequisite. An invalid value is
        // reported, and the error rejects the form.
        if (!object.has(key) || object.get(key).isJsonNull() || string(object, key).isBlank()) {
            return "";
        }
        String value = string(object, key).trim().toLowerCase(Locale.ROOT);
        if (!value.matches("[a-z0-9][a-z0-9_.-]{0,63}")) {
            errors.add(context + key + " must be an empty string or a stable custom-form ID");
            return "";
        }
        return value;
    }

    private static List<String> races(
            JsonObject object,
            V095ServerPolicySnapshot policy,
            String context,
            List<String> errors) {
        if (!object.has("races") || !object.get("races").isJsonArray()) {
            errors.add(context + "races must be a non-empty array");
            return List.of();
        }
        JsonArray array = object.getAsJsonArray("races");
        // The upper bound is the smaller of the race count and the policy's array limit, though
        // the message states the race count.
        if (array.isEmpty() || array.size() > Math.min(RACES.size(), policy.maximumArrayEntries())) {
            errors.add(context + "races must contain between 1 and " + RACES.size() + " entries");
            return List.of();
        }
        ArrayList<String> accepted = new ArrayList<>();
        for (JsonElement element : array) {
            if (!element.isJsonPrimitive()) {
                errors.add(context + "race entries must be strings");
                continue;
            }
            String race = element.getAsString().trim().toLowerCase(Locale.ROOT);
            if (!RACES.contains(race)) {
                errors.add(context + "unsupported race '" + race + "'");
            } else if (!accepted.contains(race)) {
                accepted.add(race);
            }
        }
        return List.copyOf(accepted);
    }

    private static String text(JsonObject object, String key, String fallback, V095ServerPolicySnapshot policy,
            String context, List<String> errors) {
        // The fallback applies only when the key is absent. A present non-string primitive is used
        // as its string form, such as 5 → "5". Control characters such as newlines are rejected.
        String value = object.has(key) ? string(object, key).trim() : fallback;
        if (value.isBlank() || value.length() > policy.maximumStringLength() || containsControl(value)) {
            errors.add(context + key + " must be printable and between 1 and " + policy.maximumStringLength() + " characters");
            return null;
        }
        return value;
    }

    private static String token(JsonObject object, String key, String fallback, String context, List<String> errors) {
        // The empty string passes this pattern, so an explicitly empty hairType or auraType is
        // accepted.
        String value = object.has(key) ? string(object, key).trim().toLowerCase(Locale.ROOT) : fallback;
        if (!value.matches("[a-z0-9_.-]{0,64}")) {
            errors.add(context + key + " contains an unsafe token");
            return null;
        }
        return value;
    }

    private static String asset(JsonObject object, String key, String fallback, V095ServerPolicySnapshot policy,
            boolean resourceLocation, String context, List<String> errors) {
        String value = object.has(key) ? string(object, key).trim().toLowerCase(Locale.ROOT) : fallback;
        // ".." is rejected anywhere in the value. An empty value passes for both kinds of asset
        // and means no asset.
        boolean valid = value.length() <= policy.maximumStringLength()
                && !value.contains("..")
                && (value.isEmpty()
                || (resourceLocation ? value.matches("[a-z0-9_.-]+:[a-z0-9_./-]+") : value.matches("[a-z0-9_./:-]+")));
        if (!valid) {
            errors.add(context + key + " is not a safe asset identifier");
            return null;
        }
        return value;
    }

    private static String color(JsonObject object, String key, String fallback, String context, List<String> errors) {
        // Values are trimmed and uppercased, so "#ff8800" is stored as "#FF8800". An empty string
        // is allowed, and it is the fallback for hair and eye colour.
        String value = object.has(key) ? string(object, key).trim().toUpperCase(Locale.ROOT) : fallback;
        if (!value.isEmpty() && !value.matches("#[0-9A-F]{6}")) {
            errors.add(context + key + " must be empty or #RRGGBB");
            return null;
        }
        return value;
    }

    /**
     * Returns the fallback when the key is absent; "is required" is recorded only when there is no
     * fallback. A present value must be a finite JSON number inside the inclusive bounds, or an
     * error is recorded and null is returned.
     */
    private static Double number(JsonObject object, String key, Double fallback, double minimum, double maximum,
            String context, List<String> errors) {
        if (!object.has(key)) {
            if (fallback == null) {
                errors.add(context + key + " is required");
            }
            return fallback;
        }
        try {
            if (!object.get(key).isJsonPrimitive() || !object.getAsJsonPrimitive(key).isNumber()) {
                throw new NumberFormatException();
            }
            double value = object.get(key).getAsDouble();
            if (!Double.isFinite(value) || value < minimum || value > maximum) {
                throw new NumberFormatException();
            }
            return value;
        } catch (RuntimeException exception) {
            errors.add(context + key + " must be finite and between " + minimum + " and " + maximum);
            return null;
        }
    }

    private static Integer integer(JsonObject object, String key, Integer fallback, int minimum, int maximum,
            String context, List<String> errors) {
        if (!object.has(key)) {
            if (fallback == null) {
                errors.add(context + key + " is required");
            }
            return fallback;
        }
        try {
            if (!object.get(key).isJsonPrimitive() || !object.getAsJsonPrimitive(key).isNumber()) {
                throw new NumberFormatException();
            }
            // Comparing the double with its int conversion rejects fractions: 2.5 reads as int 2,
            // 2.5 != 2, so it fails.
            double raw = object.get(key).getAsDouble();
            int value = object.get(key).getAsInt();
            if (!Double.isFinite(raw) || raw != value || value < minimum || value > maximum) {
                throw new NumberFormatException();
            }
            return value;
        } catch (RuntimeException exception) {
            errors.add(context + key + " must be an integer between " + minimum + " and " + maximum);
            return null;
        }
    }

    private static boolean bool(JsonObject object, String key, boolean fallback, String context, List<String> errors) {
        if (!object.has(key)) {
            return fallback;
        }
        try {
            if (!object.get(key).isJsonPrimitive() || !object.getAsJsonPrimitive(key).isBoolean()) {
                throw new IllegalStateException();
            }
            return object.get(key).getAsBoolean();
        } catch (RuntimeException exception) {
            errors.add(context + key + " must be true or false");
            return fallback;
        }
    }

    /**
     * Maps body names to the numeric kinds passed to requiredPower and radius; -1 marks an unknown
     * name.
     */
    private static int bodyKind(String value) {
        return switch (value) {
            case "moon" -> 1;
            case "terrestrial" -> 0;
            case "ringed" -> 3;
            case "gas_giant" -> 2;
            case "star" -> 4;
            default -> -1;
        };
    }

    /**
     * Spacing radius by body kind; kind 0 (terrestrial) and any unmapped value use 76.
     */
    private static double radius(int bodyKind) {
        return switch (bodyKind) {
            case 1 -> 18D;
            case 2 -> 116D;
            case 3 -> 136D;
            case 4 -> 170D;
            default -> 76D;
        };
    }

    /**
     * Squared distance lets the spacing check compare against the squared gap without a square
     * root.
     */
    private static double distanceSquared(double ax, double ay, double az, double bx, double by, double bz) {
        double dx = ax - bx;
        double dy = ay - by;
        double dz = az - bz;
        return dx * dx + dy * dy + dz * dz;
    }

    private static JsonArray doubles(double a, double b, double c) {
        JsonArray out = new JsonArray();
        out.add(a);
        out.add(b);
        out.add(c);
        return out;
    }

    private static boolean containsControl(String value) {
        return value.codePoints().anyMatch(Character::isISOControl);
    }

    /**
     * Builds a display name from an id when displayName is absent. '.' and '-' become underscores,
     * and runs of underscores split words: "super_saiyan-blue" becomes "Super Saiyan Blue".
     */
    private static String humanize(String id) {
        String[] parts = id.replace('.', '_').replace('-', '_').split("_+");
        StringBuilder result = new StringBuilder();
        for (String part : parts) {
            if (!part.isBlank()) {
                if (!result.isEmpty()) {
                    result.append(' ');
                }
                result.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
            }
        }
        return result.toString();
    }

    /**
     * Missing keys, JSON null, arrays and objects all read as the empty string, which the callers'
     * own checks then reject or treat as absent.
     */
    private static String string(JsonObject object, String key) {
        return object.has(key) && object.get(key).isJsonPrimitive() ? object.get(key).getAsString() : "";
    }

    /**
     * Returns 64 upper-case hex characters. The fallback exception only covers a runtime without
     * SHA-256.
     */
    private static String sha256(String value) {
        try {
            return HexFormat.of().withUpperCase().formatHex(
                    MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException("SHA-256 is unavailable", impossible);
        }
    }

    /** Immutable accepted planet definition. */
    public record PlanetDefinition(
            String id,
            long numericId,
            String displayName,
            double x,
            double y,
            double z,
            int tier,
            int palette,
            int bodyKind,
            double baseRequiredPower,
            long seed) {
    }

    /** Immutable accepted form definition. */
    public record FormDefinition(
            String id,
            String displayName,
            List<String> races,
            int unlockOnSkillLevel,
            String prerequisite,
            double strengthMultiplier,
            double skillMultiplier,
            double defenseMultiplier,
            double powerMultiplier,
            double speedMultiplier,
            double attackSpeed,
            double energyDrain,
            String customModel,
            String extraFormLayer,
            String hairType,
            String hairColor,
            String eyeColor,
            String auraType,
            String auraColor,
            String lightningColor,
            boolean hasLightnings,
            String tintColor,
            double tintIntensity,
            double scale,
            boolean formStackable) {
        /**
         * Copies races so a definition's race list cannot change after it is accepted.
         */
        public FormDefinition {
            races = List.copyOf(races);
        }
    }

    /** Immutable reload result swapped as one value. */
    public record Snapshot(
            int revision,
            List<PlanetDefinition> planets,
            List<FormDefinition> forms,
            List<String> errors,
            String fingerprint) {
        /**
         * Copies all three lists so one published snapshot never changes, even if the caller's
         * lists change.
         */
        public Snapshot {
            planets = List.copyOf(planets);
            forms = List.copyOf(forms);
            errors = List.copyOf(errors);
        }

        /** First twelve fingerprint characters. */
        public String shortFingerprint() {
            // A full SHA-256 fingerprint has 64 characters; the min guard only matters for a
            // shorter string passed in directly.
            return fingerprint.substring(0, Math.min(12, fingerprint.length()));
        }
    }
}
