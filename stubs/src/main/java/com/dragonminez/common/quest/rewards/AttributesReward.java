// Stand-in for the host mod's attribute points reward: adds its amount, scaled by difficulty, to the pending attribute points
package com.dragonminez.common.quest.rewards;

import com.dragonminez.common.quest.QuestReward;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;
import net.minecraft.server.level.ServerPlayer;

public class AttributesReward extends QuestReward {
    private final int amount;

    public AttributesReward(int amount) {
        this.amount = amount;
    }

    public int getAmount() {
        return this.amount;
    }

    public int scaledAmount(double difficulty) {
        return (int) Math.round(this.amount * difficulty);
    }

    @Override
    public void giveReward(ServerPlayer player, double difficulty) {
        StatsProvider.get(StatsCapability.INSTANCE, player).ifPresent(stats -> stats.getResources().addPendingAttributePoints(scaledAmount(difficulty)));
    }
}
