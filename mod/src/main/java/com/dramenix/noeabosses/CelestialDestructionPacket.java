package com.dramenix.noeabosses;

import com.dramenix.noeabosses.client.CelestialDestructionClient;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

/** A body being destroyed: where, how large, its kind and palette, and how many ticks the event has run. */
public record CelestialDestructionPacket(long id, long seed, double x, double y, double z, float radius, int kind,
                                         int palette, int age) {
    public CelestialDestructionPacket(FriendlyByteBuf buffer) {
        this(buffer.readLong(), buffer.readLong(), buffer.readDouble(), buffer.readDouble(), buffer.readDouble(),
                buffer.readFloat(), buffer.m_130242_(), buffer.m_130242_(), buffer.m_130242_());
    }

    public void encode(FriendlyByteBuf buffer) {
        buffer.writeLong(id);
        buffer.writeLong(seed);
        buffer.writeDouble(x);
        buffer.writeDouble(y);
        buffer.writeDouble(z);
        buffer.writeFloat(radius);
        buffer.m_130130_(kind);
        buffer.m_130130_(palette);
        buffer.m_130130_(age);
    }

    /** The same event at another age. */
    public CelestialDestructionPacket atAge(int newAge) {
        return new CelestialDestructionPacket(id, seed, x, y, z, radius, kind, palette, newAge);
    }

    /** A finite position, a positive radius, and an age inside the event's lifetime. */
    public boolean valid() {
        return Double.isFinite(x) && Double.isFinite(y) && Double.isFinite(z) && Float.isFinite(radius)
                && radius > 0.0F && age >= 0 && age < CelestialDestructionStyle.lifetime(kind);
    }

    public void handle(Supplier<NetworkEvent.Context> context) {
        context.get().enqueueWork(() -> CelestialDestructionClient.accept(this));
        context.get().setPacketHandled(true);
    }
}
