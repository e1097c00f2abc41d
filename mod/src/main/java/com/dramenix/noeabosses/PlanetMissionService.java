/*
 * Runs per-planet missions for players standing on a planet surface. action handles the three
 * client actions; ensure and contribute create or join the shared mission record in
 * PlanetMissionData; sync and syncAll send a PlanetMissionPacket describing the planet. Mission
 * state comes from PlanetMissionData, while ownership, stage and kill counts come from
 * DeepSpaceSavedData, both fetched per level. Per-player values such as planet id, seed, tier, the
 * hidden-HUD list and the action cooldown live in the player's persistent NBT. A player tick every
 * 20 ticks pays queued rewards and resends the current planet's packet, and the clone handler
 * carries the hidden-HUD list across to the new player object.
 */
package com.dramenix.noeabosses;

import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.ResourceSyncS2C;
import com.dragonminez.common.network.S2C.StatsSyncS2C;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import java.util.Arrays;
import java.util.HashSet;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "noeabosses")
public final class PlanetMissionService {
    /**
     * Action codes sent by the client; action rejects any value outside START..TOGGLE_HUD, and
     * START or CONQUER is also passed to PlanetMissionData.start as the mission kind.
     */
    public static final int START = 0, CONQUER = 1, TOGGLE_HUD = 2;

    private PlanetMissionService() {}

    /**
     * True only when the player is in PLANET_SURFACE and their persistent data both holds and
     * matches NoeaDeepSpacePlanetId; the key check means a player with no stored planet id never
     * matches.
     */
    public static boolean onPlanet(ServerPlayer player, long planetId) {
        return player.m_9236_().m_46472_().equals(DeepSpaceTravel.PLANET_SURFACE)
                && player.getPersistentData().m_128441_("NoeaDeepSpacePlanetId")
                && player.getPersistentData().m_128454_("NoeaDeepSpacePlanetId") == planetId;
    }

    /**
     * Faction is computed from the player's stored seed, body kind and palette tags, so the result
     * is only meaningful when those tags belong to the same planetId.
     */
    private static int faction(ServerPlayer player, long planetId) {
        CompoundTag data = player.getPersistentData();
        return DeepSpaceEncounterService.factionForBody(
                data.m_128454_("NoeaDeepSpacePlanetSeed"),
                data.m_128451_("NoeaDeepSpacePlanetBodyKind"), planetId,
                data.m_128451_("NoeaDeepSpacePlanetPalette"));
    }

    /**
     * Returns the planet's open mission, or starts one owned by this player when none is open and
     * the planet's status is 0; it returns null when the status is non-zero, which action treats
     * as owned.
     */
    public static PlanetMissionData.Mission ensure(ServerPlayer player, long planetId) {
        PlanetMissionData data = PlanetMissionData.get(player.m_284548_());
        PlanetMissionData.Mission mission = data.mission(planetId);
        if (mission != null && !mission.complete) return mission;
        if (DeepSpaceSavedData.get(player.m_284548_()).getPlanetStatus(planetId) != 0) return null;
        int faction = faction(player, planetId);
        // Factions 1 and 4 start as CONQUER and every other faction starts as START; battle power
        // falls back to 1.0 when the stats capability is absent.
        boolean heroic = faction == 1 || faction == 4;
        return data.start(planetId, player.m_20148_(), player.m_36316_().getName(),
                (Double) StatsProvider.get(StatsCapability.INSTANCE, player)
                        .map(stats -> ((StatsData) stats).getBattlePowerExact()).orElse(1.0D),
                heroic ? CONQUER : START);
    }

    /**
     * Enrolls each player on the same planet who passes the player checks and is within
     * MISSION_HELP_RANGE of actor; the distance value is compared with the range squared, so a
     * range of 32 admits values up to 1024.
     */
    public static void contribute(ServerPlayer actor, long planetId) {
        PlanetMissionData.Mission mission = ensure(actor, planetId);
        // ensure gives null on a planet that already has a status, so nothing is contributed
        // there.
        if (mission == null || mission.complete) return;
        PlanetMissionData data = PlanetMissionData.get(actor.m_284548_());
        for (ServerPlayer helper : actor.m_284548_().m_6907_()) {
            if (onPlanet(helper, planetId) && helper.m_6084_() && !helper.m_5833_()
                    && helper.m_20280_(actor) <= Math.pow(V1Config.value(V1Config.MISSION_HELP_RANGE), 2))
                data.contribute(mission, helper.m_20148_());
        }
    }

    /**
     * Order matters: input and player checks, the destroyed check and a per-player cooldown come
     * first; TOGGLE_HUD runs before the protected-world check so hiding works on story worlds; an
     * open mission is joined rather than replaced; only after all that may a new mission start.
     */
    public static void action(ServerPlayer player, long planetId, int action) {
        if (action < START || action > TOGGLE_HUD || !onPlanet(player, planetId) || !player.m_6084_()
                || player.m_5833_()) return;
        DeepSpaceSavedData world = DeepSpaceSavedData.get(player.m_284548_());
        if (world.isPlanetDestroyed(planetId)) return;
        CompoundTag data = player.getPersistentData();
        long now = player.f_8924_.m_129783_().m_46467_();
        // Cooldown example: with the last action at tick 1000, any action before tick 1010 is
        // dropped. The stamp is written before the later checks, so an action rejected further
        // down still uses up the cooldown.
        if (data.m_128441_("NoeaMissionActionAt") && now - data.m_128454_("NoeaMissionActionAt") < 10L) return;
        data.m_128356_("NoeaMissionActionAt", now);
        if (action == TOGGLE_HUD) {
            HashSet<Long> hidden = new HashSet<>();
            for (long id : data.m_128467_("NoeaHiddenPlanetObjectives")) hidden.add(id);
            // remove succeeds when the id was hidden and then it stays removed, otherwise it is
            // added; building a set also drops duplicate ids read from the tag.
            if (!hidden.remove(planetId)) hidden.add(planetId);
            data.m_128388_("NoeaHiddenPlanetObjectives", hidden.stream().mapToLong(Long::longValue).toArray());
            sync(player, planetId); return;
        }
        if (CanonicalSolarSystem.isProtectedWorld(planetId)) {
            player.m_213846_(Component.m_237113_("This story world cannot be claimed."));
            return;
        }
        PlanetMissionData missions = PlanetMissionData.get(player.m_284548_());
        PlanetMissionData.Mission started = missions.mission(planetId);
        // Any open mission, whoever started it, is joined instead of starting another, for both
        // START and CONQUER.
        if (started != null && !started.complete) {
            missions.contribute(started, player.m_20148_());
            player.m_213846_(Component.m_237113_("Joined " + started.name
                    + "'s mission. Nearby helpers share progress and rewards."));
            sync(player, planetId); return;
        }
        boolean owned = world.getPlanetStatus(planetId) != 0;
        // On an owned planet only CONQUER by someone other than the recorded owner goes on; START
        // there, and conquering your own planet, both return without a message.
        if (owned && (world.getPlanetOwnerUuid(planetId).equals(player.m_20148_().toString())
                || action != CONQUER)) return;
        int faction = faction(player, planetId);
        // An unowned planet of faction 1 or 4 refuses START, so claiming it needs an explicit
        // CONQUER.
        if (!owned && action == START && (faction == 1 || faction == 4)) {
            player.m_213846_(Component.m_237113_("This world is peaceful. Conquest must be chosen explicitly."));
            return;
        }
        // action here is START or CONQUER; contribute then calls ensure, which finds this new open
        // mission and enrolls the starter and nearby helpers.
        missions.start(planetId, player.m_20148_(),
                player.m_36316_().getName(), (Double) StatsProvider.get(StatsCapability.INSTANCE, player)
                .map(stats -> ((StatsData) stats).getBattlePowerExact()).orElse(1.0D), action);
        contribute(player, planetId);
        // Three outcomes: an owned planet goes through prepareMissionClaim, faction 3 completes
        // the mission at once, and otherwise the encounter is initialised with 3 plus the stored
        // tier raised to at least 1, so tier 0 gives 4 and tier 2 gives 5.
        if (owned) DeepSpaceEncounterService.prepareMissionClaim(player, planetId);
        else if (faction == 3) {
            DeepSpaceEncounterService.completeMission(player, planetId, 2, false);
        } else {
            world.initializePlanetEncounter(planetId, 3 + Math.max(1, data.m_128451_("NoeaDeepSpacePlanetTier")));
            player.m_213846_(Component.m_237113_("Mission started. You will own this world; nearby helpers share the rewards."));
            DeepSpaceEncounterService.repairNearbyEncounters(player);
        }
        // Every player on this planet is resynced, not only the actor, because mission or
        // ownership state changed for all of them.
        syncAll(player.m_284548_(), planetId);
    }

    /**
     * While a mission is open, owner and yours come from the mission, otherwise from
     * DeepSpaceSavedData's owner fields. started is true for an open mission or an unowned planet
     * outside factions 1 and 4; claim is true when the player is not the owner or the status is 0.
     * Both are false on destroyed or protected worlds.
     */
    public static void sync(ServerPlayer player, long planetId) {
        DeepSpaceSavedData world = DeepSpaceSavedData.get(player.m_284548_());
        PlanetMissionData.Mission mission = PlanetMissionData.get(player.m_284548_())
                .mission(planetId);
        boolean active = mission != null && !mission.complete;
        String owner = active ? mission.name : world.getPlanetOwner(planetId);
        boolean yours = active ? mission.owner.equals(player.m_20148_())
                : world.getPlanetOwnerUuid(planetId).equals(player.m_20148_().toString());
        int faction = faction(player, planetId);
        boolean permitted = !world.isPlanetDestroyed(planetId)
                && !CanonicalSolarSystem.isProtectedWorld(planetId);
        boolean started = permitted && (active || world.getPlanetStatus(planetId) == 0
                && faction != 1 && faction != 4);
        boolean claim = permitted && (!yours || world.getPlanetStatus(planetId) == 0);
        var hidden = Arrays.stream(
                player.getPersistentData().m_128467_("NoeaHiddenPlanetObjectives"))
                .anyMatch(id -> id == planetId);
        DeepSpaceNetwork.mission(player, new PlanetMissionPacket(planetId,
                world.getPlanetStatus(planetId), faction, world.getPlanetMinionKills(planetId),
                world.getPlanetMinionTarget(planetId), world.getPlanetStage(planetId),
                owner, active, yours, hidden, started, claim));
    }

    public static void syncAll(ServerLevel level, long planetId) {
        for (ServerPlayer player : level.m_7654_().m_6846_().m_11314_())
            if (onPlanet(player, planetId)) sync(player, planetId);
    }

    /**
     * The early return skips the takeRewards call entirely while the stats capability is
     * unavailable, so no reward is taken when it cannot be applied.
     */
    public static void pay(ServerPlayer player) {
        if (!StatsProvider.get(StatsCapability.INSTANCE, player).isPresent()) return;
        for (PlanetMissionData.Reward reward : PlanetMissionData.get(player.m_284548_())
                .takeRewards(player.m_20148_())) {
            StatsProvider.get(StatsCapability.INSTANCE, player).ifPresent(statsInterface -> {
                StatsData stats = (StatsData) statsInterface;
                stats.getResources().addTrainingPoints(reward.tp());
                // Heroic rewards add the reward's alignment amount and conquest rewards remove the
                // same amount.
                if (reward.heroic()) stats.getResources().addAlignment(reward.alignment());
                else stats.getResources().removeAlignment(reward.alignment());
            });
            DestroyerRoleService.completePlanetaryJudgment(player, reward.planet(), reward.heroic());
            TreasurePlanetService.missionReward(player, reward.planet());
            player.m_213846_(Component.m_237113_("Planet mission complete! +" + Math.round(reward.tp())
                    + " TP. " + (reward.heroic() ? "Hero" : "Conquest") + " credit awarded."));
            // Stats and resources are resent to the player and anyone tracking them after each
            // reward is applied.
            NetworkHandler.sendToTrackingEntityAndSelf(new StatsSyncS2C(player), player);
            NetworkHandler.sendToTrackingEntityAndSelf(new ResourceSyncS2C(player), player);
        }
    }

    @SubscribeEvent
    public static void tick(TickEvent.PlayerTickEvent event) {
        if (!(event.phase == TickEvent.Phase.END && event.player instanceof ServerPlayer player))
            return;
        // Runs only at the END phase for server players, and only when f_19797_ is a multiple of
        // 20.
        if (player.f_19797_ % 20 == 0) {
            pay(player);
            // Syncs whatever planet id is stored even when no mission exists, so status and kill
            // counts on the HUD stay current.
            if (player.m_9236_().m_46472_().equals(DeepSpaceTravel.PLANET_SURFACE)
                    && player.getPersistentData().m_128441_("NoeaDeepSpacePlanetId"))
                sync(player, player.getPersistentData().m_128454_("NoeaDeepSpacePlanetId"));
        }
    }

    /**
     * Only the hidden-objective list is copied to the new player object; other tags used here,
     * such as the action cooldown, are not carried over.
     */
    @SubscribeEvent
    public static void clone(PlayerEvent.Clone event) {
        CompoundTag old = event.getOriginal().getPersistentData();
        event.getEntity().getPersistentData().m_128388_("NoeaHiddenPlanetObjectives",
                old.m_128467_("NoeaHiddenPlanetObjectives"));
    }
}
