/*
 * Keeps a lookup of display names for custom forms, filled from synced form configs. The whole
 * table is one immutable map held in a volatile field. formName reads it without locking, while
 * every writer is synchronized and swaps in a fresh copy, so a reader sees either the old table or
 * the new one and never a partial update.
 */
package com.dramenix.noeabosses;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/** Display names of synced custom forms, keyed by race, group and form. */
public final class V095CustomDefinitionNames {
    private static volatile Map<String, String> names = Map.of();

    /**
     * Returns null when no name is stored; race, group and form are trimmed and lower-cased first,
     * so a lookup ignores case and surrounding spaces.
     */
    public static String formName(String race, String group, String form) {
        return names.get(key(race, group, form));
    }

    public static synchronized void clear() {
        names = Map.of();
    }

    /**
     * Accepts only paths of the form races/<race>/forms/noea_custom_forms whose JSON carries the
     * managedBy marker; anything else returns and leaves the table unchanged. For that race it
     * first drops every key that starts with "<race>:noeacustomforms:", then adds one entry for
     * each primitive value under noeaDisplayNames. A resync therefore replaces that race's names
     * wholesale, and a missing noeaDisplayNames object clears them. For example, race Saiyan with
     * entry "ssj5": "Super Saiyan 5" becomes key "saiyan:noeacustomforms:ssj5".
     */
    public static synchronized void acceptSyncedConfig(String configPath, String json) {
        if (configPath == null || json == null
                || !configPath.matches("races/[^/]+/forms/noea_custom_forms")) {
            return;
        }
        String[] parts = configPath.split("/");
        if (parts.length != 4) { return; }
        try {
            JsonObject root = JsonParser.parseString(json).getAsJsonObject();
            if (!"noeabosses-v095-custom".equals(string(root, "managedBy"))) {
                return;
            }
            JsonObject display = root.has("noeaDisplayNames") && root.get("noeaDisplayNames").isJsonObject()
                    ? root.getAsJsonObject("noeaDisplayNames") : new JsonObject();
            HashMap<String, String> replacement = new HashMap<>(names);
            String group = key(parts[1], "noeacustomforms", "");
            replacement.keySet().removeIf(key -> key.startsWith(group));
            for (Map.Entry<String, JsonElement> entry : display.entrySet()) {
                if (entry.getValue().isJsonPrimitive()) {
                    replacement.put(key(parts[1],
                            "noeacustomforms", entry.getKey()),
                            entry.getValue().getAsString());
                }
            }
            names = Map.copyOf(replacement);
        } catch (RuntimeException ignored) {
            // Malformed synced config leaves the current names unchanged.
        }
    }

    static synchronized void replace(Map<String, String> replacement) { names = Map.copyOf(replacement); }

    private static String string(JsonObject root, String key) {
        return root.has(key) && root.get(key).isJsonPrimitive()
                ? root.get(key).getAsString() : "";
    }
    private static String key(String race, String group, String form) {
        return normalize(race) + ":" + normalize(group) + ":" + normalize(form);
    }
    private static String normalize(String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }
    private V095CustomDefinitionNames() { }
}
