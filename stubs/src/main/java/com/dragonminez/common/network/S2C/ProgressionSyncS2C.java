// Stand-in for the host mod's skills sync message: carries the player's skills to the client, which loads it into that player's stats
package com.dragonminez.common.network.S2C;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.player.Player;

public class ProgressionSyncS2C extends StatsPartSyncS2C {
    public ProgressionSyncS2C(Player player) {
        super(player, stats -> stats.getSkills().save(), (stats, tag) -> stats.getSkills().load(tag));
    }

    public ProgressionSyncS2C(FriendlyByteBuf buffer) {
        super(buffer, (stats, tag) -> stats.getSkills().load(tag));
    }
}
