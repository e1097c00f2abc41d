/*
 * Ships the radar state to the client, where SuperDragonBallRadarClientState takes it on the main
 * thread.
 */
package com.dramenix.noeabosses;

import com.dramenix.noeabosses.client.SuperDragonBallRadarClientState;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

/** The radar reading: whether it shows anything, the nearest ball's star and its position. */
public record SuperDragonBallRadarPacket(boolean active, int star, BlockPos target) {
    public SuperDragonBallRadarPacket(FriendlyByteBuf buffer) {
        // The position is rebuilt from three raw ints in the order the BlockPos constructor takes
        // them, which matches the order encode writes the three getters.
        this(buffer.readBoolean(), buffer.m_130242_(),
                new BlockPos(buffer.readInt(), buffer.readInt(), buffer.readInt()));
    }

    /**
     * target must be non-null even when active is false, because its coordinates are written every
     * time. An inactive reading still needs some placeholder position.
     */
    public void encode(FriendlyByteBuf buffer) {
        buffer.writeBoolean(active);
        buffer.m_130130_(star);
        buffer.writeInt(target.m_123341_());
        buffer.writeInt(target.m_123342_());
        buffer.writeInt(target.m_123343_());
    }

    public void handle(Supplier<NetworkEvent.Context> context) {
        context.get().enqueueWork(() -> SuperDragonBallRadarClientState.accept(active, star, target));
        context.get().setPacketHandled(true);
    }
}
