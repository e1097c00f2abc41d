/*
 * Tests whether a structure's footprint can sit at its intended height. It checks the build limits
 * and how far the natural ground at each footprint corner lies from the structure's surface.
 * Ground is found by walking down from the surface heightmap past air and surface cover.
 */
package com.dramenix.noeabosses;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;

public final class StructureTerrainSafety {
    public static final int MAX_GRADE = 48;

    /** Whether the structure surface lies within grading range of the natural surface. */
    public static boolean canGrade(int structureSurface, int naturalSurface) {
        // The long arithmetic stops the difference from overflowing when the inputs are extreme
        // ints.
        return Math.abs((long) structureSurface - naturalSurface) <= MAX_GRADE;
    }

    public static final int MAX_FOUNDATION_DEPTH = 96;

    /**
     * The top must be at or above the floor and no more than 96 blocks higher: 70 over 0 passes,
     * 200 over 100 fails.
     */
    public static boolean canSupport(int top, int floor) {
        return top >= floor && (long) top - floor <= MAX_FOUNDATION_DEPTH;
    }

    /** Checks the build height bounds and that the natural ground at each corner is within grading range. */
    public static boolean safeElevation(ServerLevel level, BlockPos center,
                                        int halfX, int halfZ, int height) {
        // The structure surface is one block below the center.
        int surface = center.m_123342_() - 1;
        // Rejects a surface within MAX_GRADE of the bottom of the build range, or a structure
        // whose top would reach the build limit.
        if (surface <= level.m_141937_() + MAX_GRADE || surface + height >= level.m_151558_()) return false;
        // Only the four corners are sampled; the interior is not checked.
        for (int dx : new int[]{-halfX, halfX}) for (int dz : new int[]{-halfZ, halfZ}) {
            int x = center.m_123341_() + dx;
            int z = center.m_123343_() + dz;
            LevelChunk chunk = level.m_6325_(x >> 4, z >> 4);
            int top = chunk.m_5885_(Heightmap.Types.WORLD_SURFACE, x, z);
            int y = top;
            // The descent stops at the bottom of the world or 128 blocks below the column top,
            // whichever comes first.
            while (y > level.m_141937_() && top - y < 128) {
                BlockState state = chunk.m_8055_(new BlockPos(x, y, z));
                // Any fluid, or any solid block that is not surface cover, counts as natural
                // ground.
                if (!state.m_60819_().m_76178_() || (!state.m_60795_()
                        && !StructureVegetation.isSurfaceCover(state, y, level.m_5736_()))) break;
                y--;
            }
            // Surface 64 with corner ground at 10 differs by 54, more than 48, so the site fails.
            if (!canGrade(surface, y)) return false;
        }
        return true;
    }

    private StructureTerrainSafety() { }
}
