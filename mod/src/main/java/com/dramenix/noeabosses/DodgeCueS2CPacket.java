/*
 * Carries one dodge cue from server to client as an immutable record. The server builds it in
 * code, `encode` writes the fields to the buffer, and the buffer constructor reads them back in
 * the same order on the receiving side. `handle` then passes the decoded record to the client
 * presentation code on the main thread.
 */
package com.dramenix.noeabosses;

import com.dramenix.noeabosses.client.ClientDodgePresentation;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record DodgeCueS2CPacket(int entityId, long sequence, long issuedGameTick,
                                int durationTicks, int side, int profileOrdinal, boolean mastered,
                                boolean soundEnabled) {
    /**
     * Senders that leave out the sound flag get a packet with sound enabled.
     */
    public DodgeCueS2CPacket(int entityId, long sequence, long issuedGameTick,
                             int durationTicks, int side, int profileOrdinal, boolean mastered) {
        this(entityId, sequence, issuedGameTick, durationTicks, side, profileOrdinal, mastered, true);
    }

    public DodgeCueS2CPacket(FriendlyByteBuf buffer) {
        // The reads must match `encode` step for step. Duration and profile ordinal come back as
        // unsigned bytes (0 to 255). Side comes back as a signed byte, so a side of -1 survives
        // the round trip.
        this(buffer.m_130242_(), buffer.m_130258_(), buffer.m_130258_(),
                buffer.readUnsignedByte(), buffer.readByte(), buffer.readUnsignedByte(),
                buffer.readBoolean(), buffer.readBoolean());
    }

    public void encode(FriendlyByteBuf buffer) {
        buffer.m_130130_(entityId);
        buffer.m_130103_(sequence);
        buffer.m_130103_(issuedGameTick);
        // Only the low eight bits are written, so a duration above 255 wraps on the receiving
        // side.
        buffer.writeByte(durationTicks);
        buffer.writeByte(side);
        buffer.writeByte(profileOrdinal);
        buffer.writeBoolean(mastered);
        buffer.writeBoolean(soundEnabled);
    }

    public DodgeAnimationProfile profile() {
        return DodgeAnimationProfile.fromNetwork(profileOrdinal);
    }

    public void handle(Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // `enqueueWork` moves the work off the network thread. `DistExecutor` runs the
        // presentation only on the client.
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ClientDodgePresentation.accept(this)));
        context.setPacketHandled(true);
    }
}
