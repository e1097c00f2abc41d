// Stand-in for the host mod's technique slot request: the client selects a technique slot (its slot key) or equips an unlocked technique into one (the techniques menu)
package com.dragonminez.common.network.C2S;

import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.StatsSyncS2C;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;
import java.util.function.Supplier;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public class TechniqueSlotC2S {
    private final int slot;
    /** The technique to equip; empty to select the slot. */
    private final String techniqueId;

    public TechniqueSlotC2S(int slot, String techniqueId) {
        this.slot = slot;
        this.techniqueId = techniqueId;
    }

    public TechniqueSlotC2S(FriendlyByteBuf buffer) {
        this(buffer.readInt(), buffer.m_130277_());
    }

    public void encode(FriendlyByteBuf buffer) {
        buffer.writeInt(this.slot);
        buffer.m_130070_(this.techniqueId);
    }

    public static void handle(TechniqueSlotC2S packet, Supplier<NetworkEvent.Context> context) {
        context.get().enqueueWork(() -> {
            ServerPlayer player = context.get().getSender();
            if (player == null) return;
            StatsProvider.get(StatsCapability.INSTANCE, player).ifPresent(stats -> {
                if (packet.techniqueId.isEmpty()) stats.getTechniques().selectSlot(packet.slot);
                else stats.getTechniques().equipOrSwapTechnique(packet.slot, packet.techniqueId);
                NetworkHandler.sendToPlayer(new StatsSyncS2C(player), player);
            });
        });
        context.get().setPacketHandled(true);
    }
}
