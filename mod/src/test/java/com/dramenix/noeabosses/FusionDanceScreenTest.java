/*
 * Opens a master's services screen for Goku and checks that its Fusion Dance button opens the
 * dance screen, and that one wrong step fails the dance and closes the screen. Setup makes the
 * player a Saiyan, records V090Data, logs the required spar wins against Goku and spawns a Goku
 * master 3 blocks away. Teardown saves and syncs the recorded data, restores the race and removes
 * Goku.
 */
package com.dramenix.noeabosses;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dramenix.noeabosses.client.FusionDanceScreen;
import com.dramenix.noeabosses.client.NoeaNpcServicesScreen;
import com.dragonminez.common.init.MainEntities;
import com.dragonminez.common.init.entities.MastersEntity;
import com.dragonminez.common.stats.StatsData;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** A master's services screen starts the Fusion Dance; the dance screen sends each step and a wrong one ends it. */
class FusionDanceScreenTest {
    /**
     * Step button labels in the same order as "UDLR", so an index into that string picks the
     * matching button.
     */
    private static final String[] STEPS = {"\u2191 Up", "\u2193 Down", "\u2190 Left", "\u2192 Right"};
    private ServerPlayer player;
    private StatsData stats;
    private String race;
    private V090Data before;
    private MastersEntity goku;

    @BeforeEach
    void talkToGokuAfterBeatingHim() {
        player = GameSession.get().player();
        stats = BodySwapService.stats(player);
        race = stats.getCharacter().getRace();
        stats.getCharacter().setRace("saiyan");
        before = V090Data.getOrMigrate(player);
        // Records as many wins against Goku as the config requires, so the services screen offers
        // the dance.
        for (int win = 0; win < V090Config.REQUIRED_MASTER_WINS.get(); win++) MasterFusionService.recordSparVictory(player, "goku");
        goku = MainEntities.MASTER_GOKU.get().m_20615_(player.m_284548_());
        goku.m_6034_(player.m_20185_() + 3, player.m_20186_(), player.m_20189_());
        player.m_284548_().m_7967_(goku);
        ScreenInput.interact(goku);
        // The interaction is closed again, so the test starts from no open screen and opens the
        // services screen itself.
        ScreenInput.close();
    }

    @AfterEach
    void restore() {
        V090Data.save(player, before);
        V090Network.sync(player, before);
        stats.getCharacter().setRace(race);
        goku.m_146870_();
        ScreenInput.close();
    }

    @Test
    void theServicesButtonStartsTheDanceAndAWrongStepEndsIt() {
        GameSession.get().minecraft().m_91152_(new NoeaNpcServicesScreen(null, "goku", goku.m_19879_(), true));
        ScreenInput.click("Fusion Dance");
        assertInstanceOf(FusionDanceScreen.class, ScreenInput.screen());
        String sequence = V090Data.getOrMigrate(player).fusionDanceSequence;
        // Picks the button after the sequence's first step. For example, 'L' is index 2, and (2 +
        // 1) % 4 = 3 gives Right. For any first step in "UDLR" the pick differs from it.
        List<String> failed = ScreenInput.click(STEPS[("UDLR".indexOf(sequence.charAt(0)) + 1) % 4]);
        assertTrue(failed.contains("Wrong step. The Fusion Dance failed safely."), failed.toString());
        // The failed dance must close its screen.
        assertNull(ScreenInput.screen());
    }
}
