/*
 * Carries a vertical offset and a motion vector to the client, which shifts its own player and
 * then applies that motion.
 */
package com.dramenix.noeabosses;

import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkEvent;

/** Moves the client player up (or down) by {@code rise} between surface and vault, keeping its motion. */
public record TreasureTransferPacket(int rise, Vec3 motion) {
    public TreasureTransferPacket(FriendlyByteBuf buffer) {
        // The offset comes first, then the motion's three doubles, in the order encode writes its
        // three fields.
        this(buffer.m_130242_(), new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble()));
    }

    public void encode(FriendlyByteBuf buffer) {
        buffer.m_130130_(rise);
        buffer.writeDouble(motion.f_82479_);
        buffer.writeDouble(motion.f_82480_);
        buffer.writeDouble(motion.f_82481_);
    }

    public void handle(Supplier<NetworkEvent.Context> context) {
        context.get().enqueueWork(() -> {
            // The local player can be null, for example before a world is joined, and then the
            // transfer is skipped.
            var player = Minecraft.m_91087_().f_91074_;
            if (player == null) return;
            // Only the middle coordinate changes: a rise of -40 from 100 lands at 60, and the
            // other two stay as they were.
            player.m_6034_(player.m_20185_(), player.m_20186_() + rise, player.m_20189_());
            // The motion is set after the move, so the player keeps the server-sent velocity
            // through the jump.
            player.m_20256_(motion);
        });
        context.get().setPacketHandled(true);
    }
}
