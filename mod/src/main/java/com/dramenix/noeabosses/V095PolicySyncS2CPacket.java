/*
 * Carries part of the server policy to clients. from copies fields out of a snapshot, encode
 * writes them in a fixed order, the buffer constructor reads them back in that same order, and
 * handle queues V095ClientPolicyState.apply.
 */
package com.dramenix.noeabosses;

import com.dramenix.noeabosses.client.V095ClientPolicyState;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

/** Server policy summary sent to clients. */
public record V095PolicySyncS2CPacket(
        int schemaVersion,
        int revision,
        String fingerprint,
        boolean strictValidation,
        int maximumCustomPlanets,
        int maximumCustomForms,
        int maximumDefinitionBytes,
        int maximumRegistrySyncBytes
) {
    /**
     * Shared by encode and decode. A SHA-256 fingerprint is 64 upper-case hex characters, so it
     * fits exactly.
     */
    private static final int MAX_FINGERPRINT_LENGTH = 64;

    public V095PolicySyncS2CPacket(FriendlyByteBuf buffer) {
        // Reads in exactly the order encode writes; reordering either side misaligns every field
        // after the change.
        this(buffer.m_130242_(), buffer.m_130242_(), buffer.m_130136_(MAX_FINGERPRINT_LENGTH),
                buffer.readBoolean(), buffer.m_130242_(), buffer.m_130242_(),
                buffer.m_130242_(), buffer.m_130242_());
    }

    public static V095PolicySyncS2CPacket from(V095ServerPolicySnapshot policy) {
        return new V095PolicySyncS2CPacket(policy.schemaVersion(), policy.revision(), policy.fingerprint(),
                policy.strictDefinitionValidation(), policy.maximumCustomPlanets(), policy.maximumCustomForms(),
                policy.maximumDefinitionBytes(), policy.maximumRegistrySyncBytes());
    }

    public void encode(FriendlyByteBuf buffer) {
        // Negative values are sent as 0, so a revision of -1 arrives as 0.
        buffer.m_130130_(Math.max(0, schemaVersion));
        buffer.m_130130_(Math.max(0, revision));
        buffer.m_130072_(boundedFingerprint(fingerprint), MAX_FINGERPRINT_LENGTH);
        buffer.writeBoolean(strictValidation);
        buffer.m_130130_(Math.max(0, maximumCustomPlanets));
        buffer.m_130130_(Math.max(0, maximumCustomForms));
        buffer.m_130130_(Math.max(0, maximumDefinitionBytes));
        buffer.m_130130_(Math.max(0, maximumRegistrySyncBytes));
    }

    public void handle(Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // The client state update runs through enqueueWork rather than directly in the handler,
        // and the packet is then marked handled.
        context.enqueueWork(() -> V095ClientPolicyState.apply(this));
        context.setPacketHandled(true);
    }

    /**
     * Null becomes an empty string and anything past 64 characters is cut, keeping the write
     * within the decode limit.
     */
    private static String boundedFingerprint(String value) {
        if (value == null) return "";
        return value.length() <= MAX_FINGERPRINT_LENGTH ? value
                : value.substring(0, MAX_FINGERPRINT_LENGTH);
    }
}
