// Stand-in for the host mod's action request: the client asks the server to switch an action, here the permanent aura
package com.dragonminez.common.network.C2S;

import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;
import java.util.function.Supplier;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public class ExecuteActionC2S {
    public enum ActionType {
        TOGGLE_AURA
    }

    private final ActionType action;
    private final boolean enabled;

    public ExecuteActionC2S(ActionType action, boolean enabled) {
        this.action = action;
        this.enabled = enabled;
    }

    public ExecuteActionC2S(FriendlyByteBuf buffer) {
        this(buffer.m_130066_(ActionType.class), buffer.readBoolean());
    }

    public void encode(FriendlyByteBuf buffer) {
        buffer.m_130068_(this.action);
        buffer.writeBoolean(this.enabled);
    }

    public void handle(Supplier<NetworkEvent.Context> context) {
        ServerPlayer player = context.get().getSender();
        context.get().enqueueWork(() -> {
            if (player == null) return;
            StatsProvider.get(StatsCapability.INSTANCE, player).ifPresent(stats -> {
                if (this.action == ActionType.TOGGLE_AURA) stats.getStatus().setPermanentAura(this.enabled);
            });
        });
        context.get().setPacketHandled(true);
    }
}
