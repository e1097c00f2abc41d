/*
 * Reads one JSON layout resource from the classpath during class initialization and exposes it
 * read-only: formation names mapped to lists of positioned parts, plus a table of bound values per
 * model. DATA must be declared before FORMATIONS, because readFormations reads DATA while the
 * static fields are being set. A missing or unreadable resource throws IllegalStateException,
 * which fails class initialization.
 */
package com.dramenix.noeabosses;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Loads the Hell formation layout once. */
public final class HellFormationData {
    /** One voxel of a formation and its model index, relative to the formation origin. */
    public record Part(int x, int y, int z, int model) { }

    private static final JsonObject DATA = load();
    private static final Map<String, List<Part>> FORMATIONS = readFormations();

    private static JsonObject load() {
        try (InputStream stream = HellFormationData.class.getResourceAsStream("/assets/noeabosses/models/block/hell_formations/layout.json")) {
            if (stream == null) throw new IllegalStateException("Hell formation layout is missing");
            return JsonParser.parseReader(new InputStreamReader(stream, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException exception) {
            throw new IllegalStateException("Cannot load Hell formation layout", exception);
        }
    }

    private static Map<String, List<Part>> readFormations() {
        // LinkedHashMap keeps names in the JSON's key order, so names() iterates in file order.
        Map<String, List<Part>> result = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> entry : DATA.getAsJsonObject("formations").entrySet()) {
            List<Part> parts = new ArrayList<>();
            for (JsonElement element : entry.getValue().getAsJsonArray()) {
                JsonArray values = element.getAsJsonArray();
                // Each part is a four-element array read as x, y, z, model; a shorter array throws
                // during loading.
                parts.add(new Part(values.get(0).getAsInt(), values.get(1).getAsInt(), values.get(2).getAsInt(), values.get(3).getAsInt()));
            }
            // List.copyOf here and the unmodifiable map below keep callers from altering the
            // shared layout.
            result.put(entry.getKey(), List.copyOf(parts));
        }
        return Collections.unmodifiableMap(result);
    }

    /**
     * Number of models, i.e. entries in the top-level parts array, so valid model indexes run from
     * 0 to count() - 1.
     */
    public static int count() { return DATA.getAsJsonArray("parts").size(); }
    public static Set<String> names() { return FORMATIONS.keySet(); }
    /**
     * Returns null for a name that is not a key under formations.
     */
    public static List<Part> parts(String name) { return FORMATIONS.get(name); }

    /** Returns the six bound values stored for a model. */
    public static double[] bounds(int model) {
        JsonArray values = DATA.getAsJsonArray("parts").get(model).getAsJsonArray();
        // A fresh array is built on each call, so callers may modify it. Only the first six
        // numbers of the model's entry are read, and a model index outside the parts array throws.
        double[] out = new double[6];
        for (int i = 0; i < out.length; i++) out[i] = values.get(i).getAsDouble();
        return out;
    }

    private HellFormationData() { }
}
