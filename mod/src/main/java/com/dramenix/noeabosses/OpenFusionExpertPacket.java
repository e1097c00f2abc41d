/*
 * Server-to-client packet that opens the Fusion Expert screen with a source entity, a block
 * position, a story mask and two id catalogs. Every path that builds the record copies the lists.
 * The fighter list is capped at 256 entries of up to 64 characters each. The mob list is capped at
 * 4096 entries of up to 96 characters each. The writer and the reader use the same caps.
 */
package com.dramenix.noeabosses;

import com.dramenix.noeabosses.client.FusionExpertScreen;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record OpenFusionExpertPacket(int sourceEntityId, long sourcePos, int storyMask,
                                     List<String> fighterIds, List<String> mobIds) {
    public OpenFusionExpertPacket {
        // A null list becomes empty, and List.copyOf makes both stored lists unmodifiable.
        fighterIds = List.copyOf(fighterIds == null ? List.of() : fighterIds);
        mobIds = List.copyOf(mobIds == null ? List.of() : mobIds);
    }

    public OpenFusionExpertPacket(FriendlyByteBuf buf) {
        // These caps must match the ones in encode, or lists that encode correctly would fail to
        // decode.
        this(buf.m_130242_(), buf.readLong(), buf.m_130242_(),
                readList(buf, 256, 64), readList(buf, 4096, 96));
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130130_(sourceEntityId);
        buf.writeLong(sourcePos);
        buf.m_130130_(storyMask);
        writeList(buf, fighterIds, 256, 64);
        writeList(buf, mobIds, 4096, 96);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context c = ctx.get();
        c.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
                FusionExpertScreen.open(sourceEntityId, sourcePos, storyMask, fighterIds, mobIds)));
        c.setPacketHandled(true);
    }

    private static List<String> readList(FriendlyByteBuf buf, int maximum, int utfLimit) {
        int count = buf.m_130242_();
        // A negative or oversized count aborts decoding before any list is allocated.
        if (count < 0 || count > maximum) throw new IllegalArgumentException("Invalid Fusion Expert catalog size");
        ArrayList<String> values = new ArrayList<>(count);
        for (int index = 0; index < count; index++) values.add(buf.m_130136_(utfLimit));
        return values;
    }

    private static void writeList(FriendlyByteBuf buf, List<String> values, int maximum, int utfLimit) {
        // Longer lists are truncated instead of rejected. For example, 5000 mob ids send only the
        // first 4096, which stays within the reader's limit.
        int count = Math.min(maximum, values.size());
        buf.m_130130_(count);
        for (int index = 0; index < count; index++) buf.m_130072_(values.get(index), utfLimit);
    }
}
