/*
 * Builds the JSON definition of a three-form demon group, adds its skill-cost entry to a config
 * file or to an in-memory race config, and patches config files whose eye or body colors still
 * hold specific earlier values. tier maps a character's current group and form to 1 to 3, or 0.
 * definition also supplies the target colors that repairLegacyEyes writes. Each file method parses
 * the whole JSON, edits it in memory and rewrites it pretty-printed only when something changed;
 * the two repair methods first copy the file to a backup that is never overwritten.
 */
package com.dramenix.noeabosses;

import com.dragonminez.common.config.RaceCharacterConfig;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** Demon "demigraforms" group: form definitions, skill costs and repairs of older generated configs. */
public final class DemigraForms {
    /**
     * Used as group name, formType, cost-map key and prefix of the previous-form reference, e.g.
     * "demigraforms.awakening".
     */
    public static final String GROUP = "demigraforms";
    /**
     * Immutable, so ensureCosts copies it into an ArrayList before handing it to the config.
     */
    public static final List<Integer> PRICES = List.of(300_000, 850_000, 2_000_000);
    /**
     * Order matters: index + 1 is both the tier and the number passed to form(), and each form
     * after the first names the one before it.
     */
    public static final List<String> FORMS = List.of("awakening", "beast", "demonking");

    public static int tier(com.dragonminez.common.stats.character.Character character) {
        // Null character, another race or another group all give tier 0.
        if (character == null || !"demon".equals(character.getRaceName()) || !GROUP.equals(CustomFormVisualIdentity.group(character))) return 0;
        // A form missing from FORMS gives indexOf -1, so the result is also 0; "beast" gives 1 + 1
        // = 2.
        return FORMS.indexOf(CustomFormVisualIdentity.form(character)) + 1;
    }

    static JsonObject definition() {
        JsonObject root = new JsonObject();
        root.addProperty("configVersion", "2.1.3");
        root.addProperty("groupName", GROUP);
        root.addProperty("formType", GROUP);
        JsonObject forms = new JsonObject();
        String[] colors = {"#DDE4BE", "#2B85AF", "#DCDDC5"};
        String[] hair = {"ssj", "ssj3", "ssj2"};
        for (int i = 0; i < FORMS.size(); i++) {
            // Values come from inline arrays by index: for i = 1 (beast) this passes 3.6, 0.24,
            // 1.65 and "demigraforms.awakening", while i = 0 passes an empty string there.
            JsonObject f = DemonRaceConfigInstaller.form(FORMS.get(i), i + 1, new double[]{2.4, 3.6, 5.0}[i], new double[]{0.15, 0.24, 0.32}[i], "", i == 1 ? 1.65 : 1.1, i == 0 ? "" : GROUP + "." + FORMS.get(i - 1), false, 0);
            f.addProperty("bodyColor1", colors[i]); f.addProperty("bodyColor2", colors[i]); f.addProperty("bodyColor3", colors[i]);
            f.addProperty("hairType", hair[i]); f.addProperty("hairColor", "#BA263E");
            // Only beast gets the orange eye pair; the other two share "#B9253E", which
            // repairLegacyEyes writes back.
            f.addProperty("eye1Color", i == 1 ? "#E09A38" : "#B9253E"); f.addProperty("eye2Color", i == 1 ? "#E09A38" : "#B9253E"); f.addProperty("auraColor", "#C7336C");
            f.addProperty("extraAuraLayer", 1); f.addProperty("extraAuraType", "god"); f.addProperty("extraAuraColor", "#773CC4"); f.addProperty("hasLightnings", i > 0); f.addProperty("lightningColor", "#F5A0D5");
            forms.add(FORMS.get(i), f);
        }
        root.add("forms", forms); return root;
    }

    static void installCosts(Path file) throws IOException {
        // Throws if the file is not valid JSON or its root is not an object.
        JsonObject root = JsonParser.parseString(Files.readString(file)).getAsJsonObject(); JsonObject costs = root.getAsJsonObject("formSkillsCosts");
        if (costs == null) { costs = new JsonObject(); root.add("formSkillsCosts", costs); }
        // An existing entry, edited or not, is left alone and the file is not rewritten.
        if (costs.has(GROUP)) return;
        JsonObject cost = new JsonObject(); cost.addProperty("buyFromMaster", false); cost.add("prices", new Gson().toJsonTree(PRICES)); costs.add(GROUP, cost);
        // Pretty-printed output with a trailing newline replaces the file, so its original layout
        // is lost.
        Files.writeString(file, new GsonBuilder().setPrettyPrinting().create().toJson(root) + "\n");
    }

    /** Resets eye colors of forms that still carry the old mismatched eye pair, keeping a one-time backup. */
    static void repairLegacyEyes(Path file) throws IOException {
        JsonObject root = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
        // A missing or non-object "forms" means nothing to repair.
        if (!root.has("forms") || !root.get("forms").isJsonObject()) return;
        JsonObject forms = root.getAsJsonObject("forms"), defaults = definition().getAsJsonObject("forms");
        boolean changed = false;
        for (String id : FORMS) {
            if (!forms.has(id) || !forms.get(id).isJsonObject()) continue;
            JsonObject form = forms.getAsJsonObject(id), target = defaults.getAsJsonObject(id);
            String first = text(form, "eye1Color"), second = text(form, "eye2Color");
            // Example: beast with eye1 "#25202A", eye2 "#B9253E" and bodyColor1 "#177D9F" matches,
            // so both eyes become "#E09A38"; any other first eye or second eye leaves the form
            // unchanged.
            boolean shippedMismatch = ("#E6E9D1".equalsIgnoreCase(first) || "#25202A".equalsIgnoreCase(first))
                    && "#B9253E".equalsIgnoreCase(second)
                    && (text(target, "bodyColor1").equalsIgnoreCase(text(form, "bodyColor1"))
                    || "beast".equals(id) && "#177D9F".equalsIgnoreCase(text(form, "bodyColor1"))
                    || "demonking".equals(id) && "#85868A".equalsIgnoreCase(text(form, "bodyColor1")));
            if (!shippedMismatch) continue;
            form.addProperty("eye1Color", text(target, "eye1Color"));
            form.addProperty("eye2Color", text(target, "eye2Color"));
            changed = true;
        }
        if (!changed) return;
        Path backup = file.resolveSibling(file.getFileName() + ".pre-eye-repair.bak");
        // The copy runs before the write, so the backup holds the unrepaired file, and a later
        // repair keeps the first backup.
        if (!Files.exists(backup)) Files.copy(file, backup);
        Files.writeString(file, new GsonBuilder().setPrettyPrinting().create().toJson(root) + "\n");
    }

    /** Replaces the old Beast/King body colors with the current palette, keeping a one-time backup. */
    static void repairLegacyPalette(Path file) throws IOException {
        JsonObject root = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
        if (!root.has("forms") || !root.get("forms").isJsonObject()) return;
        JsonObject forms = root.getAsJsonObject("forms");
        boolean changed = false;
        // awakening is not touched here.
        for (String id : List.of("beast", "demonking")) {
            if (!forms.has(id) || !forms.get(id).isJsonObject()) continue;
            JsonObject form = forms.getAsJsonObject(id);
            String old = id.equals("beast") ? "#177D9F" : "#85868A";
            String color = id.equals("beast") ? "#2B85AF" : "#DCDDC5";
            for (String key : List.of("bodyColor1", "bodyColor2", "bodyColor3")) {
                // Each of the three keys is checked on its own, so only the slots still holding
                // the old color change.
                if (old.equalsIgnoreCase(text(form, key))) { form.addProperty(key, color); changed = true; }
            }
        }
        if (!changed) return;
        Path backup = file.resolveSibling(file.getFileName() + ".pre-1.0.14-palette.bak");
        if (!Files.exists(backup)) Files.copy(file, backup);
        Files.writeString(file, new GsonBuilder().setPrettyPrinting().create().toJson(root) + "\n");
    }

    private static String text(JsonObject form, String key) {
        // Missing or non-primitive values give "", which never equals one of the hex constants.
        return form.has(key) && form.get(key).isJsonPrimitive() ? form.get(key).getAsString() : "";
    }

    public static void ensureCosts(RaceCharacterConfig race) {
        // A null race is ignored; a null cost map is replaced by an empty one first.
        if (race == null) return; if (race.getFormSkillsCosts() == null) race.setFormSkillsCosts(new HashMap<>());
        // putIfAbsent keeps any existing entry for this group.
        race.getFormSkillsCosts().putIfAbsent(GROUP, new RaceCharacterConfig.FormSkillCost(false, new ArrayList<>(PRICES)));
    }

    private DemigraForms() {}
}
