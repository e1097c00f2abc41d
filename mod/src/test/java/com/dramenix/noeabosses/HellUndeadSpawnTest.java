package com.dramenix.noeabosses;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.monster.Monster;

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
            player.m_8999_(otherWorld, 3000.5D, -100.0D, 3000.5D, 0.0F, 0.0F);
            for (int line = 0; line < 20 && undead.isEmpty(); line++) {
                GameSession.play("");
                for (Entity entity : otherWorld.m_8583_()) {
                    if (entity instanceof Monster && entity.m_6084_() && HellUndeadSpawns.environment(otherWorld, entity.m_20183_())) undead.add(entity);
                }
            }
        } finally {
            undead.forEach(Entity::m_146870_);
            home.put();
            BodySwapService.stats(player).load(before);
        }
        assertTrue(!undead.isEmpty());
    }
}
