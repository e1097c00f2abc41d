/*
 * Carries a client's navigation action and target body id to the server. The action travels as one
 * byte read back unsigned, so out-of-range codes reach request, which drops them. Handling runs
 * request through enqueueWork and ignores packets that have no sender.
 */
package com.dramenix.noeabosses;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

public record GalaxyRequestPacket(int action, long target) {
    public static final int SURVEY = 0;
    public static final int ENGAGE = 1;
    public static final int CANCEL = 2;

    public GalaxyRequestPacket(FriendlyByteBuf b) {
        this(b.readUnsignedByte(), b.readLong());
    }

    public void encode(FriendlyByteBuf b) {
        b.writeByte(action);
        b.writeLong(target);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context c = ctx.get();
        c.enqueueWork(() -> {
            if (c.getSender() != null)
                GalaxyNavigationService.request(c.getSender(), action, target);
        });
        c.setPacketHandled(true);
    }
}
