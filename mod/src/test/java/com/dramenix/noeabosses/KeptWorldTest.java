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

    @Test
    void aBuiltCapsuleCorpAndAPlacedBlockStillStandOnTheNextStart(@TempDir Path game) throws Exception {
        String shown = SecondLauncher.play(game, "/time set day\n!click saiyan\n!click Confirm\n/give @s noeabosses:fusion_machine\n!hold 1\n!useon\n"
                + "/noea test spawn capsule_corp force\n" + ".\n".repeat(12), "--world", "w");
        assertTrue(shown.contains("Capsule Corp completed at 0, 64, 120"), shown);
        shown = SecondLauncher.play(game, "/kill @e[type=noeabosses:fusion_expert_bulma]\n/noea capsule_corp locate\n/tp @s 0.5 66 1.5\n/tp @s ~ ~ ~\n", "--world", "w");
        assertTrue(shown.contains("Killed Fusion Expert Bulma"), shown);
        assertTrue(shown.contains("Capsule Corp at 0, 64, 120"), shown);
        assertTrue(shown.contains("Teleported Player to 0.500000, 65.000000, 1.500000"), shown);
    }

    /** DragonMineZ places Enma again as the kept world starts: it finds the Enma it placed before and leaves one. */
    @Test
    void theOtherWorldKeepsOneEnmaOverTwoStarts(@TempDir Path game) throws Exception {
        SecondLauncher.play(game, "\n", "--world", "w");
        String shown = SecondLauncher.play(game, "/kill @e[type=dragonminez:master_enma]\n", "--world", "w");
        assertTrue(shown.contains("Killed entity.dragonminez.master_enma"), shown);
    }

    /** King Kai's spot on his landmark, in a chunk of the older layout (clouds at y 2 over bedrock at y 0), is walled in: his placement waits until it has standing room. */
    @Test
    void aMasterWhoseLandmarkSpotHasNoStandingRoomIsPlacedOnceItHas(@TempDir Path game) throws Exception {
        SecondLauncher.play(game, "/execute in dragonminez:otherworld run fill -704 0 -704 -689 0 -689 bedrock\n"
                + "/execute in dragonminez:otherworld run fill -696 125 -696 -696 126 -696 stone\n", "--world", "w");
        String shown = SecondLauncher.play(game, "/noea_otherworld_landmarks status\n"
                + "/execute in dragonminez:otherworld run fill -696 125 -696 -696 126 -696 air\n/noea_otherworld_landmarks status\n", "--world", "w");
        int waiting = shown.indexOf("deferred native default NPCs: 1");
        assertTrue(waiting >= 0 && shown.indexOf("deferred native default NPCs: 0") > waiting, shown);
    }
}
