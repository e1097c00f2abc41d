// Stand-in for the host mod's training points reward: adds its amount, scaled by difficulty, to the player's training points
package com.dragonminez.common.quest.rewards;

import com.dragonminez.common.quest.QuestReward;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;
import net.minecraft.server.level.ServerPlayer;

public class TPSReward extends QuestReward {
    private final int amount;

    public TPSReward(int amount) {
        this.amount = amount;
    }

    public int getAmount() {
        return this.amount;
    }

    @Override
    public void giveReward(ServerPlayer player, double difficulty) {
        StatsProvider.get(StatsCapability.INSTANCE, player).ifPresent(stats -> stats.getResources().addTrainingPoints((float) (this.amount * difficulty)));
    }

    @Override
    public boolean isPlaceholder() {
        return this.amount <= 0;
    }
}
