/*
 * Checks that spawning the World Tournament without forcing it surveys the site 72 blocks south of
 * a player facing yaw 0. It then checks that the arena is built there at y 65, reported by locate,
 * and removed again. Setup saves the yaw and clears queued build tasks and the saved placement.
 * Teardown restores the yaw and empties the area around the site.
 */
package com.dramenix.noeabosses;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** An unforced World Tournament placement: the site ahead of the player is surveyed before the build. */
class WorldTournamentSiteSurveyTest {
    private ServerPlayer player;
    private ServerLevel level;
    /**
     * The player's yaw before the test, put back afterwards.
     */
    private float yaw;

    @BeforeEach
    void faceSouthWithNothingReserved() {
        player = GameSession.get().player();
        level = player.m_284548_();
        yaw = player.m_146908_();
        // Yaw 0 faces +Z, so the expected site is the player's x with z plus 72.
        player.m_146922_(0.0F);
        // Keeps build tasks or a placement left by an earlier test from affecting where or whether
        // this one builds.
        TournamentSchematicBuilder.resetTasks();
        TournamentSavedData.get(level).clearPlacement();
    }

    @AfterEach
    void clearAboveTheGround() {
        player.m_146922_(yaw);
        int x = player.m_146903_();
        int z = player.m_146907_() + 72;
        // Covers a 221 by 221 square (dx and dz from -110 to 110) around the site, from y 64 to
        // 75; only blocks that are not already air are replaced, with flag 3.
        for (int dx = -110; dx <= 110; dx++) {
            for (int dz = -110; dz <= 110; dz++) {
                for (int y = 64; y <= 75; y++) {
                    BlockPos at = new BlockPos(x + dx, y, z + dz);
                    if (!level.m_8055_(at).m_60795_()) level.m_7731_(at, Blocks.f_50016_.m_49966_(), 3);
                }
            }
        }
        TournamentSavedData.get(level).clearPlacement();
    }

    /**
     * Steps the session with empty input up to 40 times and collects every line shown. It returns
     * once a step shows a line starting with the prefix, and otherwise fails listing all lines
     * seen.
     */
    private static List<String> playUntil(String prefix) {
        List<String> seen = new ArrayList<>();
        for (int line = 0; line < 40; line++) {
            List<String> shown = GameSession.play("");
            seen.addAll(shown);
            if (shown.stream().anyMatch(text -> text.startsWith(prefix))) return seen;
        }
        throw new AssertionError("never shown: " + prefix + " in " + seen);
    }

    @Test
    void flatGroundAheadIsSurveyedAndTheArenaIsBuiltOnIt() {
        int x = player.m_146903_();
        int z = player.m_146907_() + 72;
        List<String> shown = GameSession.play("/noea test spawn world_tournament");
        // The announcement gives y 0 before the survey; the completion line gives the built height
        // 65.
        assertEquals("Surveying a safe World Tournament site near " + x + ", 0, " + z + " (checking nearby alternatives if needed).", shown.get(0));
        playUntil("World Tournament completed at " + x + ", 65, " + z);
        assertEquals(List.of("World Tournament at " + x + ", 65, " + z), GameSession.play("/noea tournament locate"));
        List<String> removal = GameSession.play("/noea test unspawn world_tournament");
        // Removal can finish within the unspawn call itself; it is waited for only when it did
        // not.
        if (!removal.contains("World Tournament removal completed at " + x + ", 65, " + z + ".")) {
            playUntil("World Tournament removal completed");
        }
    }
}
