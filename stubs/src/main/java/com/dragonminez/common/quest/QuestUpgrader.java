// Stand-in for the host mod's quest file upgrader: brings the world's quest files written for an older defaults version up to the current one, and retires defaults a newer version dropped
package com.dragonminez.common.quest;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

public class QuestUpgrader {
    public static final String DEFAULTS_VERSION = "2.2.0";
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /** Default quest files are rewritten or retired only while the server lets them be updated automatically. */
    private static boolean autoUpdateEnabled = false;

    /** Story quests (quests/) and, when merged, side quests (sidequests/) under the world's dragonminez folder. */
    public static void upgrade(Path questsRoot, boolean story, boolean merged) {
        retireObsoleteDefaults(questsRoot, story, merged);
        if (!autoUpdateEnabled) return;
        for (Path file : files(questsRoot, story, merged)) {
            JsonObject json = read(file);
            if (json == null || !json.has("defaultsVersion") || DEFAULTS_VERSION.equals(json.get("defaultsVersion").getAsString())) continue;
            JsonObject transformed = json.deepCopy();
            transformed.addProperty("defaultsVersion", DEFAULTS_VERSION);
            upgradeOrWrite(file, file, transformed);
        }
    }

    /** Removes default quest files marked retired by the version that dropped them. */
    private static void retireObsoleteDefaults(Path questsRoot, boolean story, boolean merged) {
        if (!autoUpdateEnabled) return;
        for (Path file : files(questsRoot, story, merged)) {
            JsonObject json = read(file);
            if (json == null || !json.has("retired") || !json.get("retired").getAsBoolean()) continue;
            try {
                Files.deleteIfExists(file);
            } catch (IOException error) {
                throw new UncheckedIOException(error);
            }
        }
    }

    /** Writes the upgraded definition in place of the canonical file. */
    private static void upgradeOrWrite(Path upgraded, Path canonical, JsonObject transformed) {
        try {
            Files.writeString(upgraded, GSON.toJson(transformed) + "\n", StandardCharsets.UTF_8);
            if (!upgraded.equals(canonical)) Files.deleteIfExists(canonical);
        } catch (IOException error) {
            throw new UncheckedIOException(error);
        }
    }

    /** The quest file's JSON object, or null when it is unreadable. */
    public static JsonObject read(Path file) {
        try {
            return JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException | RuntimeException unreadable) {
            return null;
        }
    }

    private static List<Path> files(Path questsRoot, boolean story, boolean merged) {
        List<Path> roots = story && merged ? List.of(questsRoot.resolve("quests"), questsRoot.resolve("sidequests"))
                : story ? List.of(questsRoot.resolve("quests")) : merged ? List.of(questsRoot.resolve("sidequests")) : List.of();
        List<Path> files = new java.util.ArrayList<>();
        for (Path root : roots) {
            if (!Files.isDirectory(root)) continue;
            try (Stream<Path> walk = Files.walk(root)) {
                walk.filter(path -> path.toString().endsWith(".json") && Files.isRegularFile(path)).sorted().forEach(files::add);
            } catch (IOException error) {
                throw new UncheckedIOException(error);
            }
        }
        return files;
    }
}
