/*
 * Carries a dragon entity id and the players a body wish may target; handling it opens
 * BodyWishScreen, and only on the client. On the wire it writes the dragon id, a count, and then
 * each target's UUID and a name of at most 32 characters.
 */
package com.dramenix.noeabosses;

import com.dramenix.noeabosses.client.BodyWishScreen;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record BodyWishOptionsPacket(int dragon, List<Target> targets) {
    public record Target(UUID id, String name) {}

    public BodyWishOptionsPacket(FriendlyByteBuf buffer) { this(buffer.m_130242_(), read(buffer)); }
    private static List<Target> read(FriendlyByteBuf buffer) {
        // Rejects a count below 0 or above 128 before reading any entries, matching the cap in
        // BodySwapService.targets.
        int size = buffer.m_130242_(); if (size < 0 || size > 128) throw new IllegalArgumentException("Body wish target count");
        List<Target> targets = new ArrayList<>();
        for (int index = 0; index < size; index++) targets.add(new Target(buffer.m_130259_(), buffer.m_130136_(32)));
        // The list handed to the record is an unmodifiable copy.
        return List.copyOf(targets);
    }
    public void encode(FriendlyByteBuf buffer) {
        buffer.m_130130_(this.dragon); buffer.m_130130_(this.targets.size());
        for (Target target : this.targets) { buffer.m_130077_(target.id); buffer.m_130072_(target.name, 32); }
    }
    public void handle(Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        // The screen opens from queued work, and on a dedicated server the client-only branch is
        // skipped.
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> BodyWishScreen.open(this)));
        context.setPacketHandled(true);
    }
}
