/*
 * Sends two float wind components to the client, which hands them to PlanetWindClient on its main
 * thread.
 */
package com.dramenix.noeabosses;

import com.dramenix.noeabosses.client.PlanetWindClient;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

/** The horizontal wind pushing the player on a planet surface. */
public record PlanetWindPacket(float x, float z) {
    public PlanetWindPacket(FriendlyByteBuf buffer) {
        // Reads x before z, the same order encode writes them; reversing one side would swap the
        // wind's axes.
        this(buffer.readFloat(), buffer.readFloat());
    }

    public void encode(FriendlyByteBuf buffer) {
        buffer.writeFloat(x);
        buffer.writeFloat(z);
    }

    public void handle(Supplier<NetworkEvent.Context> context) {
        context.get().enqueueWork(() -> PlanetWindClient.accept(x, z));
        context.get().setPacketHandled(true);
    }
}
