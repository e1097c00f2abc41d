/*
 * Server-to-client message holding one exposure level. The buffer constructor reads back the
 * single int that encode writes, and handle stores it in DeadSpaceWarningHud's static exposure
 * field through enqueueWork.
 */
package com.dramenix.noeabosses;

import com.dramenix.noeabosses.client.DeadSpaceWarningHud;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

/** The player's exposure to the void predator, shown by the dead space warning. */
public record VoidThreatPacket(int intensity) {
    public VoidThreatPacket(FriendlyByteBuf buffer) {
        this(buffer.m_130242_());
    }

    public void encode(FriendlyByteBuf buffer) {
        buffer.m_130130_(intensity);
    }

    public void handle(Supplier<NetworkEvent.Context> context) {
        context.get().enqueueWork(() -> DeadSpaceWarningHud.exposure = intensity);
        context.get().setPacketHandled(true);
    }
}
