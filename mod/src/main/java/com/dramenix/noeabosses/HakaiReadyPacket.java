package com.dramenix.noeabosses;

import com.dramenix.noeabosses.client.HakaiReadyClient;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

/** Whether a player holds a charged Hakai. */
public record HakaiReadyPacket(UUID player, boolean ready) {
    public HakaiReadyPacket(FriendlyByteBuf buffer) {
        this(buffer.m_130259_(), buffer.readBoolean());
    }

    public void encode(FriendlyByteBuf buffer) {
        buffer.m_130077_(player);
        buffer.writeBoolean(ready);
    }

    public void handle(Supplier<NetworkEvent.Context> context) {
        context.get().enqueueWork(() -> HakaiReadyClient.accept(this));
        context.get().setPacketHandled(true);
    }
}
