/*
 * Holds at most one mission per planet id, with its owner and helpers, plus a queue of rewards per
 * player from finished missions, stored in the overworld's data storage. start opens or returns a
 * mission, contribute adds helpers, finish marks the mission complete and gives each helper one
 * reward, and takeRewards hands over a player's queue once. Each change calls m_77762_ so the data
 * is saved.
 */
package com.dramenix.noeabosses;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/** Authoritative planet objective, squad and pending-reward state. */
public final class PlanetMissionData extends SavedData {
    public record Reward(long planet, float tp, int alignment, boolean heroic) {}

    /**
     * helpers contains the owner after both start and load.
     */
    public static final class Mission {
        public UUID owner;
        public String name;
        public double power;
        public int mode;
        public boolean complete;
        public final Set<UUID> helpers = new HashSet<>();
        Mission(UUID owner, String name, double power, int mode) {
            this.owner = owner; this.name = name; this.power = power; this.mode = mode;
        }
    }

    private final Map<Long, Mission> missions = new HashMap<>();
    private final Map<UUID, List<Reward>> rewards = new HashMap<>();

    public Mission mission(long planet) { return missions.get(planet); }

    /**
     * An open mission is returned unchanged and the new arguments are ignored; only a missing or
     * completed mission is replaced, with a fresh helper set holding the owner.
     */
    public Mission start(long planet, UUID owner, String name, double power, int mode) {
        Mission existing = missions.get(planet);
        if (existing != null && !existing.complete) return existing;
        // A completed mission is replaced; its pending rewards are kept separately.
        Mission mission = new Mission(owner, name, power, mode);
        mission.helpers.add(owner);
        missions.put(planet, mission); m_77762_();
        return mission;
    }

    /**
     * Joining is refused once the mission is complete, and a repeat helper triggers no save
     * because the set add returns false.
     */
    public void contribute(Mission mission, UUID player) {
        if (!mission.complete && mission.helpers.add(player)) m_77762_();
    }

    /**
     * Returns false for an unknown or already finished planet, so rewards are issued only once per
     * mission; each helper, owner included, gets the same Reward.
     */
    public boolean finish(long planet, float tp, int alignment, boolean heroic) {
        Mission mission = mission(planet);
        if (mission == null || mission.complete) return false;
        mission.complete = true;
        for (UUID helper : mission.helpers)
            rewards.computeIfAbsent(helper, ignored -> new ArrayList<>()).add(
                    new Reward(planet, tp, alignment, heroic));
        m_77762_();
        return true;
    }

    /**
     * The whole queue is removed, so a second call returns an empty list until new rewards arrive.
     */
    public List<Reward> takeRewards(UUID player) {
        List<Reward> claimed = rewards.remove(player);
        if (claimed == null) return List.of();
        m_77762_();
        return List.copyOf(claimed);
    }

    public void reset(long planet) {
        if (missions.remove(planet) != null) m_77762_();
    }

    /**
     * The data always comes from the overworld, whatever level is passed, so all dimensions share
     * one instance.
     */
    public static PlanetMissionData get(ServerLevel level) {
        return level.m_7654_().m_129783_().m_8895_().m_164861_(PlanetMissionData::load,
                PlanetMissionData::new, "noeabosses_planet_missions");
    }

    /**
     * Entries without an owner or player UUID are skipped; the owner is added back to helpers even
     * if the saved list lacked it.
     */
    public static PlanetMissionData load(CompoundTag root) {
        PlanetMissionData data = new PlanetMissionData();
        ListTag missions = root.m_128437_("Missions", 10);
        for (int index = 0; index < missions.size(); index++) {
            CompoundTag source = missions.m_128728_(index);
            if (!source.m_128403_("Owner")) continue;
            Mission mission = new Mission(source.m_128342_("Owner"), source.m_128461_("Name"),
                    source.m_128459_("Power"), source.m_128451_("Mode"));
            mission.complete = source.m_128471_("Complete");
            ListTag helpers = source.m_128437_("Helpers", 10);
            for (int helper = 0; helper < helpers.size(); helper++)
                if (helpers.m_128728_(helper).m_128403_("Id")) mission.helpers.add(helpers.m_128728_(helper).m_128342_("Id"));
            mission.helpers.add(mission.owner);
            data.missions.put(source.m_128454_("Id"), mission);
        }
        // The missions variable is reused here for the reward list.
        missions = root.m_128437_("Rewards", 10);
        for (int index = 0; index < missions.size(); index++) {
            CompoundTag reward = missions.m_128728_(index);
            if (reward.m_128403_("Player"))
                data.rewards.computeIfAbsent(reward.m_128342_("Player"), ignored -> new ArrayList<>())
                        .add(new Reward(reward.m_128454_("Planet"), reward.m_128457_("TP"),
                                reward.m_128451_("Alignment"), reward.m_128471_("Heroic")));
        }
        return data;
    }

    /**
     * Writes the same keys that load reads. Rewards are flattened to one entry each, tagged with
     * the player, and load groups them again.
     */
    public CompoundTag m_7176_(CompoundTag root) {
        ListTag missions = new ListTag();
        this.missions.forEach((id, mission) -> {
            CompoundTag tag = new CompoundTag();
            tag.m_128356_("Id", id); tag.m_128362_("Owner", mission.owner); tag.m_128359_("Name", mission.name);
            tag.m_128347_("Power", mission.power); tag.m_128405_("Mode", mission.mode);
            tag.m_128379_("Complete", mission.complete);
            ListTag helpers = new ListTag();
            mission.helpers.forEach(helperId -> { CompoundTag helper = new CompoundTag(); helper.m_128362_("Id", helperId); helpers.add(helper); });
            tag.m_128365_("Helpers", helpers); missions.add(tag);
        });
        root.m_128365_("Missions", missions);
        ListTag rewards = new ListTag();
        this.rewards.forEach((player, values) -> values.forEach(reward -> {
            CompoundTag tag = new CompoundTag();
            tag.m_128362_("Player", player); tag.m_128356_("Planet", reward.planet()); tag.m_128350_("TP", reward.tp());
            tag.m_128405_("Alignment", reward.alignment()); tag.m_128379_("Heroic", reward.heroic());
            rewards.add(tag);
        }));
        root.m_128365_("Rewards", rewards);
        return root;
    }
}
