/*
 * Writes the Alien race's config files into the game config directory, building them from the
 * Sphinxian race templates. installMissing writes character.json, stats.json and the forms file in
 * that order. write leaves any existing file untouched, so a player's edits survive later starts.
 * Between the first two writes, repairDefaultEyes rewrites one exact pair of eye colours in
 * character.json. character() and forms() copy the Sphinxian JSON and override the race name,
 * colours, head bones and form keys.
 */
package com.dramenix.noeabosses;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Map;

import net.minecraftforge.fml.loading.FMLPaths;

public final class AlienRaceConfigInstaller {
    public static final String RACE = "alien";
    public static final String FORMS = "alienforms";
    /**
     * Set on the first call and never cleared, so the install runs at most once per process, even
     * if it failed.
     */
    private static boolean attempted;

    public static synchronized void installMissing() {
        if (attempted) return;
        // Marked before any file work, so an IOException is logged once and not retried on later
        // calls.
        attempted = true;
        final Path root = FMLPaths.CONFIGDIR.get().resolve("dragonminez/races/" + RACE);
        try {
            write(root.resolve("character.json"), character());
            // Runs even when character.json already existed, since only the saved file can still
            // hold the pair it repairs. A file just written by character() already has matching
            // eyes and is left as it is.
            repairDefaultEyes(root.resolve("character.json"));
            write(root.resolve("stats.json"), SphinxianRaceConfigInstaller.stats());
            write(root.resolve("forms/" + FORMS + ".json"), forms());
        } catch (IOException ex) {
            // An IOException from any step skips the files after it; with attempted already set,
            // they are not retried in this process.
            LogUtils.getLogger().error("Could not install the Alien race", ex);
        }
    }

    private static void write(Path path, JsonObject value) throws IOException {
        // Existing files are never overwritten here; createDirectories also builds the forms
        // subfolder on first install.
        if (Files.exists(path)) return;
        Files.createDirectories(path.getParent());
        Files.writeString(path, new GsonBuilder().setPrettyPrinting().create().toJson(value) + "\n",
                StandardCharsets.UTF_8);
    }

    /** Sets the second default eye colour to match the first when the saved config pairs #FFE291 with #171D2C. */
    private static void repairDefaultEyes(Path path) throws IOException {
        final JsonObject saved;
        try {
            saved = JsonParser.parseString(Files.readString(path, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (RuntimeException ex) {
            LogUtils.getLogger().warn("Could not inspect Alien eye defaults; keeping existing config", ex);
            return;
        }
        // Rewrites only when the first eye is exactly #FFE291 and the second is exactly #171D2C; a
        // missing key or any other value returns without writing.
        if (!new JsonPrimitive("#FFE291").equals(saved.get("defaultEye1Color"))
                || !new JsonPrimitive("#171D2C").equals(saved.get("defaultEye2Color"))) return;
        saved.addProperty("defaultEye2Color", "#FFE291");
        Files.writeString(path, new GsonBuilder().setPrettyPrinting().create().toJson(saved) + "\n",
                StandardCharsets.UTF_8);
    }

    static JsonObject character() {
        // The deep copy keeps these overrides off the object returned by
        // SphinxianRaceConfigInstaller.character().
        final JsonObject c = SphinxianRaceConfigInstaller.character().deepCopy();
        c.addProperty("raceName", RACE);
        c.addProperty("customModel", RACE);
        c.addProperty("racialSkill", RACE);
        c.addProperty("auraType", "kakarot");
        c.addProperty("defaultHairType", 7);
        c.addProperty("defaultEyesType", 4);
        c.addProperty("defaultMouthType", 0);
        c.addProperty("defaultBodyColor", "#489D9E");
        c.addProperty("defaultBodyColor2", "#285570");
        c.addProperty("defaultBodyColor3", "#B9E7CE");
        c.addProperty("defaultHairColor", "#B9E7CE");
        c.addProperty("defaultEye1Color", "#FFE291");
        c.addProperty("defaultEye2Color", "#FFE291");
        c.addProperty("defaultAuraColor", "#6BDEC4");
        final JsonArray bones = new JsonArray();
        AlienAppearance.selections().forEach(bones::add);
        c.add("headBones", bones);
        final JsonObject costs = c.getAsJsonObject("formSkillsCosts");
        // remove returns the Sphinxian cost entry, so the same value moves under the alienforms
        // key.
        costs.add(FORMS, costs.remove("sphinxianforms"));
        return c;
    }

    static JsonObject forms() {
        final JsonObject template = SphinxianRaceConfigInstaller.forms();
        final JsonObject result = new JsonObject();
        result.addProperty("configVersion", "2.1.3");
        result.addProperty("groupName", FORMS);
        result.addProperty("formType", "superforms");
        final JsonObject forms = new JsonObject();
        // old and names pair up by index: huntinginstinct becomes adaptation, apex becomes
        // ascendant and primordial becomes cosmic.
        final String[] old = {"huntinginstinct", "apex", "primordial"};
        final String[] names = {"adaptation", "ascendant", "cosmic"};
        for (int i = 0; i < 3; i++) {
            final JsonObject f = template.getAsJsonObject("forms").getAsJsonObject(old[i]).deepCopy();
            f.addProperty("name", names[i]);
            // Blank colour strings replace the copied Sphinxian colours; only auraColor gets a new
            // value, chosen by the same index i.
            for (String key : new String[]{"bodyColor1", "bodyColor2", "bodyColor3", "hairColor", "eye1Color", "eye2Color"}) f.addProperty(key, "");
            f.addProperty("auraColor", new String[]{"#70E1BE", "#62BDEB", "#C5A0F8"}[i]);
            // Iterates over a snapshot because addProperty replaces entries in f while the loop
            // runs.
            for (Map.Entry<String, JsonElement> entry : new ArrayList<>(f.entrySet())) {
                if (!entry.getValue().isJsonPrimitive() || !entry.getValue().getAsJsonPrimitive().isString()) continue;
                String value = entry.getValue().getAsString();
                // Only top-level string values are rewritten, and all three names are tried, so a
                // reference to another form is renamed too; for example "sphinxianforms.apex"
                // becomes "alienforms.ascendant". Nested objects and arrays are not touched.
                for (int j = 0; j < 3; j++) value = value.replace("sphinxianforms." + old[j], FORMS + "." + names[j]);
                f.addProperty(entry.getKey(), value);
            }
            forms.add(names[i], f);
        }
        result.add("forms", forms);
        return result;
    }

    private AlienRaceConfigInstaller() {
    }
}
