/*
 * Carries one flag telling a client whether the moon is destroyed. The flag is written and read as
 * a single boolean, and handle passes it to the client-side DeepSpaceMoonState on the main thread.
 */
package com.dramenix.noeabosses;

import com.dramenix.noeabosses.client.DeepSpaceMoonState;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

/** Whether the moon has been destroyed. */
public record DeepSpaceMoonStatePacket(boolean destroyed) {
    public DeepSpaceMoonStatePacket(FriendlyByteBuf buffer) {
        this(buffer.readBoolean());
    }

    public void encode(FriendlyByteBuf buffer) {
        buffer.writeBoolean(destroyed);
    }

    public void handle(Supplier<NetworkEvent.Context> context) {
        context.get().enqueueWork(() -> DeepSpaceMoonState.accept(destroyed));
        context.get().setPacketHandled(true);
    }
}
