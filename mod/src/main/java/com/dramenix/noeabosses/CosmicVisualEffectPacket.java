/*
 * Tells a client to show a visual flash of a numbered kind at a world point with a scale. The
 * fields are written and read in the same order, and handle gives them to the client-side
 * CosmicVisualEffects on the main thread. There is no sender check because nothing here depends on
 * who sent it.
 */
package com.dramenix.noeabosses;

import com.dramenix.noeabosses.client.CosmicVisualEffects;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

/** A flash of the given kind at a point, with its scale. */
public record CosmicVisualEffectPacket(int kind, double x, double y, double z, float scale) {
    public CosmicVisualEffectPacket(FriendlyByteBuf buffer) {
        this(buffer.m_130242_(), buffer.readDouble(), buffer.readDouble(), buffer.readDouble(), buffer.readFloat());
    }

    public void encode(FriendlyByteBuf buffer) {
        buffer.m_130130_(kind);
        buffer.writeDouble(x);
        buffer.writeDouble(y);
        buffer.writeDouble(z);
        buffer.writeFloat(scale);
    }

    public void handle(Supplier<NetworkEvent.Context> context) {
        // Queued instead of run directly, so the effect starts on the main thread rather than the
        // network thread.
        context.get().enqueueWork(() -> CosmicVisualEffects.accept(kind, x, y, z, scale));
        context.get().setPacketHandled(true);
    }
}
