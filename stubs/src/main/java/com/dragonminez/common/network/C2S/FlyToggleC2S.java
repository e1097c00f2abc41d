// Stand-in for the host mod's flight toggle request: the client asks to start or stop flying, which needs the fly skill
package com.dragonminez.common.network.C2S;

import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.ProgressionSyncS2C;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.common.stats.skills.Skill;
import java.util.function.Supplier;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public class FlyToggleC2S {
    private final boolean flying;

    public FlyToggleC2S(boolean flying) {
        this.flying = flying;
    }

    public FlyToggleC2S(FriendlyByteBuf buffer) {
        this(buffer.readBoolean());
    }

    public void encode(FriendlyByteBuf buffer) {
        buffer.writeBoolean(this.flying);
    }

    public static void handle(FlyToggleC2S packet, Supplier<NetworkEvent.Context> context) {
        context.get().enqueueWork(() -> {
            ServerPlayer player = context.get().getSender();
            if (player == null) return;
            StatsProvider.get(StatsCapability.INSTANCE, player).ifPresent(stats -> {
                boolean flying = packet.flying;
                Skill fly = stats.getSkills().getSkill("fly");
                if (flying && (fly == null || fly.getLevel() < 1)) return;
                if (fly != null) fly.setActive(flying);
                if (!player.m_7500_() && !player.m_5833_()) {
                    player.m_150110_().f_35936_ = flying;
                    player.m_150110_().f_35935_ = flying;
                    player.m_6885_();
                }
                NetworkHandler.sendToTrackingEntityAndSelf(new ProgressionSyncS2C(player), player);
            });
        });
        context.get().setPacketHandled(true);
    }
}
