package com.dramenix.noeabosses;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Terrain arithmetic shared by automatic site selection and explicit builds.
 */
public final class StructureTerrainSafety {

    /** Largest allowed height difference between a structure floor and the ground. */
    public static final int MAX_GRADE = 16;
    /** Largest allowed height of a supported structure above its floor. */
    public static final int MAX_FOUNDATION_DEPTH = 32;

    public static boolean canGrade(int structureSurface, int naturalSurface) {
        return Math.abs((long) structureSurface - (long) naturalSurface) <= MAX_GRADE;
    }

    public static boolean canSupport(int top, int floor) {
        return top >= floor
                && (long) top - floor <= MAX_FOUNDATION_DEPTH;
    }

    /**
     * Verifies that a legal structure floor can reach terrain beneath all four
     * footprint corners. Air and vegetation above the ground are skipped.
     */
    public static boolean safeElevation(ServerLevel level, BlockPos center,
                                        int halfX, int halfZ, int height) {
        int structureSurface = center.m_123342_() - 1;
        if (structureSurface <= level.m_141937_() + MAX_GRADE
                || structureSurface + height >= level.m_151558_()) return false;
        for (int dx : new int[]{-halfX, halfX}) {
            for (int dz : new int[]{-halfZ, halfZ}) {
                int x = center.m_123341_() + dx;
                int z = center.m_123343_() + dz;
                LevelChunk chunk = level.m_6325_(x >> 4, z >> 4);
                int topY = chunk.m_5885_(Heightmap.Types.WORLD_SURFACE, x, z);
                int naturalY = topY;
                while (naturalY > level.m_141937_() && topY - naturalY < 64) {
                    BlockState state = chunk.m_8055_(new BlockPos(x, naturalY, z));
                    if (!state.m_60819_().m_76178_()
                            || (!state.m_60795_() && !StructureVegetation.isVegetation(state))) {
                        break;
                    }
                    naturalY--;
                }
                if (!canGrade(structureSurface, naturalY)) return false;
            }
        }
        return true;
    }

    private StructureTerrainSafety() {
    }
}
