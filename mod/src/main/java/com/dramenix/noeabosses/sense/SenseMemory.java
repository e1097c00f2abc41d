/*
 * Reads and writes a player's Universe Sense data under KEY inside the PlayerPersisted compound.
 * It also manages that data's "Masters" list of remembered signatures, each located by its Id.
 */
package com.dramenix.noeabosses.sense;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.entity.player.Player;

public final class SenseMemory {
	public static final String KEY = "NoeaUniverseSense";

	public static CompoundTag read(Player player) {
		return player.getPersistentData().m_128469_("PlayerPersisted").m_128469_(KEY);
	}

	public static void save(Player player, CompoundTag data) {
		CompoundTag persisted = player.getPersistentData().m_128469_("PlayerPersisted");
		persisted.m_128365_(KEY, data.m_6426_());
		player.getPersistentData().m_128365_("PlayerPersisted", persisted);
	}

	public static boolean detection(CompoundTag data) {
		// Detection defaults to on: the flag is read only when m_128441_ reports a Detection
		// entry.
		return !data.m_128441_("Detection") || data.m_128471_("Detection");
	}

	public static ListTag masters(CompoundTag data) {
		return data.m_128437_("Masters", 10);
	}

	public static CompoundTag find(CompoundTag data, UUID id) {
		for (Tag tag : masters(data)) {
			CompoundTag entry = (CompoundTag) tag;
			if (entry.m_128403_("Id") && id.equals(entry.m_128342_("Id")))
				return entry;
		}
		return null;
	}

	public static void remember(CompoundTag data, CompoundTag entry) {
		ListTag list = masters(data);
		// find runs before the removal so the old Pinned value can still be read. The refreshed
		// entry is then re-added at the end of the list.
		CompoundTag existing = find(data, entry.m_128342_("Id"));
		if (existing != null) {
			// Preserve the player's explicit pin choice when a signature is refreshed.
			entry.m_128379_("Pinned", existing.m_128471_("Pinned"));
			list.remove(existing);
		}
		// Because the old entry is removed first, a refresh always fits, while a new master is
		// dropped once MAX_MASTERS entries are stored.
		if (list.size() >= SensePolicy.MAX_MASTERS)
			return;
		list.add(entry);
		data.m_128365_("Masters", list);
	}

	private SenseMemory() {
	}
}
