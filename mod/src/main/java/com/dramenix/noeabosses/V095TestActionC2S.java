/*
 * Client-to-server message for the Test Lab. Encode and the buffer constructor must agree on one
 * int field, and handle passes a decoded action to V095TestLabService.
 */
package com.dramenix.noeabosses;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** A Test Lab action, sent by ordinal; an unknown ordinal arrives as null and is dropped. */
public record V095TestActionC2S(V095TestAction action) {
    public V095TestActionC2S(FriendlyByteBuf buffer) {
        this(V095TestAction.fromNetwork(buffer.m_130242_()));
    }

    public void encode(FriendlyByteBuf buffer) {
        buffer.m_130130_(action.ordinal());
    }

    public void handle(Supplier<NetworkEvent.Context> context) {
        NetworkEvent.Context c = context.get();
        ServerPlayer sender = c.getSender();
        // The work is queued through enqueueWork instead of running inline. A packet with no
        // sending player is ignored.
        if (sender != null && action != null) c.enqueueWork(() -> V095TestLabService.handle(sender, action));
        // This is set outside the condition, so dropped packets are marked handled too.
        c.setPacketHandled(true);
    }
}
