package com.dramenix.noeabosses;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A world kept with --world is opened again by a second launcher as the first left it. */
class KeptWorldTest {
    @Test
    void aCreatedCharacterIsReadBackOnTheNextStart(@TempDir Path game) throws Exception {
        SecondLauncher.play(game, "/time set day\n!click saiyan\n!click Confirm\n", "--world", "w");
        String shown = SecondLauncher.play(game, "/noea test data inspect\n", "--world", "w");
        assertTrue(shown.contains("race=saiyan"), shown);
        assertFalse(shown.contains("RaceSelectionScreen"), shown);
    }
}
