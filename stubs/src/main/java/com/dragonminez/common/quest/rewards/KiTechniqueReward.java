// Stand-in for the host mod's technique reward: unlocks a copy of its ki technique template for a player who lacks it
package com.dragonminez.common.quest.rewards;

import com.dragonminez.common.quest.QuestReward;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.common.stats.techniques.KiAttackData;
import com.dragonminez.common.stats.techniques.TechniqueData;
import net.minecraft.server.level.ServerPlayer;

public class KiTechniqueReward extends QuestReward {
    private final KiAttackData template;

    public KiTechniqueReward(KiAttackData template) {
        this.template = template;
    }

    public KiAttackData getTemplate() {
        return this.template;
    }

    /** A player who does not know the technique yet may receive it. */
    public boolean canGrant(ServerPlayer player) {
        return StatsProvider.get(StatsCapability.INSTANCE, player)
                .map(stats -> !stats.getTechniques().getUnlockedTechniques().containsKey(this.template.getId())).orElse(false);
    }

    @Override
    public void giveReward(ServerPlayer player, double difficulty) {
        if (!canGrant(player)) return;
        StatsProvider.get(StatsCapability.INSTANCE, player).ifPresent(stats -> stats.getTechniques().unlockTechnique(TechniqueData.fromTag(this.template.save())));
    }
}
