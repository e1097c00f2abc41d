/*
 * Carries a player id, the remaining signal ticks and a pulse flag to the client, where
 * TreasureLocatorClient.accept receives it.
 */
package com.dramenix.noeabosses;

import com.dramenix.noeabosses.client.TreasureLocatorClient;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record TreasureLocatorSignalPacket(UUID player, int remaining, boolean pulse) {
    public TreasureLocatorSignalPacket(FriendlyByteBuf buf) {
        this(buf.m_130259_(), buf.m_130242_(), buf.readBoolean());
    }

    /**
     * Writes fields in the order the buffer constructor reads them, so both must change together.
     */
    public void encode(FriendlyByteBuf buf) {
        buf.m_130077_(player);
        buf.m_130130_(remaining);
        buf.writeBoolean(pulse);
    }

    public void handle(Supplier<NetworkEvent.Context> context) {
        // The work is queued rather than run inline and executes only on the client dist.
        context.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> TreasureLocatorClient.accept(this)));
        context.get().setPacketHandled(true);
    }
}
