/*
 * Works out, for one race and gender, which appearance choices the Creator may offer, and cleans
 * submitted appearances against them. The constructor builds fixed-order lists of templates, head
 * bones, antenna bones and body types. template, hair, extraHeads, sanitize and accepts then look
 * values up in those lists. Texture existence is cached in ASSETS and shared by all instances. The
 * race part bone names are read once, on first use of AuthoredParts.
 */
package com.dramenix.noeabosses;

import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.FormConfig;
import com.dragonminez.common.config.RaceCharacterConfig;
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
    public record Template(String id, String group, String name, FormConfig.FormData form) {
    }

    private static final Map<String, Boolean> ASSETS = new ConcurrentHashMap<>();
    public final String race;
    public final String gender;
    public final RaceCharacterConfig config;
    public final List<Template> templates;
    public final List<String> heads;
    public final List<String> antennas;
    public final List<Integer> bodies;

    public static CustomFormOptions discover(String race, String gender) {
        // Only race is lower-cased; gender goes into texture paths as given.
        String key = race.toLowerCase(Locale.ROOT);
        return new CustomFormOptions(key, gender, ConfigManager.getRaceCharacter(key),
                ConfigManager.getAllFormsForRace(key), CustomFormOptions::assetExists, AuthoredParts.BONES);
    }

    public CustomFormOptions(String race, String gender, RaceCharacterConfig config,
                             Map<String, FormConfig> groups, Predicate<String> assets, List<String> racePartBones) {
        this.race = race;
        this.gender = gender;
        this.config = config;
        // The list always starts with the legacy entry (empty id) and then the base entry, so
        // template() can always fall back to index 0.
        List<Template> found = new ArrayList<>();
        found.add(new Template("", "", "Legacy appearance", null));
        found.add(new Template(race + "/base", "", "Base anatomy", null));
        if (groups != null) {
            groups.entrySet().stream().sorted(Map.Entry.comparingByKey()).forEach(entry -> {
                // The createdforms group is skipped in any letter case, and null groups are
                // ignored.
                if ("createdforms".equalsIgnoreCase(entry.getKey()) || entry.getValue() == null) return;
                entry.getValue().getForms().values().stream().filter(Objects::nonNull)
                        .filter(f -> f.getName() != null && !f.getName().isBlank())
                        .sorted(Comparator.comparing(FormConfig.FormData::getName)).forEach(f -> {
                    String id = race + "/" + entry.getKey() + "/" + f.getName();
                    // Forms are dropped if their id fails the identifier check (for example a name
                    // containing a space) or their scaling fails safeScale. This guarantees every
                    // kept template has non-null scaling that CustomFormProjection can clone.
                    if (new CustomFormAppearance(id, "", "", -1).valid() && safeScale(f.getModelScaling())) {
                        found.add(new Template(id, entry.getKey(), f.getName(), f));
                    }
                });
            });
        }
        templates = List.copyOf(found);
        // Head bones keep their config order after null, blank, invalid and duplicate entries are
        // removed.
        heads = config == null || config.getHeadBones() == null ? List.of() :
                Arrays.stream(config.getHeadBones()).filter(Objects::nonNull)
                        .filter(s -> !s.isBlank()).filter(s -> new CustomFormAppearance("", s, "", -1).valid())
                        .distinct().toList();
        // Antennas are offered only for namekian, taken from the shared race part bones and sorted
        // by name.
        antennas = "namekian".equals(race) ? racePartBones.stream()
                .filter(b -> b.startsWith("antennas")).distinct().sorted().toList() : List.of();
        // Offer only body types whose texture is present.
        List<Integer> bodyChoices = new ArrayList<>();
        // Probes body types 0 to 100 in ascending order, the same range valid() accepts.
        for (int i = 0; i <= 100; i++) {
            if (assets.test(bodyTexture(race, gender, config, i))) bodyChoices.add(i);
        }
        // Races using the vanilla skin always get body type 0, inserted at the front so the list
        // stays ascending.
        if (config != null && Boolean.TRUE.equals(config.getUseVanillaSkin()) && !bodyChoices.contains(0)) {
            bodyChoices.add(0, 0);
        }
        bodies = List.copyOf(bodyChoices);
    }

    public Template template(String id) {
        // Unknown ids, null included, fall back to the legacy entry.
        return templates.stream().filter(t -> t.id().equals(id)).findFirst().orElse(templates.get(0));
    }

    public boolean hair(CustomFormAppearance appearance) {
        Template selected = template(appearance.template());
        String model = selected.form() == null ? "" : clean(selected.form().getCustomModel());
        // && binds tighter than ||, so only the gamma check needs the androidforms group. An
        // oozaru or janemba model disables hair in every group.
        if (model.startsWith("oozaru") || model.startsWith("janemba")
                || selected.group().equals("androidforms") && selected.name().startsWith("gamma")) return false;
        return selected.group().equals("mimicforms") || "majin".equals(race) && "female".equals(gender)
                || heads.contains("hair") || selected.form() != null && !clean(selected.form().getForcedHairCode()).isEmpty();
    }

    /**
     * Legacy and base templates have no form, so they always allow extra heads.
     */
    public boolean extraHeads(CustomFormAppearance appearance) {
        Template selected = template(appearance.template());
        return selected.form() == null || selected.form().isKeepBaseFormHeadBones();
    }

    /**
     * Each part that is not currently offered is reset on its own: the template to the legacy id,
     * head and antenna to empty, and the body to -1. godOutline is kept as given.
     */
    public CustomFormAppearance sanitize(CustomFormAppearance appearance) {
        if (appearance == null || !appearance.valid()) return CustomFormAppearance.LEGACY;
        String template = template(appearance.template()).id();
        String head = heads.contains(appearance.head()) ? appearance.head() : "";
        String antenna = antennas.contains(appearance.antenna()) ? appearance.antenna() : "";
        int body = bodies.contains(appearance.bodyType()) ? appearance.bodyType() : -1;
        return new CustomFormAppearance(template, head, antenna, body, appearance.godOutline());
    }

    /**
     * True only when sanitize changes nothing. For example, a bodyType of 7 with no matching
     * texture sanitizes to -1, so the appearance is rejected.
     */
    public boolean accepts(CustomFormAppearance appearance) {
        return appearance != null && appearance.equals(sanitize(appearance));
    }

    /**
     * Requires exactly three finite values, each from 0.1 to 8.0; for example {1, 1, 9} is
     * rejected.
     */
    public static boolean safeScale(Float[] scale) {
        return scale != null && scale.length == 3 && Arrays.stream(scale)
                .allMatch(v -> v != null && Float.isFinite(v) && v >= 0.1F && v <= 8.0F);
    }

    /**
     * Example: human, male, 3 gives the path ending humansaiyan/bodytype_male_3.png. Races not
     * listed use the config's custom model name, or the race if that is empty. They add an _gender
     * suffix when hasGender is true, then _body_layer1.png.
     */
    public static String bodyTexture(String race, String gender, RaceCharacterConfig config, int body) {
        String root = "assets/dragonminez/textures/entity/races/";
        return switch (race) {
            case "human", "saiyan" -> root + "humansaiyan/bodytype_" + gender + "_" + body + ".png";
            case "majin" -> root + race + "/bodytype_" + gender + "_" + body + "_layer1.png";
            case "namekian", "frostdemon" -> root + race + "/bodytype_" + body + "_layer1.png";
            case "bioandroid" -> root + race + "/base_" + body + "_layer1.png";
            default -> root + race + "/" + (config != null && !clean(config.getCustomModel()).isEmpty()
                    ? config.getCustomModel() : race) + (config != null && Boolean.TRUE.equals(config.getHasGender()) ? "_" + gender : "")
                    + "_" + body + "_layer1.png";
        };
    }

    private static boolean assetExists(String path) {
        // Each path is looked up through the class loader only once. Misses are cached too, so a
        // texture that appears later in the same run is not seen.
        return ASSETS.computeIfAbsent(path, p -> CustomFormOptions.class.getClassLoader().getResource(p) != null);
    }

    /**
     * Holder class, so the geometry file is read only when BONES is first used; the JVM runs that
     * initialization once.
     */
    private static final class AuthoredParts {
        static final List<String> BONES = CustomFormOptions.racePartBones();
    }

    public static boolean antennaExists(String name) {
        return name.startsWith("antennas") && AuthoredParts.BONES.contains(name);
    }

    /**
     * Collects bone names from every geometry entry. A missing resource or any read or parse
     * failure gives an empty list, which leaves no antennas to offer.
     */
    private static List<String> racePartBones() {
        try (InputStream stream = CustomFormOptions.class.getClassLoader()
                .getResourceAsStream("assets/dragonminez/geo/entity/raceparts.geo.json")) {
            if (stream == null) return List.of();
            var geometry = JsonParser.parseReader(new InputStreamReader(stream, StandardCharsets.UTF_8))
                    .getAsJsonObject().getAsJsonArray("minecraft:geometry");
            List<String> names = new ArrayList<>();
            geometry.forEach(g -> g.getAsJsonObject().getAsJsonArray("bones")
                    .forEach(b -> names.add(b.getAsJsonObject().get("name").getAsString())));
            return names;
        } catch (IOException | RuntimeException exception) {
            return List.of();
        }
    }

    public static String clean(String value) {
        return value == null ? "" : value;
    }
}
