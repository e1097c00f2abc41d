// Stand-in for the host mod's melee request: the client asks to strike the entity it aims at, which the server does, for a hit's stamina and at the character's melee damage, when it is within reach
package com.dragonminez.common.network.C2S;

import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import java.util.function.Supplier;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.network.NetworkEvent;

public class CombatAttackRequestC2S {
    private final int targetId;

    public CombatAttackRequestC2S(int targetId) {
        this.targetId = targetId;
    }

    public CombatAttackRequestC2S(FriendlyByteBuf buffer) {
        this(buffer.readInt());
    }

    public void encode(FriendlyByteBuf buffer) {
        buffer.writeInt(this.targetId);
    }

    public void handle(Supplier<NetworkEvent.Context> context) {
        ServerPlayer player = context.get().getSender();
        context.get().enqueueWork(() -> {
            if (player != null) processAttackRequest(player, this);
        });
        context.get().setPacketHandled(true);
    }

    private static void processAttackRequest(ServerPlayer player, CombatAttackRequestC2S request) {
        Entity target = player.m_9236_().m_6815_(request.targetId);
        if (target == null || target == player || !player.m_6084_() || player.m_20280_(target) > 36.0D) return;
        StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        if (stats == null) return;
        stats.getResources().removeStamina((float) stats.getStaminaPerHit());
        // The character's strike: the game's attack event first, then its melee damage, which the damage events carry on.
        if (MinecraftForge.EVENT_BUS.post(new AttackEntityEvent(player, target)) || !target.m_6097_()) return;
        if (target.m_6469_(player.m_269291_().m_269075_(player), (float) stats.getMeleeDamage())) player.m_21335_(target);
    }
}
