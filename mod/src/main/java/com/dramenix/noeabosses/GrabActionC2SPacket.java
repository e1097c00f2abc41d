/*
 * Carries one grab action from a client to the server, with a target entity id, an origin point, a
 * direction and a sequence number. The buffer constructor reads the fields in exactly the order
 * encode writes them, so the two must change together. On receipt, handle queues a call to
 * GrabService.request with the rebuilt vectors, and marks the packet handled whether or not a
 * sending player exists.
 */
package com.dramenix.noeabosses;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkEvent;

public record GrabActionC2SPacket(GrabAction action,
                                  int targetEntityId,
                                  double originX,
                                  double originY,
                                  double originZ,
                                  float directionX,
                                  float directionY,
                                  float directionZ,
                                  int sequence) {
    public GrabActionC2SPacket(FriendlyByteBuf buffer) {
        // The action id is read as an unsigned byte (0 to 255), and any id that matches no
        // GrabAction becomes ATTEMPT through fromNetwork.
        this(GrabAction.fromNetwork(buffer.readUnsignedByte()), buffer.m_130242_(),
                buffer.readDouble(), buffer.readDouble(), buffer.readDouble(),
                buffer.readFloat(), buffer.readFloat(), buffer.readFloat(), buffer.m_130242_());
    }

    public GrabActionC2SPacket(GrabAction action, int targetEntityId, Vec3 origin, Vec3 direction,
                                  int sequence) {
        // The direction components are narrowed to float here, so the direction keeps less
        // precision than the origin.
        this(action, targetEntityId, origin.f_82479_, origin.f_82480_, origin.f_82481_,
                (float) direction.f_82479_, (float) direction.f_82480_, (float) direction.f_82481_,
                sequence);
    }

    public void encode(FriendlyByteBuf buffer) {
        // writeByte keeps only the low eight bits, which is enough for every current network id (0
        // to 7).
        buffer.writeByte(action.networkId());
        buffer.m_130130_(targetEntityId);
        buffer.writeDouble(originX);
        buffer.writeDouble(originY);
        buffer.writeDouble(originZ);
        buffer.writeFloat(directionX);
        buffer.writeFloat(directionY);
        buffer.writeFloat(directionZ);
        buffer.m_130130_(sequence);
    }

    public void handle(Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        ServerPlayer sender = context.getSender();
        if (sender != null) {
            // The request runs later on the queued work rather than during decoding, and the
            // sender found here is captured for it.
            context.enqueueWork(() -> GrabService.request(sender, action, targetEntityId,
                    new Vec3(originX, originY, originZ),
                    new Vec3(directionX, directionY, directionZ), sequence));
        }
        context.setPacketHandled(true);
    }
}
