// Stand-in for the host mod's stats sync messages: carries one part of a player's stats to the client, which loads it into that player's stats
package com.dragonminez.common.network.S2C;

import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;
import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.network.NetworkEvent;

public abstract class StatsPartSyncS2C {
    private final int entityId;
    private final CompoundTag data;
    private final BiConsumer<StatsData, CompoundTag> load;

    protected StatsPartSyncS2C(Player player, Function<StatsData, CompoundTag> save, BiConsumer<StatsData, CompoundTag> load) {
        this.entityId = player.m_19879_();
        this.data = StatsProvider.get(StatsCapability.INSTANCE, player).map(save::apply).orElse(new CompoundTag());
        this.load = load;
    }

    protected StatsPartSyncS2C(FriendlyByteBuf buffer, BiConsumer<StatsData, CompoundTag> load) {
        this.entityId = buffer.readInt();
        this.data = buffer.m_130260_();
        this.load = load;
    }

    public void encode(FriendlyByteBuf buffer) {
        buffer.writeInt(this.entityId);
        buffer.m_130079_(this.data);
    }

    public void handle(Supplier<NetworkEvent.Context> context) {
        context.get().enqueueWork(() -> {
            Minecraft minecraft = Minecraft.m_91087_();
            Entity entity = minecraft.f_91073_ == null ? null : minecraft.f_91073_.m_6815_(this.entityId);
            if (entity != null) StatsProvider.get(StatsCapability.INSTANCE, entity).ifPresent(stats -> this.load.accept(stats, this.data));
        });
        context.get().setPacketHandled(true);
    }
}
