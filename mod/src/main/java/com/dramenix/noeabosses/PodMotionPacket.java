/*
 * Carries one pod's motion sample (entity, tick, position, velocity, yaw, pitch and an active
 * flag) to the client. The buffer constructor reads fields in exactly the order encode writes
 * them, so the two must change together. handle queues delivery to PodMotionClient through
 * enqueueWork and marks the packet handled.
 */
package com.dramenix.noeabosses;

import com.dramenix.noeabosses.client.PodMotionClient;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkEvent;

public record PodMotionPacket(int entity, long tick, Vec3 position, Vec3 velocity, float yaw, float pitch, boolean active) {
    public PodMotionPacket(FriendlyByteBuf b) { this(b.m_130242_(), b.readLong(), new Vec3(b.readDouble(), b.readDouble(), b.readDouble()),
        new Vec3(b.readDouble(), b.readDouble(), b.readDouble()), b.readFloat(), b.readFloat(), b.readBoolean()); }
    public void encode(FriendlyByteBuf b) { b.m_130130_(entity); b.writeLong(tick);
        b.writeDouble(position.f_82479_).writeDouble(position.f_82480_).writeDouble(position.f_82481_);
        b.writeDouble(velocity.f_82479_).writeDouble(velocity.f_82480_).writeDouble(velocity.f_82481_);
        b.writeFloat(yaw).writeFloat(pitch).writeBoolean(active); }
    public void handle(Supplier<NetworkEvent.Context> context) { context.get().enqueueWork(() -> PodMotionClient.accept(this)); context.get().setPacketHandled(true); }
}
