package com.dramenix.noeabosses;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.junit.jupiter.api.Test;

/** Hell has no sunlight: an undead under the open sky there, below an opening in the clouds, does not burn at noon. */
class HellUndeadSunTest {
    @Test
    void undeadInHellDoNotBurnAtNoon() {
        ServerLevel otherWorld = GameSession.get().server().m_129880_(HellService.OTHER_WORLD);
        // An opening in the Other World's cloud floor above lets the sky in.
        BlockPos opening = new BlockPos(-3001, 2, -3001);
        BlockState cloud = otherWorld.m_8055_(opening);
        otherWorld.m_7731_(opening, Blocks.f_50016_.m_49966_(), 3);
        Zombie zombie = EntityType.f_20501_.m_20615_(otherWorld);
        zombie.m_6034_(-3000.5D, -100.0D, -3000.5D);
        zombie.m_20242_(true);
        otherWorld.m_7967_(zombie);
        try {
            GameSession.play("/time set noon");
            assertTrue(otherWorld.m_45527_(BlockPos.m_274561_(-3000.5D, -98.0D, -3000.5D)) && !otherWorld.m_46462_());
            assertEquals(0, zombie.m_20240_(new CompoundTag()).m_128451_("Fire"));
        } finally {
            zombie.m_146870_();
            otherWorld.m_7731_(opening, cloud, 3);
        }
    }
}
