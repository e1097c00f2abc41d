// Stand-in for the host mod's character sync message: carries the player's character to the client, which loads it into that player's stats
package com.dragonminez.common.network.S2C;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.player.Player;

public class AppearanceSyncS2C extends StatsPartSyncS2C {
    public AppearanceSyncS2C(Player player) {
        super(player, stats -> stats.getCharacter().save(), (stats, tag) -> stats.getCharacter().load(tag));
    }

    public AppearanceSyncS2C(FriendlyByteBuf buffer) {
        super(buffer, (stats, tag) -> stats.getCharacter().load(tag));
    }
}
