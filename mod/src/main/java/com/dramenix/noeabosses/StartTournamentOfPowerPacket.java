/*
 * Reads a Zeno roster of up to 20 fighter ids and, on the server thread, starts a Tournament of
 * Power. Before starting it checks the sender's dimension, unlock state, the tagged Zeno entity
 * and the distance to it. Each rejection sends a red chat message and stops.
 */
package com.dramenix.noeabosses;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** Bounded Zeno roster request for starting a Tournament of Power. */
public record StartTournamentOfPowerPacket(int sourceEntityId, List<String> fighterIds) {
	public StartTournamentOfPowerPacket {
		// Runs on every construction path, so a roster over 20 throws whether it is built locally
		// or decoded; a null roster becomes an empty unmodifiable list.
		fighterIds = List.copyOf(fighterIds == null ? List.of() : fighterIds);
		if (fighterIds.size() > 20) {
			throw new IllegalArgumentException("Tournament roster exceeds 20 fighters");
		}
	}

	public StartTournamentOfPowerPacket(FriendlyByteBuf buf) {
		this(buf.m_130242_(), readFighters(buf));
	}

	private static List<String> readFighters(FriendlyByteBuf buf) {
		int count = buf.m_130242_();
		// The count is checked before allocating, so a negative or oversized count from the buffer
		// fails at once.
		if (count < 0 || count > 20) {
			throw new IllegalArgumentException("Invalid Tournament of Power roster size: " + count);
		}
		List<String> fighters = new ArrayList<>(count);
		for (int index = 0; index < count; index++) fighters.add(buf.m_130136_(64));
		return fighters;
	}

	public void encode(FriendlyByteBuf buf) {
		buf.m_130130_(sourceEntityId);
		int count = fighterIds.size();
		// The count prefix tells readFighters how many strings follow.
		buf.m_130130_(count);
		for (int index = 0; index < count; index++) buf.m_130072_(fighterIds.get(index), 64);
	}

	public void handle(Supplier<NetworkEvent.Context> contextSupplier) {
		var context = contextSupplier.get();
		context.enqueueWork(() -> {
			ServerPlayer player = context.getSender();
			if (player == null) return;
			// Checks stop at the first failure, in this order: dimension, unlock, source entity,
			// then distance.
			if (player.m_9236_().m_46472_() != TournamentOfPowerEvents.DIMENSION) {
				player.m_213846_(Component.m_237113_(
						"Tournament start rejected: you are not in the Tournament of Power arena.")
						.m_130940_(ChatFormatting.RED));
				return;
			}
			if (!TournamentOfPowerUnlock.isUnlocked(player)) {
				player.m_213846_(Component.m_237113_(
						"Tournament start rejected: the Tournament of Power is not unlocked.")
						.m_130940_(ChatFormatting.RED));
				return;
			}
			// The id is looked up in the player's current level; if the entity is missing or lacks
			// the Zeno tag, the session counts as expired.
			var source = player.m_9236_().m_6815_(sourceEntityId);
			if (source == null || !source.m_19880_().contains("noeabosses.top_zeno")) {
				player.m_213846_(Component.m_237113_(
						"Tournament start rejected: the Zeno roster session expired; speak to a Zeno again.")
						.m_130940_(ChatFormatting.RED));
				return;
			}
			// A selected source ID is only valid while the interacting player is
			// physically beside it.
			double interactionDistance = player.m_20280_(source);
			// 144 is a squared distance, 12 blocks squared, to match the message.
			if (interactionDistance > 144.0D) {
				player.m_213846_(Component.m_237113_(
						"Tournament start rejected: move within 12 blocks of the Zenos.")
						.m_130940_(ChatFormatting.RED));
				return;
			}
			TournamentOfPowerMatchService.start(player, fighterIds);
		});
		context.setPacketHandled(true);
	}
}
