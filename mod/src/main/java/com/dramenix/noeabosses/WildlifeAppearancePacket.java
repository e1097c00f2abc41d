/*
 * Server-to-client message for one animal's appearance. The buffer constructor must read the UUID
 * and both ints in exactly the order encode writes them, and handle passes the whole record to
 * WildlifeAppearanceClient through enqueueWork.
 */
package com.dramenix.noeabosses;

import com.dramenix.noeabosses.client.WildlifeAppearanceClient;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

/** The colour and shape of one planet animal. */
public record WildlifeAppearancePacket(UUID animal, int color, int shape) {
    public WildlifeAppearancePacket(FriendlyByteBuf buffer) {
        this(buffer.m_130259_(), buffer.m_130242_(), buffer.m_130242_());
    }

    public void encode(FriendlyByteBuf buffer) {
        buffer.m_130077_(animal);
        buffer.m_130130_(color);
        buffer.m_130130_(shape);
    }

    public void handle(Supplier<NetworkEvent.Context> context) {
        context.get().enqueueWork(() -> WildlifeAppearanceClient.accept(this));
        context.get().setPacketHandled(true);
    }
}
