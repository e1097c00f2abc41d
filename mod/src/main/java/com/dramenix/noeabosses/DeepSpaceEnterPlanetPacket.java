/*
 * A client-to-server request to land on a planet entity identified by its network id. On the main
 * thread, the server rechecks the dimension, the entity's state and the distance, and only then
 * hands the player to DeepSpaceTravel.enterPlanet.
 */
package com.dramenix.noeabosses;

import com.dramenix.noeabosses.entity.DeepSpacePlanetEntity;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.network.NetworkEvent;

public record DeepSpaceEnterPlanetPacket(int entityId) {
  public DeepSpaceEnterPlanetPacket(FriendlyByteBuf buffer) {
    // Reads the single int in the same encoding that encode writes, so the two must stay in step.
    this(buffer.m_130242_());
  }

  public void encode(FriendlyByteBuf buffer) {
    buffer.m_130130_(entityId);
  }

  public void handle(Supplier<NetworkEvent.Context> contextSupplier) {
    NetworkEvent.Context context = contextSupplier.get();
    ServerPlayer player = context.getSender();
    // The sender is null when the packet did not come from a player. In that case nothing is
    // queued, but the packet is still marked handled.
    if (player != null) {
      context.enqueueWork(() -> {
        if (!player.m_9236_().m_46472_().equals(DeepSpaceTravel.SPACE)) {
          return;
        }
        Entity entity = player.m_9236_().m_6815_(entityId);
        if (!(entity instanceof DeepSpacePlanetEntity planet) || planet.m_213877_() || planet.isDetonating()) {
          return;
        }
        // Measures from the player to the planet's visual center, minus its visual radius, which
        // gives the distance to the surface. A center 100 blocks away with radius 40 gives 60, and
        // that must be at most TRAVEL_DISTANCE.
        double surfaceDistance = player.m_146892_().m_82554_(planet.getVisualCenter()) - planet.getVisualRadius();
        if (surfaceDistance <= DeepSpacePlanetEntity.TRAVEL_DISTANCE) {
          DeepSpaceTravel.enterPlanet(player, planet);
        }
      });
    }
    context.setPacketHandled(true);
  }
}
