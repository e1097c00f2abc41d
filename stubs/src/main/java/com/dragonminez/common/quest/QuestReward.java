// Stand-in for the host mod's quest reward: given to a player at a difficulty
package com.dragonminez.common.quest;

import net.minecraft.server.level.ServerPlayer;

public abstract class QuestReward {
    public abstract void giveReward(ServerPlayer player, double difficulty);

    public boolean isUnlockedFor(Difficulty difficulty) {
        return true;
    }

    public boolean isPlaceholder() {
        return false;
    }
}
