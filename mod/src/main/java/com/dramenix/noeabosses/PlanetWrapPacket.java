/*
 * Sends a horizontal block offset and a velocity from server to client, written as two ints and
 * three doubles in the same order the buffer constructor reads them.
 */
package com.dramenix.noeabosses;

import com.dramenix.noeabosses.client.PlanetWrapClient;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkEvent;

public record PlanetWrapPacket(int dx, int dz, Vec3 velocity) {
    public PlanetWrapPacket(FriendlyByteBuf buf) {
        this(buf.readInt(), buf.readInt(), new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble()));
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeInt(dx).writeInt(dz).writeDouble(velocity.f_82479_).writeDouble(velocity.f_82480_)
                .writeDouble(velocity.f_82481_);
    }

    public void handle(Supplier<NetworkEvent.Context> context) {
        // Queues the PlanetWrapClient.prepare call onto the main thread and marks the packet
        // handled right away.
        context.get().enqueueWork(() -> PlanetWrapClient.prepare(this));
        context.get().setPacketHandled(true);
    }
}
