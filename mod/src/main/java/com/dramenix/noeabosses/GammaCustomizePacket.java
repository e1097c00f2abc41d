/*
 * Carries a request from the Gamma appearance editor: nine integers encoded in a fixed order, then
 * queued for GammaCustomization.handle on the server, which sanitizes the values.
 */
package com.dramenix.noeabosses;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public final class GammaCustomizePacket {
    public static final int PREVIEW = 0;
    public static final int COMMIT = 1;
    public static final int CANCEL = 2;

    /**
     * Values are stored exactly as sent; nothing here checks their range.
     */
    public final int number, numberColor, body, gloves, belt, helmet, cape, fin, action;

    public GammaCustomizePacket(int number, int numberColor, int body, int gloves, int belt,
                                int helmet, int cape, int fin, int action) {
        this.number = number; this.numberColor = numberColor; this.body = body; this.gloves = gloves;
        this.belt = belt; this.helmet = helmet; this.cape = cape; this.fin = fin; this.action = action;
    }

    /**
     * Reads in the exact order encode writes. The action travels as one signed byte, so only
     * values from -128 to 127 round-trip.
     */
    public GammaCustomizePacket(FriendlyByteBuf buf) {
        this.number = buf.m_130242_(); this.numberColor = buf.m_130242_(); this.body = buf.m_130242_();
        this.gloves = buf.m_130242_(); this.belt = buf.m_130242_(); this.helmet = buf.m_130242_();
        this.cape = buf.m_130242_(); this.fin = buf.m_130242_(); this.action = buf.readByte();
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130130_(number); buf.m_130130_(numberColor); buf.m_130130_(body); buf.m_130130_(gloves);
        buf.m_130130_(belt); buf.m_130130_(helmet); buf.m_130130_(cape); buf.m_130130_(fin); buf.writeByte(action);
    }

    public void handle(Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        ServerPlayer player = context.getSender();
        // A null sender means no player sent the packet, so it is ignored, but it is still marked
        // handled.
        if (player != null) context.enqueueWork(() -> GammaCustomization.handle(player, this));
        context.setPacketHandled(true);
    }
}
