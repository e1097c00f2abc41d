/*
 * Immutable roster of up to LIMIT supporter display names in the order given, plus an optional
 * update date. parse enforces the schema and name rules and throws on the first violation, leaving
 * the caller to decide what to keep when a list is rejected.
 */
package com.dramenix.noeabosses;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/** Read-only lifetime supporter roster loaded from an administrator override or the bundled list. */
public record PatreonRoster(List<String> names, String updated) {
    public static final int LIMIT = 25;

    public PatreonRoster {
        // List.copyOf makes the names unmodifiable and rejects null entries, also for lists built
        // by callers other than parse.
        names = List.copyOf(names);
    }

    public static PatreonRoster empty() { return new PatreonRoster(List.of(), ""); }

    /** Parses and validates a supporter list in JSON, keeping at most LIMIT names. */
    public static PatreonRoster parse(String json) {
        JsonObject root = JsonParser.parseString(json).getAsJsonObject();
        if (!root.has("schemaVersion") || !root.get("schemaVersion").getAsString().equals("1"))
            throw new IllegalArgumentException("schemaVersion must be 1");
        if (!root.has("ranking") || !root.get("ranking").getAsString().equals("lifetime_contributions"))
            throw new IllegalArgumentException("ranking must be lifetime_contributions");
        String updated = root.has("updated") ? root.get("updated").getAsString() : "";
        // A non-empty date must parse as an ISO local date; failure throws DateTimeParseException
        // rather than IllegalArgumentException.
        if (!updated.isEmpty()) LocalDate.parse(updated);
        JsonArray entries = root.getAsJsonArray("supporters");
        if (entries == null || entries.size() > 1000)
            throw new IllegalArgumentException("supporters must be an array with at most 1000 names");
        ArrayList<String> names = new ArrayList<>();
        HashSet<String> seen = new HashSet<>();
        for (JsonElement entry : entries) {
            if (!entry.isJsonPrimitive() || !entry.getAsJsonPrimitive().isString())
                throw new IllegalArgumentException("Each supporter must be a public display name");
            String name = entry.getAsString().strip();
            // Length counts code points after stripping, so 48 characters outside the basic plane
            // pass even though the string length is 96.
            if (name.isEmpty() || name.codePointCount(0, name.length()) > 48
                    || name.codePoints().anyMatch(c -> Character.isISOControl(c)
                    || Character.getType(c) == Character.FORMAT || c == 167))
                throw new IllegalArgumentException("Names must contain 1–48 visible characters without formatting codes");
            // Names are compared after NFKC normalisation and root-locale lowercasing, so
            // differently cased or compatibility-equivalent spellings of one name are rejected.
            if (!seen.add(java.text.Normalizer.normalize(name, java.text.Normalizer.Form.NFKC)
                    .toLowerCase(java.util.Locale.ROOT)))
                throw new IllegalArgumentException("Duplicate supporter display name");
            // Every entry is validated, including those past the 25th, but only the first LIMIT
            // are kept.
            if (names.size() < LIMIT) names.add(name);
        }
        return new PatreonRoster(names, updated);
    }
}
