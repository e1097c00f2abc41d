/*
 * Carries the target's accept or decline answer from client to server, where handle passes it to
 * ArmBandFusionRequestService.respond on the server thread.
 */
package com.dramenix.noeabosses;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public record ArmBandFusionResponseC2SPacket(UUID requestId, boolean accepted) {
        public ArmBandFusionResponseC2SPacket(FriendlyByteBuf buffer) {
            // Reads the id and then the flag, the order encode writes them.
            this(buffer.m_130259_(), buffer.readBoolean());
        }

        public void encode(FriendlyByteBuf buffer) {
            buffer.m_130077_(requestId);
            buffer.writeBoolean(accepted);
        }

        public void handle(Supplier<NetworkEvent.Context> contextSupplier) {
            final NetworkEvent.Context context = contextSupplier.get();
            final ServerPlayer responder = context.getSender();
            // With no sending player the answer is dropped, but the packet is still marked
            // handled. respond itself checks that the sender is the stored target.
            if (responder != null) {
                context.enqueueWork(() -> ArmBandFusionRequestService.respond(responder, requestId, accepted));
            }
            context.setPacketHandled(true);
        }
}
