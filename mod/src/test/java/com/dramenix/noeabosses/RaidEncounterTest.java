/*
 * Tests RaidEncounter alone, without a world. Each test calls advance once per tick with a target
 * list and checks the state, phase and health. ONE stands for a living one-member party, and an
 * empty list stands for a wiped party.
 */
package com.dramenix.noeabosses;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import com.dramenix.noeabosses.raid.RaidDifficulty;
import com.dramenix.noeabosses.raid.RaidEncounter;
import com.dramenix.noeabosses.raid.RaidEncounter.State;

class RaidEncounterTest {
    /**
     * A fixed one-target list that all three tests share.
     */
    private static final List<RaidEncounter.Target> ONE = List.of(new RaidEncounter.Target(UUID.randomUUID(), 5.0, 0.0));

    @Test
    void theCountdownLeadsToTheFightAndAWipeAllowsARetry() {
        RaidEncounter raid = new RaidEncounter(RaidDifficulty.STANDARD);
        // start(0) is refused and start(1) accepted, so a raid needs at least one player.
        assertFalse(raid.start(0));
        assertTrue(raid.start(1));
        // 199 advances leave the raid in COUNTDOWN, and the 200th switches it to FIGHT, so the
        // STANDARD countdown lasts 200 ticks.
        for (int i = 1; i < 200; i++) raid.advance(ONE);
        assertEquals(State.COUNTDOWN, raid.state());
        raid.advance(ONE);
        assertEquals(State.FIGHT, raid.state());
        assertFalse(raid.start(1));
        // Advancing with no targets wipes the raid. A wiped raid accepts start again and goes back
        // into a fresh countdown.
        raid.advance(List.of());
        assertEquals(State.WIPE, raid.state());
        assertTrue(raid.start(1));
        assertEquals(State.COUNTDOWN, raid.state());
    }

    @Test
    void aNativeOpeningEscortsUntilTheBossArrives() {
        RaidEncounter raid = new RaidEncounter(RaidDifficulty.STORY);
        raid.start(2);
        // With the native opening on, the same 200 ticks end in ESCORT rather than FIGHT. damage
        // then returns 0.0 until nativeBossArrived.
        raid.nativeOpening(true);
        for (int i = 0; i < 200; i++) raid.advance(ONE);
        assertEquals(State.ESCORT, raid.state());
        assertEquals(0.0, raid.damage(50.0));
        raid.nativeBossArrived();
        assertEquals(State.FIGHT, raid.state());
    }

    @Test
    void healthStopsAtEachPhaseFloorAndTheLastPhaseEndsInVictory() {
        RaidEncounter raid = new RaidEncounter(RaidDifficulty.STANDARD);
        raid.start(1);
        int lastPhase = 1;
        // Each tick deals 1.0E6, far more than any phase holds, so health is pinned at each floor:
        // 0.66 of max in phase 1, 0.33 in phase 2 and 0.0 in phase 3. The cap of 6000 ticks ends
        // the loop if victory never comes.
        for (int tick = 0; tick < 6000 && raid.state() != State.VICTORY; tick++) {
            raid.advance(ONE);
            raid.damage(1.0E6);
            double floor = raid.phase() == 1 ? 0.66 : raid.phase() == 2 ? 0.33 : 0.0;
            assertTrue(raid.health() >= raid.maxHealth() * floor - 1.0E-6, "phase " + raid.phase() + " at " + raid.health());
            assertTrue(raid.phase() >= lastPhase);
            // Whenever the phase changes on a tick, the state on that same tick must be
            // TRANSITION.
            if (raid.phase() != lastPhase) assertEquals(State.TRANSITION, raid.state());
            lastPhase = raid.phase();
        }
        assertEquals(State.VICTORY, raid.state());
        assertEquals(3, raid.phase());
        assertEquals(0.0, raid.health());
    }
}
