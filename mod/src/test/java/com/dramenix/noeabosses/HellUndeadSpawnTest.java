package com.dramenix.noeabosses;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.common.init.MainBlocks;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.junit.jupiter.api.Test;

/** Hell's undead spawn by themselves around a player in Hell, from the natural spawn cycle. */
class HellUndeadSpawnTest {
    @Test
    void undeadSpawnAroundAPlayerInHell() {
        ServerPlayer player = GameSession.get().player();
        GameSession.Spot home = GameSession.Spot.ofPlayer();
        ServerLevel otherWorld = GameSession.get().server().m_129880_(HellService.OTHER_WORLD);
        List<Entity> undead = new ArrayList<>();
        // Hell lends flight to a player without it: the skills it adds are put back with the rest.
        CompoundTag before = BodySwapService.stats(player).save();
        try {
            // Hell's terrain is laid under a player on the clouds (an empty Hell lifts a player back to the arrival deck); then the player stands on its floor.
            clouds(otherWorld, MainBlocks.OTHERWORLD_CLOUD.get().m_49966_());
            player.m_8999_(otherWorld, 3000.5D, 5.0D, 3000.5D, 0.0F, 0.0F);
            GameSession.play("...");
            int y = -80;
            while (y > -500 && otherWorld.m_8055_(new BlockPos(3000, y - 1, 3000)).m_60795_()) y--;
            player.m_8999_(otherWorld, 3000.5D, y, 3000.5D, 0.0F, 0.0F);
            for (int line = 0; line < 20 && undead.isEmpty(); line++) {
                GameSession.play("");
                for (Entity entity : otherWorld.m_8583_()) {
                    if (entity instanceof Monster && entity.m_6084_() && HellUndeadSpawns.environment(otherWorld, entity.m_20183_())) undead.add(entity);
                }
            }
        } finally {
            undead.forEach(Entity::m_146870_);
            clouds(otherWorld, Blocks.f_50016_.m_49966_());
            home.put();
            BodySwapService.stats(player).load(before);
        }
        assertTrue(!undead.isEmpty());
    }

    private static void clouds(ServerLevel level, BlockState state) {
        for (int x = 2998; x < 3003; x++) for (int z = 2998; z < 3003; z++) level.m_7731_(new BlockPos(x, 4, z), state, 3);
    }
}
