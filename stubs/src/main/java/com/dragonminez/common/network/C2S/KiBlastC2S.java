// Stand-in for the host mod's ki attack request: the client tells the server when the ki attack key goes down, which charges the technique of the selected slot, and when it is let go, which fires it
package com.dragonminez.common.network.C2S;

import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.common.stats.techniques.TechniqueDispatcher;
import java.util.function.Supplier;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public class KiBlastC2S {
    private final boolean pressed;

    public KiBlastC2S(boolean pressed) {
        this.pressed = pressed;
    }

    public KiBlastC2S(FriendlyByteBuf buffer) {
        this(buffer.readBoolean());
    }

    public void encode(FriendlyByteBuf buffer) {
        buffer.writeBoolean(this.pressed);
    }

    public static void handle(KiBlastC2S packet, Supplier<NetworkEvent.Context> context) {
        context.get().enqueueWork(() -> {
            ServerPlayer player = context.get().getSender();
            if (player == null) return;
            StatsProvider.get(StatsCapability.INSTANCE, player).ifPresent(stats -> {
                if (packet.pressed) TechniqueDispatcher.startCharge(player, stats);
                else TechniqueDispatcher.release(player, stats);
            });
        });
        context.get().setPacketHandled(true);
    }
}
