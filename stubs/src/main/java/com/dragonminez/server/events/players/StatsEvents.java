// Stand-in for the host mod's stats events: a player's maximum health follows their stats
package com.dragonminez.server.events.players;

import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;

public class StatsEvents {
    public static void applyHealthBonus(ServerPlayer player) {
        AttributeInstance health = player.m_21051_(Attributes.f_22276_);
        if (health == null) return;
        StatsProvider.get(StatsCapability.INSTANCE, player).ifPresent(stats -> health.m_22100_(stats.getMaxHealth()));
    }
}
