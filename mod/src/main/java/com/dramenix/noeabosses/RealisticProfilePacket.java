/*
 * Passes four progression settings to RealisticProgression.accept on the receiving side's main
 * thread.
 */
package com.dramenix.noeabosses;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

/** The realistic progression settings the client prices forms with. */
public record RealisticProfilePacket(boolean enabled, double formPrice, boolean forms, boolean story) {
    public RealisticProfilePacket(FriendlyByteBuf buffer) {
        // The boolean, double, boolean, boolean order must mirror encode. The two trailing
        // booleans look alike on the wire, so a mismatch would swap them silently.
        this(buffer.readBoolean(), buffer.readDouble(), buffer.readBoolean(), buffer.readBoolean());
    }

    public void encode(FriendlyByteBuf buffer) {
        buffer.writeBoolean(enabled);
        buffer.writeDouble(formPrice);
        buffer.writeBoolean(forms);
        buffer.writeBoolean(story);
    }

    public void handle(Supplier<NetworkEvent.Context> context) {
        // All four values go over together in a single call.
        context.get().enqueueWork(() -> RealisticProgression.accept(enabled, formPrice, forms, story));
        context.get().setPacketHandled(true);
    }
}
