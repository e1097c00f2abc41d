/*
 * A server-to-client snapshot of the deep space environment: active flag, palette, tier, seed,
 * body kind and planet id. It is decoded in field order and handed to DeepSpaceClientEnvironment
 * on the client's main thread.
 */
package com.dramenix.noeabosses;

import com.dramenix.noeabosses.client.DeepSpaceClientEnvironment;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record DeepSpaceEnvironmentPacket(boolean active, int palette, int tier, long seed, int bodyKind,
                                         long planetId) {
  public DeepSpaceEnvironmentPacket(FriendlyByteBuf buffer) {
    // Read order must mirror encode exactly: boolean, int palette, int tier, long seed, int
    // bodyKind, long planetId.
    this(buffer.readBoolean(), buffer.m_130242_(), buffer.m_130242_(), buffer.readLong(), buffer.m_130242_(),
        buffer.readLong());
  }

  public void encode(FriendlyByteBuf buffer) {
    buffer.writeBoolean(active);
    buffer.m_130130_(palette);
    buffer.m_130130_(tier);
    buffer.writeLong(seed);
    buffer.m_130130_(bodyKind);
    buffer.writeLong(planetId);
  }

  public void handle(Supplier<NetworkEvent.Context> contextSupplier) {
    NetworkEvent.Context context = contextSupplier.get();
    // DistExecutor runs the nested supplier only on the client dist, so the client-only class is
    // not loaded on a dedicated server. The work is queued to the main thread instead of running
    // on the network thread.
    context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
        () -> () -> DeepSpaceClientEnvironment.accept(active, palette, tier, seed, bodyKind, planetId)));
    context.setPacketHandled(true);
  }
}
