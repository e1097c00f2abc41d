/*
 * Fills a deep-space sector with randomly shaped asteroid clusters, in a first generation pass and
 * in a separate density pass. Per-sector flags in DeepSpaceSavedData decide whether either pass is
 * due, and generation stops when neither mark call returns true. The seed is XORed with a
 * different constant for each pass, so the two passes draw different layouts that repeat for the
 * same seed. Each cluster is a jittered ellipsoid whose blocks are drawn from weighted rock and
 * ore tables.
 */
package com.dramenix.noeabosses;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

/** Scatters asteroid clusters through deep-space sectors. */
public final class DeepSpaceAsteroidBuilder {
    private static final Block[] ORES = {
            Blocks.f_49997_,
            Blocks.f_49996_,
            Blocks.f_152505_,
            Blocks.f_49995_,
            Blocks.f_50173_,
            Blocks.f_50059_,
            Blocks.f_50089_,
            Blocks.f_50264_
    };

    private DeepSpaceAsteroidBuilder() {}

    public static void ensureGenerated(ServerLevel level, long sectorKey, long seed, int sx, int sz,
                                       int terrainSize, double pcX, double pcY, double pcZ, float pcRadius) {
        DeepSpaceSavedData data = DeepSpaceSavedData.get(level);
        boolean firstPass = data.markAsteroidSectorGenerated(sectorKey);
        boolean densityPass = data.markAsteroidSectorEnhanced(sectorKey);
        if (!firstPass && !densityPass) return;

        // When both flags are set in one call, only the first-pass seed and cluster count are
        // used.
        RandomSource random = RandomSource.m_216335_(seed ^ (firstPass
                ? 7640891576956012809L : -4942790177534073029L));
        // The first pass starts from 5 clusters and the density pass from 3, each plus a random
        // draw.
        int clusters = firstPass ? 5 + random.m_188503_(3) : 3 + random.m_188503_(2);
        for (int i = 0; i < clusters; i++) {
            int cx = 0;
            int cy = 0;
            int cz = 0;
            // After eight rejected tries, the last candidate is still used.
            for (int attempt = 0; attempt < 8; attempt++) {
                // Keeps 26 blocks clear of each sector edge, so terrainSize must exceed 52 to
                // leave a non-empty range.
                cx = sx * terrainSize + 26 + random.m_188503_(terrainSize - 52);
                cy = 18 + random.m_188503_(300);
                cz = sz * terrainSize + 26 + random.m_188503_(terrainSize - 52);
                double dx = cx - pcX;
                // Distance is measured to the top of the body at pcY + pcRadius, not to its
                // centre.
                double dy = cy - (pcY + pcRadius);
                double dz = cz - pcZ;
                // Keep the cluster clear of the body's top point.
                if (dx * dx + dy * dy + dz * dz > (pcRadius + 18.0F) * (pcRadius + 18.0F)) break;
            }
            // Each semi-axis starts at 3 blocks across and 2 blocks vertically, plus a random
            // draw.
            int rx = 3 + random.m_188503_(4);
            int ry = 2 + random.m_188503_(4);
            int rz = 3 + random.m_188503_(4);
            buildCluster(level, random, cx, cy, cz, rx, ry, rz);
        }
    }

    private static void buildCluster(ServerLevel level, RandomSource random, int cx, int cy, int cz,
                                     int rx, int ry, int rz) {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int x = -rx; x <= rx; x++) {
            for (int y = -ry; y <= ry; y++) {
                for (int z = -rz; z <= rz; z++) {
                    // Normalized ellipsoid test, where a value of 1.0 lies on the surface.
                    double distance = (double) (x * x) / (rx * rx)
                            + (double) (y * y) / (ry * ry)
                            + (double) (z * z) / (rz * rz);
                    // The jitter is at most ±0.115, which roughens the surface without moving the
                    // core.
                    distance += (random.m_188500_() - 0.5D) * 0.23D;
                    if (distance > 1.0D) continue;
                    pos.m_122178_(cx + x, cy + y, cz + z);
                    // Blocks are placed only where both level checks on the position pass.
                    if (!level.m_46739_(pos) || !level.m_8055_(pos).m_60795_()) continue;
                    level.m_7731_(pos, chooseBlock(random).m_49966_(), 2);
                }
            }
        }
    }

    private static Block chooseBlock(RandomSource random) {
        // Mostly plain rock, with the remainder drawn from the ore table.
        int band = random.m_188503_(1000);
        // Of 1000 rolls, 465 give the first rock, 270 the second and 90 the third, which leaves
        // 175 (17.5%) for ores.
        if (band < 465) return Blocks.f_50069_;
        if (band < 735) return Blocks.f_50652_;
        if (band < 825) return Blocks.f_50080_;
        // Ore weights are 34, 24, 14, 10, 8, 5, 4 and 1 percent for ORES entries 0 to 7.
        int roll = random.m_188503_(100);
        if (roll < 34) return ORES[0];
        if (roll < 58) return ORES[1];
        if (roll < 72) return ORES[2];
        if (roll < 82) return ORES[3];
        if (roll < 90) return ORES[4];
        if (roll < 95) return ORES[5];
        if (roll < 99) return ORES[6];
        return ORES[7];
    }
}
