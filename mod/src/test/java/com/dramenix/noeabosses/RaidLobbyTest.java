package com.dramenix.noeabosses;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.dramenix.noeabosses.client.raid.RaidClient;
import com.dramenix.noeabosses.raid.RaidArena;
import com.dramenix.noeabosses.raid.RaidEncounter;
import com.dragonminez.common.stats.StatsData;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

/** /noearaid: a lobby created from the menu waits in the arena, and leaving sends the player back. */
class RaidLobbyTest {
    @Test
    void theMenuCreatesALobbyInTheArenaAndLeavingSendsThePlayerHome() {
        ServerPlayer player = GameSession.get().player();
        StatsData stats = BodySwapService.stats(player);
        boolean created = stats.getStatus().isHasCreatedCharacter();
        stats.getStatus().setHasCreatedCharacter(true);
        stats.getStatus().setAlive(true);
        double x = player.m_20185_(), z = player.m_20189_();
        try {
            GameSession.play("/noearaid");
            List<String> shown = ScreenInput.click("Create Standard raid");
            assertEquals(RaidArena.KEY, player.m_9236_().m_46472_());
            assertEquals(RaidEncounter.State.LOBBY, RaidClient.snapshot.state());
            assertEquals(player.m_20148_(), RaidClient.snapshot.leader());
            assertTrue(shown.stream().anyMatch(line -> line.contains("[Start raid • lock party]")), shown.toString());

            GameSession.play("/noearaid leave");
            assertEquals(Level.f_46428_, player.m_9236_().m_46472_());
            assertEquals(x, player.m_20185_(), 1.0E-6);
            assertEquals(z, player.m_20189_(), 1.0E-6);
            assertNull(RaidClient.snapshot);
        } finally {
            stats.getStatus().setHasCreatedCharacter(created);
            ScreenInput.close();
        }
    }
}
