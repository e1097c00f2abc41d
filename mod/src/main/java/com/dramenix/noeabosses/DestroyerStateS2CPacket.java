/*
 * Carries one player's Destroyer status from server to client. encode writes the fields in a fixed
 * order, the buffer constructor reads them back in exactly that order, and handle passes the
 * decoded record to V095ClientDestroyerState.apply. Adding or reordering a field means changing
 * both sides together. The shorter constructor sets hakaiActive to false.
 */
package com.dramenix.noeabosses;

import com.dramenix.noeabosses.client.V095ClientDestroyerState;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server-authored, read-only Destroyer status. Strings and counters are bounded before encoding.
 */
public record DestroyerStateS2CPacket(int sourceEntityId,
                                      DestroyerRank rank,
                                      String poolId,
                                      int trainingPoints,
                                      int trialsMask,
                                      int destructionEnergy,
                                      int energyCap,
                                      int trainingCooldownSeconds,
                                      int appointedCount,
                                      int appointedLimit,
                                      int apprenticeCount,
                                      int apprenticeLimit,
                                      int registryRevision,
                                      boolean pvpHakai,
                                      boolean environmentalHakai,
                                      boolean hakaiActive,
                                      String message,
                                      boolean openScreen) {
    /**
     * The same maximums are passed when writing and when reading, so any string cut here is
     * accepted on read.
     */
    private static final int MAX_POOL = 32;
    private static final int MAX_MESSAGE = 192;

    public DestroyerStateS2CPacket(int sourceEntityId, DestroyerRank rank, String poolId,
                                   int trainingPoints, int trialsMask, int destructionEnergy,
                                   int energyCap, int trainingCooldownSeconds,
                                   int appointedCount, int appointedLimit,
                                   int apprenticeCount, int apprenticeLimit,
                                   int registryRevision, boolean pvpHakai,
                                   boolean environmentalHakai, String message,
                                   boolean openScreen) {
        this(sourceEntityId, rank, poolId, trainingPoints, trialsMask, destructionEnergy,
                energyCap, trainingCooldownSeconds, appointedCount, appointedLimit,
                apprenticeCount, apprenticeLimit, registryRevision, pvpHakai,
                environmentalHakai, false, message, openScreen);
    }

    public DestroyerStateS2CPacket(FriendlyByteBuf buffer) {
        // Undoes the +1 applied to the entity id in encode: a written 0 reads back as -1 and 42 as
        // 41. Any id below -1 is written as 0 and so also reads back as -1.
        this(buffer.m_130242_() - 1, DestroyerRank.parse(buffer.m_130136_(16)),
                buffer.m_130136_(MAX_POOL), buffer.m_130242_(), buffer.m_130242_(),
                buffer.m_130242_(), buffer.m_130242_(), buffer.m_130242_(),
                buffer.m_130242_(), buffer.m_130242_(), buffer.m_130242_(),
                buffer.m_130242_(), buffer.m_130242_(), buffer.readBoolean(),
                buffer.readBoolean(), buffer.readBoolean(), buffer.m_130136_(MAX_MESSAGE),
                buffer.readBoolean());
    }

    public void encode(FriendlyByteBuf buffer) {
        // Entity id is shifted by one so that -1 (no source) fits an unsigned var-int
        buffer.m_130130_(Math.max(0, sourceEntityId + 1));
        // A null rank is sent as NONE; rank names are bounded at 16 characters on both sides.
        buffer.m_130072_((rank == null ? DestroyerRank.NONE : rank).name(), 16);
        buffer.m_130072_(bounded(poolId, MAX_POOL), MAX_POOL);
        // Training points are clamped to 0..100: 130 goes out as 100 and -5 as 0.
        buffer.m_130130_(clamp(trainingPoints, 0, 100));
        // Only trial bits survive: with ALL_MASK 7, a mask of 13 is sent as 5.
        buffer.m_130130_(trialsMask & DestroyerTrial.ALL_MASK);
        // This counter and those that follow are floored at 0, so a negative value goes out as 0.
        buffer.m_130130_(Math.max(0, destructionEnergy));
        buffer.m_130130_(Math.max(0, energyCap));
        buffer.m_130130_(Math.max(0, trainingCooldownSeconds));
        buffer.m_130130_(Math.max(0, appointedCount));
        buffer.m_130130_(Math.max(0, appointedLimit));
        buffer.m_130130_(Math.max(0, apprenticeCount));
        buffer.m_130130_(Math.max(0, apprenticeLimit));
        buffer.m_130130_(Math.max(0, registryRevision));
        buffer.writeBoolean(pvpHakai);
        buffer.writeBoolean(environmentalHakai);
        buffer.writeBoolean(hakaiActive);
        // The message is cut to MAX_MESSAGE characters; unlike the registry's bounded, this one
        // does not trim.
        buffer.m_130072_(bounded(message, MAX_MESSAGE), MAX_MESSAGE);
        buffer.writeBoolean(openScreen);
    }

    public void handle(Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // State is applied through enqueueWork rather than directly on the network thread, and the
        // packet is then marked handled.
        context.enqueueWork(() -> V095ClientDestroyerState.apply(this));
        context.setPacketHandled(true);
    }

    private static String bounded(String value, int maximum) {
        if (value == null) {
            return "";
        }
        return value.length() <= maximum ? value : value.substring(0, maximum);
    }

    private static int clamp(int value, int minimum, int maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }
}
