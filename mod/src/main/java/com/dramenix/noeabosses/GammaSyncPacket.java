package com.dramenix.noeabosses;

import com.dramenix.noeabosses.client.GammaClientPacketHandler;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

/** A player's Gamma appearance, and whether their own client opens the customizer. */
public record GammaSyncPacket(UUID playerId, GammaData data, boolean openScreen) {
    public GammaSyncPacket(FriendlyByteBuf buffer) {
        this(buffer.m_130259_(), GammaData.decode(buffer), buffer.readBoolean());
    }

    public void encode(FriendlyByteBuf buffer) {
        buffer.m_130077_(playerId);
        data.encode(buffer);
        buffer.writeBoolean(openScreen);
    }

    public void handle(Supplier<NetworkEvent.Context> context) {
        context.get().enqueueWork(() -> GammaClientPacketHandler.accept(playerId, data, openScreen));
        context.get().setPacketHandled(true);
    }
}
