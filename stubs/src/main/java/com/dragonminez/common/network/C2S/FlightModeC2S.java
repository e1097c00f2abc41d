// Stand-in for the host mod's flight mode request: the client picks a flight mode, each mode above 0 needing a fly skill level as high
package com.dragonminez.common.network.C2S;

import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.StatsSyncS2C;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.common.stats.skills.Skill;
import java.util.function.Supplier;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public class FlightModeC2S {
    private final int mode;

    public FlightModeC2S(int mode) {
        this.mode = mode;
    }

    public FlightModeC2S(FriendlyByteBuf buffer) {
        this(buffer.readInt());
    }

    public void encode(FriendlyByteBuf buffer) {
        buffer.writeInt(this.mode);
    }

    public static void handle(FlightModeC2S packet, Supplier<NetworkEvent.Context> context) {
        context.get().enqueueWork(() -> {
            ServerPlayer player = context.get().getSender();
            if (player == null) return;
            StatsProvider.get(StatsCapability.INSTANCE, player).ifPresent(stats -> {
                int mode = Math.max(0, packet.mode);
                Skill fly = stats.getSkills().getSkill("fly");
                if (mode > 0 && (fly == null || fly.getLevel() < mode)) return;
                stats.getStatus().setFlightMode(mode);
                NetworkHandler.sendToPlayer(new StatsSyncS2C(player), player);
            });
        });
        context.get().setPacketHandled(true);
    }
}
