package com.dramenix.noeabosses;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Placement for a structure an operator forces at a spot: no terrain survey, only the world's
 * build height and border are respected.
 */
public final class ForcedStructurePlacement {
    private ForcedStructurePlacement() {}

    /**
     * The center for a forced build at the requested column: at the requested height when
     * {@code keepRequestedY}, otherwise the structure's own {@code aboveSurface} blocks above the
     * column's surface, as a surveyed site places it. Null when the center lies outside the build
     * height or the world border.
     */
    public static BlockPos center(ServerLevel level, BlockPos requested, boolean keepRequestedY, int aboveSurface) {
        int y = keepRequestedY ? requested.m_123342_()
                : level.m_6924_(Heightmap.Types.WORLD_SURFACE, requested.m_123341_(), requested.m_123343_()) - 1 + aboveSurface;
        BlockPos center = new BlockPos(requested.m_123341_(), y, requested.m_123343_());
        if (y - 1 <= level.m_141937_() || y >= level.m_151558_() || !level.m_6857_().m_61937_(center)) return null;
        return center;
    }

    /** True when the whole footprint lies inside the world border and the build height. */
    public static boolean withinWorld(ServerLevel level, BlockPos center, int halfWidth, int halfLength, int height) {
        int surface = center.m_123342_() - 1;
        if (surface <= level.m_141937_() || surface + height >= level.m_151558_()) return false;
        for (int dx : new int[]{-halfWidth, halfWidth}) for (int dz : new int[]{-halfLength, halfLength}) {
            if (!level.m_6857_().m_61937_(center.m_7918_(dx, 0, dz))) return false;
        }
        return true;
    }
}
