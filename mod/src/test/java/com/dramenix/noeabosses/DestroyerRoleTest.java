/*
 * Checks the Destroyer role's lifecycle through /noea v095 destroyer commands and client action
 * requests. It covers rank assignment, Destruction Energy bounds, Hakai, the appointment limit and
 * succession, revocation and the report, plus the pure eligibility and appointment policies. Every
 * test acts on the session player, named Tester in universe7. rank() reads the server's assignment
 * back, and act() sends a request through V095Network. The request gate is reset before each test.
 * Afterwards the player's record is removed, reconciled and synced and the screen is closed.
 * DestroyerPathScreenTest reuses that same removal.
 */
package com.dramenix.noeabosses;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dramenix.noeabosses.client.V095ClientDestroyerState;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class DestroyerRoleTest {
    private static ServerPlayer player() {
        return GameSession.get().player();
    }

    private static DestroyerRank rank() {
        return DestroyerRoleService.assignment(player()).rank();
    }

    /**
     * Passes -1 as the second argument and takes the next sequence from the client-side state on
     * each call.
     */
    private static void act(DestroyerAction action) {
        V095Network.requestDestroyer(action, -1, V095ClientDestroyerState.nextSequence());
    }

    /** A fresh request window for each test, as a fresh login has; the office's screen is closed after. */
    @BeforeEach
    void freshRequestWindow() {
        V095RequestGate.reset(player().m_20148_());
    }

    /** Takes the player out of the office a test gave it; the client's copy of the role goes too, as the server's state sync brings it. */
    static void removeFromTheOffice(ServerPlayer player) {
        // The saved record is dropped first, so that reconcile and the sync that follows both work
        // from a player who no longer holds a rank.
        DestroyerRoleSavedData.get(player.m_284548_()).remove(player.m_20148_(), "test");
        DestroyerRoleService.reconcile(player);
        DestroyerRoleService.sync(player, -1, false, "");
    }

    @AfterEach
    void leaveTheOffice() {
        removeFromTheOffice(player());
        ScreenInput.close();
    }

    @Test
    void apprenticeAssignmentGivesTrainingTrialsEnergyAndTag() {
        List<String> shown = GameSession.play("/noea v095 destroyer apprentice Tester");
        assertTrue(shown.contains("Tester is now God of Destruction Apprentice in universe7."), shown.toString());
        assertEquals(DestroyerRank.APPRENTICE, rank());
        assertTrue(player().m_19880_().contains(DestroyerRoleService.APPRENTICE_TAG));
        DestroyerProgressData progress = DestroyerProgressData.get(player());
        // An apprentice assignment grants 100 training points, marks every trial complete and
        // fills Destruction Energy to the apprentice cap.
        assertEquals(100, progress.trainingPoints());
        assertTrue(progress.allTrialsComplete());
        assertEquals(DestroyerRoleService.energyCap(DestroyerRank.APPRENTICE), progress.destructionEnergy());
    }

    @Test
    void energyIsRefusedWithoutRankAndBoundedByTheCap() {
        // The energy command is refused while the player has no rank. The player is then passed
        // through candidate on the way to apprentice.
        List<String> refused = GameSession.play("/noea v095 destroyer energy Tester 50");
        assertTrue(refused.contains("Destruction Energy requires apprentice or appointed rank."), refused.toString());
        GameSession.play("/noea v095 destroyer candidate Tester");
        assertEquals(DestroyerRank.CANDIDATE, rank());
        GameSession.play("/noea v095 destroyer apprentice Tester");
        int cap = DestroyerRoleService.energyCap(DestroyerRank.APPRENTICE);
        // 100000 is above the cap and is clamped, shown as cap/cap. 7 is below it and is kept as
        // given.
        List<String> set = GameSession.play("/noea v095 destroyer energy Tester 100000");
        assertTrue(set.contains("Tester now has " + cap + "/" + cap + " Destruction Energy."), set.toString());
        List<String> seven = GameSession.play("/noea v095 destroyer energy Tester 7");
        assertTrue(seven.contains("Tester now has 7/" + cap + " Destruction Energy."), seven.toString());
    }

    @Test
    void hakaiIsRefusedToTheUnrankedAndChannelledIntoTheTechniques() {
        List<String> refused = GameSession.play("/noea v095 destroyer hakai");
        assertTrue(refused.contains("Only an apprentice or appointed Destroyer can channel Hakai."), refused.toString());
        GameSession.play("/noea v095 destroyer apprentice Tester");
        // Channelling Hakai as a beam must unlock the HAKAI_BEAM_ID technique in the player's
        // stats.
        GameSession.play("/noea v095 destroyer hakai beam");
        StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, player()).orElse(null);
        assertTrue(stats.getTechniques().getUnlockedTechniques().containsKey(DivineTechniques.HAKAI_BEAM_ID));
    }

    @Test
    void appointmentLimitIsKeptAndReplaceDisplacesTheHolder() {
        DestroyerRoleSavedData registry = DestroyerRoleSavedData.get(player().m_284548_());
        // A fixed name gives the same UUID on every run, so a holder can be forced into the
        // registry without any real player.
        UUID holder = UUID.nameUUIDFromBytes("destroyer-holder".getBytes());
        // Forcing a Destroyer fills universe7's appointed slots; the report test shows a limit of
        // 1. Appoint is therefore refused and leaves the rank NONE. Replace then displaces the one
        // holder and appoints Tester with the appointed tag.
        registry.force(holder, "Holder", "universe7", DestroyerRank.DESTROYER, "test", 0L);
        List<String> full = GameSession.play("/noea v095 destroyer appoint Tester");
        assertTrue(full.contains("The configured appointment limit is full; use replace for succession."), full.toString());
        assertEquals(DestroyerRank.NONE, rank());
        List<String> replaced = GameSession.play("/noea v095 destroyer replace Tester");
        assertTrue(replaced.contains("Tester replaced 1 appointed Destroyer(s) in universe7."), replaced.toString());
        assertEquals(DestroyerRank.NONE, registry.assignment(holder).rank());
        assertEquals(DestroyerRank.DESTROYER, rank());
        assertTrue(player().m_19880_().contains(DestroyerRoleService.APPOINTED_TAG));
    }

    @Test
    void revokeKeepsTrainingClearsEnergyAndCannotRunTwice() {
        // Revoking an appointment clears the rank, the tag and the energy, but keeps the 100
        // training points. A second revoke finds no assignment.
        GameSession.play("/noea v095 destroyer appoint Tester");
        List<String> revoked = GameSession.play("/noea v095 destroyer revoke Tester");
        assertTrue(revoked.contains("Revoked Tester without deleting completed training records."), revoked.toString());
        assertEquals(DestroyerRank.NONE, rank());
        assertFalse(player().m_19880_().contains(DestroyerRoleService.APPOINTED_TAG));
        assertEquals(0, DestroyerProgressData.get(player()).destructionEnergy());
        assertEquals(100, DestroyerProgressData.get(player()).trainingPoints());
        List<String> again = GameSession.play("/noea v095 destroyer revoke Tester");
        assertTrue(again.contains("No Destroyer role assignment exists."), again.toString());
    }

    @Test
    void reportShowsThePoolAndThePlayersRank() {
        GameSession.play("/noea v095 destroyer candidate Tester");
        List<String> report = GameSession.play("/noea v095 destroyer report Tester");
        // A candidate counts in neither pool, so universe7 reports 0 of 1 appointed and 0 of 4
        // apprentices.
        assertTrue(report.contains("universe7: appointed=0/1, apprentices=0/4."), report.toString());
        assertTrue(report.stream().anyMatch(line -> line.startsWith("Tester: rank=Destroyer Candidate")), report.toString());
    }

    @Test
    void hakaiAuraTogglesOnlyForTheRankedAndResignLeavesThePath() {
        // Without a rank the toggle leaves the Hakai tag off. As an apprentice, two toggles turn
        // it on and then off, and RESIGN clears the rank and the apprentice tag.
        act(DestroyerAction.TOGGLE_HAKAI);
        assertFalse(player().m_19880_().contains(DestroyerRoleService.HAKAI_ACTIVE_TAG));
        GameSession.play("/noea v095 destroyer apprentice Tester");
        act(DestroyerAction.TOGGLE_HAKAI);
        assertTrue(player().m_19880_().contains(DestroyerRoleService.HAKAI_ACTIVE_TAG));
        act(DestroyerAction.TOGGLE_HAKAI);
        assertFalse(player().m_19880_().contains(DestroyerRoleService.HAKAI_ACTIVE_TAG));
        act(DestroyerAction.RESIGN);
        assertEquals(DestroyerRank.NONE, rank());
        assertFalse(player().m_19880_().contains(DestroyerRoleService.APPRENTICE_TAG));
    }

    @Test
    void candidacyIsRefusedUntilTheRequirementsAreMet() {
        // The session player's candidacy request is refused in its current state. The policy is
        // then checked directly: with every flag true, the only reason is the fusion one, while
        // the case with the last two flags false is eligible.
        act(DestroyerAction.BEGIN_CANDIDACY);
        assertEquals(DestroyerRank.NONE, rank());
        V095ServerPolicySnapshot policy = V095ServerPolicySnapshot.current();
        DestroyerRolePolicy.Eligibility eligibility = DestroyerRolePolicy.eligibility(true, true, true, true, true, false, policy);
        assertEquals(List.of("Fusion and absorption cannot carry divine office."), eligibility.reasons());
        assertTrue(DestroyerRolePolicy.eligibility(true, true, true, true, false, false, policy).eligible());
    }

    @Test
    void appointmentNeedsBothPlanetaryTrialsAndRestraintTraining() {
        // The mask holds the CONTROL and JUDGMENT bits, and the training equals what RESTRAINT
        // requires. With both, a candidate is promoted and appointed and an apprentice is
        // appointed. Dropping JUDGMENT, or one point of training, makes either ineligible.
        int planetary = DestroyerTrial.CONTROL.bit() | DestroyerTrial.JUDGMENT.bit();
        int trained = DestroyerTrial.RESTRAINT.requiredTraining();
        assertEquals(DestroyerAppointmentPolicy.Decision.PROMOTE_AND_APPOINT,
                DestroyerAppointmentPolicy.decision(DestroyerRank.CANDIDATE, planetary, trained));
        assertEquals(DestroyerAppointmentPolicy.Decision.APPOINT,
                DestroyerAppointmentPolicy.decision(DestroyerRank.APPRENTICE, planetary, trained));
        assertEquals(DestroyerAppointmentPolicy.Decision.INELIGIBLE,
                DestroyerAppointmentPolicy.decision(DestroyerRank.APPRENTICE, DestroyerTrial.CONTROL.bit(), trained));
        assertEquals(DestroyerAppointmentPolicy.Decision.INELIGIBLE,
                DestroyerAppointmentPolicy.decision(DestroyerRank.CANDIDATE, planetary, trained - 1));
    }
}
