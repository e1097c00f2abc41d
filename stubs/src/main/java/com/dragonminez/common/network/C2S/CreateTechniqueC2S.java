// Stand-in for the host mod's technique creation request: the client names a new ki attack of a kind, which the server unlocks under the author's id
package com.dragonminez.common.network.C2S;

import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.StatsSyncS2C;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.common.stats.techniques.KiAttackData;
import com.dragonminez.common.stats.techniques.TechniqueData;
import java.util.function.Supplier;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public class CreateTechniqueC2S {
    private final String name;
    private final KiAttackData.KiType kiType;

    public CreateTechniqueC2S(String name, KiAttackData.KiType kiType) {
        this.name = name;
        this.kiType = kiType;
    }

    public CreateTechniqueC2S(FriendlyByteBuf buffer) {
        this(buffer.m_130277_(), buffer.m_130066_(KiAttackData.KiType.class));
    }

    public void encode(FriendlyByteBuf buffer) {
        buffer.m_130070_(this.name);
        buffer.m_130068_(this.kiType);
    }

    public void handle(Supplier<NetworkEvent.Context> context) {
        context.get().enqueueWork(() -> {
            ServerPlayer player = context.get().getSender();
            if (player == null) return;
            StatsProvider.get(StatsCapability.INSTANCE, player).ifPresent(stats -> {
                String author = player.m_7755_().getString();
                String variant = this.name == null || this.name.trim().isEmpty() ? "New Skill" : this.name.trim();
                if (variant.length() > 64) variant = variant.substring(0, 64);
                KiAttackData technique = new KiAttackData();
                technique.setId(TechniqueData.generateId(author, variant));
                technique.setName(variant);
                technique.setAuthor(author);
                technique.setKiType(this.kiType);
                technique.calculateDerivedValues();
                stats.getTechniques().unlockTechnique(technique);
                NetworkHandler.sendToPlayer(new StatsSyncS2C(player), player);
            });
        });
        context.get().setPacketHandled(true);
    }
}
