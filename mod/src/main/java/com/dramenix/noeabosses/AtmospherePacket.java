/*
 * Carries one atmosphere frame from the server to the client: mode, stage, destination and title
 * text, plus the planet id, body kind and palette. handle passes the whole record to
 * AtmosphereTransition on the client.
 */
package com.dramenix.noeabosses;

import com.dramenix.noeabosses.client.AtmosphereTransition;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Server-authored atmosphere frame; only the client's transition state is touched. */
public record AtmospherePacket(int mode, int stage, String destination, String title,
                               long planetId, int bodyKind, int palette) {
    public AtmospherePacket(int mode, int stage, String destination, String title) {
        // The short form targets DeepSpaceTravel.HOME_EARTH_ID with bodyKind and palette 0.
        this(mode, stage, destination, title, DeepSpaceTravel.HOME_EARTH_ID, 0, 0);
    }

    public AtmospherePacket(FriendlyByteBuf buffer) {
        // Reads the seven fields in encode order; the 100 and 120 string limits match the ones
        // encode uses.
        this(buffer.m_130242_(), buffer.m_130242_(), buffer.m_130136_(100), buffer.m_130136_(120),
                buffer.readLong(), buffer.m_130242_(), buffer.m_130242_());
    }

    public void encode(FriendlyByteBuf buffer) {
        buffer.m_130130_(mode);
        buffer.m_130130_(stage);
        buffer.m_130072_(destination, 100);
        buffer.m_130072_(title, 120);
        buffer.writeLong(planetId);
        buffer.m_130130_(bodyKind);
        buffer.m_130130_(palette);
    }

    public void handle(Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        // Runs only on the client distribution. The nested supplier means the client-only
        // AtmosphereTransition is reached only there, so on a dedicated server the packet does
        // nothing.
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () ->
                () -> AtmosphereTransition.accept(this)));
        context.setPacketHandled(true);
    }
}
