/*
 * Checks where a forced Capsule Corp build is placed, not the stamping itself. A ground block is
 * set 120 ahead of the player, and the spawn command must report the site one block above it. The
 * placement helpers must reject centres outside the build height or the world border. Setup sets
 * yaw 0, which faces south, and teardown clears queued build tasks, the saved placement, the yaw
 * and every block placed.
 */
package com.dramenix.noeabosses;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;

/** A forced Capsule Corp build ahead of the player: its placement, not the stamping. */
class ForcedStructureBuildTest {
    /**
     * Every block set by ground is recorded here so teardown can turn each back into air.
     */
    private final List<BlockPos> placed = new ArrayList<>();
    private ServerPlayer player;
    private ServerLevel level;
    private float yaw;

    @BeforeEach
    void faceSouth() {
        player = GameSession.get().player();
        level = player.m_284548_();
        yaw = player.m_146908_();
        player.m_146922_(0.0F);
    }

    @AfterEach
    void restore() {
        CapsuleCorpSchematicBuilder.resetTasks();
        CapsuleCorpSavedData.get(level).clearPlacement();
        player.m_146922_(yaw);
        placed.forEach(at -> level.m_7731_(at, Blocks.f_50016_.m_49966_(), 3));
    }

    private BlockPos ground(int ahead, int y) {
        // Ahead is added to z, which is the facing direction at yaw 0.
        BlockPos at = new BlockPos(player.m_146903_(), y, player.m_146907_() + ahead);
        level.m_7731_(at, Blocks.f_50069_.m_49966_(), 3);
        placed.add(at);
        return at;
    }

    @Test
    void capsuleCorpIsForcedOneBlockAboveTheGroundAhead() {
        BlockPos ground = ground(120, 70);
        List<String> shown = GameSession.play("/noea test spawn capsule_corp force");
        // The message must name the position one above the ground block, so the build sits on top
        // of it.
        assertTrue(shown.contains("Forced Capsule Corp build queued at " + ground.m_7494_().m_123344_()
                + ". Terrain and existing builds in its footprint will be overwritten."), shown.toString());
    }

    @Test
    void aForcedSiteMustFitTheBuildHeightAndTheBorder() {
        int top = level.m_151558_();
        // A centre at y 100 comes back unchanged; at the build top, one above the bottom, or at x
        // 40,000,000, null means no site.
        assertEquals(new BlockPos(5, 100, 5), ForcedStructurePlacement.center(level, new BlockPos(5, 100, 5), true, 1));
        assertNull(ForcedStructurePlacement.center(level, new BlockPos(5, top, 5), true, 1));
        assertNull(ForcedStructurePlacement.center(level, new BlockPos(5, level.m_141937_() + 1, 5), true, 1));
        assertNull(ForcedStructurePlacement.center(level, new BlockPos(40_000_000, 100, 5), true, 1));

        BlockPos nearBorder = new BlockPos((int) level.m_6857_().m_61957_() - 10, 100, 0);
        // Ten blocks short of the border value, a size of 5 fits and 20 does not; at 20 below the
        // build top, sizes 5, 5 and 40 are refused.
        assertTrue(ForcedStructurePlacement.withinWorld(level, nearBorder, 5, 5, 40));
        assertFalse(ForcedStructurePlacement.withinWorld(level, nearBorder, 20, 5, 40));
        assertFalse(ForcedStructurePlacement.withinWorld(level, new BlockPos(0, top - 20, 0), 5, 5, 40));
    }
}
