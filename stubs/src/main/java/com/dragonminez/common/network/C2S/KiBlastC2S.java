// Stand-in for the host mod's ki blast request: the ki blast key asks the server to fire a ki blast, which flies from the player as the player's ki projectile and is announced as a ki attack
package com.dragonminez.common.network.C2S;

import com.dragonminez.common.events.DMZEvent;
import com.dragonminez.common.init.entities.ki.KiExplosionEntity;
import com.dragonminez.common.stats.techniques.KiAttackData;
import java.util.function.Supplier;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.network.NetworkEvent;

public class KiBlastC2S {
    public static final String TECHNIQUE = "ki_blast";

    public KiBlastC2S() {
    }

    public KiBlastC2S(FriendlyByteBuf buffer) {
    }

    public void encode(FriendlyByteBuf buffer) {
    }

    public static void handle(KiBlastC2S packet, Supplier<NetworkEvent.Context> context) {
        context.get().enqueueWork(() -> {
            ServerPlayer player = context.get().getSender();
            if (player == null || !player.m_6084_() || player.m_5833_()) return;
            KiAttackData blast = new KiAttackData();
            blast.setId(TECHNIQUE);
            KiExplosionEntity projectile = new KiExplosionEntity(player.m_284548_(), player);
            projectile.setTechniqueId(TECHNIQUE);
            projectile.m_6034_(player.m_20185_(), player.m_20188_() - 0.1D, player.m_20189_());
            projectile.m_37251_(player, player.m_146909_(), player.m_146908_(), 0.0F, 2.0F, 0.0F);
            player.m_284548_().m_7967_(projectile);
            MinecraftForge.EVENT_BUS.post(new DMZEvent.KiAttackFireEvent(player, blast, 1.0F));
        });
        context.get().setPacketHandled(true);
    }
}
