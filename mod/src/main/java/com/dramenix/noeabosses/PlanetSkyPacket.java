/*
 * Carries a planet id, a position and the surrounding sky bodies to the client, reusing
 * DeepSpaceLandmarksPacket's encoding for the bodies, so decoding must mirror encoding: id, x, y,
 * z, then bodies. On receipt the work is queued through enqueueWork and PlanetSkyEffects.accept
 * runs only on the client side.
 */
package com.dramenix.noeabosses;

import com.dramenix.noeabosses.client.PlanetSkyEffects;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Planet position and surrounding sky bodies sent to the client. */
public record PlanetSkyPacket(long planetId, double x, double y, double z,
        List<DeepSpaceLandmarksPacket.Entry> bodies) {
    public PlanetSkyPacket(FriendlyByteBuf buf) {
        this(buf.readLong(), buf.readDouble(), buf.readDouble(), buf.readDouble(),
                new DeepSpaceLandmarksPacket(buf).entries());
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeLong(planetId); buf.writeDouble(x); buf.writeDouble(y); buf.writeDouble(z);
        new DeepSpaceLandmarksPacket(bodies).encode(buf);
    }

    public void handle(Supplier<NetworkEvent.Context> context) {
        context.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> PlanetSkyEffects.accept(this)));
        context.get().setPacketHandled(true);
    }
}
