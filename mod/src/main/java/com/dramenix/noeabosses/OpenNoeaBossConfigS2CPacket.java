/*
 * Carries a boss entity's id, power, strength and max health from the server and opens the
 * matching config screen on the client.
 */
package com.dramenix.noeabosses;

import com.dramenix.noeabosses.client.NoeaBossConfigScreen;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * OpenNoeaBossConfigS2CPacket
 * Server → Client: opens the boss config screen with the entity's
 * power, strength and max health.
 */
public record OpenNoeaBossConfigS2CPacket(int entityId, int power, double strength, double maxHealth) {
    public OpenNoeaBossConfigS2CPacket(FriendlyByteBuf buf) {
        // The read order is varint, varint, double, double, which mirrors encode exactly.
        this(buf.m_130242_(), buf.m_130242_(), buf.readDouble(), buf.readDouble());
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130130_(entityId);
        buf.m_130130_(power);
        buf.writeDouble(strength);
        buf.writeDouble(maxHealth);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context c = ctx.get();
        // Queued onto the main thread, and the screen opens only on the client dist.
        c.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () ->
                () -> NoeaBossConfigScreen.open(entityId, power, strength, maxHealth)));
        c.setPacketHandled(true);
    }
}
