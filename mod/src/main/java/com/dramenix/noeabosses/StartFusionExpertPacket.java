/*
 * Carries a client's request to start a fusion with an expert partner to the server, along with up
 * to four extra fighter ids for a five-way fusion. The server hands it to
 * FusionExpertService.start on its main thread. The compact constructor normalises the fighter
 * list on every construction path, so decoded and locally built packets hold the same bounded
 * list.
 */
package com.dramenix.noeabosses;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public record StartFusionExpertPacket(int sourceEntityId, long sourcePos, String partnerKind,
		String partnerId, String method, int sequence, List<String> fiveWayFighterIds) {
	/**
	 * Fighter ids pass through V090Data.normalizeId; empty results are dropped and duplicates are
	 * removed, keeping first-seen order. The list is cut at four and stored unmodifiable, and a
	 * null list becomes empty.
	 */
	public StartFusionExpertPacket {
		fiveWayFighterIds = boundedFighters(fiveWayFighterIds);
	}

	public StartFusionExpertPacket(int sourceEntityId, long sourcePos, String partnerKind,
	                               String partnerId, String method, int sequence) {
		this(sourceEntityId, sourcePos, partnerKind, partnerId, method, sequence, List.of());
	}

	public StartFusionExpertPacket(FriendlyByteBuf buf) {
		// Read order and string limits (12, 96, 16, and 64 per fighter) must match encode exactly.
		this(buf.m_130242_(), buf.readLong(), buf.m_130136_(12), buf.m_130136_(96),
				buf.m_130136_(16), buf.m_130242_(), readFighters(buf));
	}

	public void encode(FriendlyByteBuf buffer) {
		buffer.m_130130_(sourceEntityId);
		buffer.writeLong(sourcePos);
		buffer.m_130072_(partnerKind == null ? "" : partnerKind, 12);
		buffer.m_130072_(partnerId == null ? "" : partnerId, 96);
		buffer.m_130072_(method == null ? "" : method, 16);
		// Null strings are written as empty strings, and a negative sequence is written as 0.
		buffer.m_130130_(Math.max(0, sequence));
		buffer.m_130130_(fiveWayFighterIds.size());
		for (String fighterId : fiveWayFighterIds) {
			buffer.m_130072_(fighterId, 64);
		}
	}

	public void handle(Supplier<NetworkEvent.Context> contextSupplier) {
		NetworkEvent.Context context = contextSupplier.get();
		ServerPlayer player = context.getSender();
		// With no sender or a negative sequence nothing is queued, but the packet is still marked
		// handled.
		if (player != null && sequence >= 0) {
			context.enqueueWork(() -> FusionExpertService.start(player, this));
		}
		context.setPacketHandled(true);
	}

	private static List<String> readFighters(FriendlyByteBuf buf) {
		int count = buf.m_130242_();
		// A count outside 0 to 4 throws before any fighter string is read.
		if (count < 0 || count > 4) {
			throw new IllegalArgumentException("Five-way fighter count must be bounded to four");
		}
		List<String> fighters = new ArrayList<>(count);
		for (int index = 0; index < count; index++) fighters.add(buf.m_130136_(64));
		return fighters;
	}

	private static List<String> boundedFighters(List<String> raw) {
		LinkedHashSet<String> fighters = new LinkedHashSet<>();
		if (raw != null) for (String value : raw) {
			String id = V090Data.normalizeId(value);
			if (!id.isEmpty()) fighters.add(id);
			if (fighters.size() == 4) break;
		}
		return List.copyOf(fighters);
	}
}
