/*
 * Implements a two-step, per-player confirmed reset of this mod's own configuration. warn records
 * an expiry deadline for the calling player, and confirm accepts it once. confirm then runs the
 * installers' reset routines, deletes the mod's TOML and JSON files, reloads the shared config and
 * wishes, and reports the result in chat. The only shared state is the pending-deadline map, so
 * confirm only succeeds after a warn by the same player within the window.
 */
package com.dramenix.noeabosses;

import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.wish.WishManager;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.fml.loading.FMLPaths;

/**
 * Confirmed reset of Noea-owned configuration only.
 */
public final class NoeaConfigResetService {
    /**
     * 30 seconds converted to 30000 milliseconds. This is package-visible so other classes in the
     * package can share the same window.
     */
    static final long CONFIRMATION_MILLIS = Duration.ofSeconds(30).toMillis();
    /**
     * Maps a player's UUID to an absolute epoch-millisecond deadline. Each player has at most one
     * entry, so running warn again overwrites the deadline and extends the window.
     */
    private static final Map<UUID, Long> PENDING = new HashMap<>();

    private NoeaConfigResetService() {
    }

    /**
     * Arms the reset for the calling player and always returns 1. Only the player lookup can
     * throw, and its CommandSyntaxException propagates to the command dispatcher.
     */
    public static int warn(CommandSourceStack source) throws CommandSyntaxException {
        ServerPlayer player = source.m_81375_();
        PENDING.put(player.m_20148_(), System.currentTimeMillis() + CONFIRMATION_MILLIS);
        source.m_81352_(Component.m_237113_("WARNING: /noea reset yes replaces Noea-owned forms, skills, wishes and Noea TOML/JSON settings. Other mods, worlds, controls, resource packs and personal Minecraft settings are untouched. Run /noea reset yes within 30 seconds, then restart the server.")
                .m_130944_(ChatFormatting.RED, ChatFormatting.BOLD));
        return 1;
    }

    public static int confirm(CommandSourceStack source) throws CommandSyntaxException {
        ServerPlayer player = source.m_81375_();
        // Removing the entry instead of reading it makes each warn good for a single confirm
        // attempt, whether or not that attempt succeeds.
        Long expires = PENDING.remove(player.m_20148_());
        // A deadline equal to the current time still passes. For example, a warn at t=1000 stores
        // 31000, a confirm at 31000 proceeds, and one at 31001 is rejected.
        if (expires == null || expires < System.currentTimeMillis()) {
            source.m_81352_(Component.m_237113_("Reset confirmation expired. Run /noea reset first.")
                    .m_130940_(ChatFormatting.RED));
            return 0;
        }
        // Files are reset before ConfigManager.reload and WishManager.loadWishes, so the reloads
        // read the freshly written defaults. If any step throws, the later steps are skipped.
        try {
            int dmzFiles = DmzAddonFormOverlayInstaller.resetOwnedFiles();
            int demonFiles = DemonRaceConfigInstaller.resetManagedFiles();
            WishConfigInstaller.reset(source.m_81377_());
            resetNoeaFiles(source);
            ConfigManager.reload();
            WishManager.loadWishes(source.m_81377_());
            // The reported count covers only the two installers' return values. The deleted Noea
            // files and the wish reset are not counted.
            source.m_288197_(() -> Component.m_237113_("Reset " + (dmzFiles + demonFiles)
                    + " Noea-managed DMZ files plus Noea gameplay settings and wishes. Restart required.")
                    .m_130944_(ChatFormatting.GREEN, ChatFormatting.BOLD), true);
            return 1;
        } catch (Exception exception) {
            source.m_81352_(Component.m_237113_("Noea config reset failed safely: " + exception.getMessage())
                    .m_130940_(ChatFormatting.RED));
            return 0;
        }
    }

    /**
     * Removes the files from the global config directory and from the world's serverconfig folder.
     * deleteIfExists makes an absent file a no-op, so a repeat reset does not fail.
     * FlyClashSettings.reset runs after the deletions.
     */
    private static void resetNoeaFiles(CommandSourceStack source) throws Exception {
        Path global = FMLPaths.CONFIGDIR.get();
        Files.deleteIfExists(global.resolve("noeabosses-client.toml"));
        Files.deleteIfExists(global.resolve("noeabosses-fly-clash.json"));
        Path serverConfig = source.m_81377_().m_129843_(LevelResource.f_78182_).resolve("serverconfig");
        Files.deleteIfExists(serverConfig.resolve("noeabosses-close-range-combat.toml"));
        Files.deleteIfExists(serverConfig.resolve("noeabosses-v090.toml"));
        FlyClashSettings.reset();
    }
}
