package com.dramenix.noeabosses;

import com.dramenix.noeabosses.client.ClientGrabState;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

/** A grab between a holder and a victim starting or ending. */
public record GrabStateS2CPacket(int holderEntityId, int victimEntityId, boolean active) {
    public GrabStateS2CPacket(FriendlyByteBuf buffer) {
        this(buffer.m_130242_(), buffer.m_130242_(), buffer.readBoolean());
    }

    public void encode(FriendlyByteBuf buffer) {
        buffer.m_130130_(holderEntityId);
        buffer.m_130130_(victimEntityId);
        buffer.writeBoolean(active);
    }

    public void handle(Supplier<NetworkEvent.Context> context) {
        context.get().enqueueWork(() -> ClientGrabState.accept(this));
        context.get().setPacketHandled(true);
    }
}
