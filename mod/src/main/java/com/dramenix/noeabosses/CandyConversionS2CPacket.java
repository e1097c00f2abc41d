/*
 * Tells the client that the entity with the given network id turns into candy from a given game
 * tick for a number of ticks, and hands the whole record to the client presentation.
 */
package com.dramenix.noeabosses;

import com.dramenix.noeabosses.client.ClientCandyConversionPresentation;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

/** An entity turning into candy: from which game tick and for how many ticks. */
public record CandyConversionS2CPacket(int entityId, long issuedGameTick, int durationTicks) {
    public CandyConversionS2CPacket(FriendlyByteBuf buffer) {
        // Reads the three values in the same order and widths that encode writes them.
        this(buffer.m_130242_(), buffer.m_130258_(), buffer.m_130242_());
    }

    public void encode(FriendlyByteBuf buffer) {
        buffer.m_130130_(entityId);
        buffer.m_130103_(issuedGameTick);
        buffer.m_130130_(durationTicks);
    }

    public void handle(Supplier<NetworkEvent.Context> context) {
        context.get().enqueueWork(() -> ClientCandyConversionPresentation.accept(this));
        context.get().setPacketHandled(true);
    }
}
