/*
 * Serialises the snapshot record for the network. encode writes every field in a fixed order, and
 * the buffer constructor and readNodes read them back in that same order. handle then passes the
 * decoded record to GalaxyClientState.
 */
package com.dramenix.noeabosses;

import com.dramenix.noeabosses.client.GalaxyClientState;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** One server snapshot: pod position, travel state, and the known bodies/points. */
public record GalaxySnapshotPacket(double x, double y, double z, boolean inSpace, boolean hasPod,
        long current, long target, int podId, String phase, double remaining, int eta, List<Node> nodes) {
    public record Node(DeepSpaceLandmarksPacket.Entry body, String name, int tier, boolean landable, boolean locked,
                       boolean canRename) {
        /**
         * Shorthand that leaves canRename false.
         */
        public Node(DeepSpaceLandmarksPacket.Entry body, String name, int tier, boolean landable, boolean locked) {
            this(body, name, tier, landable, locked, false);
        }
    }

    /**
     * Arguments are evaluated left to right, so this read order is the wire format and must match
     * encode exactly. Both strings use the same 96 limit that encode writes with.
     */
    public GalaxySnapshotPacket(FriendlyByteBuf b) { this(b.readDouble(), b.readDouble(), b.readDouble(),
            b.readBoolean(), b.readBoolean(), b.readLong(), b.readLong(), b.readInt(), b.m_130136_(96),
            b.readDouble(), b.m_130242_(), readNodes(b)); }

    private static List<Node> readNodes(FriendlyByteBuf b) {
        int c = b.m_130242_();
        // Rejects a negative or over-512 count before any node is read, so a packet listing more
        // than 512 nodes is refused.
        if (c < 0 || c > 512) throw new IllegalArgumentException("Invalid galaxy size");
        ArrayList<Node> list = new ArrayList<>();
        // The entry's final component is not sent and always decodes as 0.
        for (int i = 0; i < c; i++) list.add(new Node(new DeepSpaceLandmarksPacket.Entry(
                b.readByte(), b.readLong(), b.readLong(), b.readDouble(), b.readDouble(), b.readDouble(),
                b.readByte(), b.readByte(), 0), b.m_130136_(96), b.m_130242_(), b.readBoolean(), b.readBoolean(), b.readBoolean()));
        return List.copyOf(list);
    }

    public void encode(FriendlyByteBuf b) {
        b.writeDouble(x); b.writeDouble(y); b.writeDouble(z); b.writeBoolean(inSpace); b.writeBoolean(hasPod);
        b.writeLong(current); b.writeLong(target); b.writeInt(podId); b.m_130072_(phase, 96);
        b.writeDouble(remaining); b.m_130130_(eta); b.m_130130_(nodes.size());
        for (Node n : nodes) { var e = n.body; b.writeByte(e.type()); b.writeLong(e.id()); b.writeLong(e.seed());
            b.writeDouble(e.x()); b.writeDouble(e.y()); b.writeDouble(e.z()); b.writeByte(e.bodyKind());
            b.writeByte(e.palette()); b.m_130072_(n.name, 96); b.m_130130_(n.tier); b.writeBoolean(n.landable);
            b.writeBoolean(n.locked); b.writeBoolean(n.canRename); }
    }

    /**
     * The work is queued to the main thread and runs only on the client; the packet is marked
     * handled either way.
     */
    public void handle(Supplier<NetworkEvent.Context> ctx) { ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(
            Dist.CLIENT, () -> () -> GalaxyClientState.accept(this))); ctx.get().setPacketHandled(true); }
}
