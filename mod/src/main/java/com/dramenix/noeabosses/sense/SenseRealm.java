/*
 * Turns an entity's location into a realm key compared by string equality. Players and other
 * entities read planet ids from different persistent keys, and the region lookup runs only on a
 * server level.
 */
package com.dramenix.noeabosses.sense;

import com.dramenix.noeabosses.DeepSpaceTravel;
import com.dramenix.noeabosses.PlanetRegionData;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

public final class SenseRealm {
	/** Realm key: the dimension, or on planet surfaces the planet id, else a 2048-block cell. */
	public static String key(Entity entity) {
		String dimension = entity.m_9236_().m_46472_().m_135782_().toString();
		if (!entity.m_9236_().m_46472_().equals(DeepSpaceTravel.PLANET_SURFACE))
			return dimension;

		CompoundTag data = entity.getPersistentData();
		String player = entity instanceof Player ? "NoeaDeepSpacePlanetId" : "NoeaPlanetId";
		if (data.m_128441_(player))
			return dimension + "/planet/" + data.m_128454_(player);

		if (entity.m_9236_() instanceof ServerLevel server) {
			PlanetRegionData.Region planet = PlanetRegionData.get(server).at(entity.m_20183_());
			if (planet != null)
				return dimension + "/planet/" + planet.id();
		}

		// Cells are centred on multiples of 2048: x = 3000 gives 1.46, which rounds to 1.
		long x = Math.round(entity.m_20185_() / 2048.0);
		long z = Math.round(entity.m_20189_() / 2048.0);
		return dimension + "/cell/" + x + "/" + z;
	}

	public static boolean same(Entity a, Entity b) {
		// The level identity check comes first, so entities in different level instances never
		// match even when their keys are equal.
		return a.m_9236_() == b.m_9236_() && key(a).equals(key(b));
	}

	private SenseRealm() {
	}
}
