/*
 * Presses the Destroyer menu key and clicks the Destroyer Path screen, then checks the screen
 * text, the server's assignment and the client's copy of the role. The same method runs before and
 * after every test. It takes the player out of the office, resets the request gate for the
 * player's UUID and closes any screen, so each test starts unranked with a fresh request window.
 */
package com.dramenix.noeabosses;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dramenix.noeabosses.client.DestroyerKeyMappings;
import com.dramenix.noeabosses.client.DestroyerPathScreen;
import com.dramenix.noeabosses.client.V095ClientDestroyerState;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The Destroyer menu key and the Destroyer Path screen's requests. */
class DestroyerPathScreenTest {
    private static ServerPlayer player() {
        return GameSession.get().player();
    }

    @BeforeEach
    @AfterEach
    void leaveTheOfficeAndCloseTheScreen() {
        DestroyerRoleTest.removeFromTheOffice(player());
        V095RequestGate.reset(player().m_20148_());
        ScreenInput.close();
    }

    @Test
    void theMenuKeyAsksTheServerAndOpensThePath() {
        List<String> shown = ScreenInput.press(DestroyerKeyMappings.OPEN_DESTROYER_MENU);
        // An unranked player's screen dump must begin with the title followed by the Begin
        // Candidacy and Close buttons.
        assertTrue(shown.stream().anyMatch(line -> line.startsWith("[screen] DestroyerPathScreen: God of Destruction Path\n  [Begin Candidacy]\n  [Close]")), shown.toString());
        assertEquals(DestroyerRank.NONE, V095ClientDestroyerState.current().rank());
    }

    @Test
    void resigningFromThePathLeavesTheOffice() {
        // An apprentice assignment by command gives the screen a Resign Divine Office button.
        // Clicking it must clear the server assignment, deliver the resignation message and clear
        // the client's rank.
        GameSession.play("/noea v095 destroyer apprentice Tester");
        ScreenInput.press(DestroyerKeyMappings.OPEN_DESTROYER_MENU);
        assertInstanceOf(DestroyerPathScreen.class, ScreenInput.screen());
        ScreenInput.click("Resign Divine Office");
        assertEquals(DestroyerRank.NONE, DestroyerRoleService.assignment(player()).rank());
        assertEquals("You resigned from the Destroyer path. Your training records remain.",
                V095ClientDestroyerState.current().message());
        assertEquals(DestroyerRank.NONE, V095ClientDestroyerState.current().rank());
    }
}
