/*
 * Carries a requested Destroyer action, a source entity id and a sequence number from client to
 * server. There it is enqueued for DestroyerRoleService only after passing two request gates.
 */
package com.dramenix.noeabosses;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public record DestroyerActionC2SPacket(DestroyerAction action, int sourceEntityId, long sequence) {
    public DestroyerActionC2SPacket(FriendlyByteBuf input) {
        // Reads in the order encode writes. Subtracting one undoes the entity shift, so a written
        // 0 becomes -1 and 42 becomes 41.
        this(DestroyerAction.fromNetwork(input.readUnsignedByte()), input.m_130242_() - 1, input.m_130258_());
    }

    public void encode(FriendlyByteBuf output) {
        // 255 marks a null action, and fromNetwork turns it back into null.
        output.writeByte(action == null ? 255 : action.ordinal());
        // Entity id is shifted by one so that -1 (no source) fits an unsigned var-int.
        output.m_130130_(Math.max(0, sourceEntityId + 1));
        output.m_130103_(Math.max(0L, sequence));
    }

    public void handle(Supplier<NetworkEvent.Context> context) {
        NetworkEvent.Context value = context.get();
        ServerPlayer player = value.getSender();
        // Rejected packets are dropped without reply. DestroyerRequestGate only sees the sequence
        // after V095RequestGate allows the player.
        if (player != null && action != null
                && V095RequestGate.allow(player.m_20148_())
                && DestroyerRequestGate.accept(player.m_20148_(), sequence))
            value.enqueueWork(() -> DestroyerRoleService.handle(player, action, sourceEntityId));
        value.setPacketHandled(true);
    }
}
