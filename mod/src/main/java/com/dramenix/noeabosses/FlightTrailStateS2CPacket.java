/*
 * Carries an entity's flight trail and aura state from the server to clients. The buffer
 * constructor reads the fields in the same order encode writes them, so the two must change
 * together. handle defers the update to the network context's work queue and runs it only on the
 * client.
 */
package com.dramenix.noeabosses;

import com.dramenix.noeabosses.client.FastFlightAuraEvents;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Flight trail and aura state of an entity, sent to clients.
 */
public record FlightTrailStateS2CPacket(int entityId, boolean active, boolean enabled, boolean dashAuraEnabled, int effectMode,
        double dx, double dy, double dz) {
    /**
     * effectMode travels as one signed byte, so codes must stay within -128..127.
     */
    public static final int NORMAL_FLIGHT = 0;
    public static final int SUPER_DASH = 1;
    public static final int SUPER_DASH_WINDUP = 2;

    public FlightTrailStateS2CPacket(FriendlyByteBuf buffer) {
        // The direction arrives as floats, so the doubles lose precision in transit.
        this(buffer.m_130242_(), buffer.readBoolean(), buffer.readBoolean(), buffer.readBoolean(), buffer.readByte(),
                buffer.readFloat(), buffer.readFloat(), buffer.readFloat());
    }

    public void encode(FriendlyByteBuf buffer) {
        // The id is written with the method paired with the first read in the buffer constructor.
        buffer.m_130130_(entityId);
        buffer.writeBoolean(active);
        buffer.writeBoolean(enabled);
        buffer.writeBoolean(dashAuraEnabled);
        buffer.writeByte(effectMode);
        buffer.writeFloat((float) dx);
        buffer.writeFloat((float) dy);
        buffer.writeFloat((float) dz);
    }

    public void handle(Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // DistExecutor runs the lambda only on the client, so FastFlightAuraEvents is never
        // reached on a dedicated server.
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
                FastFlightAuraEvents.acceptNetworkState(entityId, active, enabled, dashAuraEnabled, effectMode, dx, dy, dz)));
        // The packet is marked handled immediately, before the queued work runs.
        context.setPacketHandled(true);
    }
}
