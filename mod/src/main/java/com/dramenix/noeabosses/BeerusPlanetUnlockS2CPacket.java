/*
 * Sends a single unlocked flag to the client, where the client-side planet state applies it.
 */
package com.dramenix.noeabosses;

import com.dramenix.noeabosses.client.BeerusPlanetClientState;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

/** Whether Beerus's planet is unlocked for the player. */
public record BeerusPlanetUnlockS2CPacket(boolean unlocked) {
    public BeerusPlanetUnlockS2CPacket(FriendlyByteBuf buffer) {
        this(buffer.readBoolean());
    }

    public void encode(FriendlyByteBuf buffer) {
        buffer.writeBoolean(unlocked);
    }

    public void handle(Supplier<NetworkEvent.Context> context) {
        // enqueueWork moves the update off the network thread and onto the client's main thread
        // before any state is touched.
        context.get().enqueueWork(() -> BeerusPlanetClientState.apply(unlocked));
        context.get().setPacketHandled(true);
    }
}
