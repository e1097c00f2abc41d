/*
 * Drives the fighter-select screens through ScreenInput against an announcer spawned on the
 * server, reading back the text lines each click returns. Setup records the tournament court's
 * position and built flag, closes any screen, removes every announcer and spawns a fresh tagged
 * one beside the player. Teardown closes the screen and removes announcers again; when the court
 * was unbuilt at setup, it also clears the placement and schedules the saved position again. Tests
 * that build or clear the court rely on that recorded state.
 */
package com.dramenix.noeabosses;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dramenix.noeabosses.client.NoeaNpcServicesScreen;
import com.dramenix.noeabosses.entity.TournamentAnnouncerEntity;
import com.dragonminez.common.quest.PlayerQuestData;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The fighter select: a master's spectate selectors, the World Tournament's Bracket Mode button, and the bracket screen's lobby. */
class SparringSelectionScreenTest {
    private TournamentAnnouncerEntity announcer;
    private TournamentSavedData court;
    /**
     * Court state captured before each test so teardown knows whether to reset the placement.
     */
    private BlockPos position;
    private boolean built;

    @BeforeEach
    void placeAnAnnouncer() {
        ServerPlayer player = GameSession.get().player();
        court = TournamentSavedData.get(player.m_284548_());
        position = court.getPosition();
        built = court.isBuilt();
        ScreenInput.close();
        dismissAnnouncers();
        announcer = NoeaEntities.TOURNAMENT_ANNOUNCER.get().m_20615_(player.m_284548_());
        announcer.m_6034_(player.m_20185_() - 2, player.m_20186_(), player.m_20189_());
        // ANNOUNCER_TAG lets dismissAnnouncers find this entity at teardown and the next setup.
        announcer.m_20049_(SparringMatchService.ANNOUNCER_TAG);
        assertTrue(player.m_284548_().m_7967_(announcer));
    }

    @AfterEach
    void removeIt() {
        ScreenInput.close();
        dismissAnnouncers();
        // Only a court that was unbuilt at setup is reset; a null saved position skips the
        // schedule call.
        if (!built) {
            court.clearPlacement();
            if (position != null) court.schedule(position);
        }
    }

    /** One announcer may stand in a level at a time: this one, or the one the court spawns once built. */
    private static void dismissAnnouncers() {
        for (Entity entity : GameSession.get().player().m_284548_().m_8583_()) {
            if (entity.m_19880_().contains(SparringMatchService.ANNOUNCER_TAG)) entity.m_146870_();
        }
        GameSession.play("...");
    }

    @Test
    void watchingAMastersSparTheFighterBButtonLeavesTheFormsSwitchAlone() {
        // Opens the services screen on the client for master id goku, bound to the announcer's
        // m_19879_ value.
        GameSession.get().minecraft().m_91152_(new NoeaNpcServicesScreen(null, "goku", announcer.m_19879_(), true));
        ScreenInput.click("Spar");
        // The mode switch, from Spar to Watch.
        ScreenInput.click("Spar");
        // After the switch to Watch, picking Fighter A then Fighter B must leave some line still
        // showing [Forms: ON].
        ScreenInput.click("Fighter A");
        List<String> shown = ScreenInput.click("Fighter B");
        assertTrue(shown.stream().anyMatch(line -> line.contains("[Forms: ON]")), shown.toString());
    }

    @Test
    void bracketModeIsRefusedWhileNoTournamentStands() {
        // Makes the court read as unbuilt, so Bracket Mode has no tournament to open and the
        // refusal line is expected.
        if (built) court.clearPlacement();
        ScreenInput.interact(announcer);
        List<String> shown = ScreenInput.click("Bracket Mode");
        assertTrue(shown.contains("Speak to the World Tournament announcer to create a bracket."), shown.toString());
    }

    @Test
    void bracketModeOpensTheBracketWhereTheHostCreatesAndEndsALobby() {
        // Marks the court built at the player's m_20183_ position when it was not; teardown
        // reverts this because the flag was false at setup.
        if (!built) court.markBuilt(GameSession.get().player().m_20183_());
        PlayerQuestData quests = BodySwapService.stats(GameSession.get().player()).getPlayerQuestData();
        // Saga quest 16 of saiyan_saga is completed for the test; whether it was already done is
        // kept so the finally block removes only a completion this test added.
        String saiyanSaga = PlayerQuestData.sagaQuestKey("saiyan_saga", 16);
        boolean finished = quests.isQuestCompleted(saiyanSaga);
        quests.completeQuest(saiyanSaga);
        try {
            ScreenInput.interact(announcer);
            List<String> shown = ScreenInput.click("Bracket Mode");
            assertTrue(shown.stream().anyMatch(line -> line.startsWith("[screen] TournamentBracketScreen")), shown.toString());
            ScreenInput.click("Create bracket");
            // Create bracket must leave an active bracket, and End lobby must leave none.
            assertTrue(TournamentBracketService.anyActive());
            ScreenInput.click("End lobby");
            assertFalse(TournamentBracketService.anyActive());
        } finally {
            if (!finished) quests.getCompletedQuestIds().remove(saiyanSaga);
        }
    }
}
