/*
 * Sends a client the list of distant deep space bodies to draw, each as an Entry of type, id,
 * seed, position and three small integers. encode writes a count followed by each entry's fields,
 * and read consumes them in that same order into an immutable list. handle gives the list to the
 * client-side DeepSpaceFarLandmarks on the main thread.
 */
package com.dramenix.noeabosses;

import com.dramenix.noeabosses.client.DeepSpaceFarLandmarks;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

/** Far deep space bodies near a player: planets (type 0), asteroids (1), dragon balls (2) and other points. */
public record DeepSpaceLandmarksPacket(List<DeepSpaceLandmarksPacket.Entry> entries) {
    /**
     * type uses the numbering in the record's description; bodyKind, palette and star travel as
     * plain integers, and their meaning is left to the receiver.
     */
    public record Entry(byte type, long id, long seed, double x, double y, double z, int bodyKind, int palette,
                        int star) {}

    public DeepSpaceLandmarksPacket(FriendlyByteBuf buffer) {
        this(read(buffer));
    }

    /**
     * The leading count decides how many entries are read. A count of 0 yields an empty list, and
     * a count larger than the bytes present fails while reading.
     */
    private static List<Entry> read(FriendlyByteBuf buffer) {
        int count = buffer.m_130242_();
        ArrayList<Entry> entries = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            entries.add(new Entry(buffer.readByte(), buffer.readLong(), buffer.readLong(), buffer.readDouble(),
                    buffer.readDouble(), buffer.readDouble(), buffer.m_130242_(), buffer.m_130242_(),
                    buffer.m_130242_()));
        }
        // List.copyOf makes the decoded list unmodifiable, so the client receives a list that
        // cannot be changed later.
        return List.copyOf(entries);
    }

    public void encode(FriendlyByteBuf buffer) {
        // The size goes first so the reader knows when to stop. The nine fields per entry must
        // stay in the same order as in read.
        buffer.m_130130_(entries.size());
        for (Entry entry : entries) {
            buffer.writeByte(entry.type());
            buffer.writeLong(entry.id());
            buffer.writeLong(entry.seed());
            buffer.writeDouble(entry.x());
            buffer.writeDouble(entry.y());
            buffer.writeDouble(entry.z());
            buffer.m_130130_(entry.bodyKind());
            buffer.m_130130_(entry.palette());
            buffer.m_130130_(entry.star());
        }
    }

    public void handle(Supplier<NetworkEvent.Context> context) {
        context.get().enqueueWork(() -> DeepSpaceFarLandmarks.accept(entries));
        context.get().setPacketHandled(true);
    }
}
