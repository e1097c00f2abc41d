package com.dramenix.noeabosses;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.common.stats.StatsData;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** /noearaid's lobby screen and its create request. */
class RaidLobbyScreenTest {
    @AfterEach
    void close() {
        ScreenInput.close();
    }

    @Test
    void theRaidCommandOpensTheLobbyAndCreateAsksTheServer() {
        StatsData stats = BodySwapService.stats(GameSession.get().player());
        boolean created = stats.getStatus().isHasCreatedCharacter();
        stats.getStatus().setHasCreatedCharacter(false);
        try {
            List<String> shown = GameSession.play("/noearaid");
            assertTrue(shown.stream().anyMatch(line -> line.startsWith("[screen] RaidScreen: Legendary Raids")
                    && line.contains("[Create Standard raid]")), shown.toString());
            List<String> answer = ScreenInput.click("Create Standard raid");
            assertTrue(answer.contains("Create your DMZ character and return to life before entering a raid."), answer.toString());
        } finally {
            stats.getStatus().setHasCreatedCharacter(created);
        }
    }
}
