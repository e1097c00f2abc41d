/*
 * Runs a single Tournament of Power match at a time in the tournament dimension. start checks the
 * host, party and roster, spawns NPC fighters on a circle, moves competing players to their slots
 * and stores everything in the static active Match. Forge event handlers then drive the match: the
 * server tick counts down, releases, steers NPCs, checks ring-outs, keeps nearby chunks forced and
 * picks a winner by last team standing or by health at the time limit, while the damage and death
 * handlers turn lethal hits into eliminations. finish shows a frozen victory presentation before
 * completeFinish removes fighters, releases chunks, schedules arena repair and restores each
 * player's captured state in the lobby.
 */
package com.dramenix.noeabosses;

import com.dragonminez.common.init.entities.sagas.DBSagasEntity;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.ProgressionSyncS2C;
import com.dragonminez.common.quest.PartyManager;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Subscribes the static handlers below to the Forge event bus. All match state lives in the single
 * static active field, so at most one tournament runs per server.
 */
@Mod.EventBusSubscriber(modid = "noeabosses", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class TournamentOfPowerMatchService {
    /**
     * Entity tag put on every spawned NPC fighter; it is public, so it can be read outside this
     * class.
     */
    public static final String FIGHTER_TAG = "noeabosses.top_fighter";

    private static final int MAX_FIGHTERS = 20;
    /**
     * Countdown length before release; the "2!" and "1!" announcements fire at elapsed 20 and 40
     * within it.
     */
    private static final int COUNTDOWN_TICKS = 60;
    /**
     * Duel length after the countdown: 12,000 ticks, which the timer shows as 10:00 and the
     * time-limit message calls ten minutes.
     */
    private static final int MATCH_TICKS = 12_000;
    /**
     * Length of the frozen winner presentation, counted in level game time from the first finish
     * call that carries a result.
     */
    private static final int VICTORY_PRESENTATION_TICKS = 80;
    /**
     * Used only to place eliminated players: 139 + 18 = 157 blocks along +X from the fight floor,
     * 28 blocks up.
     */
    private static final double RING_RADIUS = 139.0D;
    /**
     * Distance from the fight floor at which players and fighters are spread around the start
     * circle.
     */
    private static final double SPAWN_RADIUS = 44.0D;
    /**
     * The running match, or null. It is set only after a start fully succeeds and cleared first
     * thing in completeFinish, so the active != match guards make finishing run once.
     */
    private static Match active;

    private TournamentOfPowerMatchService() {}

    /**
     * Also true for observers, because playerStates holds every team member captured at start,
     * competitors and observers alike.
     */
    public static boolean isActive(ServerPlayer player) {
        return player != null && isActive(player.m_20148_());
    }

    public static boolean isActive(UUID player) {
        return active != null && player != null && active.playerStates.containsKey(player);
    }

    /** True from the end of the countdown until the winner presentation. */
    public static boolean isFighting() {
        // released is set on the first tick after the countdown; finishing is set when a result
        // presentation begins.
        return active != null && active.released && !active.finishing;
    }

    /**
     * Exposes which opponent updateTargets assigned to a tournament fighter. Returns null for mobs
     * outside the match, mobs not in a server level, or when the assigned target is no longer a
     * valid opponent.
     */
    public static LivingEntity activeOpponent(Mob fighter) {
        Match match = active;
        if (match == null || fighter == null || !match.fighters.contains(fighter.m_20148_())
                || !(fighter.m_9236_() instanceof ServerLevel level)) return null;
        return assignedTarget(level, fighter, match);
    }

    static boolean hasActiveTournament() {
        return active != null;
    }

    static List<String> advertisedFighterIds(ServerPlayer host) {
        // The "tournament" master's roster, kept only where the host has unlocked the fighter and
        // its entity is registered; an empty list for a null host.
        return host == null ? List.of() : SparringRoster.forMaster("tournament").stream()
                .filter(fighter -> TournamentStoryProgress.isUnlocked(host, fighter))
                .filter(SparringMatchService::isTournamentFighterRegistered).map(SparringRoster.Fighter::id).toList();
    }

    /** Counts nearby party members that are not in creative or spectator mode. */
    static int expectedPlayerCompetitors(ServerPlayer host) {
        if (host == null) return 0;
        // Solo hosts and non-leaders count only themselves: 1, or 0 when in creative or spectator
        // mode.
        if (!PartyManager.isInParty(host)) return isObserverMode(host) ? 0 : 1;
        if (!PartyManager.isPartyLeader(host)) return isObserverMode(host) ? 0 : 1;
        // For a leader the same filters as tournamentTeam apply (alive, in the tournament
        // dimension, within 64 blocks, squared distance 4096), and then observers are dropped,
        // matching how start counts player competitors.
        List<ServerPlayer> party = new ArrayList<>(PartyManager.getAllPartyMembers(host));
        // The leader is put in front if the party list leaves them out; distinct() removes any
        // duplicate entry.
        if (!party.contains(host)) party.add(0, host);
        return (int) party.stream().distinct().filter(player -> player.m_6084_()
                && player.m_284548_().m_46472_().equals(TournamentOfPowerEvents.DIMENSION)
                && player.m_20280_(host) <= 64.0D * 64.0D)
            .filter(player -> !isObserverMode(player)).count();
    }

    private static boolean isObserverMode(ServerPlayer player) {
        if (player == null) return false;
        // Observer status comes from the current game type; PlayerState.observer() applies the
        // same two-mode test to the mode captured at start.
        GameType mode = player.f_8941_.m_9290_();
        return mode == GameType.CREATIVE || mode == GameType.SPECTATOR;
    }

    /**
     * Every rejection (match running, wrong dimension, arena not built, bad party, invalid roster,
     * spawn failure, fewer than two teams) returns before active is set, and players are only
     * teleported and changed after the match is active. Failures after fighters begin spawning go
     * through abortUnregisteredFighterStart so no half-built match stays in the world.
     */
    public static void start(ServerPlayer host, List<String> fighterIds) {
        if (active != null) {
            host.m_213846_(Component.m_237113_("The Zenos are already watching another Tournament of Power.")
                .m_130940_(ChatFormatting.RED));
            return;
        }
        if (!host.m_284548_().m_46472_().equals(TournamentOfPowerEvents.DIMENSION)) {
            host.m_213846_(Component.m_237113_("Tournament start rejected: the host is outside the Tournament of Power dimension.")
                .m_130940_(ChatFormatting.RED));
            return;
        }
        TournamentOfPowerSavedData arenaData = TournamentOfPowerSavedData.get(host.m_284548_());
        if (!arenaData.isBuilt()) {
            host.m_213846_(Component.m_237113_("Tournament start rejected: the Grand Priest is still assembling the arena.")
                .m_130940_(ChatFormatting.RED));
            return;
        }
        List<ServerPlayer> players = tournamentTeam(host);
        // tournamentTeam has already told the host why when it returns null.
        if (players == null) return;
        Map<UUID, PlayerState> playerStates = new HashMap<>();
        // Each member's health, resources, game mode and flight state are captured before anything
        // changes, so completeFinish and logout can put them back.
        for (ServerPlayer player : players) playerStates.put(player.m_20148_(), PlayerState.capture(player));
        // Only competitors count, so a creative or spectator host can start a match between NPCs
        // without taking part.
        int playerCompetitors = (int) playerStates.values().stream().filter(state -> !state.observer()).count();

        // The validator gets the allowed IDs in roster order and the player-competitor count; its
        // result supplies the slots and whether team mode is on.
        Set<String> allowed = new LinkedHashSet<>(advertisedFighterIds(host));
        TournamentOfPowerRosterValidation.Result rosterResult =
            TournamentOfPowerRosterValidation.validate(fighterIds, allowed, playerCompetitors);
        if (!rosterResult.valid()) {
            host.m_213846_(Component.m_237113_("Tournament start rejected: "
                + rosterResult.error()).m_130940_(ChatFormatting.RED));
            return;
        }
        List<TournamentOfPowerRosterValidation.Slot> slots = rosterResult.slots();
        boolean teamMode = rosterResult.teamMode();

        // The start time is the level game time now; tick measures both the countdown and the duel
        // from it.
        Match match = new Match(host.m_20148_(), playerStates, host.m_284548_().m_46467_(), teamMode);
        // Outside team mode this counter gives a fresh team ID to each player and then each
        // fighter. With two players and three fighters the players get 0 and 1 and the fighters 2,
        // 3 and 4.
        int nextTestTeam = 0;
        for (ServerPlayer player : players) {
            PlayerState state = playerStates.get(player.m_20148_());
            if (state.observer()) {
                match.observers.add(player.m_20148_());
                continue;
            }
            // A party fights as one team; otherwise each player gets a team of their own.
            int team = teamMode ? 0 : nextTestTeam++;
            match.teamIds.put(player.m_20148_(), team);
            // putIfAbsent keeps the first name given to a team; in team mode every player shares
            // team 0, named "Team 1".
            match.teamNames.putIfAbsent(team, teamMode ? "Team 1" : player.m_36316_().getName());
            match.names.put(player.m_20148_(), player.m_36316_().getName());
        }
        // Players take circle slots 0 to playerCompetitors - 1 and fighters continue from there,
        // so no two share a slot. Example: 2 players and 3 fighters give 5 slots 72 degrees apart,
        // and the first fighter, index 2, stands at 144 degrees.
        int totalCompetitors = slots.size() + playerCompetitors;
        int participantIndex = playerCompetitors;
        for (TournamentOfPowerRosterValidation.Slot assignment : slots) {
            TournamentOfPowerTeams.Entry fighterEntry = assignment.entry();
            SparringRoster.Fighter fighter = SparringRoster.get(fighterEntry.fighterId());
            // Only entries marked for random power roll a scale from the level's random source;
            // the others use 1.0 before the tuning scale is applied.
            double strongRoll = fighterEntry.randomPower()
                ? TournamentRandomBattlePowerPolicy.scaleFromUnit(host.m_284548_().f_46441_.m_188500_()) : 1.0D;
            double powerScale = V095GameplayTuning.tournamentNpcScale(strongRoll);
            Mob spawnedFighter = SparringMatchService.createTournamentOfPowerFighter(
                host.m_284548_(), fighter, powerScale);
            // A creation failure aborts the whole start; fighters already spawned are removed by
            // the abort.
            if (spawnedFighter == null) {
                abortUnregisteredFighterStart(host, match, null, "slot " + assignment.number()
                    + " ('" + fighterEntry.fighterId() + "') could not create its registered entity.");
                return;
            }
            // Angle in radians for this slot; its cosine and sine times SPAWN_RADIUS give the
            // offset from the fight floor, and safeFloor picks a standing height there.
            double angle = Math.PI * 2.0D * participantIndex / totalCompetitors;
            BlockPos position = safeFloor(host.m_284548_(),
                TournamentOfPowerArenaBuilder.FIGHT_FLOOR.m_123341_() + Math.cos(angle) * SPAWN_RADIUS,
                TournamentOfPowerArenaBuilder.FIGHT_FLOOR.m_123343_() + Math.sin(angle) * SPAWN_RADIUS);
            // The +0.5 offsets put the fighter in the middle of the chosen block.
            spawnedFighter.m_7678_(position.m_123341_() + 0.5D, position.m_123342_(), position.m_123343_() + 0.5D,
                (float)Math.toDegrees(-angle + Math.PI), 0.0F);
            spawnedFighter.m_6593_(Component.m_237113_(fighter.name()).m_130940_(ChatFormatting.GOLD));
            spawnedFighter.m_20340_(true);
            spawnedFighter.m_21530_();
            // This m_21557_(true) setting is undone in release, and tickFighters undoes it again
            // whenever it is found on during the duel.
            spawnedFighter.m_21557_(true);
            spawnedFighter.m_20331_(true);
            // The tag and the NoeaTop* persistent keys record the host, circle slot, roster ID,
            // power scale and, further down, the team; updateTargets reads NoeaTopSlot back to
            // spread target choices.
            spawnedFighter.m_20049_(FIGHTER_TAG);
            spawnedFighter.getPersistentData().m_128362_("NoeaTopHost", host.m_20148_());
            spawnedFighter.getPersistentData().m_128405_("NoeaTopSlot", participantIndex);
            spawnedFighter.getPersistentData().m_128359_("NoeaTopFighter", fighter.id());
            spawnedFighter.getPersistentData().m_128347_("NoeaTopPowerScale", powerScale);
            // The rejected mob is passed to the abort because it is not yet listed in
            // spawnedDuringStart or fighters.
            if (!host.m_284548_().m_7967_(spawnedFighter)) {
                abortUnregisteredFighterStart(host, match, spawnedFighter, "slot " + assignment.number()
                    + " ('" + fighterEntry.fighterId() + "') was rejected by ServerLevel.addFreshEntity.");
                return;
            }
            // spawnedDuringStart lets an abort remove fighters even when a UUID lookup fails; it
            // is cleared once the start is committed.
            match.spawnedDuringStart.add(spawnedFighter);
            match.fighters.add(spawnedFighter.m_20148_());
            match.fighterEntities.put(spawnedFighter.m_20148_(), spawnedFighter);
            match.names.put(spawnedFighter.m_20148_(), fighter.name());
            match.fighterIds.put(spawnedFighter.m_20148_(), fighter.id());
            // In team mode the fighter takes its roster team, which can equal the players' team 0;
            // otherwise it gets the next unique ID.
            int fighterTeam = teamMode ? fighterEntry.team() : nextTestTeam++;
            match.teamIds.put(spawnedFighter.m_20148_(), fighterTeam);
            match.teamNames.putIfAbsent(fighterTeam, teamMode ? fighterEntry.teamName() : fighter.name());
            spawnedFighter.getPersistentData().m_128405_("NoeaTopTeam", fighterTeam);
            participantIndex++;
        }
        // Require two registered opposing teams before touching any player or starting the countdown.
        if (match.fighters.size() + playerCompetitors < 2 || registeredTeamIds(match).size() < 2) {
            abortUnregisteredFighterStart(host, match, null,
                "the roster does not contain two registered opposing teams after spawn.");
            return;
        }
        // From here the spawned entities belong to the match, so the rollback list is no longer
        // needed.
        match.spawnedDuringStart.clear();
        active = match;
        // Forces chunks around the fighters and the players' current positions at once, before the
        // first tick's periodic refresh.
        refreshForcedChunks(host.m_284548_(), match);

        // Competing players take spawn slots around the ring; an observing host is moved to the observer spot.
        int participantSlot = 0;
        for (ServerPlayer player : players) {
            // Observers other than the host stay where they stand; the host alone is moved to the
            // observer spot.
            if (match.observers.contains(player.m_20148_())) {
                player.m_20331_(true);
                if (player.m_20148_().equals(match.hostId)) {
                    BlockPos start = TournamentOfPowerArenaBuilder.FIGHT_FLOOR;
                    player.m_8999_(host.m_284548_(),
                        TournamentOfPowerRules.observerX(start.m_123341_(), SPAWN_RADIUS),
                        TournamentOfPowerRules.observerY(start.m_123342_()), start.m_123343_() + 0.5D, 90.0F, 60.0F);
                    player.m_20256_(Vec3.f_82478_);
                    player.f_19789_ = 0.0F;
                }
                continue;
            }
            // Same circle and total as the fighters, so player slot 0 sits at angle 0, along +X
            // from the centre.
            double angle = Math.PI * 2.0D * participantSlot++ / totalCompetitors;
            BlockPos spawn = safeFloor(host.m_284548_(),
                TournamentOfPowerArenaBuilder.FIGHT_FLOOR.m_123341_() + Math.cos(angle) * SPAWN_RADIUS,
                TournamentOfPowerArenaBuilder.FIGHT_FLOOR.m_123343_() + Math.sin(angle) * SPAWN_RADIUS);
            player.m_8999_(host.m_284548_(), spawn.m_123341_() + 0.5D, spawn.m_123342_(), spawn.m_123343_() + 0.5D, 90.0F, 0.0F);
            player.m_20256_(Vec3.f_82478_);
            // Competitors start at full health with energy and stamina refilled and flight off;
            // their earlier values stay in playerStates for the restore.
            player.m_21153_(player.m_21233_());
            refillResources(player);
            player.m_20331_(true);
            disableFlight(player);
        }
        announce(host.m_284548_(), "The Tournament of Power begins in 3!", ChatFormatting.LIGHT_PURPLE);
        host.m_284548_().m_5594_(null, host.m_20183_(), SoundEvents.f_11736_, SoundSource.PLAYERS, 1.0F, 1.25F);
        // The extra message appears only for a party with two or more competing players.
        if (playerCompetitors > 1) {
            announce(host.m_284548_(), "Party entry accepted: " + playerCompetitors + " players are competing together!", ChatFormatting.AQUA);
        }
    }

    /**
     * Rollback for a start that fails after spawning began: removes the rejected mob, every mob in
     * spawnedDuringStart and every fighter UUID still resolvable, then tells the host the reason.
     * active is still null here, so nothing else has to be undone.
     */
    private static void abortUnregisteredFighterStart(ServerPlayer host, Match match, Mob rejectedFighter,
            String reason) {
        if (rejectedFighter != null) rejectedFighter.m_146870_();
        ServerLevel level = host.m_284548_();
        for (Mob spawned : match.spawnedDuringStart) spawned.m_146870_();
        match.spawnedDuringStart.clear();
        for (UUID fighterId : match.fighters) {
            Entity tracked = resolveFighter(level, match, fighterId);
            if (tracked != null) tracked.m_146870_();
        }
        // The match has not become active yet; release any partial chunk hold explicitly.
        releaseForcedChunks(level, match);
        host.m_213846_(Component.m_237113_("Tournament start rejected: " + reason).m_130940_(ChatFormatting.RED));
    }

    /**
     * Returns the players taking part, or null after telling a non-leader they cannot start. Party
     * members must be alive, in the tournament dimension and within 64 blocks of the host; others
     * are left out with a warning, but the start continues.
     */
    private static List<ServerPlayer> tournamentTeam(ServerPlayer host) {
        if (!PartyManager.isInParty(host)) return List.of(host);
        if (!PartyManager.isPartyLeader(host)) {
            host.m_213846_(Component.m_237113_("Only the DMZ party leader can start a party Tournament of Power.")
                .m_130940_(ChatFormatting.RED));
            return null;
        }
        List<ServerPlayer> candidates = new ArrayList<>(PartyManager.getAllPartyMembers(host));
        if (!candidates.contains(host)) candidates.add(0, host);
        List<ServerPlayer> eligible = candidates.stream().distinct()
            .filter(ServerPlayer::m_6084_)
            .filter(player -> player.m_284548_().m_46472_().equals(TournamentOfPowerEvents.DIMENSION))
            .filter(player -> player.m_20280_(host) <= 64.0D * 64.0D)
            .toList();
        // When the host fails these checks, the host enters alone and no warning is shown.
        if (!eligible.contains(host)) return List.of(host);
        // Compares with the distinct candidate count, so duplicate party entries do not trigger
        // the warning.
        if (eligible.size() != candidates.stream().distinct().count()) {
            host.m_213846_(Component.m_237113_(
                "Only party members present near the Zenos can enter this Tournament of Power.")
                .m_130940_(ChatFormatting.YELLOW));
        }
        return eligible;
    }

    /** Team IDs that have a registered fighter or a competing player. */
    private static Set<Integer> registeredTeamIds(Match match) {
        // Counts team IDs, not entities: three fighters on one team yield a set of size 1.
        Set<Integer> teams = new HashSet<>();
        for (Map.Entry<UUID, Integer> entry : match.teamIds.entrySet()) {
            UUID uuid = entry.getKey();
            // Observers never receive a teamIds entry in start, and they are excluded here as
            // well.
            if (match.fighters.contains(uuid)
                    || match.playerStates.containsKey(uuid) && !match.observers.contains(uuid)) {
                teams.add(entry.getValue());
            }
        }
        return teams;
    }

    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent event) {
        // Work runs once per server tick, in the END phase, and only while a match exists.
        if (event.phase != TickEvent.Phase.END || active == null) return;
        Match match = active;
        // Without the tournament level the match ends at once with no presentation, and each
        // online participant gets the interruption message.
        ServerLevel level = event.getServer().m_129880_(TournamentOfPowerEvents.DIMENSION);
        if (level == null) {
            finish(match, "The Tournament of Power was interrupted.", false);
            return;
        }
        // Freeze fighters and players while the winner presentation is visible.
        if (match.finishing) {
            tickVictoryPresentation(level, match);
            return;
        }
        // Keep the chunks around competitors loaded for the whole match; they are released after cleanup.
        if (level.m_46467_() % 20L == 0L) refreshForcedChunks(level, match);
        // Runs before the countdown check, so leaving the dimension eliminates a player even
        // during the countdown.
        enforcePlayerPresence(event.getServer(), match);

        long elapsed = level.m_46467_() - match.startedAt;
        // Elapsed 0 to 59 is the countdown; at 60 release runs once and duelTime starts at 0.
        if (elapsed < COUNTDOWN_TICKS) {
            countdownTick(level, match, elapsed);
            return;
        }
        if (!match.released) release(level, match);

        long duelTime = elapsed - COUNTDOWN_TICKS;
        // Alive players are listed again after eliminations, so anyone eliminated earlier in this
        // tick is skipped.
        for (ServerPlayer player : alivePlayers(event.getServer(), match)) enforcePlayerRules(player, match);
        tickFighters(level, match, duelTime);

        // Once per second of duel time: retarget, check ring-outs and update the timer.
        if (duelTime % 20L == 0L) {
            updateTargets(level, match);
            checkRingOuts(level, match);
            for (ServerPlayer player : alivePlayers(event.getServer(), match)) {
                // duelTime is a multiple of 20 here, so the remaining ticks divide evenly into
                // seconds.
                showTimer(player, MATCH_TICKS - (int)duelTime);
            }
        }
        // Runs every 80 duel ticks at 40, 120, 200 and so on.
        if (duelTime % 80L == 40L) coordinateNpcKiResponses(level, match);
        // Checked every tick: if one team or none still has an alive member, the match ends. -1 is
        // passed when nobody is left, and resultForTeam then finds no winner.
        Set<Integer> survivingTeams = aliveTeamIds(level, event.getServer(), match);
        if (survivingTeams.size() <= 1) {
            VictoryResult result = resultForTeam(level, event.getServer(), match,
                survivingTeams.stream().findFirst().orElse(-1), false);
            finish(match, result.title() + " wins the Tournament of Power!", true, result.title(), result.quote());
        } else if (duelTime >= MATCH_TICKS) {
            VictoryResult result = timerWinner(level, event.getServer(), match);
            finish(match, result.title() + " wins when the ten-minute limit expires!", true, result.title(), result.quote());
        }
    }

    /**
     * Runs at the highest priority so the cancel or elimination decision is made before
     * lower-priority listeners see the event.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void damage(LivingDamageEvent event) {
        Match match = active;
        if (match == null) return;
        LivingEntity target = event.getEntity();
        boolean targetIsCompetitorPlayer = match.playerStates.containsKey(target.m_20148_())
            && !match.observers.contains(target.m_20148_());
        boolean targetIsFighter = match.fighters.contains(target.m_20148_());
        // Observers take no damage from any source for the whole match.
        if (match.observers.contains(target.m_20148_())) { event.setCanceled(true); return; }
        // Entities outside the match are left to normal damage handling.
        if (!targetIsCompetitorPlayer && !targetIsFighter) return;
        // The causing entity can be null, for example for environmental damage; then
        // attackerIsCompetitor is false.
        Entity attacker = event.getSource().m_7639_();
        boolean attackerIsCompetitor = attacker != null && (
            match.playerStates.containsKey(attacker.m_20148_()) && !match.observers.contains(attacker.m_20148_())
            || match.fighters.contains(attacker.m_20148_()));

        // Before release, and for any damage not caused by a competitor, competitors take nothing;
        // falling out of the ring is judged by height in checkRingOuts instead.
        if (!match.released || !attackerIsCompetitor) { event.setCanceled(true); return; }
        // Teammates cannot damage each other.
        if (sameTeam(target, attacker, match)) { event.setCanceled(true); return; }
        // A hit that would drop the target to the health floor eliminates it instead.
        float landingFloor = Math.max(1.0F, target.m_21233_() * 0.02F);
        if (target.m_21223_() - event.getAmount() <= landingFloor) {
            event.setCanceled(true);
            // Health is set to the floor instead of applying the hit, so a tournament hit never
            // drops anyone to zero.
            target.m_21153_(landingFloor);
            // Competing players are eliminated as players; any other target reaching here is a
            // fighter and is removed.
            if (targetIsCompetitorPlayer && target instanceof ServerPlayer player) {
                eliminatePlayer(player, match, "knocked out");
            } else {
                eliminateFighter(target, match, "knocked out");
            }
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void death(LivingDeathEvent event) {
        Match match = active;
        if (match == null) return;
        LivingEntity entity = event.getEntity();
        if (match.observers.contains(entity.m_20148_())) {
            event.setCanceled(true);
            entity.m_21153_(Math.max(1.0F, entity.m_21233_()));
            return;
        }
        if (match.playerStates.containsKey(entity.m_20148_())) {
            event.setCanceled(true);
            entity.m_21153_(Math.max(1.0F, entity.m_21233_() * 0.02F));
            if (entity instanceof ServerPlayer player) eliminatePlayer(player, match, "knocked out");
        } else if (match.fighters.contains(entity.m_20148_())) {
            event.setCanceled(true);
            entity.m_21153_(1.0F);
            eliminateFighter(entity, match, "knocked out");
        }
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (active != null && active.playerStates.containsKey(event.getEntity().m_20148_())
                && !active.observers.contains(event.getEntity().m_20148_())) {
            active.eliminatedPlayers.add(event.getEntity().m_20148_());
            if (event.getEntity() instanceof ServerPlayer player) {
                restoreInLobby(player, active.playerStates.get(player.m_20148_()));
            }
        }
    }

    @SubscribeEvent
    public static void serverStopping(ServerStoppingEvent event) {
        ServerLevel level = event.getServer().m_129880_(TournamentOfPowerEvents.DIMENSION);
        if (active != null) finish(active, "Server stopping.", false);
        if (level != null) TournamentOfPowerArenaBuilder.cancel(level);
    }

    private static void countdownTick(ServerLevel level, Match match, long elapsed) {
        // Repeated on every countdown tick so competitors and fighters stay held on their slots
        // and cannot fly before release.
        MinecraftServer server = level.m_7654_();
        for (ServerPlayer player : alivePlayers(server, match)) {
            disableFlight(player);
            player.m_20331_(true);
            player.m_20256_(Vec3.f_82478_);
        }
        for (LivingEntity fighter : aliveFighters(level, match)) {
            fighter.m_20331_(true);
            fighter.m_20256_(Vec3.f_82478_);
        }
        if (elapsed == 20L) announce(level, "2!", ChatFormatting.LIGHT_PURPLE);
        if (elapsed == 40L) announce(level, "1!", ChatFormatting.LIGHT_PURPLE);
    }

    private static void release(ServerLevel level, Match match) {
        // Set first, so the damage handler lets competitor hits through from this tick on.
        match.released = true;
        // Undoes, for everyone still alive, the flags set at spawn and held during the countdown.
        for (ServerPlayer player : alivePlayers(level.m_7654_(), match)) player.m_20331_(false);
        for (LivingEntity fighter : aliveFighters(level, match)) {
            if (fighter instanceof Mob saga) saga.m_21557_(false);
            fighter.m_20331_(false);
        }
        announce(level, "BEGIN! Ten minutes. No flying. Ring-outs count!", ChatFormatting.GOLD);
        level.m_8767_(ParticleTypes.f_123747_, TournamentOfPowerArenaBuilder.FIGHT_FLOOR.m_123341_() + 0.5D,
            TournamentOfPowerArenaBuilder.FIGHT_FLOOR.m_123342_() + 2.0D, TournamentOfPowerArenaBuilder.FIGHT_FLOOR.m_123343_() + 0.5D,
            12, 12.0D, 3.0D, 12.0D, 0.0D);
        // Gives every fighter an assigned target as soon as the duel begins.
        updateTargets(level, match);
    }

    /**
     * Computes the wanted chunk set from current fighter and alive player positions, unforces
     * chunks that left it and forces only newly wanted ones. forcedChunks records exactly what
     * this match has forced, so releaseForcedChunks can undo it.
     */
    private static void refreshForcedChunks(ServerLevel level, Match match) {
        Set<Long> wanted = new HashSet<>();
        for (UUID fighterId : match.fighters) {
            Entity fighter = resolveFighter(level, match, fighterId);
            if (fighter != null) addForcedNeighborhood(wanted, fighter.m_20183_());
        }
        for (ServerPlayer player : alivePlayers(level.m_7654_(), match)) {
            addForcedNeighborhood(wanted, player.m_20183_());
        }
        // Iterates over a copy because entries are removed from forcedChunks inside the loop.
        for (long chunk : new HashSet<>(match.forcedChunks)) {
            if (wanted.contains(chunk)) continue;
            level.m_8602_(ChunkPos.m_45592_(chunk), ChunkPos.m_45602_(chunk), false);
            match.forcedChunks.remove(chunk);
        }
        for (long chunk : wanted) {
            // add returns false for chunks already held, so each chunk is forced only once.
            if (match.forcedChunks.add(chunk)) {
                level.m_8602_(ChunkPos.m_45592_(chunk), ChunkPos.m_45602_(chunk), true);
            }
        }
    }

    private static void addForcedNeighborhood(Set<Long> target, BlockPos position) {
        // Shifting block coordinates right by 4 gives chunk coordinates (16 blocks per chunk),
        // also for negatives: block -1 lies in chunk -1.
        int chunkX = position.m_123341_() >> 4, chunkZ = position.m_123343_() >> 4;
        // Adds the 3 by 3 square of chunks around the entity's chunk, nine packed keys.
        for (int x = chunkX - 1; x <= chunkX + 1; x++) {
            for (int z = chunkZ - 1; z <= chunkZ + 1; z++) target.add(ChunkPos.m_45589_(x, z));
        }
    }

    private static void releaseForcedChunks(ServerLevel level, Match match) {
        if (level == null || match == null) return;
        // Unforces every recorded chunk and forgets them; with nothing recorded it does nothing.
        for (long chunk : match.forcedChunks) level.m_8602_(ChunkPos.m_45592_(chunk), ChunkPos.m_45602_(chunk), false);
        match.forcedChunks.clear();
    }

    private static void tickFighters(ServerLevel level, Match match, long duelTime) {
        for (LivingEntity fighter : aliveFighters(level, match)) {
            // Turns the spawn-time m_21557_ setting and the m_20331_ flag back off if either is
            // still on, so fighters keep acting after release.
            if (fighter instanceof Mob saga && saga.m_21525_()) saga.m_21557_(false);
            if (fighter.m_20147_()) fighter.m_20331_(false);
            // Fighters committed to a close-range attack keep their current gravity and flight state.
            if (CloseRangeCombatService.isCommitted(fighter)) continue;
            // Otherwise the no-gravity flag is cleared and saga flight is switched off every tick,
            // so NPCs keep to the no-flying rule.
            fighter.m_20242_(false);
            if (fighter instanceof DBSagasEntity saga) {
                saga.setCanFly(false);
                saga.setFlying(false);
                saga.setFlyingFast(false);
            }
            attemptRecovery(fighter, duelTime);
            if (fighter instanceof Mob saga) activelyEngage(level, saga, match, duelTime);
        }
    }

    /**
     * Helps a fighter that has dropped more than 4 blocks below the fight floor but is not yet
     * ringed out: it keeps 35% of its horizontal motion, gains 0.38 toward the centre and gets an
     * upward speed of at least 0.58.
     */
    private static void attemptRecovery(LivingEntity fighter, long duelTime) {
        double floorY = TournamentOfPowerArenaBuilder.FIGHT_FLOOR.m_123342_();
        if (fighter.m_20186_() >= floorY - 4.0D || TournamentOfPowerRules.isRingedOut(fighter.m_20186_(), TournamentOfPowerArenaBuilder.RING_OUT_Y)) {
            return;
        }
        // Staggered by entity ID: a fighter with ID 12 is boosted only when duelTime % 5 == 2,
        // once per 5 ticks, so falling fighters are not all boosted on the same tick.
        if (duelTime % 5L != Math.floorMod(fighter.m_19879_(), 5)) return;
        Vec3 toCenter = Vec3.m_82512_(TournamentOfPowerArenaBuilder.FIGHT_FLOOR).m_82546_(fighter.m_20182_());
        Vec3 horizontal = new Vec3(toCenter.f_82479_, 0.0D, toCenter.f_82481_);
        // Normalising before scaling keeps the pull at 0.38 whatever the distance; an almost zero
        // vector is left unscaled.
        if (horizontal.m_82556_() > 0.001D) horizontal = horizontal.m_82541_().m_82490_(0.38D);
        Vec3 motion = fighter.m_20184_();
        fighter.m_20334_(motion.f_82479_ * 0.35D + horizontal.f_82479_, Math.max(motion.f_82480_, 0.58D), motion.f_82481_ * 0.35D + horizontal.f_82481_);
        fighter.f_19812_ = true;
    }

    /**
     * Per-tick NPC steering: chases the assigned target, or a still-valid current target, until in
     * contact range, with stuck handling; in range it swings in melee on a cooldown.
     */
    private static void activelyEngage(ServerLevel level, Mob fighter, Match match, long duelTime) {
        LivingEntity target = assignedTarget(level, fighter, match);
        if (target == null) {
            LivingEntity fallback = fighter.m_5448_();
            if (validOpponent(fighter, fallback, match)) target = fallback;
        }
        if (target == null) return;
        // Keep the target locked every tick.
        if (fighter.m_5448_() != target) fighter.m_6710_(target);
        fighter.m_21563_().m_24960_(target, 45.0F, 45.0F);

        double distanceSq = fighter.m_20280_(target);
        // Example: two fighters of width 0.6 give 1.2 * 1.35 = 1.62, so the 3.25 minimum applies;
        // wide mobs get a larger contact range.
        double contact = Math.max(3.25D, (fighter.m_20205_() + target.m_20205_()) * 1.35D);
        UUID fighterId = fighter.m_20148_();
        if (distanceSq > contact * contact) {
            // Distances are compared squared; beyond 30 blocks the chase speed rises from 1.25 to
            // 1.55.
            fighter.m_21573_().m_5624_(target, distanceSq > 30.0D * 30.0D ? 1.55D : 1.25D);
            fighter.m_21566_().m_6849_(target.m_20185_(), target.m_20186_(), target.m_20189_(),
                distanceSq > 30.0D * 30.0D ? 1.55D : 1.25D);
            // Jump when blocked by a wall.
            if (fighter.f_19862_) fighter.m_21569_().m_24901_();
            // Stuck checks run once per 10 ticks for each fighter, staggered by entity ID as in
            // attemptRecovery.
            if (duelTime % 10L != Math.floorMod(fighter.m_19879_(), 10)) return;
            Vec3 previous = match.lastPositions.put(fighterId, fighter.m_20182_());
            // Moving less than 0.2 blocks (0.04 squared) since the last check adds 10 to the stuck
            // count, and any real movement resets it to 0; the first check has no earlier position
            // and also gives 0.
            int stuck = previous != null && previous.m_82557_(fighter.m_20182_()) < 0.04D
                ? match.stuckTicks.getOrDefault(fighterId, 0) + 10 : 0;
            match.stuckTicks.put(fighterId, stuck);
            // Two still checks in a row reach 20 and push the fighter toward the target at 0.27,
            // four reach 40 and push at 0.42; upward speed is at least 0.34 when blocked by a
            // wall, else at least -0.08.
            if (stuck >= 20) {
                Vec3 push = target.m_20182_().m_82546_(fighter.m_20182_());
                Vec3 horizontal = new Vec3(push.f_82479_, 0.0D, push.f_82481_);
                if (horizontal.m_82556_() > 0.001D) {
                    horizontal = horizontal.m_82541_().m_82490_(stuck >= 40 ? 0.42D : 0.27D);
                    fighter.m_20334_(horizontal.f_82479_,
                        Math.max(fighter.m_20184_().f_82480_, fighter.f_19862_ ? 0.34D : -0.08D),
                        horizontal.f_82481_);
                    fighter.f_19812_ = true;
                }
            }
            // After being stuck for long, a distant fighter is moved next to its target.
            if (stuck >= 70 && distanceSq > 40.0D * 40.0D) {
                Vec3 awayFromTarget = fighter.m_20182_().m_82546_(target.m_20182_());
                // When the offset is too small to normalise, the +X side is used.
                if (awayFromTarget.m_165925_() < 0.001D) awayFromTarget = new Vec3(1.0D, 0.0D, 0.0D);
                Vec3 arrivalPoint = target.m_20182_().m_82549_(awayFromTarget.m_82541_().m_82490_(9.0D));
                BlockPos floor = safeFloor(level, arrivalPoint.f_82479_, arrivalPoint.f_82481_);
                fighter.m_6021_(floor.m_123341_() + 0.5D, floor.m_123342_(), floor.m_123343_() + 0.5D);
                match.stuckTicks.put(fighterId, 0);
                level.m_8767_(ParticleTypes.f_123760_, fighter.m_20185_(), fighter.m_20186_() + 0.8D, fighter.m_20189_(),
                    18, 0.45D, 0.65D, 0.45D, 0.08D);
            }
            // No melee is tried while chasing.
            return;
        }

        // Melee on a short randomized cooldown while the target is in reach and in sight.
        long nextSwingTick = match.nextMeleeAttack.getOrDefault(fighterId, 0L);
        // nextMeleeAttack defaults to 0 for a new fighter, so its first swing can happen at once.
        if (level.m_46467_() < nextSwingTick || !fighter.m_21574_().m_148306_(target)) return;
        fighter.m_6674_(InteractionHand.MAIN_HAND);
        fighter.m_7327_(target);
        // The next swing comes 14 to 22 ticks later, as nextInt(9) yields 0 to 8.
        match.nextMeleeAttack.put(fighterId, level.m_46467_() + 14L + level.f_46441_.m_188503_(9));
    }

    /**
     * Applied to each alive competing player every duel tick; eliminated players are skipped.
     */
    private static void enforcePlayerRules(ServerPlayer player, Match match) {
        if (match.eliminatedPlayers.contains(player.m_20148_())) return;
        disableFlight(player);
        // Players committed to close-range combat keep their gravity state, as fighters do.
        if (!CloseRangeCombatService.isCommitted(player)) player.m_20242_(false);
        // Cap the accumulated fall distance.
        player.f_19789_ = Math.min(player.f_19789_, 2.5F);
    }

    /**
     * Gives every alive fighter a target among alive fighters and alive players not on its team,
     * ordered nearest first; a fighter with no opponents has its target cleared.
     */
    private static void updateTargets(ServerLevel level, Match match) {
        List<LivingEntity> aliveFighters = aliveFighters(level, match);
        List<LivingEntity> competitors = new ArrayList<>(aliveFighters);
        competitors.addAll(alivePlayers(level.m_7654_(), match));
        for (LivingEntity entity : aliveFighters) {
            if (!(entity instanceof Mob saga)) continue;
            List<LivingEntity> opposed = competitors.stream()
                .filter(candidate -> candidate != entity && candidate.m_6084_() && !sameTeam(entity, candidate, match))
                .sorted(Comparator.comparingDouble(entity::m_20280_)).toList();
            if (opposed.isEmpty()) {
                match.assignedTargets.remove(saga.m_20148_());
                saga.m_6710_(null);
                continue;
            }
            // The slot from spawn and the level time rotate each fighter among its three nearest
            // opponents every 80 ticks. Example: slot 4 at game time 800 gives (4 + 10) mod 3 = 2,
            // the third nearest; with only two opponents the window is 2.
            int roster = entity.getPersistentData().m_128451_("NoeaTopSlot");
            int focusWindow = Math.min(3, opposed.size());
            int target = Math.floorMod(roster + (int)(level.m_46467_() / 80L), focusWindow);
            LivingEntity chosen = opposed.get(target);
            match.assignedTargets.put(saga.m_20148_(), chosen.m_20148_());
            saga.m_6710_(chosen);
        }
    }

    /**
     * Resolves the stored target ID through resolveFighter for fighters and the level's UUID
     * lookup for players, and returns it only while it is still a valid opponent, otherwise null.
     */
    private static LivingEntity assignedTarget(ServerLevel level, LivingEntity fighter, Match match) {
        UUID targetId = match.assignedTargets.get(fighter.m_20148_());
        Entity target = targetId == null ? null
            : match.fighters.contains(targetId) ? resolveFighter(level, match, targetId) : level.m_8791_(targetId);
        return target instanceof LivingEntity living && validOpponent(fighter, living, match) ? living : null;
    }

    /**
     * Valid means alive, a different entity in the same level, still an uneliminated competitor
     * and not a teammate.
     */
    private static boolean validOpponent(LivingEntity source, LivingEntity target, Match match) {
        return target != null && target != source && target.m_6084_()
            && target.m_9236_() == source.m_9236_()
            && isCompetitor(target, match) && !sameTeam(source, target, match);
    }

    /**
     * Pairs DBSagas fighters whose assigned targets point at each other and stand 12 to 70 blocks
     * apart; each fighter joins at most one pair per call.
     */
    private static void coordinateNpcKiResponses(ServerLevel level, Match match) {
        List<LivingEntity> fighters = aliveFighters(level, match);
        Set<UUID> paired = new HashSet<>();
        for (LivingEntity fighter : fighters) {
            if (!(fighter instanceof DBSagasEntity saga) || paired.contains(saga.m_20148_())) continue;
            LivingEntity assignedTarget = assignedTarget(level, saga, match);
            if (!(assignedTarget instanceof DBSagasEntity rival)) continue;
            if (!paired.contains(rival.m_20148_()) && assignedTarget(level, rival, match) == saga
                    && saga.m_20280_(rival) >= 12.0D * 12.0D && saga.m_20280_(rival) <= 70.0D * 70.0D) {
                paired.add(saga.m_20148_());
                paired.add(rival.m_20148_());
                // One time in three (nextInt(3) == 0) the rival leaps instead, perpendicular to
                // the line between them; the whole vector, including the 0.42 rise, is scaled by
                // 1.1 or -1.1 at random.
                if (level.f_46441_.m_188503_(3) == 0) {
                    Vec3 arc = rival.m_20182_().m_82546_(saga.m_20182_()).m_82541_();
                    Vec3 leap = new Vec3(-arc.f_82481_, 0.42D, arc.f_82479_).m_82490_(level.f_46441_.m_188499_() ? 1.1D : -1.1D);
                    rival.m_20256_(rival.m_20184_().m_82549_(leap));
                    rival.m_21569_().m_24901_();
                    level.m_8767_(ParticleTypes.f_123796_, rival.m_20185_(), rival.m_20186_() + 0.8D, rival.m_20189_(),
                        9, 0.4D, 0.4D, 0.4D, 0.08D);
                    continue;
                }
                // Otherwise both sides start a ready ranged ki skill at each other.
                DBSagasEntity.KiSkill first = clashSkill(saga);
                DBSagasEntity.KiSkill second = clashSkill(rival);
                // Both need a RANGED_TRAVEL skill off cooldown and must report a skill ready;
                // otherwise nothing happens, and the pair still counts as used for this call.
                if (first != null && second != null && saga.hasSkillReady() && rival.hasSkillReady()) {
                    saga.rotateBodyToTarget(rival);
                    rival.rotateBodyToTarget(saga);
                    saga.startSkill(first);
                    rival.startSkill(second);
                }
            }
        }
    }

    /**
     * The first ranged-travel skill in pool order whose cooldown has run out, or null.
     */
    private static DBSagasEntity.KiSkill clashSkill(DBSagasEntity fighter) {
        return fighter.getSkillPool().stream()
            .filter(skill -> skill.currentCooldown <= 0)
            .filter(skill -> skill.role == DBSagasEntity.SkillRole.RANGED_TRAVEL)
            .findFirst().orElse(null);
    }

    private static void checkRingOuts(ServerLevel level, Match match) {
        // Copies the lists, since eliminating changes the sets that alivePlayers and aliveFighters
        // read.
        for (ServerPlayer player : new ArrayList<>(alivePlayers(level.m_7654_(), match))) {
            if (isRingedOut(player)) eliminatePlayer(player, match, "ringed out");
        }
        for (LivingEntity fighter : new ArrayList<>(aliveFighters(level, match))) {
            if (isRingedOut(fighter)) eliminateFighter(fighter, match, "ringed out");
        }
    }

    private static boolean isRingedOut(Entity entity) {
        // Players in a game mode the rules treat as knockout-immune never ring out.
        if (entity instanceof ServerPlayer player && TournamentOfPowerRules.isKnockoutImmune(player.f_8941_.m_9290_())) {
            return false;
        }
        return TournamentOfPowerRules.isRingedOut(entity.m_20186_(), TournamentOfPowerArenaBuilder.RING_OUT_Y);
    }

    private static void eliminatePlayer(ServerPlayer player, Match match, String reason) {
        // Immune players are ignored, and add returning false turns a repeat elimination into a
        // no-op, so the announcement appears once.
        if (TournamentOfPowerRules.isKnockoutImmune(player.f_8941_.m_9290_())) return;
        if (!match.eliminatedPlayers.add(player.m_20148_())) return;
        player.m_20331_(true);
        // The player keeps 5% of max health (at least 1) and watches in spectator mode from 157
        // blocks along +X and 28 up; the game mode captured at start comes back at the end.
        player.m_21153_(Math.max(1.0F, player.m_21233_() * 0.05F));
        player.m_143403_(GameType.SPECTATOR);
        BlockPos center = TournamentOfPowerArenaBuilder.FIGHT_FLOOR;
        player.m_8999_(player.m_284548_(),
            center.m_123341_() + RING_RADIUS + 18.0D, center.m_123342_() + 28.0D, center.m_123343_() + 0.5D, 90.0F, 18.0F);
        announce(player.m_284548_(), player.m_36316_().getName() + " was " + reason + "!", ChatFormatting.RED);
    }

    private static void eliminateFighter(LivingEntity fighter, Match match, String reason) {
        // add returns false for a fighter already out, so a second knockout or ring-out of it does
        // nothing. The entity is removed from the level, while its UUID stays in fighters.
        if (match.eliminated.add(fighter.m_20148_())) {
            announce((ServerLevel)fighter.m_9236_(), displayName(match, fighter) + " was " + reason + "!", ChatFormatting.YELLOW);
            fighter.m_146870_();
        }
    }

    /**
     * At the time limit each team scores the sum of its alive members' health fractions. Example:
     * two players at 10/20 and 16/20 give 1.3, against 1.0 for a lone fighter at full health;
     * members without a team ID fall under -1. TournamentOfPowerRules.winningTeam picks from these
     * sums.
     */
    private static VictoryResult timerWinner(ServerLevel level, MinecraftServer server, Match match) {
        Map<Integer, Double> teamHealth = new HashMap<>();
        for (ServerPlayer player : alivePlayers(server, match)) {
            teamHealth.merge(match.teamIds.getOrDefault(player.m_20148_(), -1),
                (double)(player.m_21223_() / Math.max(1.0F, player.m_21233_())), Double::sum);
        }
        for (LivingEntity fighter : aliveFighters(level, match)) {
            teamHealth.merge(match.teamIds.getOrDefault(fighter.m_20148_(), -1),
                (double)(fighter.m_21223_() / Math.max(1.0F, fighter.m_21233_())), Double::sum);
        }
        int winningTeam = TournamentOfPowerRules.winningTeam(teamHealth);
        return resultForTeam(level, server, match, winningTeam, true);
    }

    /** Whether the player may absorb the target as an elimination in the active match. */
    public static boolean canAbsorbOpponent(ServerPlayer attacker, LivingEntity target) {
        Match match = active;
        return match != null && match.released && !match.finishing
            && attacker.m_284548_().m_46472_().equals(TournamentOfPowerEvents.DIMENSION)
            && attacker.m_9236_() == target.m_9236_() && attacker.m_6084_() && target.m_6084_()
            && !attacker.m_5833_() && isCompetitor(attacker, match) && isCompetitor(target, match)
            && !sameTeam(attacker, target, match);
    }

    /**
     * Eliminates as a knockout would, with "absorbed" as the reason; returns false with no change
     * when canAbsorbOpponent fails.
     */
    public static boolean absorbOpponent(ServerPlayer attacker, LivingEntity target) {
        if (!canAbsorbOpponent(attacker, target)) return false;
        if (target instanceof ServerPlayer player) eliminatePlayer(player, active, "absorbed");
        else eliminateFighter(target, active, "absorbed");
        return true;
    }

    /**
     * Players count while they are non-observer members not yet eliminated, fighters while not
     * eliminated; && binds tighter than ||.
     */
    private static boolean isCompetitor(LivingEntity entity, Match match) {
        UUID uuid = entity.m_20148_();
        return match.playerStates.containsKey(uuid) && !match.observers.contains(uuid)
            && !match.eliminatedPlayers.contains(uuid)
            || match.fighters.contains(uuid) && !match.eliminated.contains(uuid);
    }

    /**
     * Entities without a team entry, such as anything outside the match, are never anyone's
     * teammate.
     */
    private static boolean sameTeam(Entity first, Entity second, Match match) {
        if (first == null || second == null) return false;
        Integer firstTeam = match.teamIds.get(first.m_20148_());
        Integer secondTeam = match.teamIds.get(second.m_20148_());
        return firstTeam != null && firstTeam.equals(secondTeam);
    }

    /**
     * Only alive members count, so a team whose members are all eliminated drops out; members
     * without a team are ignored.
     */
    private static Set<Integer> aliveTeamIds(ServerLevel level, MinecraftServer server, Match match) {
        Set<Integer> survivingTeams = new HashSet<>();
        for (ServerPlayer player : alivePlayers(server, match)) {
            Integer team = match.teamIds.get(player.m_20148_());
            if (team != null) survivingTeams.add(team);
        }
        for (LivingEntity fighter : aliveFighters(level, match)) {
            Integer team = match.teamIds.get(fighter.m_20148_());
            if (team != null) survivingTeams.add(team);
        }
        return survivingTeams;
    }

    /**
     * Names the healthiest alive member of the winning team by health fraction. In team mode with
     * a real team the title is the team name, defaulting to "Team N" with N = id + 1; otherwise it
     * is the winner's own name, with the roster victory line for an NPC and a generic line for a
     * player.
     */
    private static VictoryResult resultForTeam(ServerLevel level, MinecraftServer server, Match match,
                                               int winningTeam, boolean timerVictory) {
        List<LivingEntity> winningTeamEntities = new ArrayList<>();
        for (ServerPlayer player : alivePlayers(server, match)) {
            if (match.teamIds.getOrDefault(player.m_20148_(), -1) == winningTeam) {
                winningTeamEntities.add(player);
            }
        }
        for (LivingEntity fighter : aliveFighters(level, match)) {
            if (match.teamIds.getOrDefault(fighter.m_20148_(), -1) == winningTeam) {
                winningTeamEntities.add(fighter);
            }
        }
        LivingEntity winner = winningTeamEntities.stream()
            .max(Comparator.comparingDouble(entity -> entity.m_21223_() / Math.max(1.0F, entity.m_21233_())))
            .orElse(null);
        String winnerName = winner == null ? "No one"
            : winner instanceof ServerPlayer player ? player.m_36316_().getName() : displayName(match, winner);
        // A winningTeam of -1 skips the team title.
        if (match.teamMode && winningTeam >= 0) {
            String title = match.teamNames.getOrDefault(winningTeam, "Team " + (winningTeam + 1));
            return new VictoryResult(title,
                timerVictory ? "Highest surviving team at the time limit." : "Last fighter standing: " + winnerName);
        }
        if (winner != null) {
            String fighterId = match.fighterIds.get(winner.m_20148_());
            SparringRoster.Fighter fighter = fighterId == null ? null : SparringRoster.get(fighterId);
            return new VictoryResult(winnerName, fighter == null
                ? timerVictory ? "Victory at the time limit!" : "Victory!" : SparringDialogue.victory(fighter));
        }
        // Reached when no alive entity belongs to the winning team, as when -1 is passed after
        // everyone is out.
        return new VictoryResult("No one", "The arena claims every fighter.");
    }

    /**
     * Alive players are non-observer, non-eliminated participants who are online, alive and in the
     * tournament dimension; a null server gives an empty list.
     */
    private static List<ServerPlayer> alivePlayers(MinecraftServer server, Match match) {
        List<ServerPlayer> result = new ArrayList<>();
        if (server == null) return result;
        for (UUID uuid : match.playerStates.keySet()) {
            if (match.eliminatedPlayers.contains(uuid)) continue;
            if (match.observers.contains(uuid)) continue;
            ServerPlayer player = server.m_6846_().m_11259_(uuid);
            if (player != null && player.m_6084_() && player.m_284548_().m_46472_().equals(TournamentOfPowerEvents.DIMENSION)) {
                result.add(player);
            }
        }
        return result;
    }

    /** Eliminates competing players who are offline or outside the arena dimension. */
    private static void enforcePlayerPresence(MinecraftServer server, Match match) {
        // Offline players are eliminated silently, and players online in another dimension get a
        // message; neither is restored here, while logout has already restored players who
        // disconnected.
        for (UUID uuid : match.playerStates.keySet()) {
            if (match.eliminatedPlayers.contains(uuid) || match.observers.contains(uuid)) continue;
            ServerPlayer player = server.m_6846_().m_11259_(uuid);
            if (player == null || !player.m_284548_().m_46472_().equals(TournamentOfPowerEvents.DIMENSION)) {
                match.eliminatedPlayers.add(uuid);
                if (player != null) {
                    player.m_213846_(Component.m_237113_(
                        "Leaving the arena eliminated you from the Tournament of Power.").m_130940_(ChatFormatting.RED));
                }
            }
        }
    }

    private static void showTimer(ServerPlayer player, int remainingTicks) {
        // Shown only on whole minutes and in the last 10 seconds. Example: 12,000 ticks is 600 s,
        // "10:00"; 200 ticks is 10 s, "0:10" in red; 1,220 ticks is 61 s and is skipped.
        int seconds = Math.max(0, remainingTicks / 20);
        if (seconds % 60 != 0 && seconds > 10) return;
        player.m_5661_(Component.m_237113_(String.format("Tournament of Power  %d:%02d", seconds / 60, seconds % 60))
            .m_130940_(seconds <= 10 ? ChatFormatting.RED : ChatFormatting.GOLD), true);
    }

    /**
     * A fighter UUID that no longer resolves to a living entity is added to eliminated here
     * without an announcement, so lost fighters stop counting for their team.
     */
    private static List<LivingEntity> aliveFighters(ServerLevel level, Match match) {
        List<LivingEntity> result = new ArrayList<>();
        for (UUID fighterId : match.fighters) {
            if (match.eliminated.contains(fighterId)) continue;
            Entity entity = resolveFighter(level, match, fighterId);
            if (entity instanceof LivingEntity living && living.m_6084_()) result.add(living);
            else match.eliminated.add(fighterId);
        }
        return result;
    }

    /**
     * Prefers the level's current entity for the UUID and refreshes the cache; when that lookup
     * misses, the cached mob is returned only if it is not removed and is in this level.
     */
    private static Mob resolveFighter(ServerLevel level, Match match, UUID fighterId) {
        Entity direct = level.m_8791_(fighterId);
        if (direct instanceof Mob mob) {
            match.fighterEntities.put(fighterId, mob);
            return mob;
        }
        Mob cached = match.fighterEntities.get(fighterId);
        return cached == null || cached.m_213877_() || cached.m_9236_() != level ? null : cached;
    }

    private static String displayName(Match match, LivingEntity entity) {
        // Uses the name recorded at start, falling back to the entity's display name.
        return match.names.getOrDefault(entity.m_20148_(), entity.m_5446_().getString());
    }

    /** Finds a standable spot within eight blocks of the fight floor height, falling back to that height. */
    private static BlockPos safeFloor(ServerLevel level, double x, double z) {
        // Math.floor maps negative coordinates to the right block: -0.5 becomes -1.
        int blockX = (int)Math.floor(x), blockZ = (int)Math.floor(z);
        int expectedY = TournamentOfPowerArenaBuilder.FIGHT_FLOOR.m_123342_();
        // Scans 17 heights from the top down, so the highest match wins.
        for (int y = expectedY + 8; y >= expectedY - 8; y--) {
            BlockPos feet = new BlockPos(blockX, y, blockZ);
            if (!level.m_8055_(feet.m_7495_()).m_60795_() && level.m_8055_(feet).m_60795_()
                    && level.m_8055_(feet.m_7494_()).m_60795_()) return feet;
        }
        return new BlockPos(blockX, expectedY, blockZ);
    }

    /**
     * Used for endings without winner text; with restorePlayer false they skip the presentation.
     */
    private static void finish(Match match, String message, boolean restorePlayer) {
        finish(match, message, restorePlayer, null, null);
    }

    private static void finish(Match match, String message, boolean restorePlayer, String winner, String quote) {
        // Ignores stale matches and calls made after the match stopped being active.
        if (match == null || active != match) return;
        // The server comes from the host's captured player; without it there is no level and the
        // match ends at once.
        MinecraftServer server = match.server();
        ServerLevel level = server == null ? null : server.m_129880_(TournamentOfPowerEvents.DIMENSION);
        // A result is presented first; otherwise the match ends immediately.
        if (restorePlayer && level != null && server != null) {
            // Further result calls during the presentation are ignored; tickVictoryPresentation
            // completes the match after 80 ticks.
            if (match.finishing) return;
            match.finishing = true;
            match.presentationEndsAt = level.m_46467_() + VICTORY_PRESENTATION_TICKS;
            match.finishMessage = message; match.winner = winner; match.winQuote = quote;
            announce(level, message, ChatFormatting.GOLD);
            // Every captured member who is online, observers included, is shown the winner and
            // quote.
            for (Map.Entry<UUID, PlayerState> entry : match.playerStates.entrySet()) {
                ServerPlayer player = server.m_6846_().m_11259_(entry.getKey());
                if (player != null) VictoryPresentation.show(player, winner, quote);
            }
            freezeForPresentation(level, match);
            return;
        }
        completeFinish(match, message, restorePlayer);
    }

    private static void tickVictoryPresentation(ServerLevel level, Match match) {
        // Holds everyone still on each tick and completes the match once game time reaches
        // presentationEndsAt.
        freezeForPresentation(level, match);
        if (level.m_46467_() >= match.presentationEndsAt) completeFinish(match, match.finishMessage, true);
    }

    private static void freezeForPresentation(ServerLevel level, Match match) {
        for (UUID fighterId : match.fighters) {
            Entity entity = resolveFighter(level, match, fighterId);
            if (entity instanceof LivingEntity living) {
                living.m_20331_(true); living.m_20256_(Vec3.f_82478_);
                if (living instanceof Mob saga) saga.m_21557_(true);
            }
        }
        MinecraftServer server = level.m_7654_();
        for (UUID uuid : match.playerStates.keySet()) {
            ServerPlayer player = server.m_6846_().m_11259_(uuid);
            if (player != null && player.m_284548_() == level) {
                player.m_20331_(true); player.m_20256_(Vec3.f_82478_); disableFlight(player);
            }
        }
    }

    private static void completeFinish(Match match, String message, boolean restorePlayer) {
        if (match == null || active != match) return;
        // Cleared first, so any nested finish call for this match stops at the guard.
        active = null;
        MinecraftServer server = match.server();
        ServerLevel level = server == null ? null : server.m_129880_(TournamentOfPowerEvents.DIMENSION);
        if (level != null) {
            // Release the held chunks and remove the remaining fighters.
            releaseForcedChunks(level, match);
            // Removes every fighter still resolvable, survivors included.
            for (UUID fighterId : match.fighters) {
                Entity entity = resolveFighter(level, match, fighterId);
                if (entity != null) entity.m_146870_();
            }
            match.fighterEntities.clear();
            // Repair the stage and announce when it is done.
            announce(level, "The Grand Priest is restoring the arena...", ChatFormatting.LIGHT_PURPLE);
            TournamentOfPowerSavedData arenaData = TournamentOfPowerSavedData.get(level);
            // The pending flag stays set until scheduleStageRepair runs the callback.
            arenaData.setStageRepairPending(true);
            TournamentOfPowerArenaBuilder.scheduleStageRepair(level, ignored -> {
                arenaData.setStageRepairPending(false);
                announce(level, "The Tournament of Power arena has been fully restored.", ChatFormatting.AQUA);
            });
        }
        if (server != null) {
            for (Map.Entry<UUID, PlayerState> entry : match.playerStates.entrySet()) {
                ServerPlayer participant = server.m_6846_().m_11259_(entry.getKey());
                if (participant == null) continue;
                restoreInLobby(participant, entry.getValue());
                // Only the no-presentation path, such as interruption or server stop, sends the
                // message here; with a presentation it was already announced.
                if (!restorePlayer) participant.m_213846_(Component.m_237113_(message).m_130940_(ChatFormatting.RED));
            }
        }
    }

    /** Gives the player back the state it brought in and, in the tournament's dimension, stands it on the lobby floor. */
    private static void restoreInLobby(ServerPlayer player, PlayerState state) {
        // The state comes back first; the lobby teleport happens only for a player in the
        // tournament dimension, and players elsewhere keep their position.
        state.restore(player);
        if (player.m_284548_().m_46472_().equals(TournamentOfPowerEvents.DIMENSION)) {
            BlockPos lobby = TournamentOfPowerArenaBuilder.LOBBY_FLOOR;
            player.m_8999_(player.m_284548_(), lobby.m_123341_() + 0.5D,
                lobby.m_123342_(), lobby.m_123343_() + 0.5D, 0.0F, 0.0F);
        }
    }

    private static void announce(ServerLevel level, String message, ChatFormatting color) {
        Component text = Component.m_237113_(message).m_130944_(color, ChatFormatting.BOLD);
        // Broadcasts to every player in the given level, not only participants.
        for (ServerPlayer player : level.m_6907_()) player.m_213846_(text);
    }

    private static void disableFlight(ServerPlayer player) {
        // Turns off the "fly" skill and resets flight mode to 0 when the stats capability is
        // present; the two ability flags are cleared, and m_6885_ is called, only when either was
        // set.
        StatsProvider.get(StatsCapability.INSTANCE, player).ifPresent(stats -> {
            var flight = stats.getSkills().getSkill("fly");
            if (flight != null && flight.isActive()) flight.setActive(false);
            if (stats.getStatus().getFlightMode() != 0) stats.getStatus().setFlightMode(0);
        });
        if (player.m_150110_().f_35935_ || player.m_150110_().f_35936_) {
            player.m_150110_().f_35935_ = false;
            player.m_150110_().f_35936_ = false;
            player.m_6885_();
        }
    }

    /**
     * Fills energy and stamina to their maximums, then sends ProgressionSyncS2C to the player and
     * those tracking it so clients get the new values.
     */
    private static void refillResources(ServerPlayer player) {
        StatsProvider.get(StatsCapability.INSTANCE, player).ifPresent(stats -> {
            stats.getResources().setCurrentEnergy(stats.getMaxEnergy());
            stats.getResources().setCurrentStamina(stats.getMaxStamina());
        });
        NetworkHandler.sendToTrackingEntityAndSelf(new ProgressionSyncS2C(player), player);
    }

    /**
     * All state of one match. playerStates holds every captured team member; fighters lists NPC
     * UUIDs in spawn order and never shrinks, while eliminated marks those that are out.
     */
    private static final class Match {
        private final UUID hostId;
        private final Map<UUID, PlayerState> playerStates;
        private final long startedAt;
        private final List<UUID> fighters = new ArrayList<>();
        /**
         * Cache that resolveFighter falls back on when the level lookup misses.
         */
        private final Map<UUID, Mob> fighterEntities = new HashMap<>();
        private final List<Mob> spawnedDuringStart = new ArrayList<>();
        /**
         * Eliminated fighter UUIDs; players are tracked in eliminatedPlayers.
         */
        private final Set<UUID> eliminated = new HashSet<>();
        private final Set<UUID> eliminatedPlayers = new HashSet<>();
        /**
         * Members in creative or spectator mode at start; they get no team and take no damage.
         */
        private final Set<UUID> observers = new HashSet<>();
        private final Map<UUID, String> names = new HashMap<>();
        private final Map<UUID, String> fighterIds = new HashMap<>();
        private final Map<UUID, Integer> teamIds = new HashMap<>();
        private final Map<Integer, String> teamNames = new HashMap<>();
        /**
         * lastPositions and stuckTicks are sampled every 10 ticks by activelyEngage.
         */
        private final Map<UUID, Vec3> lastPositions = new HashMap<>();
        private final Map<UUID, Integer> stuckTicks = new HashMap<>();
        /**
         * Level game time from which each fighter may swing again.
         */
        private final Map<UUID, Long> nextMeleeAttack = new HashMap<>();
        /**
         * Fighter UUID to the opponent UUID chosen by updateTargets.
         */
        private final Map<UUID, UUID> assignedTargets = new HashMap<>();
        /**
         * Packed chunk keys this match currently holds forced.
         */
        private final Set<Long> forcedChunks = new HashSet<>();
        private final boolean teamMode;
        private boolean released, finishing;
        private long presentationEndsAt;
        /**
         * Set when a presentation starts; completeFinish is given finishMessage when the
         * presentation ends.
         */
        private String finishMessage = "", winner = "", winQuote = "";

        private Match(UUID hostId, Map<UUID, PlayerState> playerStates, long startedAt, boolean teamMode) {
            this.hostId = hostId; this.playerStates = playerStates; this.startedAt = startedAt; this.teamMode = teamMode;
        }

        /**
         * Derived from the host captured at start, so an absent host state gives no server, and
         * finish then skips the presentation and level cleanup.
         */
        private MinecraftServer server() {
            PlayerState hostState = playerStates.get(hostId);
            ServerPlayer host = hostState == null ? null : hostState.player;
            return host == null ? null : host.m_20194_();
        }
    }

    /**
     * Title and quote used for the win message and the presentation.
     */
    private static final class VictoryResult {
        private final String title, quote;
        private VictoryResult(String title, String quote) { this.title = title; this.quote = quote; }
        private String title() { return title; }
        private String quote() { return quote; }
    }

    /**
     * Snapshot of a team member taken at start and used by restore.
     */
    private record PlayerState(ServerPlayer player, float health, float energy, float stamina, GameType gameMode,
                               boolean invulnerable, boolean noGravity, boolean flightSkill,
                               boolean canFly, boolean flying, int flightMode) {
        /**
         * Fixed at start from the captured mode, so changing mode during the match does not change
         * observer status.
         */
        private boolean observer() { return gameMode == GameType.CREATIVE || gameMode == GameType.SPECTATOR; }

        private static PlayerState capture(ServerPlayer player) {
            // Single-element arrays let the lambda write results; without the capability the
            // defaults 0, false and 0 are stored.
            final float[] energy = {0.0F}, stamina = {0.0F};
            final boolean[] flightSkill = {false};
            final int[] flightMode = {0};
            StatsProvider.get(StatsCapability.INSTANCE, player).ifPresent(stats -> {
                energy[0] = stats.getResources().getCurrentEnergy();
                stamina[0] = stats.getResources().getCurrentStamina();
                var flight = stats.getSkills().getSkill("fly");
                flightSkill[0] = flight != null && flight.isActive();
                flightMode[0] = stats.getStatus().getFlightMode();
            });
            return new PlayerState(player, player.m_21223_(), energy[0], stamina[0], player.f_8941_.m_9290_(),
                player.m_20147_(), player.m_20068_(), flightSkill[0], player.m_150110_().f_35936_,
                player.m_150110_().f_35935_, flightMode[0]);
        }

        /**
         * Restores game mode, the two entity flags and health clamped between 1 and max, then caps
         * energy and stamina at the current maximums, which can differ from those at start. Flying
         * is restored only when the player may fly.
         */
        private void restore(ServerPlayer player) {
            player.m_143403_(gameMode); player.m_20331_(invulnerable); player.m_20242_(noGravity);
            player.m_21153_(Math.min(player.m_21233_(), Math.max(1.0F, health)));
            StatsProvider.get(StatsCapability.INSTANCE, player).ifPresent(stats -> {
                stats.getResources().setCurrentEnergy(Math.min(stats.getMaxEnergy(), energy));
                stats.getResources().setCurrentStamina(Math.min(stats.getMaxStamina(), stamina));
                var flight = stats.getSkills().getSkill("fly");
                if (flight != null) flight.setActive(flightSkill);
                stats.getStatus().setFlightMode(flightMode);
            });
            player.m_150110_().f_35936_ = canFly;
            player.m_150110_().f_35935_ = canFly && flying;
            player.m_6885_();
            player.m_20256_(Vec3.f_82478_);
            player.f_19789_ = 0.0F;
            // Sync the restored resources to the client.
            NetworkHandler.sendToTrackingEntityAndSelf(new ProgressionSyncS2C(player), player);
        }
    }
}
