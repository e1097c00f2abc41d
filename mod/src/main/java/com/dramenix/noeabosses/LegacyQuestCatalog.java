/*
 * Loads a bundled JSON catalog that pairs each old quest file path and definition with a new path
 * and definition. It does this once, when the class initialises, and refuses the catalog unless
 * the SHA-256 of its bytes and the recorded source and target digests all match pinned values.
 * Every other method scans the resulting immutable list. The migration and contract code reads
 * these entries, and questId derives from the path the ID a definition registers under. Any load
 * failure becomes an IllegalStateException during class initialisation, so the first use of the
 * class fails instead of running on an unverified catalog.
 */
package com.dramenix.noeabosses;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/** Pinned DMZ 2.1.3 to 2.2 quest contracts, verified by digest when loaded. */
public final class LegacyQuestCatalog {
    public static final String BUNDLE_SHA256 =
        "d17f3d657d158c25c81e5fd6fa7a5f2331d76b124a92045dc06d7ed0dcc76143";
    public static final String TARGET_SHA256 =
        "b69d922fb6b47be29381db1d5383f0227a0f41a3320fdd4d9bb32a721f414e7d";

    /**
     * oldId and newId are recomputed on every call from the stored path and definition, and both
     * are null for paths under sagas/.
     */
    public record Entry(String oldPath, String newPath, JsonObject oldDefinition,
                        JsonObject currentDefinition) {
        public String oldId() { return questId(oldPath, oldDefinition); }
        public String newId() { return questId(newPath, currentDefinition); }
    }

    /**
     * Built once during class initialisation; if load throws, the class cannot initialise and
     * every later access fails.
     */
    private static final List<Entry> ENTRIES = load();

    private LegacyQuestCatalog() {}

    public static List<Entry> entries() { return ENTRIES; }

    /**
     * Only non-null old IDs are collected, so entries under sagas/ are skipped, duplicates
     * collapse, and the returned set is unmodifiable.
     */
    public static Set<String> defaultIds() {
        Set<String> ids = new HashSet<>();
        for (Entry entry : ENTRIES) if (entry.oldId() != null) ids.add(entry.oldId());
        return Set.copyOf(ids);
    }

    /**
     * Linear scan that returns the first entry whose oldId equals id, or null; a null id matches
     * the first sagas/ entry, because that entry's oldId is also null.
     */
    public static Entry forOldId(String id) {
        for (Entry entry : ENTRIES) if (Objects.equals(entry.oldId(), id)) return entry;
        return null;
    }

    /**
     * Compares whole strings on either side of each entry, so callers must pass a relative path
     * with forward slashes.
     */
    public static boolean knownPath(String path) {
        return ENTRIES.stream().anyMatch(e ->
            e.oldPath().equals(path) || e.newPath().equals(path));
    }

    /**
     * Example: path quests/saga_saiyan/x.json with id 1 gives the folder saga_saiyan; dropping the
     * five characters of saga_ leaves saiyan, so the result is saiyan_saga:1. Paths outside
     * quests/ return the raw id.
     */
    private static String questId(String path, JsonObject definition) {
        if (path.startsWith("sagas/")) return null;
        String id = definition.get("id").getAsString();
        if (path.startsWith("quests/")) {
            String folder = path.split("/")[1];
            return folder.substring("saga_".length()) + "_saga:" + id;
        }
        return id;
    }

    private static List<Entry> load() {
        String resource = "/data/noeabosses/migration/dmz213-to22-quests.json";
        try (InputStream input = LegacyQuestCatalog.class.getResourceAsStream(resource)) {
            if (input == null) throw new IOException("Missing pinned quest catalog");
            byte[] bytes = input.readAllBytes();
            // The digest covers the raw bytes before parsing, so any byte change, even in
            // whitespace, rejects the catalog.
            if (!BUNDLE_SHA256.equals(sha256(bytes))) throw new IOException("Pinned quest catalog digest mismatch");
            JsonObject root = JsonParser.parseString(new String(bytes,
                StandardCharsets.UTF_8)).getAsJsonObject();
            // The provenance fields must also match: schema 1 plus the recorded source and target
            // jar digests. A missing field throws a RuntimeException, which the catch below also
            // converts.
            if (root.get("schema").getAsInt() != 1
                || !"5adfa8f48c07584e00e492d9688229dfcf884754d214059e024fb00492e00d79"
                    .equals(root.get("sourceJarSha256").getAsString())
                || !TARGET_SHA256.equals(root.get("targetJarSha256").getAsString())) {
                throw new IOException("Pinned quest catalog provenance mismatch");
            }
            List<Entry> entries = new ArrayList<>();
            for (JsonElement element : root.getAsJsonArray("entries")) {
                JsonObject row = element.getAsJsonObject();
                entries.add(new Entry(row.get("oldPath").getAsString(),
                    row.get("newPath").getAsString(),
                    row.getAsJsonObject("old"), row.getAsJsonObject("current")));
            }
            // An immutable copy, so callers of entries() share the list but cannot alter it.
            return List.copyOf(entries);
        } catch (IOException | RuntimeException error) {
            // IOException and parse-time RuntimeException alike become IllegalStateException, so
            // class initialisation fails.
            throw new IllegalStateException("Cannot verify native quest migration catalog", error);
        }
    }

    /**
     * Produces lowercase hex, 64 characters long, the same format as the pinned constants it is
     * compared with.
     */
    public static String sha256(byte[] bytes) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (NoSuchAlgorithmException impossible) {
            // Every Java platform must provide SHA-256, so this branch is not expected to run.
            throw new IllegalStateException(impossible);
        }
    }
}
