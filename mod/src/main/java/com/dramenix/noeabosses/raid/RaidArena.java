/*
 * Places and locates raid arenas in the noeabosses:legendary_arena level, one per slot, with slot
 * origins 256 blocks apart along x at z 0. center, entry and balcony work from the same slot
 * origin that build places blocks around, so they agree on where an arena sits.
 */
package com.dramenix.noeabosses.raid;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public final class RaidArena {
    public static final ResourceKey<Level> KEY = ResourceKey.m_135785_(Registries.f_256858_,
            ResourceLocation.fromNamespaceAndPath("noeabosses", "legendary_arena"));
    public static final int FLOOR = 80;

    /**
     * Slot 2 gives (512.5, 81, 0.5), the centre of the block just above the FLOOR layer.
     */
    public static Vec3 center(int slot) { return new Vec3(slot * 256 + 0.5, FLOOR + 1.0, 0.5); }

    public static void build(ServerLevel level, int slot) {
        int origin = slot * 256;
        BlockPos marker = new BlockPos(origin, FLOOR - 2, 0);
        // The marker block is placed last, so finding it means an earlier build finished and
        // everything is skipped; a build that stopped partway lacks it and runs again.
        if (level.m_8055_(marker).m_60713_(Blocks.f_50729_)) return;
        for (int x = -44; x <= 44; x++) for (int z = -44; z <= 44; z++) {
            double distance = Math.hypot(x, z);
            if (distance > 44) continue;
            BlockState surface;
            // Surfaces go in priority order: rim past 41 and hub under 5, then rings about 1.4
            // wide at radii 12, 24 and 36, then the two axis spokes, then 4-block checker tiles;
            // floorDiv keeps tiles aligned below zero, and an odd sum such as -1 gives -1 % 2 =
            // -1, so it takes the second block.
            if (distance > 41 || distance < 5) surface = Blocks.f_50735_.m_49966_();
            else if (Math.abs(distance - 12) < .7 || Math.abs(distance - 24) < .7
                    || Math.abs(distance - 36) < .7) surface = Blocks.f_50472_.m_49966_();
            else if ((Math.abs(x) < 1 || Math.abs(z) < 1) && distance > 5) surface = Blocks.f_50386_.m_49966_();
            else surface = ((Math.floorDiv(x, 4) + Math.floorDiv(z, 4)) % 2 == 0
                    ? Blocks.f_152555_ : Blocks.f_152559_).m_49966_();
            level.m_7731_(new BlockPos(origin + x, FLOOR, z), surface, 2);
            // A second layer goes directly under every surface cell of the disc.
            level.m_7731_(new BlockPos(origin + x, FLOOR - 1, z), Blocks.f_50752_.m_49966_(), 2);
            // Pillars along the rim of the arena.
            if (distance > 42 && distance < 44 && (x % 8 == 0 || z % 8 == 0)) {
                // Rim cells between radius 42 and 44 whose x or z is a multiple of 8 get five
                // blocks topped by a different sixth.
                for (int y = 1; y <= 6; y++) level.m_7731_(new BlockPos(origin + x,
                        FLOOR + y, z), (y == 6 ? Blocks.f_50386_ : Blocks.f_50735_).m_49966_(), 2);
            }
        }
        // Balcony platform above the arena edge.
        for (int x = -8; x <= 8; x++) for (int z = 46; z <= 54; z++)
            level.m_7731_(new BlockPos(origin + x, FLOOR + 8, z), Blocks.f_50735_.m_49966_(), 2);
        level.m_7731_(marker, Blocks.f_50729_.m_49966_(), 2);
    }

    /**
     * Spaces members an eighth of a turn apart at radius 32: member 0 sits at +z, member 2 at +x,
     * and member 8 wraps back onto member 0.
     */
    public static Vec3 entry(int slot, int member) {
        double angle = Math.PI * 2 * member / 8;
        return center(slot).m_82520_(Math.sin(angle) * 32, 0, Math.cos(angle) * 32);
    }
    /**
     * Centre y is FLOOR + 1, so adding 8 stands on the platform at FLOOR + 8, whose z span of 46
     * to 54 contains 50.
     */
    public static Vec3 balcony(int slot) { return center(slot).m_82520_(0, 8, 50); }
}
