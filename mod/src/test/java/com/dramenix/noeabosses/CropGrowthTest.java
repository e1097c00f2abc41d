package com.dramenix.noeabosses;

import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;

import org.junit.jupiter.api.Test;

/** Overworld crops grow by the level's random ticks, and a destroyed Moon denies about half of their growth. */
class CropGrowthTest {
    private static final long MOON = 5570758461820454209L;

    @Test
    void cropsGrowByRandomTicksAndHalfAsOftenWithoutTheMoon() {
        ServerPlayer player = GameSession.get().player();
        ServerLevel level = player.m_284548_();
        DeepSpaceSavedData saved = DeepSpaceSavedData.get(level);
        boolean destroyed = saved.isPlanetDestroyed(MOON);
        GameRules.IntegerValue speed = level.m_46469_().m_46170_(GameRules.f_46143_);
        int before = speed.m_46288_();
        // A full layer of crops in one section gets about one random tick per crop and game tick.
        speed.m_151489_(4096, level.m_7654_());
        BlockPos corner = new BlockPos(player.m_146902_().m_45604_(), player.m_146904_() + 32, player.m_146902_().m_45605_());
        try {
            saved.restorePlanet(MOON);
            int underTheMoon = grownIn(level, corner);
            saved.markMoonDestroyed();
            int withoutIt = grownIn(level, corner);
            assertTrue(underTheMoon > 200 && withoutIt < underTheMoon * 3 / 4,
                    underTheMoon + " ages grown under the Moon, " + withoutIt + " without it");
        } finally {
            speed.m_151489_(before, level.m_7654_());
            if (destroyed) saved.markMoonDestroyed(); else saved.restorePlanet(MOON);
            for (int x = 0; x < 16; x++) for (int z = 0; z < 16; z++) level.m_7731_(corner.m_7918_(x, 0, z), Blocks.f_50016_.m_49966_(), 3);
        }
    }

    /** Plants a layer of wheat, plays two lines (40 ticks) and adds up the ages the crops grew. */
    private static int grownIn(ServerLevel level, BlockPos corner) {
        for (int x = 0; x < 16; x++) for (int z = 0; z < 16; z++) level.m_7731_(corner.m_7918_(x, 0, z), Blocks.f_50092_.m_49966_(), 3);
        GameSession.play("");
        GameSession.play("");
        int grown = 0;
        for (int x = 0; x < 16; x++) for (int z = 0; z < 16; z++) grown += level.m_8055_(corner.m_7918_(x, 0, z)).m_61143_(CropBlock.f_52244_);
        return grown;
    }
}
