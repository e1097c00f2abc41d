/*
 * Carries a player's flight trail starting or stopping, with its direction, from client to server;
 * the handler rebroadcasts it through DeepSpaceNetwork.broadcastTrail on the server thread.
 */
package com.dramenix.noeabosses;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkEvent;

/** The local player's flight trail starting or stopping, with its facing; the server passes it to the watchers. */
public record FlightTrailStateC2SPacket(boolean active, double dx, double dy, double dz) {
    public FlightTrailStateC2SPacket(FriendlyByteBuf buffer) {
        // The read order must match encode; the direction components travel as floats, so they
        // lose double precision.
        this(buffer.readBoolean(), buffer.readFloat(), buffer.readFloat(), buffer.readFloat());
    }

    public void encode(FriendlyByteBuf buffer) {
        buffer.writeBoolean(active);
        buffer.writeFloat((float) dx);
        buffer.writeFloat((float) dy);
        buffer.writeFloat((float) dz);
    }

    public void handle(Supplier<NetworkEvent.Context> context) {
        NetworkEvent.Context c = context.get();
        ServerPlayer sender = c.getSender();
        // A packet without a sending player is ignored but still marked handled.
        if (sender != null) c.enqueueWork(() -> DeepSpaceNetwork.broadcastTrail(sender, active, new Vec3(dx, dy, dz)));
        c.setPacketHandled(true);
    }
}
