// Stand-in for the host mod's raid rewards: each winner gets the definition's training points
package com.dragonminez.server.world.raid;

import com.dragonminez.common.config.RaidDefinition;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public class RaidReward {
    public static List<Component> grant(ServerLevel level, List<ServerPlayer> winners, RaidDefinition.Rewards rewards) {
        List<Component> messages = new ArrayList<>();
        if (rewards == null || rewards.getTrainingPoints() <= 0) return messages;
        for (ServerPlayer winner : winners) {
            StatsProvider.get(StatsCapability.INSTANCE, winner).ifPresent(stats -> stats.getResources().addTrainingPoints(rewards.getTrainingPoints()));
        }
        messages.add(Component.m_237113_("+" + rewards.getTrainingPoints() + " TP"));
        return messages;
    }
}
