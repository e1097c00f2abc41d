// Stand-in for the host mod's resources sync message: carries the player's resources to the client, which loads it into that player's stats
package com.dragonminez.common.network.S2C;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.player.Player;

public class ResourceSyncS2C extends StatsPartSyncS2C {
    public ResourceSyncS2C(Player player) {
        super(player, stats -> stats.getResources().save(), (stats, tag) -> stats.getResources().load(tag));
    }

    public ResourceSyncS2C(FriendlyByteBuf buffer) {
        super(buffer, (stats, tag) -> stats.getResources().load(tag));
    }
}
