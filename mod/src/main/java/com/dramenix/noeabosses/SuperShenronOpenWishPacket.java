/*
 * Tells the client to open the wish screen for the dragon whose entity id it carries.
 */
package com.dramenix.noeabosses;

import com.dramenix.noeabosses.client.SuperShenronWishScreen;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

/** Opens the wish screen of the given Super Shenron on the client. */
public record SuperShenronOpenWishPacket(int dragonEntity) {
    public SuperShenronOpenWishPacket(FriendlyByteBuf buffer) {
        // Reads the id with the same int method that encode writes it with.
        this(buffer.m_130242_());
    }

    public void encode(FriendlyByteBuf buffer) {
        buffer.m_130130_(dragonEntity);
    }

    public void handle(Supplier<NetworkEvent.Context> context) {
        // Only the numeric id crosses the network, and the screen is opened on the client main
        // thread rather than the network thread.
        context.get().enqueueWork(() -> SuperShenronWishScreen.open(dragonEntity));
        context.get().setPacketHandled(true);
    }
}
