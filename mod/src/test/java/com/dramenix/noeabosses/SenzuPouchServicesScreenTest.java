/*
 * Tests buying the senzu pouch from Karin's services screen. Before each test, the setup records
 * the player's Noea data and training points, spawns Karin 3 blocks ahead and interacts with her.
 * `restore` saves and syncs the recorded data, restores the points and removes Karin. The test
 * sets the pouch one tier below the first, gives ten million points, opens the screen for Karin's
 * entity and clicks buy. It then checks the capacity message, the new tier and the exact price
 * deducted.
 */
package com.dramenix.noeabosses;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dramenix.noeabosses.client.NoeaNpcServicesScreen;
import com.dragonminez.common.init.MainEntities;
import com.dragonminez.common.init.entities.MastersEntity;
import com.dragonminez.common.stats.StatsData;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Karin's services screen sells the senzu pouch. */
class SenzuPouchServicesScreenTest {
    private ServerPlayer player;
    private StatsData stats;
    private V090Data before;
    private double points;
    private MastersEntity karin;

    @BeforeEach
    void talkToKarin() {
        player = GameSession.get().player();
        stats = BodySwapService.stats(player);
        // Read before the test changes the pouch tier; `restore` saves and syncs it again.
        before = V090Data.getOrMigrate(player);
        points = stats.getResources().getTrainingPointsExact();
        // Karin is created in the player's level, placed 3 blocks along z from the player and
        // added to the world before the interaction.
        karin = MainEntities.MASTER_KARIN.get().m_20615_(player.m_284548_());
        karin.m_6034_(player.m_20185_(), player.m_20186_(), player.m_20189_() + 3);
        player.m_284548_().m_7967_(karin);
        ScreenInput.interact(karin);
    }

    @AfterEach
    void restore() {
        V090Data.save(player, before);
        V090Network.sync(player, before);
        stats.getResources().setTrainingPointsExact(points);
        karin.m_146870_();
        ScreenInput.close();
    }

    @Test
    void buyingThePouchSpendsItsPriceAndGivesTheFirstTier() {
        V090Data data = V090Data.getOrMigrate(player);
        // A tier of -1 is one below tier 0, the first tier, which the purchase should grant.
        data.pouchTier = -1;
        V090Data.save(player, data);
        // The changed data is sent to the client as well, so the screen works from the same tier
        // as the server.
        V090Network.sync(player, data);
        stats.getResources().setTrainingPointsExact(10_000_000);
        // One advance lets the synced data and points arrive before the screen is opened.
        GameSession.play("...");
        // The screen is opened directly for Karin's entity id.
        GameSession.get().minecraft().m_91152_(new NoeaNpcServicesScreen(null, "karin", karin.m_19879_(), true));
        List<String> shown = ScreenInput.click("Buy Senzu Pouch");
        assertTrue(shown.contains("Senzu pouch capacity is now " + V090Data.capacityForTier(0) + "."), shown.toString());
        assertEquals(0, V090Data.getOrMigrate(player).pouchTier);
        // The tier-0 price is deducted exactly. For example, a price of 5,000 would leave
        // 9,995,000 points.
        assertEquals(10_000_000 - V090Config.pouchPrice(0), stats.getResources().getTrainingPointsExact());
    }
}
