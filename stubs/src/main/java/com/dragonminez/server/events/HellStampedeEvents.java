// Stand-in for the host mod's Hell stampede: while Janemba's fight runs, a pack of stampeding mini Janembas now and then charges each of its fighters, each set on the ground found in a column near the fighter
package com.dragonminez.server.events;

import com.dragonminez.common.init.MainEntities;
import com.dragonminez.common.init.entities.sagas.MiniJanembaStampedeEntity;
import com.dragonminez.server.world.worldboss.WorldBossManager;
import com.dragonminez.server.world.worldboss.WorldBossSession;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public class HellStampedeEvents {
    private static final int INTERVAL_TICKS = 30 * 20;
    private static final int PACK = 3;
    private static final int SPREAD = 8;
    private static final int SEARCH_HEIGHT = 8;

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player) || player.f_19797_ % INTERVAL_TICKS != 0) return;
        WorldBossSession fight = WorldBossManager.activeFor(player);
        if (fight == null || !"janemba".equals(fight.bossKey()) || !player.m_6084_()) return;
        ServerLevel level = player.m_284548_();
        for (int runner = 0; runner < PACK; runner++) {
            BlockPos column = player.m_20183_().m_7918_(player.m_217043_().m_188503_(SPREAD * 2 + 1) - SPREAD, 0, player.m_217043_().m_188503_(SPREAD * 2 + 1) - SPREAD);
            BlockPos ground = findGround(level, column);
            if (ground == null) continue;
            MiniJanembaStampedeEntity mini = MainEntities.MINI_JANEMBA_STAMPEDE.get().m_20615_(level);
            if (mini == null) continue;
            mini.m_7678_(ground.m_123341_() + 0.5D, ground.m_123342_(), ground.m_123343_() + 0.5D, player.m_217043_().m_188501_() * 360.0F, 0.0F);
            mini.m_6710_(player);
            level.m_7967_(mini);
        }
    }

    /** The first standing place from a few blocks above the column down: solid below, room for a body above; null when there is none. */
    private static BlockPos findGround(ServerLevel level, BlockPos column) {
        for (int y = column.m_123342_() + SEARCH_HEIGHT; y >= Math.max(level.m_141937_() + 1, column.m_123342_() - 3 * SEARCH_HEIGHT); y--) {
            BlockPos feet = new BlockPos(column.m_123341_(), y, column.m_123343_());
            if (!level.m_8055_(feet.m_7495_()).m_60795_() && level.m_8055_(feet).m_60795_() && level.m_8055_(feet.m_7494_()).m_60795_()) return feet;
        }
        return null;
    }
}
