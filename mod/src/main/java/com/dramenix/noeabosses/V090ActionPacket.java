/*
 * Network message carrying a client action plus target entity id, argument and sequence. encode
 * writes an action byte and then the three ints in the same order the buffer constructor reads
 * them. handle queues accepted actions for V090ActionService on the server work queue.
 */
package com.dramenix.noeabosses;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public record V090ActionPacket(V090Action action, int targetEntityId, int argument, int sequence) {
    public V090ActionPacket(FriendlyByteBuf buffer) {
        this(V090Action.fromNetwork(buffer.readUnsignedByte()), buffer.m_130242_(), buffer.m_130242_(), buffer.m_130242_());
    }

    public void encode(FriendlyByteBuf buffer) {
        // A null action is sent as 255, outside the range of ordinals.
        buffer.writeByte(action == null ? 255 : action.ordinal());
        buffer.m_130130_(Math.max(-1, targetEntityId));
        buffer.m_130130_(Math.max(0, Math.min(1_000_000, argument)));
        buffer.m_130130_(Math.max(0, sequence));
    }

    public void handle(Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        ServerPlayer player = context.getSender();
        // Ranges are checked again on receipt because the reading constructor does not clamp.
        // Packets with no sender, or with out-of-range values, are dropped but still marked
        // handled.
        if (player != null && action != null
                && targetEntityId >= -1 && argument >= 0 && argument <= 1_000_000 && sequence >= 0) {
            context.enqueueWork(() -> V090ActionService.handle(player, this));
        }
        context.setPacketHandled(true);
    }
}
