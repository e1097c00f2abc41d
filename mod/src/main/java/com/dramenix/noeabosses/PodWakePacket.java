/*
 * Sends a batch of pod wake samples, each holding an id, an entity number, a position, a velocity
 * and a size, to PodWakeRenderer on the client. Decoding must mirror encode field by field.
 */
package com.dramenix.noeabosses;

import com.dramenix.noeabosses.client.PodWakeRenderer;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkEvent;

public record PodWakePacket(List<PodWakePacket.Sample> pods) {
    public record Sample(UUID id, int entity, Vec3 position, Vec3 velocity, float width, float height) {}

    public PodWakePacket(FriendlyByteBuf input) { this(read(input)); }

    private static List<Sample> read(FriendlyByteBuf input) {
        int count = input.m_130242_();
        // A negative count or one above 32 is rejected before any sample is read. 32 is also the
        // cap PodWakeService applies per player.
        if (count < 0 || count > 32) throw new IllegalArgumentException("Pod wake count");
        ArrayList<Sample> out = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            // Velocity is read as floats because encode narrows it, while position stays in
            // doubles.
            out.add(new Sample(input.m_130259_(), input.m_130242_(), new Vec3(input.readDouble(), input.readDouble(), input.readDouble()),
                new Vec3(input.readFloat(), input.readFloat(), input.readFloat()), input.readFloat(), input.readFloat()));
        }
        // The decoded list is an unmodifiable copy.
        return List.copyOf(out);
    }

    public void encode(FriendlyByteBuf output) {
        output.m_130130_(pods.size());
        for (Sample pod : pods) {
            output.m_130077_(pod.id); output.m_130130_(pod.entity);
            output.writeDouble(pod.position.f_82479_).writeDouble(pod.position.f_82480_).writeDouble(pod.position.f_82481_);
            output.writeFloat((float) pod.velocity.f_82479_).writeFloat((float) pod.velocity.f_82480_).writeFloat((float) pod.velocity.f_82481_);
            output.writeFloat(pod.width).writeFloat(pod.height);
        }
    }

    public void handle(Supplier<NetworkEvent.Context> context) {
        context.get().enqueueWork(() -> PodWakeRenderer.accept(this)); context.get().setPacketHandled(true);
    }
}
