/*
 * Empties a width by length footprint from the surface down to the origin's height. It keeps its
 * column and y between calls so the work can spread over many ticks.
 */
package com.dramenix.noeabosses;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.Heightmap;

final class StructureSiteClearing {
    private int column;
    /**
     * MIN_VALUE means the current column's starting height has not been read yet.
     */
    private int y = Integer.MIN_VALUE;

    /** Clears blocks from the surface down to the origin column by column, with bounded scans and writes per call. */
    boolean tick(ServerLevel level, BlockPos origin, int width, int length) {
        // Each call stops after 16384 loop steps or 768 block changes, whichever runs out first.
        int scans = 16_384;
        int writes = 768;
        while (column < width * length && scans-- > 0 && writes > 0) {
            // Columns run row by row: with width 4, column 5 is x+1, z+1.
            int x = origin.m_123341_() + column % width;
            int z = origin.m_123343_() + column / width;
            if (y == Integer.MIN_VALUE) y = level.m_6924_(Heightmap.Types.WORLD_SURFACE, x, z) - 1;
            // The origin's own layer is cleared as well; the column is finished only once y drops
            // below it.
            if (y < origin.m_123342_()) {
                column++;
                y = Integer.MIN_VALUE;
                continue;
            }
            BlockPos pos = new BlockPos(x, y--, z);
            // Air costs a scan step but no write.
            if (!level.m_8055_(pos).m_60795_()) {
                ArenaBlockProtection.setAuthoredBlock(level, pos, Blocks.f_50016_.m_49966_(), 2);
                writes--;
            }
        }
        // Returns true only after every column is finished; keep calling until then.
        return column == width * length;
    }
}
