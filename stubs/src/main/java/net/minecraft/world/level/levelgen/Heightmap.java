// Stand-in for Minecraft's heightmap: for each column of a chunk the first free height above the blocks of its kind, packed in longs as Minecraft saves it.
package net.minecraft.world.level.levelgen;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;

public class Heightmap {
    private final ChunkAccess chunk;
    private final Types type;
    private final int[] firstAvailable = new int[256];

    public Heightmap(ChunkAccess chunk, Types type) {
        this.chunk = chunk;
        this.type = type;
    }

    public static void m_64256_(ChunkAccess chunk, Set<Types> types) {
        for (Types type : types) {
            Heightmap heightmap = chunk.m_6005_(type);
            for (int x = 0; x < 16; x++) {
                for (int z = 0; z < 16; z++) {
                    heightmap.firstAvailable[x + z * 16] = 0;
                    BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
                    // Scans from the top of the build height, where Minecraft starts above the
                    // highest non-empty section; the heights found are the same.
                    for (int y = chunk.m_151558_() - 1; y >= chunk.m_141937_(); y--) {
                        pos.m_122178_(chunk.m_7697_().m_45604_() + x, y, chunk.m_7697_().m_45605_() + z);
                        if (type.matches(chunk.m_8055_(pos))) {
                            heightmap.firstAvailable[x + z * 16] = y + 1 - chunk.m_141937_();
                            break;
                        }
                    }
                }
            }
        }
    }

    public boolean m_64249_(int x, int y, int z, BlockState state) {
        int current = m_13332_(x, z);
        if (y <= current - 2) return false;
        if (type.matches(state)) {
            if (y >= current) {
                firstAvailable[x + z * 16] = y + 1 - chunk.m_141937_();
                return true;
            }
            return false;
        }
        if (current - 1 == y) {
            BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
            for (int below = y - 1; below >= chunk.m_141937_(); below--) {
                pos.m_122178_(chunk.m_7697_().m_45604_() + x, below, chunk.m_7697_().m_45605_() + z);
                if (type.matches(chunk.m_8055_(pos))) {
                    firstAvailable[x + z * 16] = below + 1 - chunk.m_141937_();
                    return true;
                }
            }
            firstAvailable[x + z * 16] = 0;
            return true;
        }
        return false;
    }

    public int m_13332_(int x, int z) {
        return firstAvailable[x + z * 16] + chunk.m_141937_();
    }

    private int bits() {
        int values = chunk.m_141928_() + 1;
        return Math.max(1, 32 - Integer.numberOfLeadingZeros(values - 1));
    }

    public long[] m_64239_() {
        int bits = bits();
        int perLong = 64 / bits;
        long[] packed = new long[(256 + perLong - 1) / perLong];
        for (int i = 0; i < 256; i++) {
            packed[i / perLong] |= ((long) firstAvailable[i] & ((1L << bits) - 1)) << (i % perLong * bits);
        }
        return packed;
    }

    public void m_158364_(ChunkAccess chunk, Types type, long[] packed) {
        int bits = bits();
        int perLong = 64 / bits;
        // A length that does not fit the chunk's height rebuilds this map from the blocks, as
        // Minecraft does, but without the warning Minecraft logs.
        if (packed.length != (256 + perLong - 1) / perLong) {
            m_64256_(chunk, Set.of(type));
            return;
        }
        for (int i = 0; i < 256; i++) {
            firstAvailable[i] = (int) (packed[i / perLong] >>> (i % perLong * bits) & ((1L << bits) - 1));
        }
    }

    public enum Types {
        WORLD_SURFACE_WG, WORLD_SURFACE, OCEAN_FLOOR_WG, OCEAN_FLOOR, MOTION_BLOCKING, MOTION_BLOCKING_NO_LEAVES;

        boolean matches(BlockState state) {
            return switch (this) {
                case WORLD_SURFACE_WG, WORLD_SURFACE -> !state.m_60795_();
                case OCEAN_FLOOR_WG, OCEAN_FLOOR -> state.m_280555_();
                case MOTION_BLOCKING -> state.m_280555_() || !state.m_60819_().m_76178_();
                case MOTION_BLOCKING_NO_LEAVES -> (state.m_280555_() || !state.m_60819_().m_76178_()) && !(state.m_60734_() instanceof LeavesBlock);
            };
        }
    }
}
