/*
 * Checks the world tournament sign-up command in two states. A player in no raid is admitted, and
 * a player who has only created a Noea raid is refused with a message naming the player. The
 * character is marked created and alive first. Both activities are left afterwards, and the
 * created flag is restored.
 */
package com.dramenix.noeabosses;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.dragonminez.common.stats.StatsData;

/** DragonMineZ's tournament sign-up: a free player is admitted; one in a Noea raid is refused. */
class NativeTournamentSignUpTest {
    private StatsData stats;
    private boolean created;

    @BeforeEach
    void createACharacter() {
        stats = BodySwapService.stats(GameSession.get().player());
        created = stats.getStatus().isHasCreatedCharacter();
        // The created flag is saved before it is forced on, and leave() writes it back.
        stats.getStatus().setHasCreatedCharacter(true);
        stats.getStatus().setAlive(true);
    }

    @AfterEach
    void leave() {
        // Both leaves run so neither the tournament entry nor the raid made by the refusal test
        // carries over.
        GameSession.play("/dmztournament leave");
        GameSession.play("/noearaid leave");
        stats.getStatus().setHasCreatedCharacter(created);
        ScreenInput.close();
    }

    @Test
    void aFreePlayerIsSignedUp() {
        List<String> shown = GameSession.play("/dmztournament signup world");
        // Only the first reply line is checked, by its prefix.
        assertTrue(shown.get(0).startsWith("Signed up for the world tournament"), shown.toString());
    }

    @Test
    void aPlayerInANoeaRaidIsRefused() {
        GameSession.play("/noearaid");
        // The raid is created but never started, and that is already enough to block the sign-up.
        ScreenInput.click("Create Standard raid");
        List<String> shown = GameSession.play("/dmztournament signup world");
        // Tester is the name of the session player.
        assertTrue(shown.contains("Tester must finish or leave their Noea raid before the party enters this Dragon Mine Z activity."), shown.toString());
    }
}
