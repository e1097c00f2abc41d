// Stand-in for the host mod's wishes: the wish JSON files in the world's dragonminez/wishes folder, by file name, and the wish of each type
package com.dragonminez.common.wish;

import com.dragonminez.common.wish.wishes.ReCustomizeWish;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Stream;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;

public class WishManager {
    private static final Map<String, JsonElement> WISHES = new LinkedHashMap<>();

    /** The wish of a type, as the dragons' wish lists name it; null for a type this host has no wish for. */
    public static Wish createWish(String type) {
        return "recustomize".equals(type) ? new ReCustomizeWish() : null;
    }

    public static void loadWishes(MinecraftServer server) {
        WISHES.clear();
        Path folder = server.m_129843_(LevelResource.f_78182_).resolve("dragonminez").resolve("wishes");
        if (!Files.isDirectory(folder)) return;
        try (Stream<Path> files = Files.list(folder)) {
            for (Path file : files.filter(path -> path.toString().endsWith(".json")).sorted().toList()) {
                WISHES.put(file.getFileName().toString(), JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)));
            }
        } catch (IOException error) {
            throw new java.io.UncheckedIOException(error);
        }
    }
}
