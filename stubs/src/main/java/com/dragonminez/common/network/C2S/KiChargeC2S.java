// Stand-in for the host mod's ki charge request: the client tells the server when the ki charge key goes down or up
package com.dragonminez.common.network.C2S;

import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;
import java.util.function.Supplier;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public class KiChargeC2S {
    private final boolean charging;

    public KiChargeC2S(boolean charging) {
        this.charging = charging;
    }

    public KiChargeC2S(FriendlyByteBuf buffer) {
        this(buffer.readBoolean());
    }

    public void encode(FriendlyByteBuf buffer) {
        buffer.writeBoolean(this.charging);
    }

    public static void handle(KiChargeC2S packet, Supplier<NetworkEvent.Context> context) {
        context.get().enqueueWork(() -> {
            ServerPlayer player = context.get().getSender();
            if (player != null) StatsProvider.get(StatsCapability.INSTANCE, player).ifPresent(stats -> stats.getStatus().setChargingKi(packet.charging));
        });
        context.get().setPacketHandled(true);
    }
}
