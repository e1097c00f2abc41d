/*
 * Reports whether a player is already busy in a Noea activity, a native Dragon Mine Z activity or
 * a committed strike or grab, and blocks entry into new activities on that basis. problem checks
 * native first, then Noea, then committed actions, and returns the first match as a finished
 * message. allow and allowTeam send that message to the player or leader and refuse entry.
 * nativePartyProblem does the same for each member of a pending native party, and
 * allowNativeWorldBoss limits how often its refusal notice repeats using a per-player timestamp
 * map.
 */
package com.dramenix.noeabosses;

import com.dramenix.noeabosses.raid.RaidService;
import com.dragonminez.common.quest.PartyManager;
import com.dragonminez.server.world.data.PartySavedData;
import com.dragonminez.server.world.raid.Raid;
import com.dragonminez.server.world.raid.RaidSavedData;
import com.dragonminez.server.world.tournament.Tournament;
import com.dragonminez.server.world.worldboss.WorldBossManager;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/** Keeps Noea and native Dragon Mine Z activities mutually exclusive. */
public final class ActivityAdmission {
    /**
     * Holds the game time of the last world-boss refusal sent to each player; the weak keys let
     * entries disappear along with the player object.
     */
    private static final Map<ServerPlayer, Long> WORLD_BOSS_NOTICE = new WeakHashMap<>();

    /**
     * Checks run in a fixed order and the first match is returned, so a player in two Noea
     * activities is reported under the earlier one.
     */
    public static String noeaActivity(MinecraftServer server, UUID id) {
        if (RaidService.enrolled(server, id)) return "Noea raid";
        if (TournamentBracketService.busy(id)) return "Noea tournament bracket";
        if (TournamentOfPowerMatchService.isActive(id)) return "Tournament of Power";
        if (SparringMatchService.isPlayerBusyForFeature(id)) return "Noea exhibition or sparring match";
        return null;
    }

    public static String nativeActivity(ServerPlayer player) {
        // A pending raid omen reservation counts as native activity even before any raid exists.
        if (NativeRaidOmenReservation.pending(player)) return "reserved Dragon Mine Z raid omen";
        UUID id = player.m_20148_();
        for (Raid raid : RaidSavedData.get(player.f_8924_).getRaids())
            if (!raid.isFinished() && raid.hasParticipant(id)) return "Dragon Mine Z raid";
        // Tournament progress is looked up per level, so every level is checked; a finished run or
        // an eliminated player no longer blocks.
        for (ServerLevel level : player.f_8924_.m_129785_()) {
            Tournament.Run run = Tournament.Progress.get(level).runOf(id);
            if (run != null && !run.isFinished() && !run.isEliminated(id))
                return "Dragon Mine Z tournament";
        }
        if (WorldBossManager.activeFor(player) != null) return "Dragon Mine Z world boss fight";
        return null;
    }

    /**
     * Returns null unless a close-range commitment or a grab is in progress.
     */
    private static String committedActivity(ServerPlayer player) {
        return !CloseRangeCombatService.isCommitted(player) && !GrabService.isBusy(player)
                ? null : "committed strike or grab";
    }

    /**
     * Returns null when the player is free; otherwise it returns one message naming the first
     * activity found.
     */
    public static String problem(ServerPlayer player) {
        String activity = nativeActivity(player);
        if (activity == null) activity = noeaActivity(player.f_8924_, player.m_20148_());
        if (activity == null) activity = committedActivity(player);
        return activity == null ? null
                : "Finish or leave your " + activity + " before entering another activity.";
    }

    public static boolean allow(ServerPlayer player) {
        String problem = problem(player);
        if (problem == null) return true;
        player.m_213846_(Component.m_237113_(problem)); return false;
    }

    /**
     * Stops at the first member with a problem and tells only the leader, prefixed with that
     * member's name; an empty collection is allowed.
     */
    public static boolean allowTeam(ServerPlayer leader, Collection<ServerPlayer> players) {
        for (ServerPlayer player : players) {
            String problem = problem(player);
            if (problem != null) {
                leader.m_213846_(Component.m_237113_(player.m_36316_().getName()
                        + ": " + problem)); return false;
            }
        }
        return true;
    }

    /** Checks every member of a pending native party for Noea activity or, when online,
     *  a committed strike or grab. */
    public static net.minecraft.network.chat.Component nativePartyProblem(
            ServerPlayer leader, boolean raid) {
        // A linked set keeps the leader first and drops duplicate ids, so each member is checked
        // exactly once.
        Set<UUID> ids = new java.util.LinkedHashSet<>();
        ids.add(leader.m_20148_());
        // Raids take member ids from the saved party data; other activities take players from
        // PartyManager.
        if (raid) {
            PartySavedData.PartyInstance party = PartySavedData.get(leader.f_8924_).getPartyOf(leader.m_20148_());
            if (party != null) ids.addAll(party.getMembers());
        } else if (PartyManager.isInParty(leader)) {
            for (ServerPlayer member : PartyManager.getAllPartyMembers(leader)) ids.add(member.m_20148_());
        }
        for (UUID id : ids) {
            String activity = noeaActivity(leader.f_8924_, id);
            // When no player is returned for an id, only Noea activity is checked, and the raw
            // UUID names the member in the message.
            ServerPlayer member = leader.f_8924_.m_6846_().m_11259_(id);
            if (activity == null && member != null) activity = committedActivity(member);
            if (activity != null) {
                String name = member == null ? id.toString() : member.m_36316_().getName();
                return net.minecraft.network.chat.Component.m_237113_(name
                        + " must finish or leave their " + activity
                        + " before the party enters this Dragon Mine Z activity.");
            }
        }
        return null;
    }

    /** Blocks native world boss enrollment during Noea activity, repeating the notice
     *  at most every 200 ticks. */
    public static boolean allowNativeWorldBoss(ServerPlayer player) {
        String activity = noeaActivity(player.f_8924_, player.m_20148_());
        if (activity == null) {
            // Clearing the entry when the player is free means the next refusal sends its notice
            // at once.
            WORLD_BOSS_NOTICE.remove(player);
            return true;
        }
        long now = player.f_8924_.m_129783_().m_46467_();
        Long last = WORLD_BOSS_NOTICE.get(player);
        // The now < last test handles time moving backwards, so the notice is not held back
        // forever. Example: last 1000 and now 1150 stays silent; now 1200 sends it again.
        if (last == null || now < last || now - last >= 200L) {
            player.m_213846_(Component.m_237113_("World boss enrollment paused: "
                    + "finish or leave your " + activity + " first."));
            WORLD_BOSS_NOTICE.put(player, now);
        }
        return false;
    }

    private ActivityAdmission() {}
}
