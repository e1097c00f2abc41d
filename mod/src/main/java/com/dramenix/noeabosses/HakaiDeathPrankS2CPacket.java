package com.dramenix.noeabosses;

import com.dramenix.noeabosses.client.HakaiDeathPrankClientState;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

/** Arms the Hakai death prank on the receiving client. */
public record HakaiDeathPrankS2CPacket() {
    public HakaiDeathPrankS2CPacket(FriendlyByteBuf buffer) {
        this();
    }

    public void encode(FriendlyByteBuf buffer) {
    }

    public void handle(Supplier<NetworkEvent.Context> context) {
        context.get().enqueueWork(HakaiDeathPrankClientState::arm);
        context.get().setPacketHandled(true);
    }
}
