/*
 * Turns the forms of an absorbed fighter into a JSON Snapshot and reads them back for the
 * absorbing player. capture builds the snapshot from a player's active form, stack form and
 * masteries, or, when there are no stats, from keyword matches on an NPC identity string. copy
 * renames each captured form and strips its sharing, requisites and visual overrides. active looks
 * up the player's selected absorption through MajinAbsorptionService and parses its stored JSON
 * with read. While the "absorbed" stack group is active, stackGroup and stackId report the copied
 * stack form in its place, and stackMastery reads mastery under that group.
 */
package com.dramenix.noeabosses;

import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.FormConfig;
import com.dragonminez.common.stats.StatsData;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.List;

/**
 * Form and stack-form snapshots taken from absorbed opponents, stored as JSON.
 */
public final class AbsorbedForms {
    /**
     * Stack group name that marks an absorbed copy as active; active, stackMastery and the stack
     * accessors compare the character's active stack group against it.
     */
    public static final String GROUP = "absorbed";
    private static final Gson GSON = new Gson();
    /**
     * mastery and stackMastery hold the player's masteries at capture time and are zero for NPC
     * snapshots; capture never stores a null form, but stack may be null.
     */
    public record Snapshot(FormConfig.FormData form, FormConfig.FormData stack, String stackGroup,
        String stackId, double mastery, double stackMastery) {
    }
    /**
     * Returns null for null, blank or over-24,000-character input and for any JSON that Gson fails
     * to parse, so callers must handle a missing snapshot.
     */
    public static Snapshot read(String json) {
        if (json == null || json.isBlank() || json.length() > 24_000) return null;
        try { return GSON.fromJson(json, Snapshot.class); } catch (RuntimeException ignored) { return null; }
    }
    /** Copies the body's model and colour fields onto the copied form. */
    public static FormConfig.FormData majinAndroidBody(FormConfig.FormData copied, FormConfig.FormData body) {
        // Both objects pass through Gson trees, so a new FormData is returned and copied itself is
        // left unchanged; a listed field absent from body's tree (Gson leaves out null fields by
        // default) keeps copied's value.
        if (copied == null || body == null) return copied;
        JsonObject json = GSON.toJsonTree(copied).getAsJsonObject();
        JsonObject visuals = GSON.toJsonTree(body).getAsJsonObject();
        for (String field : new String[] { "customModel", "keepBaseFormHeadBones", "modelScaling",
            "bodyColor1", "bodyColor2", "bodyColor3", "extraFormLayer", "extraFormColor",
            "eye1Color", "eye2Color" })
            if (visuals.has(field)) json.add(field, visuals.get(field).deepCopy());
        return GSON.fromJson(json, FormConfig.FormData.class);
    }
    /** Serializes the active forms of a player, or the forms derived from an NPC's identity. */
    public static String capture(StatsData stats, String identity, String name) {
        // With stats null this is the NPC path, and identity must be non-null because every branch
        // calls identity.contains.
        var form = stats == null ? npcForm(identity) : stats.getCharacter().getActiveFormData();
        var stack = stats == null ? npcStack(identity) : stats.getCharacter().getActiveStackFormData();
        // For NPCs the group and id follow npcStack: "mui" gives ultrainstinct/mastered, "sign"
        // alone gives ultrainstinct/sign, and anything else gives empty strings; for example
        // "goku_mui" gets a null form from npcForm, which copy turns into a blank named form, plus
        // the mastered stack.
        String group = stats == null ? identity.contains("mui") || identity.contains("sign") ? "ultrainstinct" : ""
            : stats.getCharacter().getActiveStackFormGroup();
        String id = stats == null ? identity.contains("mui") ? "mastered" : identity.contains("sign") ? "sign" : ""
            : stats.getCharacter().getActiveStackForm();
        // Only the stack form is null-guarded here, because copy accepts a null form and
        // substitutes an empty FormData.
        return GSON.toJson(new Snapshot(copy(form, name), stack == null ? null : copy(stack, name), group, id,
            stats == null ? 0D : stats.getCharacter().getFormMasteries().getMastery(stats.getCharacter().getActiveFormGroup(),
                stats.getCharacter().getActiveForm()), stats == null ? 0D : stackMastery(stats, group, id)));
    }
    private static FormConfig.FormData copy(FormConfig.FormData source, String name) {
        // The JSON round trip yields a separate object, so the renaming and resets below leave the
        // source form unmodified.
        FormConfig.FormData form = source == null ? new FormConfig.FormData()
            : GSON.fromJson(GSON.toJson(source), FormConfig.FormData.class);
        form.setName(name);
        form.setShareMasteryWith(List.of());
        form.setFormRequisite("");
        form.setFormRequisiteType("");
        // The copy drops the custom model, scaling and body colour overrides of the source form.
        form.setCustomModel("");
        form.setKeepBaseFormHeadBones(true);
        form.setModelScaling(new Float[] {1F, 1F, 1F});
        form.setBodyColor1("");
        form.setBodyColor2("");
        form.setBodyColor3("");
        form.setExtraFormLayer("");
        // Eye colours and extraFormColor are not reset by this method, and maxMastery is fixed at
        // 100 whatever the source allowed.
        form.setMaxMastery(100D);
        return form;
    }
    /**
     * Checks run in order and the first match wins, so specific tags sit above general ones:
     * "goku_ssj3" hits the ssj3 line before the plain ssj fallback, and grade3 is tested before
     * grade2; the "ultimate" branch returns a stack form config as the main form, and a null
     * identity throws.
     */
    public static FormConfig.FormData npcForm(String identity) {
        if (identity.contains("beast")) return ConfigManager.getForm("saiyan", "beastforms", "beast");
        if (identity.contains("ultimate")) return ConfigManager.getStackForm("ultimate", "ultimate");
        if (identity.contains("oozaru") || identity.contains("ozaru")) return ConfigManager.getForm("saiyan", "oozaru", "oozaru");
        if (identity.contains("vegeta_majin")) return ConfigManager.getForm("saiyan", "supersaiyan", "supersaiyan2");
        if (identity.contains("kid_buu")) return ConfigManager.getForm("majin", "pureforms", "kid");
        if (identity.contains("super_buu") || identity.contains("buuhan")) return ConfigManager.getForm("majin", "mimicforms", "supermajin");
        if (identity.contains("ssj4")) return ConfigManager.getForm("saiyan", "supersaiyan", "supersaiyan4");
        if (identity.contains("ssj3")) return ConfigManager.getForm("saiyan", "supersaiyan", "supersaiyan3");
        if (identity.contains("ssj2")) return ConfigManager.getForm("saiyan", "supersaiyan", "supersaiyan2");
        if (identity.contains("grade3") || identity.contains("ssg3")) return ConfigManager.getForm("saiyan", "ssgrades", "supersaiyangrade3");
        if (identity.contains("grade2") || identity.contains("ssg2")) return ConfigManager.getForm("saiyan", "ssgrades", "supersaiyangrade2");
        if (identity.contains("blue")) return ConfigManager.getForm("saiyan", "godforms", identity.contains("evolved") ? "supersaiyanblueevolved" : "supersaiyanblue");
        if (identity.contains("rose")) return ConfigManager.getForm("saiyan", "godforms", "supersaiyanrose");
        if (identity.contains("god") && (identity.contains("goku") || identity.contains("vegeta"))) return ConfigManager.getForm("saiyan", "godforms", "supersaiyangod");
        if (identity.contains("legendary") || identity.contains("lssj") || ((identity.contains("fullpower") || identity.contains("full_power")) && (identity.contains("broly") || identity.contains("kale")))) return ConfigManager.getForm("saiyan", "legendaryforms", "ssjfullpower");
        if (identity.contains("ssj")) return ConfigManager.getForm("saiyan", "ssgrades", "supersaiyan");
        if (identity.contains("frieza") || identity.contains("frost") || identity.contains("cooler")) {
            // Stages are tried in this order, and "fullpower" also matches any identity containing
            // "full"; for example "frieza_final" returns the "final" evolution form, while a Frost
            // identity with none of these words falls through to the orange check and then to
            // null.
            for (String stage : new String[] {"fullpower", "final", "third", "second", "fifth"})
                if (identity.contains(stage) || stage.equals("fullpower") && identity.contains("full"))
                    return ConfigManager.getForm("frostdemon", "evolutionforms", stage);
        }
        if (identity.contains("orange")) return ConfigManager.getForm("namekian", "pureprogress", "orangepiccolo");
        return null;
    }
    private static FormConfig.FormData npcStack(String identity) {
        // "mui" is checked before "sign", matching the group and id that capture picks.
        return identity.contains("mui") ? ConfigManager.getStackForm("ultrainstinct", "mastered")
            : identity.contains("sign") ? ConfigManager.getStackForm("ultrainstinct", "sign") : null;
    }

    /** The snapshot of the player's selected absorption while the absorbed stack group is active. */
    public static Snapshot active(StatsData stats) {
        // Any failed check returns null, which makes stackGroup and stackId fall back to the
        // character's own stack form.
        if (stats == null || stats.getPlayer() == null
                || !GROUP.equals(stats.getCharacter().getActiveStackFormGroup())) return null;
        var data = MajinAbsorptionService.data(stats.getPlayer());
        // An index outside the absorption list, including a negative one, gives null instead of
        // throwing.
        return data.activeAbsorption >= 0 && data.activeAbsorption < data.absorptions().size()
            ? read(data.absorptions().get(data.activeAbsorption).formJson()) : null;
    }
    public static String stackGroup(StatsData stats) {
        // While an absorbed copy is active this reports the copied stack group instead of
        // "absorbed"; stats must be non-null, since with no snapshot it reads
        // stats.getCharacter().
        Snapshot copy = active(stats); return copy == null ? stats.getCharacter().getActiveStackFormGroup() : copy.stackGroup();
    }
    public static String stackId(StatsData stats) {
        // Same fallback rule as stackGroup, applied to the stack form id.
        Snapshot copy = active(stats); return copy == null ? stats.getCharacter().getActiveStackForm() : copy.stackId();
    }
    public static double stackMastery(StatsData stats, String group, String id) {
        // While the absorbed group is active, the given group and id are ignored, and mastery is
        // read under "absorbed" with the character's active stack form; otherwise the passed group
        // and id are used.
        return stats.getCharacter().getStackFormMasteries().getMastery(
            GROUP.equals(stats.getCharacter().getActiveStackFormGroup()) ? GROUP : group,
            GROUP.equals(stats.getCharacter().getActiveStackFormGroup()) ? stats.getCharacter().getActiveStackForm() : id);
    }

    private AbsorbedForms() {}
}
