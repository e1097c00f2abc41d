/*
 * Installs preferred settings into a Dragon Mine Z general-user.json file once, replacing only
 * values still at their stock default. A marker file with a preset version records the install.
 * shouldInstall is checked against it before installing, and writeMarker is called after.
 * installDmz counts changed and preserved settings, backs up the file once, and rewrites it only
 * when something changed. Separate checks decide whether Minecraft's GUI scale and FOV are still
 * at the values the preset replaces.
 */
package com.dramenix.noeabosses;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

/** One-time creator-quality presentation defaults that never overwrite player edits. */
public final class CreatorPresentationPreset {
    /**
     * markerExists treats a marker with a lower presetVersion as absent, so raising this value
     * makes the preset install again.
     */
    public static final int PRESET_VERSION = 1;
    public static final int CREATOR_GUI_SCALE = 4;
    public static final int CREATOR_FOV = 75;
    public static final String MARKER_FILE = "noeabosses-creator-presentation-preset.json";
    public static final String BACKUP_FILE = "general-user.json.pre_noea_presentation_backup";

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    public record Result(int changedSettings, int preservedSettings, boolean changed) {}
    /**
     * Counters shared by the applyBoolean and applyDouble calls of one installDmz run.
     */
    private static final class MutableResult { private int changed; private int preserved; }

    private CreatorPresentationPreset() {}

    /**
     * A missing file returns an unchanged result without creating anything. Unreadable JSON, or a
     * top level that is not an object, surfaces as an IOException instead of a runtime error.
     */
    public static Result installDmz(Path generalUser) throws IOException {
        if (!Files.isRegularFile(generalUser)) return new Result(0, 0, false);
        JsonObject root;
        try {
            root = JsonParser.parseString(Files.readString(generalUser, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (RuntimeException e) {
            throw new IOException("Invalid Dragon Mine Z general-user.json", e);
        }

        MutableResult result = new MutableResult();
        applyBoolean(root, "firstPersonAnimated", true, false, result);
        applyBoolean(root, "techniqueHotbarRightSide", false, true, result);
        applyBoolean(root, "alwaysVisibleHudValues", false, true, result);
        applyDouble(root, "xenoverseHudScale", 1.0, 0.55, result);
        applyDouble(root, "overShoulderUp", 0.35, 0.01, result);
        applyDouble(root, "overShoulderSide", 1.45, 1.5, result);

        // The backup is taken before the write, and nothing is touched when every setting was
        // already preserved or already at the preferred value.
        if (result.changed > 0) {
            backup(generalUser);
            Files.writeString(generalUser, GSON.toJson(root) + System.lineSeparator(), StandardCharsets.UTF_8);
        }
        return new Result(result.changed, result.preserved, result.changed > 0);
    }

    /**
     * GUI scale is replaced only from 0, and FOV only from exactly 70.
     */
    public static boolean shouldApplyGuiScale(int currentGuiScale) { return currentGuiScale == 0; }
    public static boolean shouldApplyFov(int currentFov) { return currentFov == 70; }
    public static boolean shouldInstall(boolean installEnabled, Path marker) {
        return installEnabled && !markerExists(marker);
    }
    /**
     * A marker that is unreadable, malformed, lacks presetVersion or holds a non-numeric version
     * all count as absent, so installing runs again rather than failing.
     */
    public static boolean markerExists(Path marker) {
        if (!Files.isRegularFile(marker)) return false;
        try {
            JsonObject root = JsonParser.parseString(Files.readString(marker, StandardCharsets.UTF_8)).getAsJsonObject();
            return root.has("presetVersion") && root.get("presetVersion").getAsInt() >= PRESET_VERSION;
        } catch (IOException | RuntimeException ignored) {
            return false;
        }
    }

    /**
     * Overwrites any existing marker, recording the counts from the installDmz result and the two
     * Minecraft flags.
     */
    public static void writeMarker(Path marker, Result dmz, boolean guiScaleChanged, boolean fovChanged)
            throws IOException {
        JsonObject root = new JsonObject();
        root.addProperty("presetVersion", PRESET_VERSION);
        root.addProperty("dmzSettingsChanged", dmz.changedSettings());
        root.addProperty("dmzCustomSettingsPreserved", dmz.preservedSettings());
        root.addProperty("minecraftGuiScaleChanged", guiScaleChanged);
        root.addProperty("minecraftFovChanged", fovChanged);
        root.addProperty("policy", "Applied once to untouched stock defaults; existing player choices were preserved.");
        Files.createDirectories(marker.getParent());
        Files.writeString(marker, GSON.toJson(root) + System.lineSeparator(), StandardCharsets.UTF_8);
    }

    /**
     * A missing key gets the preferred value and counts as changed, and so does a value equal to
     * the stock default. A value already at the preferred default changes no counter. When stock
     * and preferred differ, any boolean is one or the other, so preserved counts only non-boolean
     * entries.
     */
    private static void applyBoolean(JsonObject root, String key, boolean stockDefault,
            boolean creatorDefault, MutableResult result) {
        JsonElement current = root.get(key);
        if (current == null) {
            root.addProperty(key, creatorDefault);
            result.changed++;
        } else if (current instanceof JsonPrimitive primitive && primitive.isBoolean()) {
            boolean value = primitive.getAsBoolean();
            if (value == stockDefault) {
                root.addProperty(key, creatorDefault);
                result.changed++;
            } else if (value != creatorDefault) {
                result.preserved++;
            }
        } else {
            result.preserved++;
        }
    }

    /**
     * With xenoverseHudScale, 1.0 becomes 0.55 and counts as changed. 0.8 is kept and counted as
     * preserved, and 0.55 is left alone uncounted. A non-numeric value such as a string is
     * preserved.
     */
    private static void applyDouble(JsonObject root, String key, double stockDefault,
            double creatorDefault, MutableResult result) {
        JsonElement current = root.get(key);
        if (current == null) {
            root.addProperty(key, creatorDefault);
            result.changed++;
        } else if (current instanceof JsonPrimitive primitive && primitive.isNumber()) {
            double value = primitive.getAsDouble();
            if (same(value, stockDefault)) {
                root.addProperty(key, creatorDefault);
                result.changed++;
            } else if (!same(value, creatorDefault)) {
                result.preserved++;
            }
        } else {
            result.preserved++;
        }
    }

    /**
     * Values within 1.0e-6 count as equal. NaN or an infinity never matches, so such a setting is
     * always preserved.
     */
    private static boolean same(double left, double right) {
        return Double.isFinite(left) && Double.isFinite(right) && Math.abs(left - right) < 1.0e-6;
    }

    /**
     * Copies only if no backup exists yet, so later runs never overwrite the first saved copy.
     */
    private static void backup(Path path) throws IOException {
        Path backup = path.resolveSibling(BACKUP_FILE);
        if (!Files.exists(backup)) Files.copy(path, backup, StandardCopyOption.COPY_ATTRIBUTES);
    }
}
