/*
 * Carries the source entity, the master id, a tournament flag, a tournament story mask and the
 * Tournament of Power unlock state to the client, which then opens the sparring selection screen.
 */
package com.dramenix.noeabosses;

import com.dramenix.noeabosses.client.SparringSelectionScreen;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Server→client: opens the sparring picker. */
public record OpenSparringPacket(int sourceEntityId, String masterId, boolean tournament,
                                 int tournamentStoryMask, boolean tournamentOfPowerUnlocked) {

    public OpenSparringPacket(FriendlyByteBuf buf) {
        // The master id is limited to 32 characters on both sides. The fields are read in the same
        // order that encode writes them.
        this(buf.m_130242_(), buf.m_130136_(32), buf.readBoolean(), buf.m_130242_(),
                buf.readBoolean());
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130130_(sourceEntityId);
        // A master id longer than 32 characters cannot be written with this limit.
        buf.m_130072_(masterId, 32);
        buf.writeBoolean(tournament);
        buf.m_130130_(tournamentStoryMask);
        buf.writeBoolean(tournamentOfPowerUnlocked);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context c = ctx.get();
        // Runs on the main thread, and only on the client dist.
        c.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () ->
                () -> SparringSelectionScreen.open(sourceEntityId, masterId, tournament,
                tournamentStoryMask, tournamentOfPowerUnlocked)));
        c.setPacketHandled(true);
    }
}
