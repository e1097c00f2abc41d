// Stand-in for the host mod's technique import request: the client hands in a shared ki attack, which the server unlocks for its TP cost
package com.dragonminez.common.network.C2S;

import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.StatsSyncS2C;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.common.stats.techniques.KiAttackData;
import java.util.function.Supplier;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public class ImportTechniqueC2S {
    private final CompoundTag technique;

    public ImportTechniqueC2S(CompoundTag technique) {
        this.technique = technique;
    }

    public ImportTechniqueC2S(FriendlyByteBuf buffer) {
        this(buffer.m_130260_());
    }

    public void encode(FriendlyByteBuf buffer) {
        buffer.m_130079_(this.technique);
    }

    public static void handle(ImportTechniqueC2S packet, Supplier<NetworkEvent.Context> context) {
        context.get().enqueueWork(() -> {
            ServerPlayer player = context.get().getSender();
            if (player == null || packet.technique == null || !"KI".equals(packet.technique.m_128461_("TechClassType"))) return;
            KiAttackData imported = new KiAttackData();
            imported.load(packet.technique);
            int cost = Math.max(0, Math.round(imported.getTpCost()));
            StatsProvider.get(StatsCapability.INSTANCE, player).ifPresent(stats -> {
                if (!player.m_6084_() || stats.getResources().getTrainingPoints() < cost) return;
                stats.getTechniques().unlockTechnique(imported);
                stats.getResources().removeTrainingPoints(cost);
                NetworkHandler.sendToPlayer(new StatsSyncS2C(player), player);
            });
        });
        context.get().setPacketHandled(true);
    }
}
