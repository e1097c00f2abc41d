// Stand-in for the host mod's instant transmission: a player who learned it moves at once to a living target, then waits out a cooldown
package com.dragonminez.common.util;

import com.dragonminez.common.stats.StatsData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

public class ITTeleportHelper {
    public static final String COOLDOWN = "InstantTransmission";
    public static final int COOLDOWN_TICKS = 100;

    /** True when the player went to the target. */
    public static boolean teleportTo(ServerPlayer player, StatsData stats, Entity target) {
        if (target == null || target == player || !target.m_6084_() || !(target.m_9236_() instanceof ServerLevel level)
                || stats.getSkills().getSkillLevel("instant_transmission") < 1 || stats.getCooldowns().hasCooldown(COOLDOWN)) return false;
        applyTeleportCooldown(player, stats);
        player.m_8999_(level, target.m_20185_(), target.m_20186_(), target.m_20189_(), player.m_146908_(), player.m_146909_());
        return true;
    }

    public static void applyTeleportCooldown(ServerPlayer player, StatsData stats) {
        stats.getCooldowns().setCooldown(COOLDOWN, COOLDOWN_TICKS);
    }
}
