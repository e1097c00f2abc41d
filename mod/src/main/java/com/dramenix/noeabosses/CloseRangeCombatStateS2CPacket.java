/*
 * Carries one snapshot of a close-range fight between two entities from server to client. The
 * buffer constructor and encode mirror each other field for field. handle passes the decoded
 * record to ClientCloseRangeCombatState on the main thread.
 */
package com.dramenix.noeabosses;

import com.dramenix.noeabosses.client.ClientCloseRangeCombatState;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record CloseRangeCombatStateS2CPacket(long encounterId, int revision,
        int attackerEntityId, int defenderEntityId, int stateOrdinal,
        long stateStartedAt, long stateEndsAt, int beat, int formTier,
        boolean active) {

    /**
     * Reads fields in the same order encode writes them. stateOrdinal comes back through the
     * signed readByte, so it round-trips unchanged only for 0 to 127. formTier uses
     * readUnsignedByte and round-trips 0 to 255.
     */
    public CloseRangeCombatStateS2CPacket(FriendlyByteBuf buffer) {
        this(buffer.m_130258_(), buffer.m_130242_(), buffer.m_130242_(),
                buffer.m_130242_(), buffer.readByte(), buffer.m_130258_(),
                buffer.m_130258_(), buffer.m_130242_(), buffer.readUnsignedByte(),
                buffer.readBoolean());
    }

    public void encode(FriendlyByteBuf buffer) {
        buffer.m_130103_(encounterId);
        buffer.m_130130_(revision);
        buffer.m_130130_(attackerEntityId);
        buffer.m_130130_(defenderEntityId);
        buffer.writeByte(stateOrdinal);
        buffer.m_130103_(stateStartedAt);
        buffer.m_130103_(stateEndsAt);
        buffer.m_130130_(beat);
        buffer.writeByte(formTier);
        buffer.writeBoolean(active);
    }

    /**
     * Turns the raw ordinal back into the enum through CloseRangeCombatState.fromNetwork each time
     * it is called.
     */
    public CloseRangeCombatState state() {
        return CloseRangeCombatState.fromNetwork(stateOrdinal);
    }

    /**
     * The nested supplier means the client-only class is reached only when running on the client.
     */
    public void handle(Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ClientCloseRangeCombatState.accept(this)));
        context.setPacketHandled(true);
    }
}
