/*
 * Carries a mission action for one planet id from a client to the server, where
 * PlanetMissionService handles it on the server thread.
 */
package com.dramenix.noeabosses;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public record PlanetMissionActionPacket(long id, int action) {
    /**
     * The decode order must match encode: the long id first, then the action.
     */
    public PlanetMissionActionPacket(FriendlyByteBuf buf) { this(buf.readLong(), buf.m_130242_()); }
    public void encode(FriendlyByteBuf buf) { buf.writeLong(id); buf.m_130130_(action); }
    public void handle(Supplier<NetworkEvent.Context> context) {
        ServerPlayer sender = context.get().getSender();
        // A packet with no sending player is dropped.
        context.get().enqueueWork(() -> { if (sender != null) PlanetMissionService.action(sender, id, action); });
        context.get().setPacketHandled(true);
    }
}
