// Stand-in for the host mod's config manager: races, form groups, stack forms and skills read from config/dragonminez JSON, and the client's copy synced from the server
package com.dragonminez.common.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;
import net.minecraftforge.fml.loading.FMLPaths;

public class ConfigManager {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /** The host's own races, which it gives a default character config when none is written. */
    private static final String[] BUILT_IN_RACES = {"human", "saiyan", "namekian", "frostdemon", "bioandroid", "majin"};
    private static final Map<String, RaceCharacterConfig> RACES = new LinkedHashMap<>();
    private static final Map<String, Map<String, FormConfig>> FORMS = new LinkedHashMap<>();
    private static final Map<String, FormConfig> STACK_FORMS = new LinkedHashMap<>();
    private static SkillsConfig skillsConfig = new SkillsConfig();
    private static GeneralServerConfig serverConfig = new GeneralServerConfig();
    private static GeneralUserConfig userConfig = new GeneralUserConfig();
    private static CombatConfig combatConfig = new CombatConfig();
    private static final Map<String, RaceCharacterConfig> SYNCED_RACES = new LinkedHashMap<>();
    private static final Map<String, Map<String, FormConfig>> SYNCED_FORMS = new LinkedHashMap<>();
    private static final Map<String, FormConfig> SYNCED_STACK_FORMS = new LinkedHashMap<>();
    private static boolean initialized;
    private static boolean serverSync;

    private ConfigManager() {
    }

    public static Path root() {
        return FMLPaths.CONFIGDIR.get().resolve("dragonminez");
    }

    public static synchronized void initialize() {
        if (initialized) return;
        initialized = true;
        reload();
    }

    /** Loads the configs the first time one is read before the host's start loaded them. */
    private static void ensureInitialized() {
        if (!initialized) initialize();
    }

    public static synchronized void reload() {
        initialized = true;
        // Read anew, the files are what this single-player game's client reads too, until the server syncs its copies again.
        serverSync = false;
        Path root = root();
        skillsConfig = read(root.resolve("skills.json"), SkillsConfig.class, new SkillsConfig());
        // A catalog written before gets the default skills it lacks, as the file's own entries stay.
        new SkillsConfig().getSkills().forEach(skillsConfig.getSkills()::putIfAbsent);
        serverConfig = read(root.resolve("serverconfig").resolve("general.json"), GeneralServerConfig.class, new GeneralServerConfig());
        combatConfig = read(root.resolve("serverconfig").resolve("combat.json"), CombatConfig.class, new CombatConfig());
        userConfig = read(root.resolve("user.json"), GeneralUserConfig.class, new GeneralUserConfig());
        STACK_FORMS.clear();
        STACK_FORMS.putAll(readGroups(root.resolve("forms")));
        loadAllRaces();
    }

    public static void loadAllRaces() {
        RACES.clear();
        FORMS.clear();
        Path races = root().resolve("races");
        for (String race : BUILT_IN_RACES) {
            RACES.put(race, new RaceCharacterConfig());
            writeDefault(races.resolve(race).resolve("character.json"), RACES.get(race));
        }
        if (!Files.isDirectory(races)) return;
        try (Stream<Path> entries = Files.list(races)) {
            entries.filter(Files::isDirectory).sorted().forEach(dir -> {
                String race = dir.getFileName().toString();
                RaceCharacterConfig config = read(dir.resolve("character.json"), RaceCharacterConfig.class, null);
                if (config != null) RACES.put(race, config);
                FORMS.put(race, readGroups(dir.resolve("forms")));
            });
        } catch (IOException error) {
            throw new java.io.UncheckedIOException(error);
        }
    }

    private static Map<String, FormConfig> readGroups(Path folder) {
        Map<String, FormConfig> groups = new LinkedHashMap<>();
        if (!Files.isDirectory(folder)) return groups;
        try (Stream<Path> files = Files.list(folder)) {
            files.filter(file -> file.getFileName().toString().endsWith(".json")).sorted().forEach(file -> {
                String name = file.getFileName().toString();
                FormConfig group = read(file, FormConfig.class, null);
                if (group != null) groups.put(name.substring(0, name.length() - 5), group);
            });
        } catch (IOException error) {
            throw new java.io.UncheckedIOException(error);
        }
        return groups;
    }

    /** The host writes its default config for a file that is not there yet. */
    private static void writeDefault(Path file, Object defaults) {
        if (Files.exists(file)) return;
        try {
            Files.createDirectories(file.getParent());
            Files.writeString(file, GSON.toJson(defaults), StandardCharsets.UTF_8);
        } catch (IOException error) {
            throw new java.io.UncheckedIOException(error);
        }
    }

    private static <T> T read(Path file, Class<T> type, T fallback) {
        if (!Files.isRegularFile(file)) return fallback;
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            T value = GSON.fromJson(reader, type);
            return value == null ? fallback : value;
        } catch (IOException | RuntimeException error) {
            return fallback;
        }
    }


    /** The client's copy of the server's configs starts from the configs read here; the batch's files then replace theirs. */
    public static synchronized void beginServerSyncBatch() {
        ensureInitialized();
        SYNCED_RACES.clear();
        SYNCED_RACES.putAll(RACES);
        SYNCED_FORMS.clear();
        FORMS.forEach((race, groups) -> SYNCED_FORMS.put(race, new LinkedHashMap<>(groups)));
        SYNCED_STACK_FORMS.clear();
        SYNCED_STACK_FORMS.putAll(STACK_FORMS);
        serverSync = true;
    }

    /** True while configs synced from the server are the ones read. */
    public static boolean useServerSync() {
        return serverSync;
    }

    /** Applies one synced config file by its path; false for a path that names no config. */
    public static synchronized boolean applySpecificSyncedConfig(String path, String json) {
        if (!serverSync) beginServerSyncBatch();
        String[] parts = path.split("/");
        if (parts.length == 2 && parts[0].equals("forms")) {
            SYNCED_STACK_FORMS.put(parts[1], GSON.fromJson(json, FormConfig.class));
        } else if (parts.length == 4 && parts[0].equals("races") && parts[2].equals("forms")) {
            SYNCED_FORMS.computeIfAbsent(parts[1], race -> new LinkedHashMap<>()).put(parts[3], GSON.fromJson(json, FormConfig.class));
        } else if (parts.length == 3 && parts[0].equals("races") && parts[2].equals("character")) {
            SYNCED_RACES.put(parts[1], GSON.fromJson(json, RaceCharacterConfig.class));
        } else {
            return false;
        }
        return true;
    }

    private static Map<String, RaceCharacterConfig> races() {
        ensureInitialized();
        return useServerSync() ? SYNCED_RACES : RACES;
    }

    private static Map<String, Map<String, FormConfig>> forms() {
        ensureInitialized();
        return useServerSync() ? SYNCED_FORMS : FORMS;
    }

    private static Map<String, FormConfig> stackForms() {
        ensureInitialized();
        return useServerSync() ? SYNCED_STACK_FORMS : STACK_FORMS;
    }

    public static List<String> getLoadedRaces() {
        return new ArrayList<>(races().keySet());
    }

    public static boolean isRaceLoaded(String race) {
        return races().containsKey(race);
    }

    public static RaceCharacterConfig getRaceCharacter(String race) {
        return race == null ? null : races().get(race);
    }

    public static Map<String, RaceCharacterConfig> getAllRaceCharacters() {
        return races();
    }

    public static Map<String, Map<String, FormConfig>> getAllForms() {
        return forms();
    }

    public static Map<String, FormConfig> getAllFormsForRace(String race) {
        return forms().getOrDefault(race, Map.of());
    }

    public static FormConfig getFormGroup(String race, String group) {
        return getAllFormsForRace(race).get(group);
    }

    public static FormConfig.FormData getForm(String race, String group, String form) {
        FormConfig config = getFormGroup(race, group);
        return config == null ? null : config.getForm(form);
    }

    public static Map<String, FormConfig> getAllStackForms() {
        return stackForms();
    }

    public static FormConfig getStackFormGroup(String group) {
        return getAllStackForms().get(group);
    }

    public static FormConfig.FormData getStackForm(String group, String form) {
        FormConfig config = getStackFormGroup(group);
        return config == null ? null : config.getForm(form);
    }

    public static SkillsConfig getSkillsConfig() {
        ensureInitialized();
        return skillsConfig;
    }

    public static GeneralServerConfig getServerConfig() {
        ensureInitialized();
        return serverConfig;
    }

    public static GeneralUserConfig getUserConfig() {
        ensureInitialized();
        return userConfig;
    }

    public static CombatConfig getCombatConfig() {
        ensureInitialized();
        return combatConfig;
    }
}
