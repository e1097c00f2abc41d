/*
 * Carries one fusion scene from server to client. It holds the method, phase, stage origin, two
 * actors and four tick timestamps. The compact constructor repairs nulls and bad numbers, and the
 * buffer constructor must read fields in exactly the order encode writes them. handle runs the
 * client-side acceptor on the main thread, and structurallyValid lets a receiver check the timing
 * against FusionSceneTimeline.
 */
package com.dramenix.noeabosses;

import com.dramenix.noeabosses.client.FusionSceneClient;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Server-to-client fusion scene handshake. */
public record FusionSceneS2CPacket(UUID transactionId, long requestKey, FusionMethod method, FusionSceneS2CPacket.Phase phase,
        String dimension, FusionSceneActorSnapshot left, FusionSceneActorSnapshot right,
        double originX, double originY, double originZ, float stageYaw,
        long startedAt, long commitAt, long endsAt, long expiresAt) {
    /**
     * Sent as an ordinal, so reordering these constants changes what older encoded values mean.
     */
    public enum Phase { START, COMMITTED, CANCELLED, COMPLETE }

    /**
     * Timestamps are forced into order: startedAt ≤ commitAt ≤ endsAt ≤ expiresAt. For example,
     * start 100, commit 50, end 0 and expiry 0 all become 100.
     */
    public FusionSceneS2CPacket {
        transactionId = transactionId == null ? new UUID(0L, 0L) : transactionId;
        method = method == null ? FusionMethod.DANCE : method;
        phase = phase == null ? Phase.CANCELLED : phase;
        dimension = bounded(dimension, 128);
        left = left == null ? emptyActor() : left;
        right = right == null ? emptyActor() : right;
        originX = finite(originX);
        originY = finite(originY);
        originZ = finite(originZ);
        stageYaw = Float.isFinite(stageYaw) ? stageYaw : 0.0F;
        startedAt = Math.max(0L, startedAt);
        commitAt = Math.max(startedAt, commitAt);
        endsAt = Math.max(commitAt, endsAt);
        expiresAt = Math.max(endsAt, expiresAt);
    }

    /**
     * The argument order mirrors encode field by field; any change must be made in both places.
     */
    public FusionSceneS2CPacket(FriendlyByteBuf buffer) {
        this(buffer.m_130259_(), buffer.readLong(), readMethod(buffer), readPhase(buffer), buffer.m_130136_(128), readActor(buffer), readActor(buffer), buffer.readDouble(), buffer.readDouble(), buffer.readDouble(), buffer.readFloat(), buffer.readLong(), buffer.readLong(), buffer.readLong(), buffer.readLong());
    }

    /**
     * Copies every field but the phase, and that copy passes through the sanitizing constructor
     * again.
     */
    public FusionSceneS2CPacket withPhase(Phase nextPhase) { return new FusionSceneS2CPacket(transactionId, requestKey, method, nextPhase, dimension, left, right, originX, originY, originZ, stageYaw, startedAt, commitAt, endsAt, expiresAt); }

    public void encode(FriendlyByteBuf buffer) {
        buffer.m_130077_(transactionId);
        buffer.writeLong(requestKey);
        // Method and phase travel as ordinals, and the read side maps unknown values to fallbacks.
        buffer.m_130130_(method.ordinal());
        buffer.m_130130_(phase.ordinal());
        buffer.m_130072_(dimension, 128);
        writeActor(buffer, left);
        writeActor(buffer, right);
        buffer.writeDouble(originX);
        buffer.writeDouble(originY);
        buffer.writeDouble(originZ);
        buffer.writeFloat(stageYaw);
        buffer.writeLong(startedAt);
        buffer.writeLong(commitAt);
        buffer.writeLong(endsAt);
        buffer.writeLong(expiresAt);
    }

    public void handle(Supplier<NetworkEvent.Context> context) {
        NetworkEvent.Context ctx = context.get();
        // The acceptor runs only on the client distribution, queued onto the main thread.
        ctx.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> FusionSceneClient.accept(this)));
        ctx.setPacketHandled(true);
    }

    /**
     * Timestamps must match the method's offsets exactly, not just be ordered. For a DANCE start
     * of 1000, they must be commit 1086, end 1110 and expiry 1150. That 150-tick span passes the
     * 200-tick limit. The transaction's high bits must be nonzero, and the two actors must have
     * different UUIDs.
     */
    public boolean structurallyValid() {
        long commit = startedAt + FusionSceneTimeline.commitOffset(method);
        long end = startedAt + FusionSceneTimeline.endOffset(method);
        long expiry = startedAt + FusionSceneTimeline.expiryOffset(method);
        return FusionSceneTimeline.supports(method) && transactionId.getMostSignificantBits() != 0L && !left.uuid().equals(right.uuid()) && !dimension.isEmpty() && commitAt == commit && endsAt == end && expiresAt == expiry && expiresAt - startedAt <= 200L;
    }

    private static void writeActor(FriendlyByteBuf buffer, FusionSceneActorSnapshot actor) { buffer.m_130077_(actor.uuid()); buffer.m_130130_(actor.entityId()); buffer.m_130072_(actor.name(), 64); buffer.m_130072_(actor.race(), 48); buffer.m_130079_(actor.appearance()); }
    /**
     * A missing tag becomes empty, and the snapshot constructor bounds the strings again.
     */
    private static FusionSceneActorSnapshot readActor(FriendlyByteBuf buffer) { UUID uuid = buffer.m_130259_(); int id = buffer.m_130242_(); String name = buffer.m_130136_(64); String race = buffer.m_130136_(48); CompoundTag tag = buffer.m_130260_(); return new FusionSceneActorSnapshot(uuid, id, name, race, tag == null ? new CompoundTag() : tag); }
    /**
     * Out-of-range ordinals fall back to FIVE_WAY, which the timeline does not support, so
     * structurallyValid rejects the packet.
     */
    private static FusionMethod readMethod(FriendlyByteBuf buffer) { int value = buffer.m_130242_(); return value >= 0 && value < FusionMethod.values().length ? FusionMethod.values()[value] : FusionMethod.FIVE_WAY; }
    /**
     * Out-of-range phase ordinals read as CANCELLED.
     */
    private static Phase readPhase(FriendlyByteBuf buffer) { int value = buffer.m_130242_(); return value >= 0 && value < Phase.values().length ? Phase.values()[value] : Phase.CANCELLED; }
    private static FusionSceneActorSnapshot emptyActor() { return new FusionSceneActorSnapshot(new UUID(0L, 0L), -1, "", "", new CompoundTag()); }
    /**
     * NaN and infinities become 0.
     */
    private static double finite(double value) { return Double.isFinite(value) ? value : 0.0; }
    private static String bounded(String text, int limit) { String clean = text == null ? "" : text.replace('\n', ' ').replace('\r', ' ').trim(); return clean.length() <= limit ? clean : clean.substring(0, limit); }
}
