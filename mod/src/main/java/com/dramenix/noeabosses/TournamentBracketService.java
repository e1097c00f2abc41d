/*
 * Runs one server-wide, eight-slot World Tournament bracket. Players open or create it at the
 * announcer through action packets. The host fills the slots with party members or unlocked NPC
 * fighters, and starting locks the draw into a TournamentBracket. Every handler shares the static
 * `active` session, and each state change bumps its revision and pushes a snapshot to viewers. The
 * server tick moves the phase from lobby to between to fight and back until complete, spawning
 * each pair and ruling on knockouts, surrenders, timeouts and out-of-bounds. Attack, damage and
 * death events confine combat to the current pair, and player states captured at start are
 * restored on leave, close, completion or the next login.
 */
package com.dramenix.noeabosses;

import com.dragonminez.common.quest.PartyManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Server authority for the World Tournament bracket. */
@Mod.EventBusSubscriber(modid = "noeabosses")
public final class TournamentBracketService {
    /**
     * Scoreboard tag put on spawned NPC combatants; orphan() cancels any entity carrying it that
     * is loaded from disk, so a fighter saved mid-match does not come back after a restart.
     */
    public static final String TAG = "noeabosses.bracket_fighter";
    /**
     * Persistent-data key for a player's captured return state; because it lives on the player,
     * restore() can still apply it at a later login after the session is gone.
     */
    private static final String RETURN = "NoeaBracketReturn";

    /**
     * Whole state of one bracket: members are joined players with the host first, ready holds
     * toggled players, viewers receive pushed snapshots, returns maps players to their captured
     * state, and slots holds the entrants that the bracket indexes by slot number.
     */
    private static final class Session {
        final UUID id = UUID.randomUUID();
        final UUID host;
        final ServerLevel level;
        final BlockPos floor;
        /**
         * Insertion order is kept so seatAll() walks members in join order and gives each one a
         * stable seat.
         */
        final LinkedHashSet<UUID> members = new LinkedHashSet<>();
        final LinkedHashSet<UUID> ready = new LinkedHashSet<>();
        final LinkedHashSet<UUID> viewers = new LinkedHashSet<>();
        final Map<UUID, CompoundTag> returns = new HashMap<>();
        final List<TournamentBracket.Entrant> slots = new ArrayList<>();
        /**
         * Phase is compared as a string literal against "lobby", "between", "fight" and "complete"
         * throughout this class, so a new phase must be added to every such check.
         */
        TournamentBracket bracket; String phase = "lobby"; String message = "Invite your party, then ready up.";
        /**
         * Revision goes up on every changed() and clients echo it back in packets. Match is the
         * bracket index being fought, or -1 when no fight is running. ReleaseAt and timeoutAt are
         * game-time ticks.
         */
        boolean balanced = true; boolean startQueued; TournamentDifficulty difficulty = TournamentDifficulty.NORMAL; int revision; int match = -1; long changedAt; long releaseAt; long timeoutAt;
        LivingEntity first; LivingEntity second;
        /**
         * The host becomes the first member and viewer, and changedAt starts the lobby-expiry
         * clock that tick() checks.
         */
        Session(ServerPlayer p, BlockPos floor) {
            host = p.m_20148_(); level = p.m_284548_(); this.floor = floor; changedAt = level.m_46467_();
            members.add(host); viewers.add(host);
        }
    }
    /**
     * Single session slot: while its phase is not "complete", create is refused. A session that
     * completes through result() stays here so viewers keep the final state until tick() clears
     * it; close() clears it at once.
     */
    private static Session active;
    private static final UUID EMPTY = new UUID(0, 0);

    /**
     * A completed session no longer counts, so its members are treated as free.
     */
    public static boolean busy(UUID player) { return active != null && !active.phase.equals("complete") && active.members.contains(player); }
    /** A saved tournament court is globally serialized. */
    public static boolean anyActive() { return active != null && !active.phase.equals("complete"); }
    public static boolean ownsCourt(ServerLevel level) {
        return active != null && active.level == level && !active.phase.equals("complete");
    }
    public static boolean isFighting(ServerLevel level) {
        return ownsCourt(level) && active.phase.equals("fight");
    }
    /**
     * Compares by identity with the two current combatants and ignores the phase; between matches
     * both are null, so only null-free entities fail.
     */
    public static boolean owns(Entity entity) {
        return active != null && entity != null && (entity == active.first || entity == active.second);
    }
    /**
     * Returns the other combatant only during "fight"; any other entity, or any other phase, gets
     * null, and hurt() relies on that to cancel stray attacks.
     */
    public static LivingEntity opponent(Entity entity) {
        if (active == null || !active.phase.equals("fight")) return null;
        return entity == active.first ? active.second : entity == active.second ? active.first : null;
    }
    /**
     * The player must be a combatant, the target must be its non-player opponent, and the
     * countdown must be over (game time at or past releaseAt).
     */
    public static boolean canAbsorb(ServerPlayer player, LivingEntity target) {
        return !(target instanceof ServerPlayer) && opponent(player) == target
            && active.level.m_46467_() >= active.releaseAt;
    }
    public static boolean absorb(ServerPlayer player, LivingEntity target) {
        if (!canAbsorb(player, target)) return false;
        // Absorbing awards the match to the absorbing player's own slot: the left slot if it is
        // the first combatant, otherwise the right.
        result(active, player == active.first ? active.bracket.left(active.match) : active.bracket.right(active.match), "Absorbed");
        return true;
    }

    /**
     * Returns 1 when a state screen was sent and 0 when refused with a chat message. With no
     * session, only someone at the announcer may open it; with a session, members may open it
     * anywhere and others within 128 blocks of the floor.
     */
    public static int open(ServerPlayer p, int source) {
        /* Existing match owners/viewers have priority; only creation needs the
         * exact host near the sole fixed announcer. */
        if (active == null && !nearHost(p, source)) { tell(p, "Speak to the World Tournament announcer to create a bracket."); return 0; }
        if (active != null && !active.members.contains(p.m_20148_()) && !nearCourt(p, active)) { tell(p, "Visit the World Tournament to view its bracket."); return 0; }
        // Viewers are capped at 32; a player beyond the cap still gets this one snapshot but no
        // later pushes from changed().
        if (active != null && active.viewers.size() < 32) active.viewers.add(p.m_20148_());
        send(p, true, source);
        return 1;
    }

    /**
     * "open", "exhibition" and "create" need no session. Every other action must carry the current
     * session id and revision, or the client only gets a fresh snapshot, so a click on an outdated
     * screen is never applied.
     */
    public static void action(ServerPlayer p, BracketActionPacket packet) {
        String action = packet.action();
        if (action.equals("open")) { open(p, packet.source()); return; }
        if (action.equals("exhibition")) {
            Entity announcer = resolveHost(p, packet.source());
            if (announcer != null) SparringNetwork.open(p, announcer.m_19879_(), "tournament", true);
            return;
        }
        if (action.equals("create")) {
            if (!V1Config.value(V1Config.BRACKETS)) { tell(p, "Tournament brackets are disabled by the server."); return; }
            if (active != null && !active.phase.equals("complete")) { tell(p, "A bracket already owns this court."); return; }
            create(p, packet.source()); return;
        }
        Session s = active;
        if (s == null || !s.id.equals(packet.session()) || packet.revision() != s.revision) {
            send(p, false, packet.source());
            return;
        }
        // Join is handled before the membership check because the sender is not a member yet.
        if (action.equals("join")) { join(p, s); return; }
        if (!s.members.contains(p.m_20148_())) return;
        if (action.equals("leave")) { leave(p, s); return; }
        if (action.equals("ready") && s.phase.equals("lobby")) {
            // Set.remove returns false when the player was not ready, so this line toggles the
            // flag either way.
            if (!s.ready.remove(p.m_20148_())) s.ready.add(p.m_20148_());
            changed(s);
            return;
        }
        // From here on only the host may act; each case re-checks the phase and silently ignores
        // an action sent in the wrong phase.
        if (!s.host.equals(p.m_20148_())) { tell(p, "The tournament host controls the bracket."); return; }
        switch (action) {
            case "assign" -> { if (s.phase.equals("lobby")) assign(p, s, packet.slot(), packet.selection()); }
            case "npcs" -> { if (s.phase.equals("lobby")) { fillNpcs(p, s); changed(s); } }
            // Shuffle, difficulty and power change the terms of the draw, so each one clears all
            // ready flags and players must confirm again.
            case "shuffle" -> { if (s.phase.equals("lobby")) { Collections.shuffle(s.slots, new Random()); s.ready.clear(); changed(s); } }
            case "difficulty" -> { if (s.phase.equals("lobby")) { s.difficulty = s.difficulty.next(); s.ready.clear(); changed(s); } }
            case "power" -> { if (s.phase.equals("lobby")) { s.balanced = !s.balanced; s.ready.clear(); changed(s); } }
            case "start" -> { if (s.phase.equals("lobby")) start(p, s); }
            case "next" -> { if (s.phase.equals("between")) requestNext(s); }
            case "cancelStart" -> { if (s.phase.equals("between")) { s.startQueued = false; s.message = "Automatic start cancelled."; changed(s); } }
            case "skip" -> {
                if ((s.phase.equals("between") || s.phase.equals("fight")) && s.bracket != null) {
                    // Only a pending match with no player entrants can be skipped; the session
                    // id's low bits are passed to simulate as its seed, and the winner goes
                    // through result() like any fight.
                    int match = s.bracket.next(); if (match >= 0 && s.bracket.npcOnly(match)) result(s, s.bracket.simulate(match, s.id.getLeastSignificantBits()), "Simulated NPC match");
                }
            }
            // "end" closes the session in any phase, restoring every captured player.
            case "end" -> close(s, "The host ended the tournament.");
            default -> {}
        }
    }

    private static boolean nearHost(ServerPlayer p, int source) { return resolveHost(p, source) != null; }

    /**
     * Works only in the overworld with a built court. Lookup order: the entity id sent by the
     * client, then the saved announcer UUID, then any valid announcer in the player's box grown by
     * 16 blocks.
     */
    private static Entity resolveHost(ServerPlayer p, int source) {
        if (p.m_9236_().m_46472_() != Level.f_46428_
                || !TournamentSavedData.get(p.m_284548_()).isBuilt()) return null;
        /* Prefer the entity from which the player opened the screen, but fall
         * back to the saved host UUID so stale client source ids cannot
         * require a rebuild. */
        Entity requested = p.m_284548_().m_6815_(source);
        if (validHost(p, requested)) return requested;
        UUID id = TournamentSavedData.get(p.m_284548_()).getAnnouncerUuid();
        Entity saved = id == null ? null : p.m_284548_().m_8791_(id);
        if (validHost(p, saved)) return saved;
        return p.m_284548_().m_6249_(p, p.m_20191_().m_82400_(16.0),
            e -> validHost(p, e)).stream().findFirst().orElse(null);
    }

    /**
     * A live entity tagged as the announcer, within a squared distance of 256, which is 16 blocks.
     */
    private static boolean validHost(ServerPlayer p, Entity e) {
        return e != null && e.m_6084_() && e.m_19880_().contains("noeabosses.tournament_announcer")
            && p.m_20280_(e) <= 256.0;
    }

    private static boolean nearCourt(ServerPlayer p, Session s) {
        // Same level and a squared distance below 128*128, so within 128 blocks of the fight
        // floor.
        return p.m_284548_() == s.level && p.m_20183_().m_123331_(s.floor) < 128 * 128.0;
    }

    private static boolean eligible(ServerPlayer p) { return eligibilityProblem(p) == null; }

    /**
     * Returns the first problem found, or null when eligible; the order of checks decides which
     * message the player sees.
     */
    private static String eligibilityProblem(ServerPlayer p) {
        if (!p.m_6084_()) return "Respawn before joining a tournament.";
        if (p.m_5833_() || p.m_7500_()) return "Switch to Survival or Adventure to enter the tournament.";
        if (MasterFusionService.isActive(p)) return "End your fusion before joining the tournament.";
        if (TournamentOfPowerMatchService.isActive(p))
            return "Leave your Tournament of Power match first.";
        if (SparringMatchService.isPlayerBusyForFeature(p.m_20148_()))
            return "Finish or leave your current exhibition, spectated match, or bracket first.";
        return null;
    }

    private static void create(ServerPlayer p, int source) {
        Entity host = resolveHost(p, source);
        if (host == null) {
            tell(p, "Stand within 16 blocks of the World Tournament announcer. " +
                "Reopen his menu if the court was rebuilt.");
            return;
        }
        // The source is replaced with the resolved announcer's id so the screen opened below
        // refers to a live entity.
        source = host.m_19879_();
        String blocked = eligibilityProblem(p);
        if (blocked != null) { tell(p, blocked); return; }
        // Refuses while any queued start, running court match, or schematic repair, build or
        // removal is pending, so the bracket never shares the court.
        if (TournamentStartQueue.hasPending()
            || SparringMatchService.hasActiveWorldTournament(p.m_284548_())
            || TournamentSchematicBuilder.isRepairing()
            || TournamentSchematicBuilder.isBuilding()
            || TournamentSchematicBuilder.isRemoving()) {
            tell(p, "Wait until the World Tournament court is free and ready.");
            return;
        }
        if (PartyManager.isInParty(p) && !PartyManager.isPartyLeader(p)) {
            tell(p, "Ask your DMZ party leader to host the bracket."); return;
        }
        BlockPos floor = WorldTournamentEvents.getFightFloor(p.m_284548_());
        // Uses the same 128-block radius as nearCourt(); a missing saved floor also refuses
        // creation.
        if (floor == null || p.m_20183_().m_123331_(floor) > 128 * 128.0) {
            tell(p, "Visit the announcer at the saved World Tournament court to create a bracket."); return;
        }
        /* Sonic fighters are excluded from bracket entrants. */
        List<SparringRoster.Fighter> pool = new ArrayList<>(SparringRoster.forMaster("tournament").stream()
            .filter(f -> TournamentStoryProgress.isUnlocked(p, f)
                && SparringMatchService.isTournamentFighterRegistered(f))
            .filter(f -> !f.id().contains("sonic"))
            .toList());
        if (pool.isEmpty()) { tell(p, "Unlock a tournament fighter first."); return; }
        Collections.shuffle(pool, new Random());
        Session s = new Session(p, floor);
        s.slots.add(playerEntry(p));
        // Seven NPC slots follow the host's slot. The index wraps, so fighters repeat when few are
        // unlocked: a pool of 3 fills slots 1 to 7 with fighters 0,1,2,0,1,2,0.
        for (int i = 0; i < 7; i++) {
            SparringRoster.Fighter f = pool.get(i % pool.size());
            s.slots.add(new TournamentBracket.Entrant(null, f.id(), f.name(), f.battlePower()));
        }
        // Active is set before changed() and send() so both snapshots include the new session;
        // send(..., true) opens the screen for the creator.
        active = s; changed(s); send(p, true, source);
        if (PartyManager.isInParty(p)) {
            for (ServerPlayer member : PartyManager.getAllPartyMembers(p))
                if (member != p) tell(member, p.m_36316_().getName()
                    + " opened a World Tournament bracket. Come to the announcer and "
                    + "join with /noea tournament bracket.");
        }
    }

    /**
     * Fighters unlocked for the given player (the host), registered for the tournament and without
     * "sonic" in the id. This list feeds both the roster sent in lobby snapshots and the check in
     * assign().
     */
    private static List<SparringRoster.Fighter> available(ServerPlayer host) {
        return SparringRoster.forMaster("tournament").stream()
            .filter(f -> TournamentStoryProgress.isUnlocked(host, f)
                && SparringMatchService.isTournamentFighterRegistered(f))
            .filter(f -> !f.id().contains("sonic"))
            .toList();
    }

    private static void fillNpcs(ServerPlayer host, Session s) {
        ArrayList<SparringRoster.Fighter> pool = new ArrayList<>(available(host));
        if (pool.isEmpty()) return;
        Collections.shuffle(pool, new Random());
        // Overwrites all eight slots, player entrants included: members stay in the session but no
        // longer hold a slot. With two fighters the slots alternate between them.
        for (int i = 0; i < 8; i++) {
            SparringRoster.Fighter f = pool.get(i % pool.size());
            s.slots.set(i, new TournamentBracket.Entrant(null, f.id(), f.name(), f.battlePower()));
        }
        s.ready.clear(); s.message = "Eight NPCs selected. You host from the stands.";
    }

    /**
     * A selection starting with "@" places a member by UUID, and anything else is a fighter id
     * checked against the host's available list. An out-of-range index, a null selection, a bad
     * UUID or a non-member is ignored.
     */
    private static void assign(ServerPlayer host, Session s, int index, String selection) {
        if (index < 0 || index >= 8 || selection == null) return;
        if (selection.startsWith("@")) {
            UUID id;
            try { id = UUID.fromString(selection.substring(1)); } catch (IllegalArgumentException ex) { return; }
            if (!s.members.contains(id)) return;
            ServerPlayer p = s.level.m_7654_().m_6846_().m_11259_(id);
            if (p == null || !nearCourt(p, s)) return;
            int previous = -1;
            // Finds the player's current slot so the entrant being replaced can be swapped into
            // it. Example: player in slot 2, assigned to slot 5 held by NPC X, gives slot 5 the
            // player and slot 2 X. If the player held no slot, the displaced entrant is dropped.
            for (int i = 0; i < 8; i++) if (id.equals(s.slots.get(i).player())) previous = i;
            TournamentBracket.Entrant displaced = s.slots.get(index);
            s.slots.set(index, playerEntry(p));
            if (previous >= 0 && previous != index) s.slots.set(previous, displaced);
        } else {
            SparringRoster.Fighter f = available(host).stream()
                .filter(candidate -> candidate.id().equals(selection)).findFirst().orElse(null);
            if (f == null) { tell(host, "That fighter is unavailable or story-locked."); return; }
            s.slots.set(index, new TournamentBracket.Entrant(null, f.id(), f.name(), f.battlePower()));
        }
        s.ready.clear(); s.message = "Draw updated. Player fighters must ready up again."; changed(s);
    }

    /**
     * Returns the first online player among the current match's two slots, otherwise the host;
     * spawn() passes it to configureBracketFighter for the NPC being set up.
     */
    private static ServerPlayer referencePlayer(Session s, ServerPlayer fallback) {
        if (s.match >= 0) for (int slot : new int[]{ s.bracket.left(s.match), s.bracket.right(s.match) }) {
            TournamentBracket.Entrant e = s.slots.get(slot);
            if (!e.npc()) {
                ServerPlayer p = s.level.m_7654_().m_6846_().m_11259_(e.player());
                if (p != null) return p;
            }
        }
        return fallback;
    }

    private static TournamentBracket.Entrant playerEntry(ServerPlayer p) {
        // A player entrant has an empty fighter id and uses max health, at least 1, as its battle
        // power.
        return new TournamentBracket.Entrant(p.m_20148_(), "", p.m_36316_().getName(),
            Math.max(1, p.m_21233_()));
    }

    /**
     * Silently ignored outside the lobby, for an existing member, when 8 members are already in,
     * or when the host is offline; distance, party and eligibility failures get a message.
     */
    private static void join(ServerPlayer p, Session s) {
        ServerPlayer host = s.level.m_7654_().m_6846_().m_11259_(s.host);
        if (!s.phase.equals("lobby") || s.members.contains(p.m_20148_()) || s.members.size() >= 8 ||
            host == null) return;
        if (!nearCourt(p, s) || p.m_20280_(host) > 32 * 32.0 ||
            !PartyManager.areInSameParty(p, host) || !eligible(p)) {
            tell(p, "Join the host's DMZ party and stand within 32 blocks, outside another fight or fusion.");
            return;
        }
        // Takes the first NPC slot; if every slot already holds a player, the joiner becomes a
        // member without a slot.
        for (int i = 0; i < 8; i++) if (s.slots.get(i).npc()) {
            s.slots.set(i, playerEntry(p)); break;
        }
        s.members.add(p.m_20148_()); s.viewers.add(p.m_20148_()); changed(s);
    }

    /**
     * Every slotted player must be ready, and every member, slotted or not, must be online, near
     * the court, alive, not in spectator or creative mode, and not fused.
     */
    private static void start(ServerPlayer host, Session s) {
        if (s.slots.stream().anyMatch(e -> !e.npc() && !s.ready.contains(e.player()))) {
            tell(host, "Every player fighter must press Ready before starting."); return;
        }
        List<ServerPlayer> players = new ArrayList<>();
        for (UUID id : s.members) {
            ServerPlayer p = s.level.m_7654_().m_6846_().m_11259_(id);
            if (p == null || !nearCourt(p, s) || !p.m_6084_() || p.m_5833_() || p.m_7500_() ||
                MasterFusionService.isActive(p)) {
                tell(host, "All entrants must be present and ready at the tournament."); return;
            }
            /* Brackets with more than one player fighter require both server
             * PvP and the entrant's DMZ party PvP option. */
            if (s.slots.stream().filter(e -> !e.npc()).count() > 1
                && s.slots.stream().anyMatch(e -> id.equals(e.player()))
                && (!s.level.m_7654_().m_129799_() || !PartyManager.isPartyPvpEnabled(p))) {
                tell(host, "Enable server PvP and your DMZ party's PvP option for "
                    + "player-versus-player bracket matches.");
                return;
            }
            players.add(p);
        }
        // Balanced mode sets every NPC entrant's battle power to 1 before the bracket is built
        // from the slots.
        if (s.balanced) for (int i = 0; i < s.slots.size(); i++) {
            TournamentBracket.Entrant e = s.slots.get(i);
            if (e.npc()) s.slots.set(i, new TournamentBracket.Entrant(null, e.fighter(), e.name(), 1));
        }
        s.bracket = new TournamentBracket(s.slots);
        // Each player's state is stored both in the session map and under RETURN in persistent
        // data; the persistent copy survives a logout so login() can restore it.
        for (ServerPlayer p : players) {
            CompoundTag state = capture(p); s.returns.put(p.m_20148_(), state);
            p.getPersistentData().m_128365_(RETURN, state.m_6426_());
        }
        s.phase = "between";
        s.message = "The draw is locked. Quarter-finals begin!";
        // Players are seated before the first match is requested; if the court is still resetting,
        // next() returns early and tick() retries while startQueued stays true.
        seatAll(s); changed(s);
        WorldTournamentEvents.queuePostMatchRepair(s.level);
        requestNext(s);
    }

    /**
     * Repeated requests while one is queued do nothing, so pressing "next" twice cannot start two
     * matches.
     */
    private static void requestNext(Session s) {
        if (s.startQueued) return;
        s.startQueued = true;
        s.message = "Start queued. The match will begin automatically when the arena is ready.";
        changed(s); next(s);
    }

    private static void next(Session s) {
        /* Autostart waits for the court reset to finish before
         * placing any combatant in the court. */
        if (TournamentStartQueue.courtUnavailable(s.level)) return;
        s.startQueued = false;
        // A negative index means the bracket has no pending match.
        int m = s.bracket.next(); if (m < 0) return;
        int a = s.bracket.left(m), b = s.bracket.right(m);
        // A withdrawn side loses without fighting: if slot a withdrew, b advances, otherwise a
        // does. Because result() clears startQueued, the following match waits for another start
        // request.
        if (s.bracket.withdrawn(a) || s.bracket.withdrawn(b)) {
            result(s, s.bracket.withdrawn(a) ? b : a, "Walkover"); return;
        }
        ServerPlayer host = s.level.m_7654_().m_6846_().m_11259_(s.host);
        if (host == null) { close(s, "The host disconnected."); return; }
        s.match = m;
        // The two sides stand 7 blocks either side of the floor centre along z; yaw 0 for the
        // negative side and 180 for the positive side turns them to face each other.
        s.first = spawn(s, a, -7, host);
        s.second = spawn(s, b, 7, host);
        if (s.first == null || s.second == null) {
            close(s, "A fighter could not enter the court. Tournament cancelled safely."); return;
        }
        // At 20 ticks per second this gives a 3-second countdown (60 ticks), then a 3-minute limit
        // (3600 ticks).
        s.releaseAt = s.level.m_46467_() + 60;
        s.timeoutAt = s.releaseAt + 3600L;
        s.phase = "fight"; s.message = s.slots.get(a).name() + " vs " + s.slots.get(b).name(); changed(s);
    }

    /**
     * Returns null when the NPC cannot be created or added, or the player is offline; next() then
     * closes the whole session.
     */
    private static LivingEntity spawn(Session s, int slot, int offset, ServerPlayer host) {
        TournamentBracket.Entrant entry = s.slots.get(slot); LivingEntity e;
        if (entry.npc()) {
            SparringRoster.Fighter fighter = SparringRoster.get(entry.fighter());
            Mob mob = SparringMatchService.createTournamentOfPowerFighter(s.level, fighter);
            if (mob == null) return null;
            mob.m_20049_(TAG);
            mob.m_20049_("noeabosses.spectate_fighter");
            mob.getPersistentData().m_128359_("NoeaSparFighter", fighter.id()); mob.m_21530_();
            mob.m_6593_(Component.m_237113_(entry.name())); mob.m_20340_(true);
            mob.m_7678_(s.floor.m_123341_() + .5, s.floor.m_123342_(), s.floor.m_123343_() + offset + .5,
                offset < 0 ? 0 : 180, 0); mob.m_21557_(true); mob.m_20331_(true);
            // If the level refuses the mob, it is discarded so no half-configured fighter is left
            // behind.
            if (!s.level.m_7967_(mob)) { mob.m_146870_(); return null; }
            SparringMatchService.configureBracketFighter(mob, fighter,
                referencePlayer(s, host), s.balanced, s.difficulty); e = mob;
        } else {
            ServerPlayer p = s.level.m_7654_().m_6846_().m_11259_(entry.player()); if (p == null) return null;
            // Restoring the captured spectator state first takes the player out of the stands
            // state before teleporting to the start mark; a missing capture restores from an empty
            // tag.
            TournamentSpectatorState.restore(p, s.returns.getOrDefault(p.m_20148_(), new CompoundTag()));
            p.m_8999_(s.level, s.floor.m_123341_() + .5, s.floor.m_123342_(), s.floor.m_123343_() + offset + .5,
                offset < 0 ? 0 : 180, 0); p.m_20242_(false); p.f_19789_=0; p.m_20256_(net.minecraft.world.phys.Vec3.f_82478_); e = p;
        }
        // Both sides start at full health; tick() sets the invulnerable flag again each tick while
        // the countdown runs.
        e.m_21153_(e.m_21233_()); e.m_20331_(true); return e;
    }

    /**
     * Resolves the bracket's next pending match, not s.match, with the given winning slot; if the
     * bracket is finished the call does nothing. The phase becomes "complete" once no match
     * remains.
     */
    private static void result(Session s, int winner, String reason) {
        int m = s.bracket.next(); if (m < 0) return; s.startQueued = false; s.bracket.resolve(m, winner);
        cleanupFighters(s); s.phase = s.bracket.next() < 0 ? "complete" : "between";
        s.message = s.slots.get(winner).name() + (s.phase.equals("complete") ? " is the World Tournament champion!" : " advances!") + "  " + reason;
        if (s.phase.equals("complete")) {
            TournamentBracket.Entrant champion = s.slots.get(winner);
            // A withdrawn champion or an NPC champion earns no title; the counter in persistent
            // data is capped at 1,000,000.
            if (!champion.npc() && !s.bracket.withdrawn(winner)) {
                ServerPlayer winnerPlayer = s.level.m_7654_().m_6846_().m_11259_(champion.player());
                if (winnerPlayer != null) winnerPlayer.getPersistentData().m_128405_("NoeaWorldTournamentTitles",
                    Math.min(1_000_000, winnerPlayer.getPersistentData().m_128451_("NoeaWorldTournamentTitles") + 1));
            }
            restoreAll(s); WorldTournamentEvents.queuePostMatchRepair(s.level);
        }
        else { seatAll(s); WorldTournamentEvents.queuePostMatchRepair(s.level); }
        changed(s);
        // The outcome message also goes to every online member as chat.
        for (UUID id : s.members) { ServerPlayer p = s.level.m_7654_().m_6846_().m_11259_(id); if (p != null) tell(p, s.message); }
    }

    /**
     * Removes projectiles owned by either fighter inside a box grown 64 blocks around the floor.
     * NPC fighters are discarded and players only marked invulnerable, then both references and
     * the match index are cleared.
     */
    private static void cleanupFighters(Session s) {
        for (var projectile : s.level.m_45976_(net.minecraft.world.entity.projectile.Projectile.class,
                new AABB(s.floor).m_82400_(64)))
            if (projectile.m_19749_() != null && (projectile.m_19749_() == s.first || projectile.m_19749_() == s.second)) projectile.m_146870_();
        for (LivingEntity e : new LivingEntity[]{ s.first, s.second }) if (e != null) { CloseRangeCombatService.requestSafeFinish(e);
            if (e instanceof Mob) e.m_146870_(); else e.m_20331_(true); }
        s.first = s.second = null; s.match = -1;
    }

    /**
     * Seats form a row at floor x+19.5 and y+6, starting at z-7 and stepping 2 blocks per seated
     * member, so the third seated member sits at z-3. Members who are offline or have no captured
     * state use no seat.
     */
    private static void seatAll(Session s) {
        int i = 0; for (UUID id : s.members) {
            ServerPlayer p = s.level.m_7654_().m_6846_().m_11259_(id); if (p == null || !s.returns.containsKey(id)) continue;
            net.minecraft.world.phys.Vec3 seat = new net.minecraft.world.phys.Vec3(
                s.floor.m_123341_() + 19 + .5, s.floor.m_123342_() + 6, s.floor.m_123343_() - 7 + (i++) * 2);
            // Players already in spectator mode are not moved or put into the stands state, but
            // still get the invulnerable and gravity flags.
            if (!p.m_5833_()) {
                p.m_8999_(s.level, seat.f_82479_, seat.f_82480_, seat.f_82481_, 90, 18);
                p.m_20256_(net.minecraft.world.phys.Vec3.f_82478_);
                TournamentSpectatorState.enter(p);
            }
            p.m_20331_(true); p.m_20242_(true); p.f_19789_=0;
        }
    }

    /**
     * The host leaving ends everything. Anyone else is withdrawn from the bracket, loses a running
     * match by forfeit, and is dropped from members, ready and viewers. In the lobby their slot
     * goes to the first registered non-sonic fighter, and they get a final snapshot.
     */
    private static void leave(ServerPlayer p, Session s) {
        if (s.host.equals(p.m_20148_())) { close(s, "The host left the tournament."); return; }
        if (s.bracket != null) s.bracket.withdraw(p.m_20148_());
        // Owns is checked after withdraw(); the forfeit goes to the slot on the other side of the
        // current match.
        if (owns(p)) result(s, p == s.first ? s.bracket.right(s.match) : s.bracket.left(s.match), "Opponent forfeited");
        s.members.remove(p.m_20148_()); s.ready.remove(p.m_20148_()); s.viewers.remove(p.m_20148_());
        if (s.phase.equals("lobby")) {
            SparringRoster.Fighter replacement = SparringRoster.forMaster("tournament").stream()
                .filter(f -> SparringMatchService.isTournamentFighterRegistered(f) && !f.id().contains("sonic"))
                .findFirst().orElse(null);
            if (replacement != null) for (int i = 0; i < 8; i++) if (p.m_20148_().equals(s.slots.get(i).player()))
                s.slots.set(i, new TournamentBracket.Entrant(null, replacement.id(), replacement.name(), replacement.battlePower()));
        }
        restore(p); s.returns.remove(p.m_20148_()); changed(s); send(p, false, -1);
    }

    /**
     * Records dimension, position, rotation, the invulnerable and gravity flags, health and the
     * spectator state; restore() reads the same keys back.
     */
    private static CompoundTag capture(ServerPlayer p) {
        CompoundTag t = new CompoundTag(); t.m_128359_("dimension", p.m_9236_().m_46472_().m_135782_().toString());
        t.m_128347_("x", p.m_20185_()); t.m_128347_("y", p.m_20186_()); t.m_128347_("z", p.m_20189_());
        t.m_128350_("yaw", p.m_146908_()); t.m_128350_("pitch", p.m_146909_());
        t.m_128379_("invulnerable", p.m_20147_()); t.m_128379_("gravity", p.m_20068_());
        t.m_128350_("health", p.m_21223_()); TournamentSpectatorState.capture(p, t); return t;
    }

    private static void restore(ServerPlayer p) {
        // Without a RETURN entry this does nothing, so repeated calls and the login hook are
        // harmless.
        if (!p.getPersistentData().m_128441_(RETURN)) return;
        CompoundTag t = p.getPersistentData().m_128469_(RETURN);
        ResourceLocation id = ResourceLocation.m_135820_(t.m_128461_("dimension"));
        ServerLevel level = id == null ? null : p.f_8924_.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, id));
        // An unreadable or unknown dimension falls back to the server's main level.
        if (level == null) level = p.f_8924_.m_129783_();
        p.m_8999_(level, t.m_128459_("x"), t.m_128459_("y"), t.m_128459_("z"), t.m_128457_("yaw"), t.m_128457_("pitch"));
        TournamentSpectatorState.restore(p, t);
        p.m_20331_(t.m_128471_("invulnerable")); p.m_20242_(t.m_128471_("gravity"));
        // Health is clamped between 1 and current max health: a saved 40 with max 20 restores 20.
        p.m_21153_(Math.max(1, Math.min(p.m_21233_(), t.m_128457_("health")))); p.f_19789_=0; p.m_20256_(net.minecraft.world.phys.Vec3.f_82478_);
        // The key is removed last, so each capture is applied once.
        p.getPersistentData().m_128473_(RETURN);
    }

    private static void restoreAll(Session s) {
        // Only online players are restored here; offline ones keep RETURN in persistent data and
        // are restored by login().
        for (UUID id : s.returns.keySet()) { ServerPlayer p = s.level.m_7654_().m_6846_().m_11259_(id); if (p != null) restore(p); }
        s.returns.clear();
    }

    private static void close(Session s, String why) {
        // The final state is pushed before active is cleared, so viewers see the closing message
        // while the session still exists.
        cleanupFighters(s); restoreAll(s); s.phase = "complete"; s.message = why; changed(s);
        WorldTournamentEvents.queuePostMatchRepair(s.level);
        active = null;
    }

    private static void changed(Session s) {
        s.revision++; s.changedAt = s.level.m_46467_();
        // Iterates a copy because offline viewers are removed from the set inside the loop.
        for (UUID id : List.copyOf(s.viewers)) {
            ServerPlayer p = s.level.m_7654_().m_6846_().m_11259_(id);
            if (p != null) send(p, false, -1); else s.viewers.remove(id);
        }
    }

    /**
     * Builds the NBT snapshot for one player, with per-player flags (host, member, ready, entrant,
     * fighting), and hands it to the network layer; open=true asks the client to open the screen.
     */
    private static void send(ServerPlayer p, boolean open, int source) {
        CompoundTag t = new CompoundTag();
        /* A negative source falls back to the saved announcer entity. */
        if (source < 0) {
            UUID announcer = TournamentSavedData.get(p.m_284548_()).getAnnouncerUuid();
            Entity entity = announcer == null ? null : p.m_284548_().m_8791_(announcer);
            if (entity != null) source = entity.m_19879_();
        }
        t.m_128405_("source", source);
        Session s = active;
        if (s != null) {
            t.m_128362_("session", s.id); t.m_128405_("revision", s.revision); t.m_128359_("phase", s.phase);
            t.m_128359_("message", s.message); t.m_128379_("host", s.host.equals(p.m_20148_()));
            t.m_128379_("member", s.members.contains(p.m_20148_())); t.m_128379_("ready", s.ready.contains(p.m_20148_()));
            t.m_128379_("balanced", s.balanced); t.m_128359_("difficulty", s.difficulty.name());
            t.m_128379_("startQueued", s.startQueued);
            t.m_128379_("entrant", s.slots.stream().anyMatch(e -> p.m_20148_().equals(e.player())));
            t.m_128379_("fighting", s.phase.equals("fight") && owns(p));
            t.m_128405_("next", s.bracket == null ? 0 : s.bracket.next()); t.m_128405_("match", s.match);
            ListTag slots = new ListTag();
            for (int i = 0; i < s.slots.size(); i++) { TournamentBracket.Entrant e = s.slots.get(i); CompoundTag item = new CompoundTag();
                item.m_128359_("name", e.name()); item.m_128359_("fighter", e.fighter()); item.m_128379_("npc", e.npc());
                if (!e.npc()) { item.m_128362_("player", e.player()); item.m_128379_("ready", s.ready.contains(e.player())); }
                item.m_128379_("withdrawn", s.bracket != null && s.bracket.withdrawn(i)); slots.add(item); }
            t.m_128365_("slots", slots);
            // An eight-slot bracket has seven matches, so seven winner entries are sent, all -1
            // before the draw is locked.
            int[] winners = new int[7]; for (int i = 0; i < 7; i++) winners[i] = s.bracket == null ? -1 : s.bracket.winner(i); t.m_128385_("winners", winners);
            int next = s.bracket == null ? -1 : s.bracket.next(); t.m_128379_("canSkip", next >= 0 && s.bracket.npcOnly(next));
        }
        // The fighter roster and member list are sent only with no session or in the lobby, where
        // the host can still assign slots.
        if (s == null || s.phase.equals("lobby")) {
            // The roster uses the host's unlocks, not the viewer's; with no session the viewer is
            // the would-be host.
            ServerPlayer host = s == null ? p : s.level.m_7654_().m_6846_().m_11259_(s.host);
            ListTag roster = new ListTag();
            if (host != null) for (SparringRoster.Fighter f : available(host)) { CompoundTag item = new CompoundTag();
                item.m_128359_("id", f.id()); item.m_128359_("name", f.name()); roster.add(item); }
            t.m_128365_("roster", roster);
            ListTag players = new ListTag();
            if (s != null) for (UUID id : s.members) { ServerPlayer person = s.level.m_7654_().m_6846_().m_11259_(id);
                if (person != null) { CompoundTag item = new CompoundTag(); item.m_128362_("id", id);
                    item.m_128359_("name", person.m_36316_().getName()); players.add(item); } }
            t.m_128365_("players", players);
        }
        SparringNetwork.bracketState(p, t, open);
    }

    private static void tell(ServerPlayer p, String text) { p.m_213846_(Component.m_237113_(text)); }

    /**
     * Runs once per tick at END, for the server that owns the session's level. A completed session
     * is dropped after 2400 ticks (2 minutes) without change, an offline host closes the session,
     * and an idle lobby closes after 6000 ticks (5 minutes).
     */
    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent event) {
        Session s = active;
        if (s == null || event.phase != TickEvent.Phase.END || s.level.m_7654_() != event.getServer()) return;
        long now = s.level.m_46467_();
        if (s.phase.equals("complete")) { if (now - s.changedAt > 2_400) active = null; return; }
        if (s.level.m_7654_().m_6846_().m_11259_(s.host) == null) { close(s, "The host disconnected; the bracket has ended."); return; }
        if (s.phase.equals("lobby")) { if (now - s.changedAt > 6_000L) close(s, "The tournament lobby expired."); return; }
        // Iterates a copy because leave() edits members; if leave() closed the session, active no
        // longer matches and the tick stops.
        for (UUID id : List.copyOf(s.members)) { ServerPlayer p = s.level.m_7654_().m_6846_().m_11259_(id); if (p == null) continue;
            if (p.m_284548_() != s.level) { leave(p, s); if (active != s) return; continue; }
            // Members who are not fighting are put back into the stands state every tick,
            // invulnerable and with fall distance reset.
            if (p != s.first && p != s.second) { TournamentSpectatorState.enter(p); p.m_20331_(true); p.m_20242_(true); p.f_19789_=0; }
            // Once a second the action bar shows the countdown, rounded up: 41 ticks left gives
            // (41+19)/20 = 3.
            if (now % 20 == 0) p.m_5661_(Component.m_237113_(s.phase.equals("fight")
                ? (now < s.releaseAt ? "FIGHT IN " + ((s.releaseAt - now + 19) / 20) : s.message + "  |  " + Math.max(0, (s.timeoutAt - now) / 20) + "s")
                : s.message + "  |  /noea tournament bracket"), true); }
        if (s.phase.equals("between")) {
            if (s.startQueued) next(s); return;
        }
        if (!s.phase.equals("fight")) return;
        // A missing or dead combatant loses by knockout before any other rule is checked.
        if (s.first == null || !s.first.m_6084_()) { result(s, s.bracket.right(s.match), "Knockout"); return; }
        if (s.second == null || !s.second.m_6084_()) { result(s, s.bracket.left(s.match), "Knockout"); return; }
        boolean released = now >= s.releaseAt;
        // During the countdown both sides are invulnerable, mobs are held in place and velocity is
        // zeroed; after release each mob is pointed at the other combatant every tick.
        for (LivingEntity e : new LivingEntity[]{ s.first, s.second }) { e.m_20331_(!released);
            if (e instanceof Mob mob) { mob.m_21557_(!released); if (released) mob.m_6710_(e == s.first ? s.second : s.first); }
            if (!released) e.m_20256_(net.minecraft.world.phys.Vec3.f_82478_); }
        if (!released) return;
        // Falling to 5% of max health or less ends the match: with 200 max health, 10 or less
        // loses.
        if (s.first.m_21223_() <= s.first.m_21233_() * .05f) { result(s, s.bracket.right(s.match), "Surrender"); return; }
        if (s.second.m_21223_() <= s.second.m_21233_() * .05f) { result(s, s.bracket.left(s.match), "Surrender"); return; }
        // At the time limit the higher health fraction wins and a tie goes to the left slot: 0.4
        // against 0.4 awards the first combatant.
        if (now >= s.timeoutAt) { result(s, s.first.m_21223_() / s.first.m_21233_() >= s.second.m_21223_() / s.second.m_21233_()
            ? s.bracket.left(s.match) : s.bracket.right(s.match), "Time limit: remaining health"); return; }
        // The arena is 32 blocks from the floor centre on x and z, and from 5 below to 40 above
        // the floor; the one who leaves it loses.
        for (LivingEntity e : new LivingEntity[]{ s.first, s.second }) if (Math.abs(e.m_20185_() - s.floor.m_123341_()) > 32 ||
            Math.abs(e.m_20189_() - s.floor.m_123343_()) > 32 || e.m_20186_() < s.floor.m_123342_() - 5 || e.m_20186_() > s.floor.m_123342_() + 40) {
            result(s, e == s.first ? s.bracket.right(s.match) : s.bracket.left(s.match), "Out of bounds"); return;
        }
    }

    /**
     * At highest priority, any attack with a combatant or member as target or attacker is
     * cancelled unless a released fight is running and the attacker is the target's own opponent.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void hurt(LivingAttackEvent e) { Session s = active; if (s == null || s.phase.equals("lobby")
        || s.phase.equals("complete")) return;
        Entity attacker = e.getSource().m_7639_();
        boolean target = owns(e.getEntity()) || s.members.contains(e.getEntity().m_20148_());
        boolean source = attacker != null && (owns(attacker) || s.members.contains(attacker.m_20148_()));
        if (target || source) {
            if (!s.phase.equals("fight") || s.level.m_46467_() < s.releaseAt ||
                opponent(e.getEntity()) != attacker) e.setCanceled(true);
        }
    }

    /** Stops a fighter at 5% health and awards the match to the opponent. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void damage(LivingDamageEvent e) { Session s = active;
        // Runs at lowest priority on the final amount, for combatants only. The floor is 5% of max
        // health, at least 1: with 100 max the floor is 5, so a hit of 8 on 12 health would leave
        // 4, is cancelled, and health is set to 5.
        if (s == null || e.isCanceled() || !owns(e.getEntity())) return;
        float floor = Math.max(1, e.getEntity().m_21233_() * 0.05F);
        if (e.getEntity().m_21223_() - e.getAmount() <= floor) {
            e.setCanceled(true); e.getEntity().m_21153_(floor);
            result(s, e.getEntity() == s.first ? s.bracket.right(s.match) : s.bracket.left(s.match), "Knockout");
        }
    }

    /**
     * Catches any death that got past damage(): it is cancelled, health is set to the same 5%
     * floor, and the opponent wins.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void death(LivingDeathEvent e) { Session s = active; if (s == null || !owns(e.getEntity())) return;
        e.setCanceled(true); e.getEntity().m_21153_(Math.max(1, e.getEntity().m_21233_() * 0.05F));
        result(s, e.getEntity() == s.first ? s.bracket.right(s.match) : s.bracket.left(s.match), "Knockout");
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent e) { if (active != null && e.getEntity() instanceof ServerPlayer p && active.members.contains(p.m_20148_())) leave(p, active); }
    /**
     * Applies any return state left over from a session that ended while the player was offline.
     */
    @SubscribeEvent public static void login(PlayerEvent.PlayerLoggedInEvent e) { if (e.getEntity() instanceof ServerPlayer p) restore(p); }
    /**
     * Closing restores online players before shutdown; active is cleared even when no session was
     * running.
     */
    @SubscribeEvent public static void stopping(ServerStoppingEvent e) { if (active != null) close(active, "Server stopping; tournament ended safely."); active = null; }
    /**
     * Only server-side entities loaded from disk are cancelled, so fighters freshly spawned by
     * spawn() still join.
     */
    @SubscribeEvent public static void orphan(EntityJoinLevelEvent e) { if (!e.getLevel().m_5776_() && e.loadedFromDisk() && e.getEntity().m_19880_().contains(TAG)) e.setCanceled(true); }
    private TournamentBracketService() {}
}
