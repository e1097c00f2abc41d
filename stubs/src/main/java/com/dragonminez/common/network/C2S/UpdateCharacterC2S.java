// Stand-in for the host mod's appearance request: the looks the client chose, taken while the character is created or once more after a re-customise wish
package com.dragonminez.common.network.C2S;

import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.StatsSyncS2C;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;
import java.util.function.Supplier;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public class UpdateCharacterC2S {
    private final CompoundTag appearance;

    public UpdateCharacterC2S(CompoundTag appearance) {
        this.appearance = appearance;
    }

    public UpdateCharacterC2S(FriendlyByteBuf buffer) {
        this(buffer.m_130260_());
    }

    public void encode(FriendlyByteBuf buffer) {
        buffer.m_130079_(this.appearance);
    }

    public static void handle(UpdateCharacterC2S packet, Supplier<NetworkEvent.Context> context) {
        context.get().enqueueWork(() -> {
            ServerPlayer player = context.get().getSender();
            if (player == null) return;
            StatsProvider.get(StatsCapability.INSTANCE, player).ifPresent(data -> {
                if (packet.appearance == null || !player.m_6084_()) return;
                if (data.getStatus().isHasCreatedCharacter() && !data.getStatus().isCanRecustomize()) return;
                data.getCharacter().loadAppearance(packet.appearance);
                data.getStatus().setCanRecustomize(false);
                NetworkHandler.sendToPlayer(new StatsSyncS2C(player), player);
            });
        });
        context.get().setPacketHandled(true);
    }
}
