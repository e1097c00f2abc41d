// Stand-in for the host mod's stats sync message: carries the player's stats to the client, which loads it into that player's stats (and a client that has not checked for its player's character does)
package com.dragonminez.common.network.S2C;

import com.dragonminez.client.events.CharacterCreatorEvents;
import java.util.function.Supplier;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.network.NetworkEvent;

public class StatsSyncS2C extends StatsPartSyncS2C {
    public StatsSyncS2C(Player player) {
        super(player, stats -> stats.save(), (stats, tag) -> stats.load(tag));
    }

    public StatsSyncS2C(FriendlyByteBuf buffer) {
        super(buffer, (stats, tag) -> stats.load(tag));
    }

    @Override
    public void handle(Supplier<NetworkEvent.Context> context) {
        super.handle(context);
        CharacterCreatorEvents.onStatsSynced();
    }
}
