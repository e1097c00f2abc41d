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
    void statusReportsTheArrivalAndTheFullNetwork() {
        List<String> shown = GameSession.play("/noea_otherworld_landmarks status");
        assertEquals(List.of("Enma arrival: " + OtherworldLandmarkMigration.getArrival(otherworld()).status()
                + "; full network: " + OtherworldLandmarkMigration.get(otherworld()).status()
                + "; deferred native default NPCs: " + OtherworldNpcReadiness.pendingCount(otherworld())), shown);
    }

    @Test
    void retryQueuesABlockedSurveyAgain() {
        GameSession.play("/noea_otherworld_landmarks status");
        assertTrue(OtherworldLandmarkMigration.get(otherworld()).status().startsWith("blocked: "),
                OtherworldLandmarkMigration.get(otherworld()).status());
        assertEquals(List.of("Landmark collision survey queued. Existing blocks and completed receipts remain protected."),
                GameSession.play("/noea_otherworld_landmarks retry"));
    }
}
