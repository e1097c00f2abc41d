package com.dramenix.noeabosses;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.common.init.MainEntities;
import com.dragonminez.common.init.entities.MastersEntity;
import com.dragonminez.common.stats.StatsData;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.Test;

/** A dead player in the Other World who right-clicks Enma is alive again in the living world. */
class EnmaRevivalTest {
    @Test
    void rightClickingEnmaReturnsADeadPlayerToLife() {
        Screens.settle();
        GameSession.Spot home = GameSession.Spot.ofPlayer();
        StatsData stats = BodySwapService.stats(GameSession.get().player());
        boolean created = stats.getStatus().isHasCreatedCharacter();
        stats.getStatus().setHasCreatedCharacter(true);
        MastersEntity enma = null;
        try {
            GameSession.play("/kill @s");
            ScreenInput.click("deathScreen.respawn");
            ServerPlayer player = GameSession.get().player();
            stats = BodySwapService.stats(player);
            assertFalse(stats.getStatus().isAlive());
            enma = MainEntities.MASTER_ENMA.get().m_20615_(player.m_284548_());
            enma.m_6034_(player.m_20185_() + 2, player.m_20186_(), player.m_20189_());
            player.m_284548_().m_7967_(enma);
            GameSession.play("!look " + enma.m_5446_().getString());
            GameSession.play("!interact");
            assertTrue(stats.getStatus().isAlive());
            assertEquals(Level.f_46428_, player.m_9236_().m_46472_());
        } finally {
            if (enma != null) enma.m_146870_();
            ScreenInput.close();
            stats.getStatus().setAlive(true);
            stats.getStatus().setHasCreatedCharacter(created);
            home.put();
        }
    }
}
