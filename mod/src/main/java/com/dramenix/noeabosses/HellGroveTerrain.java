/*
 * Rewrites a chunk's columns where HellGroveLandscape reports a channel, filling each from below
 * the lower of old ground and channel floor up past the water line, then dots pebbles along the
 * banks. After carving, a chunk deep in pale ground that is neither near a river nor picked for a
 * formation gets one ice tree and sometimes a small leaf cluster. These placements take their
 * heights from HellGroveLandscape.height, so they sit on the carved floor.
 */
package com.dramenix.noeabosses;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

/** Carves grove river channels and places ice trees in pale Hell chunks. */
public final class HellGroveTerrain {
    public static void build(LevelChunk chunk) {
        int bx = chunk.m_7697_().m_45604_(), bz = chunk.m_7697_().m_45605_();
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int x = bx; x < bx + 16; x++) for (int z = bz; z < bz + 16; z++) {
            var c = HellGroveLandscape.channel(x, z);
            if (c == null) continue;
            int old = HellLandscape.height(x, z);
            // The range runs from 6 below the lower surface up to the higher of old ground and
            // surface + 1, so ground above the new floor is cleared and raised banks are filled.
            for (int y = Math.min(old, c.floor()) - 6; y <= Math.max(old, c.surface() + 1); y++) {
                // Above the floor goes river fluid up to the surface in river columns and air
                // otherwise; the floor block depends on river, and everything below it uses one
                // filler block.
                BlockState state = y > c.floor() ? (c.river() && y <= c.surface() ? DeepSpaceBlocks.HELL_RIVER.get().m_49966_() : Blocks.f_50016_.m_49966_()) :
                    (y == c.floor() ? (c.river() ? Blocks.f_50301_ : Blocks.f_49992_) : Blocks.f_50062_).m_49966_();
                pos.m_122178_(x, y, z);
                chunk.m_183278_(chunk.m_151564_(y)).m_62986_(x & 15, y & 15, z & 15, state);
            }
            double edge = c.distance() - V1Config.value(V1Config.HELL_RIVER_WIDTH) / 2.0;
            // Pebbles go only on bank columns within 1.5 blocks of the water edge and on even x +
            // z, forming a checkerboard.
            if (!c.river() && edge < 1.5 && (x + z) % 2 == 0) HellFormations.place(chunk, "river_pebble", x, c.floor() + 1, z, 0);
        }
        int x = bx + 8, z = bz + 8;
        long seed = HellTerrain.scenerySeed(chunk.m_7697_().f_45578_, chunk.m_7697_().f_45579_);
        // seed mod 3 == 0 marks formation chunks in HellFormations, so trees skip them; pale must
        // also exceed 0.55, the opposite of the formation test.
        if (!(HellLandscape.pale(x, z) > 0.55) || Math.floorMod(seed, 3) == 0 || HellGroveLandscape.nearRiver(chunk.m_7697_().f_45578_, chunk.m_7697_().f_45579_)) return;
        HellFormations.place(chunk, Math.floorMod(seed >>> 8, 3) == 0 ? "ice_tree_forked" : "ice_tree_tall", x, HellGroveLandscape.height(x, z) + 1, z, Math.floorMod(seed >>> 20, 4));
        // In one seed in five, leaves go on the 13 offsets with dx * dx + dz * dz < 5 around bx +
        // 3, bz + 3. Each sits one block above its column height, and only where the spot passes
        // m_60795_.
        if (Math.floorMod(seed, 5) == 0) for (int dx = -2; dx <= 2; dx++) for (int dz = -2; dz <= 2; dz++) if (dx * dx + dz * dz >= 5) continue;
            else { int gx = bx + 3 + dx, gz = bz + 3 + dz, y = HellGroveLandscape.height(gx, gz) + 1; pos.m_122178_(gx, y, gz); if (chunk.m_8055_(pos).m_60795_()) chunk.m_183278_(chunk.m_151564_(y)).m_62986_(gx & 15, y & 15, gz & 15, Blocks.f_152470_.m_49966_().m_61124_(LeavesBlock.f_54419_, true)); }
    }
    private HellGroveTerrain() { }
}
