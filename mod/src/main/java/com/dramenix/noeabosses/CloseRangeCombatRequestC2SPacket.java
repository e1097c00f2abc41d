/*
 * Sends a client's request to start the close-range exchange: the target entity id plus the camera
 * origin and facing it aimed along. Decoding reads the fields in exactly the order encode writes
 * them. handle passes them, with the sender, to CloseRangeCombatService.request on the main
 * thread.
 */
package com.dramenix.noeabosses;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkEvent;

/** A Flow State request against the target entity, with the camera line the client aimed along. */
public record CloseRangeCombatRequestC2SPacket(int target, Vec3 origin, Vec3 forward) {
    public CloseRangeCombatRequestC2SPacket(FriendlyByteBuf buffer) {
        // The origin travels as doubles and the facing as floats, so the server receives a facing
        // rounded to float precision. Any change to one side of this layout must be made to encode
        // too.
        this(buffer.m_130242_(), new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble()),
                new Vec3(buffer.readFloat(), buffer.readFloat(), buffer.readFloat()));
    }

    public void encode(FriendlyByteBuf buffer) {
        buffer.m_130130_(target);
        buffer.writeDouble(origin.f_82479_);
        buffer.writeDouble(origin.f_82480_);
        buffer.writeDouble(origin.f_82481_);
        // Narrowing each component to float keeps the facing payload at 12 bytes instead of 24.
        buffer.writeFloat((float) forward.f_82479_);
        buffer.writeFloat((float) forward.f_82480_);
        buffer.writeFloat((float) forward.f_82481_);
    }

    public void handle(Supplier<NetworkEvent.Context> context) {
        NetworkEvent.Context c = context.get();
        ServerPlayer sender = c.getSender();
        // The service is only reached when there is a sending player; otherwise the packet is
        // acknowledged and ignored.
        if (sender != null) c.enqueueWork(() -> CloseRangeCombatService.request(sender, target, origin, forward));
        c.setPacketHandled(true);
    }
}
