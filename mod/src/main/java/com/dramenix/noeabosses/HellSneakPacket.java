package com.dramenix.noeabosses;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** The sneak key in Hell: 0 reset, 1 press, 2 release. */
public record HellSneakPacket(int action) {
    public HellSneakPacket(FriendlyByteBuf buffer) {
        this(buffer.readByte());
    }

    public void encode(FriendlyByteBuf buffer) {
        buffer.writeByte(action);
    }

    public void handle(Supplier<NetworkEvent.Context> context) {
        NetworkEvent.Context c = context.get();
        ServerPlayer sender = c.getSender();
        if (sender != null) c.enqueueWork(() -> HellService.sneak(sender, action));
        c.setPacketHandled(true);
    }
}
