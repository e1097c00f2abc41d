/*
 * Carries the removal of one asteroid from server to client; the buffer constructor reads the two
 * ids in the same order that encode writes them, so changing one side requires changing the other.
 */
package com.dramenix.noeabosses;

import com.dramenix.noeabosses.client.DeepSpaceAsteroidClientState;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

/** Removes one asteroid, by entity id or asteroid id, from the client. */
public record AsteroidRemovalS2CPacket(int entityId, long asteroidId) {
    public AsteroidRemovalS2CPacket(FriendlyByteBuf buffer) {
        this(buffer.m_130242_(), buffer.readLong());
    }

    public void encode(FriendlyByteBuf buffer) {
        buffer.m_130130_(entityId);
        buffer.writeLong(asteroidId);
    }

    public void handle(Supplier<NetworkEvent.Context> context) {
        // enqueueWork defers the removal to the main thread instead of running it on the network
        // thread.
        context.get().enqueueWork(() -> DeepSpaceAsteroidClientState.remove(entityId, asteroidId));
        context.get().setPacketHandled(true);
    }
}
