/*
 * Checks single positions of EmbeddedTreasureVault.fresh, which gives the block state of the fresh
 * vault at a position: heights 61 and 62 expect one block, height 63 another, and both x 36 at
 * height 62 and height 60 the shell block.
 */
package com.dramenix.noeabosses;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;

class TreasureVaultLayoutTest {
    @Test
    void theRoomIsATwoLayerFloorInsideTheBedrockShell() {
        assertEquals(Blocks.f_50069_.m_49966_(), EmbeddedTreasureVault.fresh(new BlockPos(35, 61, -35)));
        assertEquals(Blocks.f_50069_.m_49966_(), EmbeddedTreasureVault.fresh(new BlockPos(0, 62, 0)));
        assertEquals(Blocks.f_50016_.m_49966_(), EmbeddedTreasureVault.fresh(new BlockPos(0, 63, 0)));
        assertEquals(Blocks.f_50752_.m_49966_(), EmbeddedTreasureVault.fresh(new BlockPos(36, 62, 0)));
        assertEquals(Blocks.f_50752_.m_49966_(), EmbeddedTreasureVault.fresh(new BlockPos(0, 60, 0)));
    }
}
