/*
 * Carries one player's V090Data between sides as a player id, an owner-view flag and a tag built
 * by toTag(ownerView). handle rebuilds the data with fromTag and hands it to V090ClientState only
 * on the client.
 */
package com.dramenix.noeabosses;

import com.dramenix.noeabosses.client.V090ClientState;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record V090SyncPacket(
        UUID playerId,
        boolean ownerView,
        CompoundTag state
) {

    public V090SyncPacket(FriendlyByteBuf buffer) {
        // Reads the fields in the same order encode writes them; a null tag becomes an empty
        // CompoundTag so fromTag gets a tag.
        this(buffer.m_130259_(), buffer.readBoolean(), safe(buffer.m_130260_()));
    }

    public V090SyncPacket(UUID playerId, boolean ownerView, V090Data data) {
        this(playerId, ownerView, data.toTag(ownerView));
    }

    public void encode(FriendlyByteBuf buffer) {
        buffer.m_130077_(playerId);
        buffer.writeBoolean(ownerView);
        buffer.m_130079_(state);
    }

    public void handle(Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> V090ClientState.accept(playerId, ownerView, V090Data.fromTag(state))));
        context.setPacketHandled(true);
    }

    private static CompoundTag safe(CompoundTag tag) {
        return tag == null ? new CompoundTag() : tag;
    }
}
