/*
 * Carries one sequence number from a client to the server for the running exchange. The buffer
 * constructor reads the number from the same position that encode writes it. handle queues
 * CloseRangeCombatService.acceptPulse on the main thread for the sending player.
 */
package com.dramenix.noeabosses;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** One input pulse of the running Flow State exchange. */
public record CloseRangeCombatPulseC2SPacket(int sequence) {
    public CloseRangeCombatPulseC2SPacket(FriendlyByteBuf buffer) {
        this(buffer.m_130242_());
    }

    public void encode(FriendlyByteBuf buffer) {
        buffer.m_130130_(sequence);
    }

    public void handle(Supplier<NetworkEvent.Context> context) {
        NetworkEvent.Context c = context.get();
        ServerPlayer sender = c.getSender();
        // A packet with no sending player is dropped without action but is still marked handled.
        if (sender != null) c.enqueueWork(() -> CloseRangeCombatService.acceptPulse(sender, sequence));
        c.setPacketHandled(true);
    }
}
