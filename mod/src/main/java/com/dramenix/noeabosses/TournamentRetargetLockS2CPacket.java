/*
 * Sends the pair of entity ids the client needs to move its tournament lock-on from one fighter to
 * the next.
 */
package com.dramenix.noeabosses;

import com.dramenix.noeabosses.client.TournamentLockRetarget;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

/** Moves the client's lock-on from a replaced tournament fighter to its successor. */
public record TournamentRetargetLockS2CPacket(int oldEntityId, int newEntityId) {
    public TournamentRetargetLockS2CPacket(FriendlyByteBuf buffer) {
        // The old id is read first, then the new one, in the order encode writes them. Swapping
        // them would move the lock back onto the replaced fighter.
        this(buffer.m_130242_(), buffer.m_130242_());
    }

    public void encode(FriendlyByteBuf buffer) {
        buffer.m_130130_(oldEntityId);
        buffer.m_130130_(newEntityId);
    }

    public void handle(Supplier<NetworkEvent.Context> context) {
        // Runs on the client main thread, where TournamentLockRetarget.replace gets both ids in
        // that order.
        context.get().enqueueWork(() -> TournamentLockRetarget.replace(oldEntityId, newEntityId));
        context.get().setPacketHandled(true);
    }
}
