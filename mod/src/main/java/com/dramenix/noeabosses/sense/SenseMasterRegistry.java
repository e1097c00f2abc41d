/*
 * Keeps one record per master entity in a level's saved data, so its signature can still be sensed
 * after its chunk unloads. Level join and leave events drive remember and removal, and get fetches
 * the per-level instance named "noea_master_signatures". signal turns a stored record into a
 * per-player tag. load and m_7176_ move records through the "Masters" list.
 */
package com.dramenix.noeabosses.sense;

import com.dragonminez.common.init.entities.MastersEntity;
import com.dragonminez.common.stats.StatsData;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "noeabosses")
public final class SenseMasterRegistry extends SavedData {
	/**
	 * Keyed by entity UUID. LinkedHashMap keeps insertion order, so the saved list order is stable
	 * and a refreshed master keeps its original slot.
	 */
	private final Map<UUID, CompoundTag> masters = new LinkedHashMap<>();

	public static SenseMasterRegistry get(ServerLevel level) {
		return level.m_8895_()
			.m_164861_(SenseMasterRegistry::load, SenseMasterRegistry::new, "noea_master_signatures");
	}

	public void remember(MastersEntity master) {
		UUID id = master.m_20148_();
		if (master.m_21223_() <= 0 || master.m_20145_()
			|| MasterSensePower.power(master.getMasterName()) <= 0) {
			// Dead, invisible or powerless masters leave no signature.
			if (masters.remove(id) != null)
				m_77762_();
			return;
		}
		// At the 4096 cap new masters are ignored, but masters already known are still refreshed.
		if (!masters.containsKey(id) && masters.size() >= 4096)
			return;
		CompoundTag tag = new CompoundTag();
		tag.m_128362_("Id", id);
		tag.m_128359_("Master", master.getMasterName());
		tag.m_128359_("Realm", SenseRealm.key(master));
		// Coordinates snap to the nearest multiple of 4, so small movement leaves the tag
		// unchanged: 10.3 / 4 = 2.575, which rounds to 3 and is stored as 12. Math.rint rounds
		// halves to even, so 10.0 gives 2.5, then 2, then 8.
		tag.m_128347_("X", Math.rint(master.m_20185_() / 4.0) * 4.0);
		tag.m_128347_("Y", Math.rint(master.m_20186_() / 4.0) * 4.0);
		tag.m_128347_("Z", Math.rint(master.m_20189_() / 4.0) * 4.0);
		// put returns the previous tag, so m_77762_ runs only for a new master or a changed
		// record, since null never equals the new tag.
		if (!tag.equals(masters.put(id, tag)))
			m_77762_();
	}

	public CompoundTag signal(ServerPlayer player, UUID id) {
		StatsData observerStats = SensePowerResolver.stats(player);
		CompoundTag stored = masters.get(id);
		// Nothing is returned without a stored record, observer stats, kisense at level 1 or more
		// and a matching realm key. Nothing is returned either when m_8791_ on the player's level
		// gives a non-null result for this id.
		if (stored == null || observerStats == null || observerStats.getSkills().getSkillLevel("kisense") < 1
			|| !stored.m_128461_("Realm").equals(SenseRealm.key(player))
			|| player.m_284548_().m_8791_(id) != null) {
			return null;
		}
		double sourcePower = MasterSensePower.power(stored.m_128461_("Master"));
		if (sourcePower <= 0)
			return null;
		// The outgoing tag drops Master and Realm and keeps Id and the snapped position.
		CompoundTag signal = stored.m_6426_();
		signal.m_128473_("Master");
		signal.m_128473_("Realm");
		CompoundTag memory = SenseMemory.find(SenseMemory.read(player), id);
		signal.m_128359_("Name", memory == null ? "Unknown signature" : memory.m_128461_("Name"));
		// Tier is computed with previous fixed at 1, so the hysteresis in threat always starts
		// from tier 1.
		signal.m_128405_("Tier", SensePolicy.threat(sourcePower, SensePowerResolver.released(player), 1));
		signal.m_128347_("Radius", SensePolicy.radius(sourcePower, SensePowerResolver.released(player)));
		signal.m_128379_("StationaryMaster", true);
		return signal;
	}

	public Collection<UUID> ids() {
		return masters.keySet();
	}

	public static SenseMasterRegistry load(CompoundTag tag) {
		SenseMasterRegistry registry = new SenseMasterRegistry();
		for (Tag entry : tag.m_128437_("Masters", 10)) {
			CompoundTag stored = (CompoundTag) entry;
			if (!stored.m_128403_("Id") || registry.masters.size() >= 4096)
				continue;
			registry.masters.put(stored.m_128342_("Id"), stored.m_6426_());
		}
		return registry;
	}

	@Override
	public CompoundTag m_7176_(CompoundTag tag) {
		ListTag list = new ListTag();
		masters.values().forEach(entry -> list.add(entry.m_6426_()));
		tag.m_128365_("Masters", list);
		return tag;
	}

	@SubscribeEvent
	public static void joined(EntityJoinLevelEvent event) {
		if (event.getLevel() instanceof ServerLevel level && event.getEntity() instanceof MastersEntity master)
			get(level).remember(master);
	}

	@SubscribeEvent
	public static void left(EntityLeaveLevelEvent event) {
		if (!(event.getLevel() instanceof ServerLevel level) || !(event.getEntity() instanceof MastersEntity master))
			return;
		SenseMasterRegistry registry = get(level);
		// Unloading with the chunk keeps the signature; any other removal clears it.
		if (master.m_146911_() == Entity.RemovalReason.UNLOADED_TO_CHUNK)
			registry.remember(master);
		else if (registry.masters.remove(master.m_20148_()) != null)
			registry.m_77762_();
	}
}
