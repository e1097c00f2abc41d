/*
 * Keeps a saved record of which natural wildlife animal belongs to which planet, giving the spawn
 * code a total count per planet and a cooldown after losses. PlanetWildlife adds entries when
 * animals spawn or join, and removes them when they leave with a qualifying reason. Each removal
 * stamps the planet's recovery time, which recovering compares against a delay. Counts are not
 * saved; load rebuilds them from the animal list.
 */
package com.dramenix.noeabosses;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

public final class PlanetWildlifeData extends SavedData {
    /**
     * Maps each animal UUID to its planet id and is the basis for counts.
     */
    private final Map<UUID, Long> animals = new HashMap<>();
    /**
     * Holds the per-planet size of animals, kept in step by add and remove.
     */
    private final Map<Long, Integer> counts = new HashMap<>();
    /**
     * Maps each planet id to the time of its most recent removal.
     */
    private final Map<Long, Long> recovery = new HashMap<>();

    // Stored in the overworld so the data is shared across dimensions
    public static PlanetWildlifeData get(ServerLevel level) {
        return level.m_7654_().m_129783_().m_8895_().m_164861_(
                PlanetWildlifeData::load, PlanetWildlifeData::new, "noea_planet_wildlife_v2");
    }

    public int count(long planet) {
        return counts.getOrDefault(planet, 0);
    }

    public void add(UUID animal, long planet) {
        Long old = animals.put(animal, planet);
        // Re-adding with the same planet changes nothing, so repeated joins do not inflate the
        // count; a different planet moves one from the old count to the new one.
        if (Objects.equals(old, planet))
            return;
        if (old != null)
            counts.merge(old, -1, Integer::sum);
        counts.merge(planet, 1, Integer::sum);
        m_77762_();
    }

    public void remove(UUID animal, long now) {
        Long planet = animals.remove(animal);
        if (planet == null)
            return;
        counts.merge(planet, -1, Integer::sum);
        // Unknown UUIDs are ignored; otherwise the removal time becomes the planet's recovery
        // start.
        recovery.put(planet, now);
        m_77762_();
    }

    public boolean recovering(long planet, long now, int delay) {
        Long last = recovery.get(planet);
        // With last 1000 and delay 600, now 1500 is still recovering and 1600 is not; a planet
        // with no recorded removal is never recovering.
        return last != null && now - last < delay;
    }

    public static PlanetWildlifeData load(CompoundTag tag) {
        PlanetWildlifeData data = new PlanetWildlifeData();
        for (Tag value : tag.m_128437_("Animals", 10)) {
            CompoundTag entry = (CompoundTag) value;
            // Entries without a UUID are skipped; going through add rebuilds counts as the list is
            // read.
            if (entry.m_128403_("UUID"))
                data.add(entry.m_128342_("UUID"), entry.m_128454_("Planet"));
        }
        for (Tag value : tag.m_128437_("Recovery", 10)) {
            CompoundTag entry = (CompoundTag) value;
            data.recovery.put(entry.m_128454_("Planet"), entry.m_128454_("Time"));
        }
        return data;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag animalsTag = new ListTag();
        animals.forEach((id, planet) -> {
            CompoundTag entry = new CompoundTag();
            entry.m_128362_("UUID", id);
            entry.m_128356_("Planet", planet);
            animalsTag.add(entry);
        });
        tag.m_128365_("Animals", animalsTag);
        ListTag times = new ListTag();
        recovery.forEach((id, time) -> {
            CompoundTag entry = new CompoundTag();
            entry.m_128356_("Planet", id);
            entry.m_128356_("Time", time);
            times.add(entry);
        });
        tag.m_128365_("Recovery", times);
        return tag;
    }
}
