/*
 * Carries a client's chosen sparring settings to the server. On the main thread, it starts either
 * a match or a spectator session through SparringMatchService.
 */
package com.dramenix.noeabosses;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public record StartSparringPacket(int sourceEntityId, String masterId, String fighterId,
		String secondFighterId, boolean tournament, String powerModeId, String arenaId,
		boolean spectate, boolean powerUpsEnabled) {
	public StartSparringPacket(FriendlyByteBuf buf) {
		// Field order and string limits must match encode exactly, because the buffer carries no
		// field tags.
		this(buf.m_130242_(), buf.m_130136_(32), buf.m_130136_(64), buf.m_130136_(64), buf.readBoolean(),
				buf.m_130136_(32), buf.m_130136_(32), buf.readBoolean(), buf.readBoolean());
	}

	public void encode(FriendlyByteBuf buf) {
		buf.m_130130_(sourceEntityId);
		buf.m_130072_(masterId, 32);
		buf.m_130072_(fighterId, 64);
		buf.m_130072_(secondFighterId, 64);
		buf.writeBoolean(tournament);
		buf.m_130072_(powerModeId, 32);
		buf.m_130072_(arenaId, 32);
		buf.writeBoolean(spectate);
		buf.writeBoolean(powerUpsEnabled);
	}

	public void handle(Supplier<NetworkEvent.Context> contextSupplier) {
		var context = contextSupplier.get();
		ServerPlayer player = context.getSender();
		context.enqueueWork(() -> {
			// The sender check runs inside the queued work; with no sender the work does nothing.
			if (player == null) return;
			// Only spectating passes secondFighterId on; both branches resolve the power mode and
			// arena ids through byId.
			if (spectate) {
				SparringMatchService.startSpectating(player, sourceEntityId, masterId, fighterId, secondFighterId,
						tournament, TournamentPowerMode.byId(powerModeId), TournamentArena.byId(arenaId),
						powerUpsEnabled);
			} else {
				SparringMatchService.start(player, sourceEntityId, masterId, fighterId, tournament,
						TournamentPowerMode.byId(powerModeId), TournamentArena.byId(arenaId), powerUpsEnabled);
			}
		});
		context.setPacketHandled(true);
	}
}
