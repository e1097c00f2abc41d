/*
 * Carries a planet id and a name to the client, where it updates GalaxyClientState.
 */
package com.dramenix.noeabosses;

import com.dramenix.noeabosses.client.GalaxyClientState;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

/** A planet's new name. */
public record PlanetNamePacket(long planetId, String name) {
    public PlanetNamePacket(FriendlyByteBuf buffer) {
        // The 48 limit passed here must match the one in encode, or a name that writes cleanly
        // could fail to read.
        this(buffer.readLong(), buffer.m_130136_(48));
    }

    public void encode(FriendlyByteBuf buffer) {
        buffer.writeLong(planetId);
        buffer.m_130072_(name, 48);
    }

    public void handle(Supplier<NetworkEvent.Context> context) {
        // The rename runs on the client main thread, not the network thread.
        context.get().enqueueWork(() -> GalaxyClientState.rename(planetId, name));
        context.get().setPacketHandled(true);
    }
}
