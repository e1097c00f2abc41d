/*
 * Carries a Super Dash request, made of a target entity id and a mode, from client to server,
 * where FlyClashService.request handles it on the server thread.
 */
package com.dramenix.noeabosses;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** A Super Dash toward the target entity in the chosen mode. */
public record FlyClashRequestPacket(int target, SuperDashMode mode) {
    public FlyClashRequestPacket(FriendlyByteBuf buffer) {
        // Reads in the order encode writes; the mode travels as its networkId byte and is turned
        // back by SuperDashMode.fromNetwork.
        this(buffer.m_130242_(), SuperDashMode.fromNetwork(buffer.readUnsignedByte()));
    }

    public void encode(FriendlyByteBuf buffer) {
        buffer.m_130130_(target);
        buffer.writeByte(mode.networkId());
    }

    public void handle(Supplier<NetworkEvent.Context> context) {
        NetworkEvent.Context c = context.get();
        ServerPlayer sender = c.getSender();
        // A packet with no sending player is dropped but still marked handled.
        if (sender != null) c.enqueueWork(() -> FlyClashService.request(sender, target, mode));
        c.setPacketHandled(true);
    }
}
