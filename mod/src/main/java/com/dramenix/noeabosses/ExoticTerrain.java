/*
 * Builds per-chunk decorative features on exotic planets and moons, and gives one moon palette a
 * layered underground override. decorate derives a chunk seed from the region plan and the chunk's
 * offset from the region origin. It samples the terrain height at the chunk's centre column, then
 * branches on the palette to build a feature around that point. Every block goes through the
 * Writer record, which drops writes outside this chunk, outside the columns flagged in
 * planetTerrain, or outside a vertical band, so features that spill over a chunk edge are cut off
 * there. All random draws come from one Random seeded with the chunk seed.
 */
package com.dramenix.noeabosses;

import java.util.Random;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.BeehiveBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

public final class ExoticTerrain {
    private ExoticTerrain() {}

    /**
     * Only EUROPA gets a replacement state; every other palette, and EUROPA below height 58, gets
     * null, which callers must read as no override. With surface 80, heights 58..73 get the first
     * block and heights from 74 up get the second.
     */
    public static BlockState underground(int palette, int height, int surface) {
        if (palette == ExoticWorlds.EUROPA) {
            if (height >= 58 && height < surface - 6) return Blocks.f_49990_.m_49966_();
            if (height >= surface - 6) return Blocks.f_50354_.m_49966_();
        }
        return null;
    }

    public static void decorate(LevelChunk chunk, PlanetRegionData.Region plan, boolean[] planetTerrain) {
        // Palettes outside both the planet and moon ranges leave the chunk untouched.
        if (!ExoticWorlds.planet(plan.palette()) && !ExoticWorlds.moon(plan.palette())) return;
        // scatter gets the chunk's starting block coordinates relative to plan.x() and plan.z(),
        // so the seed follows the chunk's position inside the planet region.
        long seed = PlanetTerrainShape.scatter(plan.seed(), chunk.m_7697_().m_45604_() - plan.x(), chunk.m_7697_().m_45605_() - plan.z(), plan.width());
        // Centre column of the chunk: for a chunk starting at block 32, x is 39, local column 7.
        // The mask index of local (7, 7) is 7 * 16 + 7 = 119, matching the Writer's (x & 15) * 16
        // + (z & 15) layout.
        int x = chunk.m_7697_().m_45604_() + 7, z = chunk.m_7697_().m_45605_() + 7;
        // y is the ground height at the centre column, and most cases build upward from y + 1.
        int y = PlanetTerrainShape.sample(plan.id(), plan.seed(), x - plan.x(), z - plan.z(), plan.moon(), plan.palette()).height();
        // Column (7, 7): the chunk centre must belong to the planet terrain.
        if (!planetTerrain[119]) return;
        // TREASURE skips chunks whose centre is within 30 blocks of the region origin; an offset
        // of (20, 20) is about 28.3 away and is skipped.
        if (plan.palette() == ExoticWorlds.TREASURE && Math.hypot(x - plan.x(), z - plan.z()) < 30) {
            return;
        }

        Writer w = new Writer(chunk, planetTerrain);
        Random r = new Random(seed);
        // Arrow cases never fall through, and a return inside a case ends decoration for the whole
        // chunk.
        switch (plan.palette()) {
            case ExoticWorlds.SLIME -> {
                // SLIME is skipped below height 80 and on a one-in-three roll. Otherwise it fills
                // the upper half of a ball of radius 2..4, since py only runs from 0 up.
                if (y < 80 || r.nextInt(3) == 0) return;
                int radius = 2 + r.nextInt(3);
                for (int py = 0; py <= radius; ++py) for (int px = -radius; px <= radius; ++px) for (int pz = -radius; pz <= radius; ++pz)
                    if (px * px + pz * pz + py * py <= radius * radius) w.put(x + px, y + py, z + pz, Blocks.f_50374_.m_49966_());
            }
            case ExoticWorlds.HONEY -> {
                // The squared radius of each layer is max(1, 7 - py * 5 / h) with integer
                // division. For h = 5, layer 1 allows 6 and layer 5 allows 2, so the mound narrows
                // upward, and every third layer uses the other block.
                int h = 4 + r.nextInt(5);
                for (int py = 1; py <= h; ++py) for (int px = -2; px <= 2; ++px) for (int pz = -2; pz <= 2; ++pz)
                        if (px * px + pz * pz <= Math.max(1, 7 - py * 5 / h)) w.put(x + px, y + py, z + pz, (py % 3 == 0 ? Blocks.f_50719_ : Blocks.f_50720_).m_49966_());
                // Surface mode writes whatever is already there, two blocks east and two up from
                // the centre ground.
                w.surface(x + 2, y + 2, z, Blocks.f_50717_.m_49966_().m_61124_(BeehiveBlock.f_49564_, 5));
                for (int i = 0; i < 9; ++i) {
                    int dx = r.nextInt(11) - 5, dz = r.nextInt(11) - 5;
                    // Each of the nine spots within ±5 samples its own ground height, so it sits
                    // on the local terrain rather than at y.
                    int gy = PlanetTerrainShape.sample(plan.id(), plan.seed(), x + dx - plan.x(), z + dz - plan.z(), false, plan.palette()).height();
                    w.surface(x + dx, gy, z + dz, Blocks.f_50440_.m_49966_());
                    w.put(x + dx, gy + 1, z + dz, Blocks.f_50111_.m_49966_());
                }
            }
            case ExoticWorlds.CHERRY -> {
                // The tree anchor is picked from local columns 6..9 and uses its own ground
                // height; below 80 nothing is built.
                int tx = chunk.m_7697_().m_45604_() + 6 + r.nextInt(4), tz = chunk.m_7697_().m_45605_() + 6 + r.nextInt(4);
                int ty = PlanetTerrainShape.sample(plan.id(), plan.seed(), tx - plan.x(), tz - plan.z(), false, plan.palette()).height();
                if (ty < 80) return;
                // tree() is all-or-nothing, so a tree that would cross into a masked or occupied
                // spot is skipped entirely.
                tree(w, tx, ty, tz, seed, Blocks.f_271170_, Blocks.f_271115_);
                // Odd local coordinates 1..13 give 49 points, and each point with ground at 79 or
                // higher gets a block above it half the time.
                for (int px = 1; px < 15; px += 2) for (int pz = 1; pz < 15; pz += 2) {
                    int gx = chunk.m_7697_().m_45604_() + px, gz = chunk.m_7697_().m_45605_() + pz;
                    int gy = PlanetTerrainShape.sample(plan.id(), plan.seed(), gx - plan.x(), gz - plan.z(), false, plan.palette()).height();
                    if (gy >= 79 && r.nextBoolean()) w.put(gx, gy + 1, gz, Blocks.f_271445_.m_49966_());
                }
            }
            case ExoticWorlds.METAL -> {
                // METAL builds in one chunk in three: an 11-block line along x through the centre,
                // each block on its own ground height. Posts three blocks tall rise where dx % 3
                // == 0, which is dx = -3, 0 and 3.
                if (r.nextInt(3) != 0) return;
                for (int dx = -5; dx <= 5; ++dx) {
                    int gy = PlanetTerrainShape.sample(plan.id(), plan.seed(), x + dx - plan.x(), z - plan.z(), false, plan.palette()).height();
                    w.put(x + dx, gy + 1, z, Blocks.f_152555_.m_49966_());
                    if (dx % 3 == 0) for (int py = 2; py <= 4; ++py) w.put(x + dx, gy + py, z, Blocks.f_50075_.m_49966_());
                }
            }
            case ExoticWorlds.MUSHROOM -> {
                // The stem fills y + 1 to y + h - 1. The cap covers three layers at y + h - 1..y +
                // h + 1, with squared radius 24 - 6 * py², so 18 on the outer layers and 24 in the
                // middle. On the lowest layer Java's signed remainder also gives 0 for negative
                // multiples of 3.
                if (y < 80) return;
                int h = 9 + r.nextInt(7);
                for (int py = 1; py < h; ++py) w.put(x, y + py, z, Blocks.f_50182_.m_49966_());
                for (int py = -1; py <= 1; ++py) for (int px = -5; px <= 5; ++px) for (int pz = -5; pz <= 5; ++pz)
                    if (px * px + pz * pz <= 24 - py * py * 6) w.put(x + px, y + h + py, z + pz, py == -1 && (px + pz) % 3 == 0 ? Blocks.f_50701_.m_49966_() : Blocks.f_50181_.m_49966_());
            }
            case ExoticWorlds.CORAL -> {
                // CORAL builds only on low ground (y < 76). Each of six spots fills min(3, 77 -
                // gy) blocks in replaceWater mode, so ground at 75 gets 2 blocks and ground at 77
                // or above gets none. The block array is indexed i % 5, so spot 5 reuses the first
                // entry.
                if (y >= 76) return;
                Block[] corals = {Blocks.f_50585_, Blocks.f_50584_, Blocks.f_50586_, Blocks.f_50587_, Blocks.f_50588_};
                for (int i = 0; i < 6; ++i) {
                    int dx = r.nextInt(9) - 4, dz = r.nextInt(9) - 4;
                    int gy = PlanetTerrainShape.sample(plan.id(), plan.seed(), x + dx - plan.x(), z + dz - plan.z(), false, plan.palette()).height();
                    for (int py = 1; py <= Math.min(3, 77 - gy); ++py) w.replaceWater(x + dx, gy + py, z + dz, corals[i % corals.length].m_49966_());
                }
            }
            // Four spires of height 4..13 are built. Layers below h - 2 form a five-block plus
            // shape (Manhattan radius 1), the top three layers form a single column, and the top
            // layer uses a different block. Only this case passes plan.moon() when sampling
            // ground.
            case ExoticWorlds.STORM, ExoticWorlds.CRYSTAL_MOON -> {
                for (int i = 0; i < 4; ++i) {
                    int dx = r.nextInt(7) - 3, dz = r.nextInt(7) - 3, h = 4 + r.nextInt(10);
                    int gy = PlanetTerrainShape.sample(plan.id(), plan.seed(), x + dx - plan.x(), z + dz - plan.z(), plan.moon(), plan.palette()).height();
                    for (int py = 1; py <= h; ++py) {
                        int radius = py < h - 2 ? 1 : 0;
                        for (int px = -radius; px <= radius; ++px) for (int pz = -radius; pz <= radius; ++pz)
                            if (Math.abs(px) + Math.abs(pz) <= radius) w.put(x + dx + px, gy + py, z + dz + pz, (py == h ? Blocks.f_50386_ : Blocks.f_152490_).m_49966_());
                    }
                }
            }
            case ExoticWorlds.CALDERA -> {
                // One chunk in three re-surfaces a disc with dx² + dz² < 25, using a different
                // block where the squared distance is under 10.
                if (r.nextInt(3) != 0) return;
                for (int dx = -5; dx <= 5; ++dx) for (int dz = -5; dz <= 5; ++dz) if (dx * dx + dz * dz < 25) {
                    int gy = PlanetTerrainShape.sample(plan.id(), plan.seed(), x + dx - plan.x(), z + dz - plan.z(), false, plan.palette()).height();
                    w.surface(x + dx, gy, z + dz, dx * dx + dz * dz < 10 ? Blocks.f_50450_.m_49966_() : Blocks.f_50138_.m_49966_());
                }
            }
            case ExoticWorlds.RUINS, ExoticWorlds.TREASURE -> {
                // RUINS keeps only one chunk in three, while TREASURE builds its tree and returns
                // before the ruin code.
                if (plan.palette() == ExoticWorlds.RUINS && r.nextInt(3) != 0) return;
                if (plan.palette() == ExoticWorlds.TREASURE) {
                    if (y < 80) return;
                    // The trunk is 19..28 layers of three strands 2.094 radians apart at radius 2.
                    // The whole trunk is shifted along x by a rounded sine of the layer, which
                    // depends on seed % 5 as a phase.
                    int h = 19 + r.nextInt(10);
                    for (int py = 1; py <= h; ++py) {
                        int swayX = (int) Math.round(Math.sin(py * 0.13 + (seed % 5)) * 1.5);
                        for (int branch = 0; branch < 3; ++branch) {
                            int bx = (int) Math.round(Math.cos(py * 0.18 + branch * 2.094) * 2.0);
                            int bz = (int) Math.round(Math.sin(py * 0.18 + branch * 2.094) * 2.0);
                            w.put(x + swayX + bx, y + py, z + bz, Blocks.f_50004_.m_49966_());
                        }
                    }
                    // The canopy at the trunk top is a disc with squared radius under 37. floorMod
                    // keeps the every-seventh pattern correct for negative px + pz. The leaf layer
                    // above it is a disc with squared radius under 25.
                    for (int px = -6; px <= 6; ++px) for (int pz = -6; pz <= 6; ++pz)
                        if (px * px + pz * pz < 37) w.put(x + px, y + h, z + pz, Math.floorMod(px + pz, 7) == 0 ? Blocks.f_50701_.m_49966_() : Blocks.f_152544_.m_49966_());
                    for (int px = -5; px <= 5; ++px) for (int pz = -5; pz <= 5; ++pz)
                        if (px * px + pz * pz < 25) w.put(x + px, y + h + 1, z + pz, Blocks.f_50055_.m_49966_().m_61124_(LeavesBlock.f_54419_, true));
                    // Four roots run along ±x and ±z for 5 blocks. Each root block sits at
                    // max(ground + 1, y + 3 - len / 2): len 1 gives y + 3, len 2..3 gives y + 2,
                    // and len 4..5 gives y + 1.
                    for (int branch = 0; branch < 4; ++branch) for (int len = 1; len <= 5; ++len) {
                        int bx = branch == 0 ? len : branch == 1 ? -len : 0;
                        int bz = branch == 2 ? len : branch == 3 ? -len : 0;
                        int gy = PlanetTerrainShape.sample(plan.id(), plan.seed(), x + bx - plan.x(), z + bz - plan.z(), false, plan.palette()).height();
                        w.put(x + bx, Math.max(gy + 1, y + 3 - len / 2), z + bz, Blocks.f_50004_.m_49966_());
                    }
                    // Without this return the ruin pillars below would also be built on TREASURE.
                    return;
                }
                // Ruins place four pillars at the (±4, ±4) corners, each 4..9 tall on its own
                // ground, with a different top block and one more block above it.
                for (int px : new int[]{-4, 4}) for (int pz : new int[]{-4, 4}) {
                    int gy = PlanetTerrainShape.sample(plan.id(), plan.seed(), x + px - plan.x(), z + pz - plan.z(), false, plan.palette()).height();
                    int h = 4 + r.nextInt(6);
                    for (int py = 1; py <= h; ++py) w.put(x + px, gy + py, z + pz, py == h ? Blocks.f_50737_.m_49966_() : Blocks.f_50443_.m_49966_());
                    w.put(x + px, gy + h + 1, z + pz, Blocks.f_50489_.m_49966_());
                }
                // Nine blocks along x at z + 4 use the centre height, so on sloped ground they can
                // float or be skipped where the spot is occupied.
                for (int px = -4; px <= 4; ++px) {
                    w.put(x + px, y + 1, z + 4, Blocks.f_50469_.m_49966_());
                }
            }
            default -> {}
        }
    }

    /**
     * The first loop vets every voxel before any block is written: a voxel in a masked or foreign
     * column, or a spot whose current state fails the same test the Writer applies to plain
     * writes, cancels the whole tree. The second loop writes trunk voxels as log and the rest as
     * leaves, with one property set to true. The shape comes from seed, so it depends on the chunk
     * seed.
     */
    private static void tree(Writer w, int x, int y, int z, long seed, net.minecraft.world.level.block.Block log, net.minecraft.world.level.block.Block leaves) {
        PlanetTreeShape.Shape shape = PlanetTreeShape.cherry(seed);
        for (PlanetTreeShape.Voxel piece : shape.voxels()) {
            if (!w.allowed(x + piece.x(), z + piece.z()) || !w.chunk.m_8055_(new BlockPos(x + piece.x(), y + piece.y(), z + piece.z())).m_60795_()) return;
        }
        for (PlanetTreeShape.Voxel piece : shape.voxels()) w.put(x + piece.x(), y + piece.y(), z + piece.z(),
                piece.trunk() ? log.m_49966_() : leaves.m_49966_().m_61124_(LeavesBlock.f_54419_, true));
    }

    /**
     * Pairs the chunk with its 256-entry column mask, indexed x-major.
     */
    private record Writer(LevelChunk chunk, boolean[] allowed) {
        boolean allowed(int wx, int wz) {
            // The arithmetic shift floors negative coordinates too, so -1 >> 4 is -1 and matches
            // chunk -1. Local (3, 5) reads mask index 53.
            return wx >> 4 == chunk.m_7697_().f_45578_ && wz >> 4 == chunk.m_7697_().f_45579_
                    && allowed[(wx & 15) * 16 + (wz & 15)];
        }
        void put(int wx, int y, int wz, BlockState state) { write(wx, y, wz, state, false, false); }
        void replaceWater(int wx, int y, int wz, BlockState state) { write(wx, y, wz, state, true, false); }
        void surface(int wx, int y, int wz, BlockState state) { write(wx, y, wz, state, false, true); }

        /**
         * Writes below 49 or at or above the chunk's upper bound are dropped. An existing block is
         * replaced only in surface mode, when its state passes the emptiness test, or in
         * replaceWater mode when it matches the one block given in that check.
         */
        void write(int wx, int y, int wz, BlockState state, boolean water, boolean surface) {
            if (!allowed(wx, wz) || y < 49 || y >= chunk.m_151558_()) return;
            BlockPos pos = new BlockPos(wx, y, wz);
            BlockState old = chunk.m_8055_(pos);
            if (surface || old.m_60795_() || (water && old.m_60713_(Blocks.f_49990_))) {
                // States for which m_155947_ holds go through the chunk-level setter. Others are
                // written straight into the section chosen by m_151564_(y), using coordinates
                // masked to 0..15.
                if (state.m_155947_()) chunk.m_6978_(pos, state, false);
                else chunk.m_183278_(chunk.m_151564_(y)).m_62986_(wx & 15, y & 15, wz & 15, state);
            }
        }
    }
}
