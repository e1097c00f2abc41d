/*
 * Gathers the appearance choices open to a custom form for one race and gender, and checks
 * appearances against them. discover reads the race config and form groups from ConfigManager, and
 * passes in a classpath asset check and the bone names from the race parts geometry. The
 * constructor turns these into fixed lists of templates, head bones, antenna bones and body
 * numbers. template, sanitize and accepts map an appearance onto those lists, while hair and
 * extraHeads answer questions about the selected template. Asset checks are cached in a shared
 * map, and bone names are read once, when AuthoredParts is first used.
 */
package com.dramenix.noeabosses;

import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.FormConfig;
import com.dragonminez.common.config.RaceCharacterConfig;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

public final class CustomFormOptions {
    /**
     * The first two templates have a null form. Every other template's id has the form
     * "race/group/formName".
     */
    public record Template(String id, String group, String name, FormConfig.FormData form) {}

    /**
     * Remembers, for each classpath path, whether the resource exists, so every body probe after
     * the first is a map lookup.
     */
    private static final Map<String, Boolean> ASSETS = new ConcurrentHashMap<>();

    public final String race;
    public final String gender;
    public final RaceCharacterConfig config;
    public final List<Template> templates;
    public final List<String> heads;
    public final List<String> antennas;
    public final List<Integer> bodies;

    public static CustomFormOptions discover(String race, String gender) {
        // The race is lowercased with the root locale for config lookups and texture paths; gender
        // is used as given.
        String key = race.toLowerCase(Locale.ROOT);
        return new CustomFormOptions(key, gender, ConfigManager.getRaceCharacter(key),
            ConfigManager.getAllFormsForRace(key), CustomFormOptions::assetExists, AuthoredParts.BONES);
    }

    public CustomFormOptions(String race, String gender, RaceCharacterConfig config,
                             Map<String, FormConfig> groups, Predicate<String> assets,
                             List<String> racePartBones) {
        this.race = race;
        this.gender = gender;
        this.config = config;

        List<Template> found = new ArrayList<>();
        // These two entries always come first, so index 0, the legacy entry with id "", is the
        // fallback that template uses.
        found.add(new Template("", "", "Legacy appearance", null));
        found.add(new Template(race + "/base", "", "Base anatomy", null));
        if (groups != null) {
            // Groups are sorted by key and forms by name, so the template order stays the same for
            // the same config.
            groups.entrySet().stream().sorted(Map.Entry.comparingByKey()).forEach(group -> {
                // Player-created forms are never offered as templates.
                if ("createdforms".equalsIgnoreCase(group.getKey())) return;
                if (group.getValue() == null) return;
                group.getValue().getForms().values().stream()
                    .filter(Objects::nonNull)
                    .filter(form -> form.getName() != null && !form.getName().isBlank())
                    .sorted(Comparator.comparing(FormConfig.FormData::getName))
                    .forEach(form -> {
                        // For example, race "saiyan", group "g" and form "f" give the id
                        // "saiyan/g/f".
                        String id = race + "/" + group.getKey() + "/" + form.getName();
                        // Only keep forms whose reference and scaling pass validation.
                        if (new CustomFormAppearance(id, "", "", -1).valid()
                            && safeScale(form.getModelScaling()))
                            found.add(new Template(id, group.getKey(), form.getName(), form));
                    });
            });
        }
        templates = List.copyOf(found);

        // Null, blank and invalid head names are dropped and duplicates removed, keeping the
        // config's order.
        heads = config == null || config.getHeadBones() == null ? List.of() : Arrays.stream(config.getHeadBones())
            .filter(Objects::nonNull)
            .filter(value -> !value.isBlank())
            .filter(value -> new CustomFormAppearance("", value, "", -1).valid())
            .distinct().toList();

        // Only namekians get antennas: bone names starting with "antennas", deduplicated and
        // sorted.
        antennas = "namekian".equals(race)
            ? racePartBones.stream().filter(name -> name.startsWith("antennas")).distinct().sorted().toList()
            : List.of();

        // Offer only body variants whose texture exists.
        List<Integer> bodyChoices = new ArrayList<>();
        // Probes body numbers 0 through 100, which is 101 asset checks per construction.
        for (int i = 0; i <= 100; i++) {
            if (assets.test(bodyTexture(race, gender, config, i))) bodyChoices.add(i);
        }
        // With the vanilla skin enabled, body 0 is offered first even when it has no texture.
        if (config != null && Boolean.TRUE.equals(config.getUseVanillaSkin()) && !bodyChoices.contains(0))
            bodyChoices.add(0, 0);
        bodies = List.copyOf(bodyChoices);
    }

    public Template template(String id) {
        // An unknown or null id falls back to the legacy template at index 0.
        return templates.stream().filter(template -> template.id().equals(id)).findFirst().orElse(templates.get(0));
    }

    /** Whether hair can be applied on the selected template. */
    public boolean hair(CustomFormAppearance appearance) {
        Template selected = template(appearance.template());
        String model = selected.form() == null ? "" : clean(selected.form().getCustomModel());
        // Oozaru and janemba models, and android-group forms named gamma, are refused before any
        // rule that would allow hair.
        if (model.startsWith("oozaru") || model.startsWith("janemba")
            || (selected.group().equals("androidforms") && selected.name().startsWith("gamma")))
            return false;
        // Otherwise hair is allowed for mimic forms, for female majins, when the race has a "hair"
        // head bone, or when the template forces a hair code.
        return "mimicforms".equals(selected.group())
            || ("majin".equals(race) && "female".equals(gender))
            || heads.contains("hair")
            || selected.form() != null && !clean(selected.form().getForcedHairCode()).isEmpty();
    }

    public boolean extraHeads(CustomFormAppearance appearance) {
        Template selected = template(appearance.template());
        // The legacy and base anatomy templates have no form, so they always allow extra heads.
        return selected.form() == null || selected.form().isKeepBaseFormHeadBones();
    }

    public CustomFormAppearance sanitize(CustomFormAppearance appearance) {
        // A null or invalid appearance becomes LEGACY outright.
        if (appearance == null || !appearance.valid()) return CustomFormAppearance.LEGACY;
        // Each part not offered here is reset: an unknown template becomes id "", head and antenna
        // become "", and body becomes -1.
        String template = template(appearance.template()).id();
        String head = heads.contains(appearance.head()) ? appearance.head() : "";
        String antenna = antennas.contains(appearance.antenna()) ? appearance.antenna() : "";
        int body = bodies.contains(appearance.bodyType()) ? appearance.bodyType() : -1;
        return new CustomFormAppearance(template, head, antenna, body);
    }

    public boolean accepts(CustomFormAppearance appearance) {
        // True only when sanitizing changes nothing. For example, a body of 7 that is not in
        // bodies becomes -1, so the appearance is rejected.
        return appearance != null && appearance.equals(sanitize(appearance));
    }

    public static boolean safeScale(Float[] scale) {
        // Requires exactly three components, each finite and between 0.1 and 8.0. {1, 1, 0.05}
        // fails, and so does any NaN.
        return scale != null && scale.length == 3 && Arrays.stream(scale).allMatch(value ->
            value != null && Float.isFinite(value) && value >= 0.1F && value <= 8.0F);
    }

    /**
     * Builds the classpath path of a body texture. For example, human, male, body 2 gives
     * ".../humansaiyan/bodytype_male_2.png".
     */
    public static String bodyTexture(String race, String gender, RaceCharacterConfig config, int body) {
        String root = "assets/dragonminez/textures/entity/races/";
        String texturePath;
        switch (race) {
        case "human", "saiyan" -> texturePath = root + "humansaiyan/bodytype_" + gender + "_" + body + ".png";
        case "majin" -> texturePath = root + race + "/bodytype_" + gender + "_" + body + "_layer1.png";
        case "namekian", "frostdemon" -> texturePath = root + race + "/bodytype_" + body + "_layer1.png";
        case "bioandroid" -> texturePath = root + race + "/base_" + body + "_layer1.png";
        default -> {
            // Other races use the config's custom model name when it is set, or else the race
            // name. A gender suffix is added only when the config says the race has gender.
            String model = config != null && !clean(config.getCustomModel()).isEmpty()
                ? config.getCustomModel() : race;
            texturePath = root + race + "/" + model
                + (config != null && Boolean.TRUE.equals(config.getHasGender()) ? "_" + gender : "")
                + "_" + body + "_layer1.png";
        }
        }

        return texturePath;
    }

    private static boolean assetExists(String path) {
        // A missing resource is cached as false too, so it is never looked up again.
        return ASSETS.computeIfAbsent(path, name ->
            CustomFormOptions.class.getClassLoader().getResource(name) != null);
    }

    /**
     * BONES is loaded the first time AuthoredParts is touched, by discover or antennaExists, and
     * then kept.
     */
    private static final class AuthoredParts {
        static final List<String> BONES = racePartBones();
    }

    /** Accepts only antenna bones present in the race parts geometry. */
    public static boolean antennaExists(String name) {
        return name.startsWith("antennas") && AuthoredParts.BONES.contains(name);
    }

    private static List<String> racePartBones() {
        try (InputStream stream = CustomFormOptions.class.getClassLoader()
                .getResourceAsStream("assets/dragonminez/geo/entity/raceparts.geo.json")) {
            // A missing file, or any read or parse error, gives an empty list, so no antennas are
            // offered.
            if (stream == null) return List.of();
            JsonArray geometry = JsonParser.parseReader(new InputStreamReader(stream, StandardCharsets.UTF_8))
                .getAsJsonObject().getAsJsonArray("minecraft:geometry");
            List<String> names = new ArrayList<>();
            // Collects bone names from every geometry entry in file order; duplicates are kept
            // here and removed later by distinct.
            geometry.forEach(element -> element.getAsJsonObject().getAsJsonArray("bones")
                .forEach(bone -> names.add(bone.getAsJsonObject().get("name").getAsString())));
            return names;
        } catch (IOException | RuntimeException ignored) {
            return List.of();
        }
    }

    /**
     * Maps null to "" so callers can call isEmpty or startsWith directly.
     */
    public static String clean(String value) {
        return value == null ? "" : value;
    }
}
