/*
 * Carries an Arm Band invitation from the server to the target's client, where handle opens the
 * response screen with the request id, the controller's name and a countdown. Both encode and
 * handle cap the name and clamp the timeout.
 */
package com.dramenix.noeabosses;

import com.dramenix.noeabosses.client.ArmBandFusionRequestScreen;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

public record ArmBandFusionRequestS2CPacket(UUID requestId, String controllerName, int timeoutSeconds) {
        private static final int MAX_NAME = 64;

        public ArmBandFusionRequestS2CPacket(FriendlyByteBuf buffer) {
            // Reads the fields in the order encode writes them, with MAX_NAME as the length limit
            // for the name.
            this(buffer.m_130259_(), buffer.m_130136_(MAX_NAME), buffer.m_130242_());
        }

        public void encode(FriendlyByteBuf buffer) {
            buffer.m_130077_(requestId);
            buffer.m_130072_(bounded(controllerName), MAX_NAME);
            // The timeout is clamped to 1 to 60 seconds before sending; handle clamps it again on
            // the decoded value.
            buffer.m_130130_(Math.max(1, Math.min(60, timeoutSeconds)));
        }

        public void handle(Supplier<NetworkEvent.Context> contextSupplier) {
            final NetworkEvent.Context context = contextSupplier.get();
            // The screen opens from the enqueued task, not on the network thread.
            context.enqueueWork(() -> ArmBandFusionRequestScreen.open(
                    requestId,
                    bounded(controllerName),
                    Math.max(1, Math.min(60, timeoutSeconds))
            ));
            context.setPacketHandled(true);
        }

        private static String bounded(String value) {
            // A null name shows as "Player"; a longer name keeps only its first 64 characters.
            if (value == null) return "Player";
            return value.length() <= MAX_NAME ? value : value.substring(0, MAX_NAME);
        }
    }
