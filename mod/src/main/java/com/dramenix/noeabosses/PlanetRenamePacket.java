/*
 * A client-to-server request that hands a planet id and a new name, together with the sending
 * player, to PlanetNaming.rename.
 */
package com.dramenix.noeabosses;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** The owner's request to rename a planet. */
public record PlanetRenamePacket(long planet, String name) {
    public PlanetRenamePacket(FriendlyByteBuf buffer) {
        // The field order and the 48 limit mirror encode exactly.
        this(buffer.readLong(), buffer.m_130136_(48));
    }

    public void encode(FriendlyByteBuf buffer) {
        buffer.writeLong(planet);
        buffer.m_130072_(name, 48);
    }

    public void handle(Supplier<NetworkEvent.Context> context) {
        NetworkEvent.Context c = context.get();
        // The sender is captured on the network thread. When there is no sending player it is
        // null, the request is dropped, and the packet still counts as handled.
        ServerPlayer sender = c.getSender();
        if (sender != null) c.enqueueWork(() -> PlanetNaming.rename(sender, planet, name));
        c.setPacketHandled(true);
    }
}
