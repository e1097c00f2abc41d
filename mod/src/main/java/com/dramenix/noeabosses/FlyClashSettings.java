/*
 * Keeps one boolean flag in a JSON file in the config directory, loading it lazily and rewriting
 * the file whenever it is set. The getter reads the file only on first use or after reset. The
 * setter updates the cached value and then rewrites the file with that single property. Each
 * public method is synchronized on the class, so loading, setting and resetting never interleave
 * across threads.
 */
package com.dramenix.noeabosses;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraftforge.fml.loading.FMLPaths;

import org.slf4j.Logger;

/**
 * Shared Fly Clash settings, kept in {@code config/noeabosses-fly-clash.json}. Vanilla mobs
 * counter a Super Dash only when the file turns it on.
 */
public final class FlyClashSettings {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final String FILE = "noeabosses-fly-clash.json";
    private static final String VANILLA_COUNTERS = "allowVanillaMobCounters";
    /**
     * Null means not loaded yet, so the getter can tell an unread value apart from a stored false.
     */
    private static Boolean allowVanillaMobCounters;

    private FlyClashSettings() {}

    public static synchronized boolean allowVanillaMobCounters() {
        if (allowVanillaMobCounters == null) allowVanillaMobCounters = read();
        return allowVanillaMobCounters;
    }

    public static synchronized void setAllowVanillaMobCounters(boolean allow) {
        // The cache changes before the write, so a failed save still keeps the new value in effect
        // until reset.
        allowVanillaMobCounters = allow;
        JsonObject root = new JsonObject();
        root.addProperty(VANILLA_COUNTERS, allow);
        try {
            Files.createDirectories(file().getParent());
            Files.writeString(file(), GSON.toJson(root) + System.lineSeparator(), StandardCharsets.UTF_8);
        } catch (IOException exception) {
            LOGGER.warn("Could not save {}", FILE, exception);
        }
    }

    /** Forgets the loaded value, so the next read takes the file (or the default) again. */
    public static synchronized void reset() {
        allowVanillaMobCounters = null;
    }

    private static boolean read() {
        Path file = file();
        // A missing file, a missing key, unreadable JSON or a non-boolean value all yield false,
        // so counters stay off by default.
        if (!Files.isRegularFile(file)) return false;
        try {
            JsonObject root = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
            return root.has(VANILLA_COUNTERS) && root.get(VANILLA_COUNTERS).getAsBoolean();
        } catch (IOException | RuntimeException exception) {
            LOGGER.warn("Could not read {}", FILE, exception);
            return false;
        }
    }

    private static Path file() {
        return FMLPaths.CONFIGDIR.get().resolve(FILE);
    }
}
