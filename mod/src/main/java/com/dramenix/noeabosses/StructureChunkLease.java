/*
 * Keeps chunks loaded with a custom ticket while a tournament or Capsule Corp structure is built.
 * HELD maps each level and structure kind to the chunks that kind has ticketed. ready adds the
 * chunks around the build area, release drops one kind's tickets, and a server stop empties the
 * map and resets both builders' tasks.
 */
package com.dramenix.noeabosses;

import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.level.ChunkPos;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Holds the chunks around a structure loaded while it is being built. */
@Mod.EventBusSubscriber(modid = "noeabosses")
public final class StructureChunkLease {
	/**
	 * When capsule is true, the Capsule Corp builder's extents apply; when false, the tournament
	 * builder's extents apply.
	 */
	private record Key(ServerLevel level, boolean capsule) {}

	/**
	 * Tickets order chunks by their packed long position, and the ChunkPos serves as both the
	 * ticket key and its value.
	 */
	private static final TicketType<ChunkPos> TICKET = TicketType.m_9462_(
			"noea_structure_build", Comparator.comparingLong(ChunkPos::m_45588_));
	private static final Map<Key, Set<ChunkPos>> HELD = new HashMap<>();

	public static void hold(ServerLevel level, boolean capsule, int chunkX, int chunkZ) {
		ChunkPos pos = new ChunkPos(chunkX, chunkZ);
		// A ticket is added only when the chunk is new to this key's set, so repeated ready calls
		// do not stack tickets.
		if (HELD.computeIfAbsent(new Key(level, capsule), key -> new HashSet<>()).add(pos)) {
			level.m_7726_().m_8387_(TICKET, pos, 0, pos);
		}
	}

	/** Holds every required chunk; loads the first missing one and returns false until all are present. */
	public static boolean ready(ServerLevel level, boolean capsule, BlockPos center) {
		int halfWidth = capsule ? CapsuleCorpSchematicBuilder.halfWidth()
				: TournamentSchematicBuilder.halfWidth();
		int halfLength = capsule ? CapsuleCorpSchematicBuilder.halfLength()
				: TournamentSchematicBuilder.halfLength();
		// The area is the structure's half extents plus 36 blocks, shifted right by 4 into chunk
		// coordinates, which also floors negative values. Example: centre x 100 with half width 20
		// gives chunks 44 >> 4 = 2 through 156 >> 4 = 9.
		int margin = 36;
		int minChunkX = center.m_123341_() - halfWidth - margin >> 4;
		int maxChunkX = center.m_123341_() + halfWidth + margin >> 4;
		int minChunkZ = center.m_123343_() - halfLength - margin >> 4;
		int maxChunkZ = center.m_123343_() + halfLength + margin >> 4;

		for (int chunkX = minChunkX; chunkX <= maxChunkX; chunkX++) {
			for (int chunkZ = minChunkZ; chunkZ <= maxChunkZ; chunkZ++) {
				hold(level, capsule, chunkX, chunkZ);
				// Chunks already held stay held when this returns false; a later call walks the
				// range again and passes over chunks that have since loaded.
				if (level.m_7726_().m_7131_(chunkX, chunkZ) == null) {
					level.m_6325_(chunkX, chunkZ);
					return false;
				}
			}
		}
		return true;
	}

	public static void release(ServerLevel level, boolean capsule) {
		Set<ChunkPos> chunks = HELD.remove(new Key(level, capsule));
		if (chunks == null) return;
		// Both kinds use the same ticket type, level and value for a chunk. A chunk that the other
		// kind in the same level still holds therefore keeps its ticket.
		Set<ChunkPos> otherStructure = HELD.getOrDefault(new Key(level, !capsule), Set.of());
		for (ChunkPos chunk : chunks) {
			if (!otherStructure.contains(chunk)) {
				level.m_7726_().m_8438_(TICKET, chunk, 0, chunk);
			}
		}
	}

	@SubscribeEvent
	public static void stop(ServerStoppedEvent event) {
		// No tickets are removed here; the map is emptied so it keeps no level references once the
		// server has stopped.
		HELD.clear();
		TournamentSchematicBuilder.resetTasks();
		CapsuleCorpSchematicBuilder.resetTasks();
	}

	private StructureChunkLease() {}
}
