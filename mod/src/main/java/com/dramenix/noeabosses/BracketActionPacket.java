/*
 * Client message naming a tournament bracket action: source id, session UUID, revision, an action
 * of up to 16 characters, a slot and a selection of up to 64. On the server it is queued and
 * handed with its sender to TournamentBracketService.action.
 */
package com.dramenix.noeabosses;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

public record BracketActionPacket(int source, UUID session, int revision, String action, int slot,
                                  String selection) {
    /**
     * For actions without a slot or selection: slot -1 and an empty selection.
     */
    public BracketActionPacket(int source, UUID session, int revision, String action) {
        this(source, session, revision, action, -1, "");
    }

    public BracketActionPacket(FriendlyByteBuf buffer) {
        // Fields are read in the order encode writes them, and the 16 and 64 limits must match on
        // both sides.
        this(buffer.m_130242_(), buffer.m_130259_(), buffer.m_130242_(), buffer.m_130136_(16),
                buffer.m_130242_(), buffer.m_130136_(64));
    }

    public void encode(FriendlyByteBuf buffer) {
        buffer.m_130130_(this.source);
        buffer.m_130077_(this.session);
        buffer.m_130130_(this.revision);
        buffer.m_130072_(this.action, 16);
        buffer.m_130130_(this.slot);
        buffer.m_130072_(this.selection, 64);
    }

    public void handle(Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        context.enqueueWork(() -> {
            // Nothing runs when the packet has no sending player.
            if (context.getSender() != null) TournamentBracketService.action(context.getSender(), this);
        });
        context.setPacketHandled(true);
    }
}
