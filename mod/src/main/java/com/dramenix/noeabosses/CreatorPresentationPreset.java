/*
 * Rewrites selected keys of a JSON settings file to preset values, but only where a key is missing
 * or still holds its stock value, and records each run in a marker file. installDmz parses the
 * file and passes each key through applyBoolean or applyDouble. Those two share one MutableResult
 * of changed and preserved counts. installDmz writes the file back, after a one-time backup, only
 * when something changed. shouldInstall gates a run on an enabled flag and on markerExists, and
 * writeMarker records the outcome so the preset is not applied again.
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

/** Applies Creator presentation defaults only where the stock defaults are untouched. */
public final class CreatorPresentationPreset {
    /**
     * Stored in the marker; raising it makes markerExists reject older markers, so the preset runs
     * again.
     */
    public static final int PRESET_VERSION = 1;
    public static final int CREATOR_GUI_SCALE = 4;
    public static final int CREATOR_FOV = 75;
    public static final String MARKER_FILE = "noeabosses-creator-presentation-preset.json";
    public static final String BACKUP_FILE = "general-user.json.pre_noea_presentation_backup";

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    public record Result(int changedSettings, int preservedSettings, boolean changed) {
    }

    private CreatorPresentationPreset() {
    }

    /**
     * A missing file gives an all-zero, unchanged Result, while unparseable or non-object JSON
     * becomes an IOException. Example: firstPersonAnimated true, xenoverseHudScale 0.8 and the
     * other four keys absent gives five changed, one preserved, changed true.
     */
    public static Result installDmz(Path generalUser) throws IOException {
        if (!Files.isRegularFile(generalUser)) {
            return new Result(0, 0, false);
        }
        JsonObject root;
        try {
            root = JsonParser.parseString(Files.readString(generalUser, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (RuntimeException invalid) {
            throw new IOException("Invalid Dragon Mine Z general-user.json", invalid);
        }

        MutableResult result = new MutableResult();
        applyBoolean(root, "firstPersonAnimated", true, false, result);
        applyBoolean(root, "techniqueHotbarRightSide", false, true, result);
        applyBoolean(root, "alwaysVisibleHudValues", false, true, result);
        applyDouble(root, "xenoverseHudScale", 1.0D, 0.55D, result);
        applyDouble(root, "overShoulderUp", 0.35D, 0.01D, result);
        applyDouble(root, "overShoulderSide", 1.45D, 1.5D, result);

        // Unchanged files are neither backed up nor rewritten, so their formatting and
        // modification time stay as they were.
        if (result.changed > 0) {
            // The backup is taken before the write, so the pre-preset content survives even if the
            // write fails.
            backup(generalUser);
            Files.writeString(generalUser, GSON.toJson(root) + System.lineSeparator(), StandardCharsets.UTF_8);
        }
        return new Result(result.changed, result.preserved, result.changed > 0);
    }

    /**
     * True only for 0; any other value counts as a player choice and is left alone.
     */
    public static boolean shouldApplyGuiScale(int current) {
        return current == 0;
    }

    /**
     * True only for 70; any other value is left alone.
     */
    public static boolean shouldApplyFov(int current) {
        return current == 70;
    }

    public static boolean shouldInstall(boolean enabled, Path marker) {
        return enabled && !markerExists(marker);
    }

    /**
     * Any read or parse failure, a non-object root or a non-integer presetVersion reads as no
     * marker, so a damaged marker lets the preset run again.
     */
    public static boolean markerExists(Path marker) {
        if (!Files.isRegularFile(marker)) {
            return false;
        }
        try {
            JsonObject root = JsonParser.parseString(Files.readString(marker, StandardCharsets.UTF_8)).getAsJsonObject();
            return root.has("presetVersion") && root.get("presetVersion").getAsInt() >= PRESET_VERSION;
        } catch (IOException | RuntimeException ignored) {
            return false;
        }
    }

    public static void writeMarker(Path marker, Result dmz, boolean guiScaleChanged, boolean fovChanged)
            throws IOException {
        JsonObject root = new JsonObject();
        root.addProperty("presetVersion", PRESET_VERSION);
        root.addProperty("dmzSettingsChanged", dmz.changedSettings());
        root.addProperty("dmzCustomSettingsPreserved", dmz.preservedSettings());
        root.addProperty("minecraftGuiScaleChanged", guiScaleChanged);
        root.addProperty("minecraftFovChanged", fovChanged);
        root.addProperty("policy", "Applied once to untouched stock defaults; "
                + "existing player choices were preserved.");
        // The parent directory is created first, so writing into a folder that does not exist yet
        // still succeeds.
        Files.createDirectories(marker.getParent());
        Files.writeString(marker, GSON.toJson(root) + System.lineSeparator(), StandardCharsets.UTF_8);
    }

    /**
     * A missing key is added with the creator value and a boolean equal to stock is replaced, both
     * counted as changed. A boolean already equal to creator is counted as neither. Any other
     * value, including a non-boolean, is left untouched and counted as preserved.
     */
    private static void applyBoolean(JsonObject root, String key, boolean stock, boolean creator,
                                     MutableResult result) {
        JsonElement current = root.get(key);
        if (current == null) {
            root.addProperty(key, creator);
            result.changed++;
        } else if (current instanceof JsonPrimitive primitive && primitive.isBoolean()) {
            boolean value = primitive.getAsBoolean();
            if (value == stock) {
                root.addProperty(key, creator);
                result.changed++;
            } else if (value != creator) {
                result.preserved++;
            }
        } else {
            result.preserved++;
        }
    }

    /**
     * Same decision as applyBoolean, but numbers are compared with same. For example,
     * overShoulderSide 1.45 becomes 1.5, 1.5 stays uncounted, and 2.0 or a string is preserved.
     */
    private static void applyDouble(JsonObject root, String key, double stock, double creator,
                                    MutableResult result) {
        JsonElement current = root.get(key);
        if (current == null) {
            root.addProperty(key, creator);
            result.changed++;
        } else if (current instanceof JsonPrimitive primitive && primitive.isNumber()) {
            double value = primitive.getAsDouble();
            if (same(value, stock)) {
                root.addProperty(key, creator);
                result.changed++;
            } else if (!same(value, creator)) {
                result.preserved++;
            }
        } else {
            result.preserved++;
        }
    }

    /**
     * The 1e-6 tolerance absorbs rounding, so 0.5500001 matches 0.55. NaN and infinite values
     * never match, so applyDouble counts them as preserved.
     */
    private static boolean same(double left, double right) {
        return Double.isFinite(left) && Double.isFinite(right) && Math.abs(left - right) < 0.000001D;
    }

    private static void backup(Path path) throws IOException {
        Path backup = path.resolveSibling(BACKUP_FILE);
        // An existing backup is never overwritten, so it keeps the file as it was before the first
        // rewrite.
        if (!Files.exists(backup)) {
            Files.copy(path, backup, StandardCopyOption.COPY_ATTRIBUTES);
        }
    }

    /**
     * Per-call counters filled in by applyBoolean and applyDouble, then copied into the immutable
     * Result.
     */
    private static final class MutableResult {
        private int changed;
        private int preserved;
    }
}
