/*
 * Forge event handlers that prepare v0.95 state when the server starts and keep each player's
 * v0.95 data and client policy in step across login, clone and dimension change. Startup runs a
 * fixed sequence: policy refresh, directory setup, custom definition reload, ConfigManager reload,
 * legacy config inspection and legacy world data scan. It ends with a world data migration fed by
 * the earlier results. Logout resets one player's entry in the request gate, and server stop
 * clears it entirely. The latest migration evidence stays in a volatile field for other code to
 * read.
 */
package com.dramenix.noeabosses;

import com.dragonminez.common.config.ConfigManager;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "noeabosses")
public final class V095FoundationEvents {
    /**
     * Holds an empty file list until the first server start replaces it.
     */
    private static volatile V095MigrationEvidence lastEvidence = new V095MigrationEvidence(List.of());

    @SubscribeEvent
    public static void serverStarted(ServerStartedEvent event) {
        // Refreshed first because its snapshot is passed to migrate at the end of this method.
        var policyRefresh = V095ServerPolicySnapshot.refreshFromConfig();
        // The returned status is not checked, so directory problems do not stop the rest of
        // startup.
        V095DefinitionDirectories.ensureDefault();
        V095CustomDefinitionRegistry.reloadDefault();
        ConfigManager.reload();
        Path worldRoot = event.getServer().m_129843_(LevelResource.f_78182_);
        // Inspected before migrate so its report can be passed in; a missing file yields a report
        // marked not present.
        var legacyConfig = V095LegacyConfigInspector.inspect(worldRoot
                .resolve("serverconfig")
                .resolve("noeabosses-v090.toml"));
        lastEvidence = V095MigrationEvidence.inspect(worldRoot);
        V095WorldData.get(event.getServer().m_129783_())
                .migrate(lastEvidence, legacyConfig, policyRefresh.snapshot());
    }

    @SubscribeEvent
    public static void login(PlayerEvent.PlayerLoggedInEvent event) {
        // Entities that are not server players return early.
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // The result decides below whether the player is told that an unlock was restored.
        var migration = V095PlayerData.migrate(player);
        SparringNetwork.syncBeerusPlanetUnlock(player,
                player.m_19880_().contains("noeabosses.beerus_planet_unlocked"));
        V095Network.syncPolicy(player);
        if (migration.restoredBeerusUnlock()) {
            player.m_213846_(Component.m_237115_("message.noeabosses.beerus_travel.restored")
                    .m_130940_(ChatFormatting.AQUA));
        }
    }

    @SubscribeEvent
    public static void clone(PlayerEvent.Clone event) {
        // Carries v0.95 player data from the old player entity to the replacing one.
        V095PlayerData.copy(event.getOriginal(), event.getEntity());
    }

    @SubscribeEvent
    public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        // Resends the current policy to the player after each dimension change.
        if (event.getEntity() instanceof ServerPlayer player) V095Network.syncPolicy(player);
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Resets the request gate entry for the leaving player's UUID.
        V095RequestGate.reset(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void stopping(ServerStoppingEvent event) {
        V095RequestGate.clear();
    }

    public static V095MigrationEvidence lastEvidence() {
        return lastEvidence;
    }

    private V095FoundationEvents() {}
}
