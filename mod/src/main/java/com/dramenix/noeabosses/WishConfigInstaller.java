/*
 * Copies the bundled Shenron and Porunga wish files from the classpath into the world's
 * dragonminez/wishes folder once the server has started. It then asks the WishManager to reload
 * them. Any error is swallowed, so a failed install leaves the server running with whatever files
 * were already there.
 */
package com.dramenix.noeabosses;

import com.dragonminez.common.wish.WishManager;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Installs the bundled Shenron and Porunga wish configs into the world when
 * the server starts. An existing file is overwritten, after a one-time backup
 * is made of it.
 */
@Mod.EventBusSubscriber(modid = "noeabosses")
public final class WishConfigInstaller {
    private WishConfigInstaller() {}

    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        try {
            // The server is fetched through a reflective getServer call; if the result is not a
            // MinecraftServer, the handler quits.
            Object candidate = event.getClass().getMethod("getServer").invoke(event);
            if (!(candidate instanceof MinecraftServer server)) return;
            reset(server);
            // Reload so the installed files take effect without a world restart.
            WishManager.loadWishes(server);
        } catch (Throwable ignored) {
        }
    }

    /** Writes the bundled Shenron and Porunga wish files into the world, over the current ones. */
    public static void reset(MinecraftServer server) throws Exception {
        Path wishDir = server.m_129843_(LevelResource.f_78182_).resolve("dragonminez").resolve("wishes");
        Files.createDirectories(wishDir);
        install("shenron", wishDir.resolve("shenron.json"));
        install("porunga", wishDir.resolve("porunga.json"));
    }

    private static void install(String wishId, Path target) throws Exception {
        String resource = "data/noeabosses/wish_configs/" + wishId + ".json";
        try (InputStream input = WishConfigInstaller.class.getClassLoader()
                .getResourceAsStream(resource)) {
            // A missing bundled resource leaves the target untouched.
            if (input == null) return;
            if (Files.exists(target)) {
                Path backup = target.resolveSibling(target.getFileName()
                        + ".pre_noea_backup");
                // The backup is written only when none exists, so the first copy survives later
                // restarts. Example: shenron.json is copied once to shenron.json.pre_noea_backup.
                if (!Files.exists(backup)) {
                    Files.copy(target, backup, StandardCopyOption.REPLACE_EXISTING);
                }
            }
            Files.copy(input, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
