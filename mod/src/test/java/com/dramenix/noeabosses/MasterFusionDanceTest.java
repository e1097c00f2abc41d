package com.dramenix.noeabosses;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.dramenix.noeabosses.client.V090ClientState;
import com.dragonminez.common.init.MainEntities;
import com.dragonminez.common.init.entities.MastersEntity;
import com.dragonminez.common.stats.StatsData;

import net.minecraft.server.level.ServerPlayer;

/** A finished Fusion Dance with a master fuses the player; the safe split restores them. */
class MasterFusionDanceTest {
    private static final String[] STEPS = {"\u2191 Up", "\u2193 Down", "\u2190 Left", "\u2192 Right"};

    @Test
    void aCompletedDanceFusesThePlayerAndASafeSplitRestoresThem() {
        ServerPlayer player = GameSession.get().player();
        StatsData stats = BodySwapService.stats(player);
        String race = stats.getCharacter().getRace();
        stats.getCharacter().setRace("saiyan");
        MastersEntity goku = MainEntities.MASTER_GOKU.get().m_20615_(player.m_284548_());
        goku.setMasterName("goku");
        goku.m_6034_(player.m_20185_() + 3, player.m_20186_(), player.m_20189_());
        goku.m_20242_(true);
        player.m_284548_().m_7967_(goku);
        try {
            for (int win = 0; win < V090Config.REQUIRED_MASTER_WINS.get(); win++) MasterFusionService.recordSparVictory(player, "goku");
            ScreenInput.interact(goku);
            ScreenInput.close();
            V090Network.request(V090Action.FUSION_DANCE_START, goku.m_19879_(), 0, V090ClientState.nextSequence());
            List<String> shown = new ArrayList<>();
            for (char step : V090Data.getOrMigrate(player).fusionDanceSequence.toCharArray()) shown.addAll(ScreenInput.click(STEPS["UDLR".indexOf(step)]));
            for (int line = 0; line < 10 && !V090Data.getOrMigrate(player).fusionRecovery; line++) shown.addAll(GameSession.play("..."));
            assertTrue(shown.contains("Dance fusion started with goku. Move affinity: Master Technique."), shown.toString());

            V090Network.request(V090Action.FUSION_SAFE_SPLIT, -1, 0, V090ClientState.nextSequence());
            shown.clear();
            for (int line = 0; line < 10 && V090Data.getOrMigrate(player).fusionRecovery; line++) shown.addAll(GameSession.play("..."));
            assertFalse(V090Data.getOrMigrate(player).fusionRecovery, shown.toString());
            assertTrue(shown.get(shown.size() - 1).startsWith("Fusion recovered from session"), shown.toString());
            assertEquals("saiyan", stats.getCharacter().getRace());
        } finally {
            stats.getCharacter().setRace(race);
            goku.m_146870_();
            ScreenInput.close();
            GameSession.play("/noea test fusion cooldown_reset");
        }
    }
}
