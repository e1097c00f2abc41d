package com.dramenix.noeabosses;

import com.dramenix.noeabosses.client.StellarHeatOverlay;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

/** Heat of a nearby star on the player: its intensity, how deep the player is inside it, and its palette. */
public record StellarHeatS2CPacket(float intensity, float immersion, int palette) {
    public StellarHeatS2CPacket(FriendlyByteBuf buffer) {
        this(buffer.readFloat(), buffer.readFloat(), buffer.m_130242_());
    }

    public void encode(FriendlyByteBuf buffer) {
        buffer.writeFloat(intensity);
        buffer.writeFloat(immersion);
        buffer.m_130130_(palette);
    }

    public void handle(Supplier<NetworkEvent.Context> context) {
        context.get().enqueueWork(() -> StellarHeatOverlay.accept(intensity, immersion, palette));
        context.get().setPacketHandled(true);
    }
}
