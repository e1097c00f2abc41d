/*
 * Checks the Other World landmark command from chat. The migration yields seventeen bounds. After
 * a few turns, the first status line reports both the Enma arrival and the full network complete.
 * Retry prints nothing when no survey is blocked.
 */
package com.dramenix.noeabosses;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.minecraft.server.level.ServerLevel;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** /noea_otherworld_landmarks status and retry. */
class OtherworldLandmarkCommandsTest {
    @BeforeEach
    void settle() {
        Screens.settle();
    }

    private static ServerLevel otherworld() {
        return GameSession.get().server().m_129880_(HellService.OTHER_WORLD);
    }

    @Test
    void theSeventeenLandmarksAreMigratedAndStatusReportsIt() {
        assertEquals(17, OtherworldLandmarkMigration.bounds(otherworld()).size());
        // Eight turns are played before status is read.
        for (int line = 0; line < 8; line++) GameSession.play("...");
        List<String> shown = GameSession.play("/noea_otherworld_landmarks status");
        assertTrue(shown.get(0).startsWith("Enma arrival: complete: Survey/installation finished"), shown.toString());
        assertTrue(shown.get(0).contains("full network: complete: Survey/installation finished"), shown.toString());
    }

    @Test
    void retryQueuesNothingWhenNoSurveyIsBlocked() {
        GameSession.play("/noea_otherworld_landmarks status");
        // Status is played first, so retry runs after a status read; the empty list means retry
        // printed no line at all.
        assertEquals(List.of(), GameSession.play("/noea_otherworld_landmarks retry"));
    }
}
