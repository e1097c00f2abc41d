// Stand-in for the host mod's quest party helpers: a player's quest data and the party members near them
package com.dragonminez.common.quest;

import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import java.util.List;
import net.minecraft.server.level.ServerPlayer;

public class QuestParty {
    private static final double NEARBY_DISTANCE = 64.0D;

    public static PlayerQuestData questData(ServerPlayer player) {
        return StatsProvider.get(StatsCapability.INSTANCE, player).map(StatsData::getPlayerQuestData).orElse(null);
    }

    public static List<ServerPlayer> nearbyMembers(ServerPlayer player) {
        return PartyManager.getAllPartyMembers(player).stream()
                .filter(member -> member.m_9236_() == player.m_9236_() && member.m_20280_(player) <= NEARBY_DISTANCE * NEARBY_DISTANCE)
                .toList();
    }
}
