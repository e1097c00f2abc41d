// Stand-in for the host mod's world boss lair: its key, the column it is placed on, the ground found there and the open arena built around it
package com.dragonminez.server.world.worldboss;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public abstract class WorldBossLair {
    private final String key;

    protected WorldBossLair(String key) {
        this.key = key;
    }

    public String key() {
        return this.key;
    }

    public abstract BlockPos pickColumn(ServerLevel level);

    public abstract boolean isAreaLoaded(ServerLevel level, BlockPos center);

    public abstract BlockPos resolveGround(ServerLevel level, BlockPos fallback);

    public abstract void buildArena(ServerLevel level, BlockPos center);

    /** Janemba's lair: a column picked from the world seed, a round stone floor on its ground, the space above it cleared and spikes around it. */
    public static class Janemba extends WorldBossLair {
        private static final int RADIUS = 12;
        /** How far above its ground the arena is open: whatever stands there within its radius is cleared. */
        private static final int CLEARANCE = 22;
        private static final int SPIKES = 6;
        private static final int SPIKE_HEIGHT = 5;

        public Janemba() {
            super("janemba");
        }

        @Override
        public BlockPos pickColumn(ServerLevel level) {
            RandomSource random = RandomSource.m_216335_(level.m_7328_() ^ key().hashCode());
            double angle = random.m_188500_() * Math.PI * 2.0D;
            int distance = 256 + random.m_188503_(256);
            return new BlockPos((int) (Math.cos(angle) * distance), level.m_151558_() - 1, (int) (Math.sin(angle) * distance));
        }

        @Override
        public boolean isAreaLoaded(ServerLevel level, BlockPos center) {
            for (int x = (center.m_123341_() - RADIUS) >> 4; x <= (center.m_123341_() + RADIUS) >> 4; x++) {
                for (int z = (center.m_123343_() - RADIUS) >> 4; z <= (center.m_123343_() + RADIUS) >> 4; z++) {
                    if (!level.m_7232_(x, z)) return false;
                }
            }
            return true;
        }

        @Override
        public BlockPos resolveGround(ServerLevel level, BlockPos fallback) {
            int surface = surfaceAt(level, fallback.m_123341_(), fallback.m_123343_());
            return surface > level.m_141937_() ? new BlockPos(fallback.m_123341_(), surface, fallback.m_123343_())
                    : new BlockPos(fallback.m_123341_(), Math.max(level.m_141937_() + 1, 64), fallback.m_123343_());
        }

        @Override
        public void buildArena(ServerLevel level, BlockPos ground) {
            BlockState floor = Blocks.f_50069_.m_49966_();
            BlockState air = Blocks.f_50016_.m_49966_();
            for (int x = -RADIUS; x <= RADIUS; x++) {
                for (int z = -RADIUS; z <= RADIUS; z++) {
                    if (x * x + z * z > RADIUS * RADIUS) continue;
                    BlockPos pos = ground.m_7918_(x, -1, z);
                    if (!level.m_8055_(pos).equals(floor)) level.m_7731_(pos, floor, 3);
                    for (int y = 0; y <= CLEARANCE; y++) {
                        BlockPos above = ground.m_7918_(x, y, z);
                        if (!level.m_8055_(above).m_60795_()) level.m_7731_(above, air, 3);
                    }
                }
            }
            for (int spike = 0; spike < SPIKES; spike++) {
                double angle = Math.PI * 2.0D * spike / SPIKES;
                spike(level, ground.m_7918_((int) Math.round(Math.cos(angle) * RADIUS), 0, (int) Math.round(Math.sin(angle) * RADIUS)));
            }
        }

        /** The y above the highest block that is not air in the column, or the level's floor when it is all air. */
        private static int surfaceAt(ServerLevel level, int x, int z) {
            for (int y = level.m_151558_() - 1; y > level.m_141937_(); y--) {
                if (!level.m_8055_(new BlockPos(x, y, z)).m_60795_()) return y + 1;
            }
            return level.m_141937_();
        }

        private static void spike(ServerLevel level, BlockPos base) {
            BlockState stone = Blocks.f_50069_.m_49966_();
            for (int y = 0; y < SPIKE_HEIGHT; y++) {
                BlockPos pos = base.m_6630_(y);
                if (level.m_8055_(pos).m_60795_()) level.m_7731_(pos, stone, 3);
            }
        }
    }
}
