/*
 * Persists, per world, one mission per planet id together with its helpers, the reward queues
 * earned when a mission finishes, and the location signals players may see while a mission is
 * open. start opens or returns a mission, contribute adds helpers, finish closes it and queues one
 * Reward per helper, and takeRewards drains a player's queue once. Signals are bound to a planet:
 * putSignal refuses them unless that planet's mission exists and is incomplete, and start, finish
 * and reset all clear the planet's signals so none outlive their mission. load rebuilds all three
 * maps from the tag written by m_7176_.
 */
package com.dramenix.noeabosses;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/** Durable authority for world-unique planet and deep-space mission objectives. */
public final class PlanetMissionData extends SavedData {
    /**
     * Mutable mission record; start and load always add the owner to helpers, so authorized and
     * finish treat the owner as a helper.
     */
    public static final class Mission {
        public UUID owner; public String name; public double power; public int mode; public boolean complete;
        public final Set<UUID> helpers = new HashSet<>();
        Mission(UUID owner, String name, double power, int mode) { this.owner = owner; this.name = name; this.power = power; this.mode = mode; }
    }
    public record Reward(long planet, float tp, int alignment, boolean heroic) {}
    private final Map<Long, Mission> missions = new HashMap<>();
    private final Map<UUID, List<Reward>> rewards = new HashMap<>();
    /**
     * Keyed by signal UUID; the LinkedHashMap keeps insertion order, which decides which 16
     * signals signals() returns and the order they are saved and reloaded.
     */
    private final Map<UUID, CompoundTag> signals = new LinkedHashMap<>();
    /**
     * A missing or completed mission denies everyone, so signals of a finished planet stop being
     * visible even before they are removed.
     */
    public boolean authorized(long planet, UUID player) {
        Mission mission = mission(planet); return mission != null && !mission.complete && (mission.owner.equals(player) || mission.helpers.contains(player));
    }
    public List<CompoundTag> signals(UUID player) {
        // Walks signals in insertion order, keeps those whose Planet the player is authorized for,
        // and stops after 16, so a player helping on many planets sees only the earliest 16 stored
        // across all of them.
        return signals.values().stream().filter(signal -> authorized(signal.m_128454_("Planet"), player))
                .limit(16).map(CompoundTag::m_6426_).toList();
    }
    public CompoundTag signal(UUID id) { CompoundTag signal = signals.get(id); return signal == null ? null : signal.m_6426_(); }
    /**
     * Checks in order: the planet must have an open mission, an existing id cannot move to another
     * planet, and a new id is refused once 512 signals exist or the planet already has 16. Updates
     * to an existing id skip both caps, so a planet holding 16 refuses a 17th new id but still
     * accepts a new position for one of its 16. Returns true even when nothing changed.
     */
    public boolean putSignal(long planet, UUID id, CompoundTag value) {
        Mission mission = mission(planet); if (mission == null || mission.complete) return false;
        CompoundTag old = signals.get(id); if (old != null && old.m_128454_("Planet") != planet) return false;
        if (old == null && (signals.size() >= 512 || signals.values().stream().filter(other -> other.m_128454_("Planet") == planet).count() >= 16)) return false;
        // Planet and Id are stamped onto the stored tag so it carries its own planet for later
        // filtering; the equality check avoids calling m_77762_ when the tag is unchanged.
        CompoundTag stored = value.m_6426_(); stored.m_128356_("Planet", planet); stored.m_128362_("Id", id);
        if (!stored.equals(old)) { signals.put(id, stored); m_77762_(); } return true;
    }
    public void removeSignal(UUID id) { if (signals.remove(id) != null) m_77762_(); }
    /**
     * Does not call m_77762_ itself; start, finish and reset do so afterwards.
     */
    private void removeSignals(long planet) { signals.values().removeIf(signal -> signal.m_128454_("Planet") == planet); }
    public Mission mission(long id) { return missions.get(id); }
    /**
     * An open mission is returned unchanged, so a second caller cannot replace its owner, name,
     * power or mode; an absent or completed one is replaced by a fresh mission after its leftover
     * signals are cleared.
     */
    public Mission start(long id, UUID owner, String name, double power, int mode) {
        Mission existing = missions.get(id); if (existing != null && !existing.complete) return existing;
        removeSignals(id);
        Mission mission = new Mission(owner, name, power, mode); mission.helpers.add(owner); missions.put(id, mission);
        m_77762_(); return mission;
    }
    /**
     * Set.add returns false for a duplicate helper, so m_77762_ runs only on a real addition; a
     * completed mission takes no helpers.
     */
    public void contribute(Mission mission, UUID player) { if (!mission.complete && mission.helpers.add(player)) m_77762_(); }
    /**
     * Returns false for a missing or already complete mission, so rewards are queued once per
     * completion. The mission stays in the map marked complete, keeping authorized false until
     * start replaces it or reset removes it.
     */
    public boolean finish(long id, float tp, int alignment, boolean heroic) {
        Mission mission = mission(id); if (mission == null || mission.complete) return false;
        mission.complete = true; removeSignals(id);
        for (UUID helper : mission.helpers) rewards.computeIfAbsent(helper, ignored -> new ArrayList<>()).add(new Reward(id, tp, alignment, heroic));
        m_77762_(); return true;
    }
    /**
     * Removes the whole queue so each reward can be claimed only once; an unknown player gets an
     * empty list and the data is left unchanged.
     */
    public List<Reward> takeRewards(UUID player) {
        List<Reward> values = rewards.remove(player); if (values == null) return List.of(); m_77762_(); return List.copyOf(values);
    }
    /**
     * Forgets the mission and its signals; rewards already queued from it stay claimable.
     */
    public void reset(long id) {
        if (missions.remove(id) != null) { removeSignals(id); m_77762_(); }
    }
    public static PlanetMissionData get(ServerLevel level) {
        return level.m_7654_().m_129783_().m_8895_().m_164861_(PlanetMissionData::load, PlanetMissionData::new, "noeabosses_planet_missions");
    }
    public static PlanetMissionData load(CompoundTag root) {
        PlanetMissionData data = new PlanetMissionData(); ListTag list = root.m_128437_("Missions", 10);
        // Missions without an Owner are skipped, and the owner is re-added to helpers so the
        // owner-is-helper rule holds even for saved data that lacks it.
        for (int i = 0; i < list.size(); i++) { CompoundTag node = list.m_128728_(i); if (!node.m_128403_("Owner")) continue; Mission mission = new Mission(node.m_128342_("Owner"), node.m_128461_("Name"), node.m_128459_("Power"), node.m_128451_("Mode")); mission.complete = node.m_128471_("Complete"); ListTag helpers = node.m_128437_("Helpers", 10); for (int j = 0; j < helpers.size(); j++) if (helpers.m_128728_(j).m_128403_("Id")) mission.helpers.add(helpers.m_128728_(j).m_128342_("Id")); mission.helpers.add(mission.owner); data.missions.put(node.m_128454_("Id"), mission); }
        // Entries without a Player are dropped; several entries for one player append to the same
        // queue in saved order.
        list = root.m_128437_("Rewards", 10); for (int i = 0; i < list.size(); i++) { CompoundTag node = list.m_128728_(i); if (node.m_128403_("Player")) data.rewards.computeIfAbsent(node.m_128342_("Player"), ignored -> new ArrayList<>()).add(new Reward(node.m_128454_("Planet"), node.m_128457_("TP"), node.m_128451_("Alignment"), node.m_128471_("Heroic"))); }
        // Missions are loaded before signals because putSignal, used below, needs them to accept a
        // signal.
        list = root.m_128437_("Signals", 10);
        // Only the first 512 entries are examined, and each passes through putSignal, so entries
        // whose mission is missing or complete, or that exceed 16 for their planet, are discarded.
        for (int i = 0; i < Math.min(512, list.size()); i++) {
            CompoundTag node = list.m_128728_(i);
            // Requires Id and Entity, text within the lengths register writes, and finite
            // coordinates.
            if (node.m_128403_("Id") && node.m_128403_("Entity") && node.m_128461_("Name").length() <= 64
                    && node.m_128461_("Objective").length() <= 96 && node.m_128461_("Dimension").length() <= 128
                    && Double.isFinite(node.m_128459_("X")) && Double.isFinite(node.m_128459_("Y"))
                    && Double.isFinite(node.m_128459_("Z"))) data.putSignal(node.m_128454_("Planet"), node.m_128342_("Id"), node);
        }
        return data;
    }
    @Override public CompoundTag m_7176_(CompoundTag root) {
        // Helper ids are nested as tags with an Id key, and the owner is written among them.
        ListTag list = new ListTag(); missions.forEach((id, mission) -> { CompoundTag node = new CompoundTag(); node.m_128356_("Id", id); node.m_128362_("Owner", mission.owner); node.m_128359_("Name", mission.name); node.m_128347_("Power", mission.power); node.m_128405_("Mode", mission.mode); node.m_128379_("Complete", mission.complete); ListTag helpers = new ListTag(); mission.helpers.forEach(player -> { CompoundTag helper = new CompoundTag(); helper.m_128362_("Id", player); helpers.add(helper); }); node.m_128365_("Helpers", helpers); list.add(node); }); root.m_128365_("Missions", list);
        ListTag pending = new ListTag(); rewards.forEach((player, queue) -> queue.forEach(reward -> { CompoundTag node = new CompoundTag(); node.m_128362_("Player", player); node.m_128356_("Planet", reward.planet()); node.m_128350_("TP", reward.tp()); node.m_128405_("Alignment", reward.alignment()); node.m_128379_("Heroic", reward.heroic()); pending.add(node); })); root.m_128365_("Rewards", pending);
        ListTag locations = new ListTag(); signals.values().forEach(signal -> locations.add(signal.m_6426_())); root.m_128365_("Signals", locations); return root;
    }
}
