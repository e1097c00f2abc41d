package com.dramenix.noeabosses;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** Asks the server to open the Gamma customizer for the sender. */
public record GammaOpenPacket() {
    public GammaOpenPacket(FriendlyByteBuf buffer) {
        this();
    }

    public void encode(FriendlyByteBuf buffer) {
    }

    public void handle(Supplier<NetworkEvent.Context> context) {
        NetworkEvent.Context c = context.get();
        ServerPlayer sender = c.getSender();
        if (sender != null) c.enqueueWork(() -> GammaCustomization.open(sender));
        c.setPacketHandled(true);
    }
}
