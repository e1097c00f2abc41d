/*
 * Sends the bracket as an NBT compound plus an open flag, and the client's bracket screen receives
 * both on its main thread.
 */
package com.dramenix.noeabosses;

import com.dramenix.noeabosses.client.TournamentBracketScreen;

import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

/** The tournament bracket, and whether the client opens its screen. */
public record BracketStatePacket(CompoundTag state, boolean open) {
    public BracketStatePacket(FriendlyByteBuf buffer) {
        // Reads the compound before the boolean, in the same order encode writes them, because
        // swapping either side would misread the stream.
        this(buffer.m_130260_(), buffer.readBoolean());
    }

    public void encode(FriendlyByteBuf buffer) {
        buffer.m_130079_(state);
        buffer.writeBoolean(open);
    }

    public void handle(Supplier<NetworkEvent.Context> context) {
        context.get().enqueueWork(() -> TournamentBracketScreen.receive(state, open));
        context.get().setPacketHandled(true);
    }
}
