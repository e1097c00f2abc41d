/*
 * Resets a player's character to a fresh Dragon Mine Z start but leaves the inventory alone. reset
 * first removes anything tied to the old character: a fusion session, the shadow dummy, the
 * destroyer role and noeabosses advancements. It then resets DMZ progress and the character, and
 * clears prefixed tags and persistent keys. Finally it saves fresh V090Data and GammaData, syncs
 * every client view and reopens the character creator.
 */
package com.dramenix.noeabosses;

import com.dragonminez.common.network.C2S.SummonPlayerShadowDummyC2S;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.AppearanceSyncS2C;
import com.dragonminez.common.network.S2C.ProgressionSyncS2C;
import com.dragonminez.common.network.S2C.StatsSyncS2C;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import java.util.ArrayList;
import java.util.Locale;

import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public final class CharacterResetService {
    private CharacterResetService() {}

    /**
     * Returns 1 after a full reset, or 0 with a chat message when the stats capability is not
     * present yet; in that case nothing is changed.
     */
    public static int reset(ServerPlayer player) {
        StatsData before = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        if (before == null) {
            player.m_213846_(Component.m_237113_("Dragon Mine Z character data is not available yet."));
            return 0;
        }

        V090Data v090 = V090Data.getOrMigrate(player);
        // An empty session id means the player is not fused. The split runs before any data is
        // replaced, so it still sees the live session.
        if (!v090.fusionSessionId.isEmpty()) {
            FusionLifecycleService.forceSplit(player, true);
        }
        SummonPlayerShadowDummyC2S.clearPlayerShadowDummy(player, before);
        removeDestroyerRole(player);
        revokeNoeaAdvancements(player);

        before.resetPlayerProgress(player, null, false, false);
        // Copies a default-constructed Character over the existing one, so the stats keep the same
        // object with default contents.
        before.getCharacter().copyFrom(new com.dragonminez.common.stats.character.Character());
        before.setInitializedHealth(false);
        SaiyanAwakeningService.reset(player);
        clearNoeaOwnedState(player);

        // The saved instances are the same ones synced below, so clients receive exactly the
        // stored defaults.
        V090Data freshV090 = new V090Data();
        GammaData freshGamma = new GammaData();
        V090Data.save(player, freshV090);
        GammaData.save(player, freshGamma);

        // Stats and appearance go to the player and everyone tracking them, while progression goes
        // only to the player.
        NetworkHandler.sendToTrackingEntityAndSelf(new StatsSyncS2C(player), player);
        NetworkHandler.sendToTrackingEntityAndSelf(new AppearanceSyncS2C(player), player);
        NetworkHandler.sendToPlayer(new ProgressionSyncS2C(player), player);
        V090Network.sync(player, freshV090);
        GammaNetwork.sync(player, freshGamma, false);
        DestroyerRoleService.refreshAppearance(player);
        DestroyerRoleService.sync(player, -1, false, "Character progress reset.");
        V090Network.openCharacterScreen(player, true);
        player.m_213846_(Component.m_237113_("Character reset complete. Your inventory was kept; DMZ's character creator is reopening."));
        return 1;
    }

    private static void clearNoeaOwnedState(ServerPlayer player) {
        // Loops over a copy so tags can be removed inside the loop. Lowercasing with Locale.ROOT
        // makes "NoeaFoo" and "noeafoo" both match.
        for (String tag : new ArrayList<>(player.m_19880_())) {
            if (tag.toLowerCase(Locale.ROOT).startsWith("noea")) {
                player.m_20137_(tag);
            }
        }

        CompoundTag data = player.getPersistentData();
        // Uses the same snapshot pattern for persistent-data keys; for example "DragonBlockNoeaX"
        // matches the second prefix.
        for (String key : new ArrayList<>(data.m_128431_())) {
            String normalized = key.toLowerCase(Locale.ROOT);
            if (normalized.startsWith("noea") || normalized.startsWith("dragonblocknoea")) {
                data.m_128473_(key);
            }
        }
    }

    private static void removeDestroyerRole(ServerPlayer player) {
        DestroyerRoleSavedData savedData = DestroyerRoleSavedData.get(player.m_284548_());
        if (savedData.assignment(player.m_20148_()).rank() != DestroyerRank.NONE) {
            savedData.remove(player.m_20148_(), "character-reset");
        }
    }

    private static void revokeNoeaAdvancements(ServerPlayer player) {
        for (Advancement advancement : player.m_20194_().m_129889_().m_136028_()) {
            // Skips every advancement whose id namespace is not exactly "noeabosses".
            if (!"noeabosses".equals(advancement.m_138327_().m_135827_())) {
                continue;
            }
            AdvancementProgress progress = player.m_8960_().m_135996_(advancement);
            // Collects the completed criteria first, because revoking each one changes the
            // progress being read.
            ArrayList<String> criteria = new ArrayList<>();
            progress.m_8220_().forEach(criteria::add);
            for (String criterion : criteria) {
                player.m_8960_().m_135998_(advancement, criterion);
            }
        }
    }
}
