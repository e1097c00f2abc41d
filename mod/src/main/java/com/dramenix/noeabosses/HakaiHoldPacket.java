/*
 * Carries a hold action and slot, one byte each, from a client to the server; via enqueueWork it
 * passes them to HakaiReadyService.input only if the sender exists, action is 0–2 and slot is 0–7,
 * since readByte can yield negatives.
 */
package com.dramenix.noeabosses;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public record HakaiHoldPacket(int action, int slot) {
    public HakaiHoldPacket(FriendlyByteBuf b) { this(b.readByte(), b.readByte()); }
    public void encode(FriendlyByteBuf b) { b.writeByte(action); b.writeByte(slot); }
    public void handle(Supplier<NetworkEvent.Context> context) {
        NetworkEvent.Context c = context.get();
        c.enqueueWork(() -> { ServerPlayer player = c.getSender(); if (player != null && action >= 0 && action <= 2 && slot >= 0 && slot < 8) HakaiReadyService.input(player, action, slot); });
        c.setPacketHandled(true);
    }
}
