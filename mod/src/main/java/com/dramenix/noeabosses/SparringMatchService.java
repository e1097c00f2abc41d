/*
 * Runs player-versus-roster-fighter spars and two-fighter exhibitions on the server, from checks
 * and arena setup through a tick-driven countdown, fight, forced transformations and teardown.
 * start and startSpectating build a Match or SpectatorMatch, spawn and tag the fighters, and save
 * each player's return state both in the record and in the player's persistent data, so onLogin
 * can undo an interrupted match. onServerTick advances every live match each tick, while the
 * damage and death listeners decide who may hurt whom and turn lethal hits into eliminations or
 * transformation charges. The static maps below are the shared state all of these read and clear.
 */
package com.dramenix.noeabosses;

import com.dramenix.noeabosses.entity.SparringMasterEntity;
import com.dragonminez.common.init.entities.MastersEntity;
import com.dragonminez.common.init.entities.sagas.DBSagasEntity;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.ProgressionSyncS2C;
import com.dragonminez.common.network.S2C.ResourceSyncS2C;
import com.dragonminez.common.network.S2C.StatsSyncS2C;
import com.dragonminez.common.quest.PartyManager;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.common.stats.skills.Skill;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.level.ExplosionEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber(modid = "noeabosses", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class SparringMatchService {

    /**
     * Entity tag that marks a spar opponent. isAllowedArenaMob lets tagged mobs into protected
     * arenas. protectPlayer cancels any damage such a mob deals unless the target is a player who
     * is a non-eliminated participant of the match named by the mob's NoeaSparOwner data.
     */
    public static final String ENEMY_TAG = "noeabosses.sparring_enemy";
    /**
     * Tag for the two exhibition fighters. It exempts them from arena mob clearing, and
     * protectPlayer uses SPECTATOR_FIGHTER_OWNERS to limit their damage to their paired opponent.
     */
    public static final String SPECTATE_FIGHTER_TAG = "noeabosses.spectate_fighter";
    /**
     * validSource requires this tag on a tournament source entity, and isAllowedArenaMob exempts
     * entities carrying it from mob clearing.
     */
    public static final String ANNOUNCER_TAG = "noeabosses.tournament_announcer";
    /**
     * One Match per participant UUID. putMatch stores the same record under every team member, so
     * a four-player party adds four keys that all point at one record. A rebuilt Match has to go
     * through putMatch again, or some members would keep the stale enemyId.
     */
    private static final Map<UUID, Match> MATCHES = new HashMap<>();
    /**
     * Maps the current spar enemy's UUID to the match's playerId, the key that start used. The
     * entry has to move whenever the enemy is replaced by a transformed entity, or the damage and
     * death listeners and nextSparForm stop recognising the new enemy.
     */
    private static final Map<UUID, UUID> ENEMY_OWNERS = new HashMap<>();
    /**
     * Exhibitions keyed by the watching player's UUID, so a viewer can have at most one at a time.
     */
    private static final Map<UUID, SpectatorMatch> SPECTATOR_MATCHES = new HashMap<>();
    /**
     * Maps each exhibition fighter's UUID to its viewer, so the damage, death and activeOpponent
     * code can reach the SpectatorMatch from the fighter alone.
     */
    private static final Map<UUID, UUID> SPECTATOR_FIGHTER_OWNERS = new HashMap<>();
    /**
     * Consecutive ticks the viewer has held the stop key. tickSpectatorMatch increments it and
     * ends the exhibition when it reaches 60; setSpectatorCancelHeld removes it on release.
     */
    private static final Map<UUID, Integer> SPECTATOR_CANCEL_TICKS = new HashMap<>();
    /**
     * Viewers whose client last reported the stop key as held. setSpectatorCancelHeld writes it
     * and tickSpectatorMatch reads it every tick.
     */
    private static final Set<UUID> SPECTATOR_CANCEL_HELD = new HashSet<>();
    /**
     * Tournament endings put off because the enemy or a participant was committed to close-range
     * combat. They are keyed by the match playerId and retried at the start of every onServerTick.
     */
    private static final Map<UUID, PendingFinish> PENDING_TOURNAMENT_FINISHES = new HashMap<>();
    /**
     * Exhibition endings put off while either fighter is committed, mapping the viewer UUID to the
     * message to show once the ending goes through.
     */
    private static final Map<UUID, String> PENDING_TOURNAMENT_EXHIBITION_FINISHES = new HashMap<>();
    /**
     * Players whose current spar was started by startDestroyerWhisTraining. finishTeam removes
     * each entry, online or not, and calls DestroyerRoleService.completeWhisTraining only on a
     * victory.
     */
    private static final Set<UUID> DESTROYER_WHIS_TRAINING = new HashSet<>();
    /**
     * World-time ticks from the start of a match until it ends as a timeout. For example, a match
     * started at world time 1,000 times out at 13,000.
     */
    private static final long MATCH_TIMEOUT = 12_000L;
    /**
     * Length of one phase for the "sonic" fighter: 20 × 50 = 1,000 ticks, the 50 seconds quoted in
     * the phase messages.
     */
    private static final long SONIC_PHASE_TICKS = 20L * 50L;
    /**
     * Battle power given to the "sonic" fighter in its base phase when no matched stats were
     * captured.
     */
    private static final int SONIC_BASE_POWER = 3_000_000;
    /**
     * A fighter that still has a next form starts charging once its health fraction is at or below
     * this value. With 200 max health, 90 health (0.45) starts a charge and 91 does not.
     */
    private static final float TRANSFORMATION_TRIGGER_FRACTION = 0.45f;
    /**
     * Health floor for a fighter that still has a next form. Damage is cut so health stops at this
     * fraction, death is turned into this fraction (written there as 0.34F), and starting a charge
     * raises health to at least it. With 200 max health the floor is 68.
     */
    private static final float TRANSFORMATION_SAFETY_FRACTION = 0.34f;
    /** Ticks of charging before the transformed form replaces the current one. */
    private static final long TRANSFORMATION_CHARGE_TICKS = 32L;
    /**
     * Persistent-data key holding the world time at which a charge completes. Its presence also
     * marks the fighter as charging, so a charge that has begun runs to the end even if health
     * climbs back above the trigger fraction.
     */
    private static final String TRANSFORMATION_END_TAG = "NoeaTournamentTransformEnd";

    private SparringMatchService() {
    }

    /**
     * Starts a non-tournament "whis" spar with player-matched power and flags the player for
     * Destroyer training only if start actually registered a new Match. start returns nothing and
     * reports failures only through chat, so the Match found afterwards is compared by identity
     * with the one found before. If the player was already busy, start refuses, the same record is
     * found again and no flag is set.
     */
    public static void startDestroyerWhisTraining(ServerPlayer player, int sourceEntityId) {
        if (player == null) {
            return;
        }
        Match previous = MATCHES.get(player.m_20148_());
        // tournament is false here, so start builds a temporary sky platform. WORLD_TOURNAMENT is
        // then used only for configureArenaMobility and the record's arena field.
        start(
                player,
                sourceEntityId,
                "whis",
                "whis_master",
                false,
                TournamentPowerMode.MATCH_PLAYER,
                TournamentArena.WORLD_TOURNAMENT,
                false);
        Match started = MATCHES.get(player.m_20148_());
        if (started != null && started != previous) {
            DESTROYER_WHIS_TRAINING.add(player.m_20148_());
            player.m_213846_(Component.m_237113_(
                    "Whis matched his power to yours. Win the spar to earn Destroyer training progress.")
                    .m_130940_(ChatFormatting.LIGHT_PURPLE));
        }
    }

    /** Tracks whether the viewer is holding the key that stops watching an exhibition. */
    public static void setSpectatorCancelHeld(ServerPlayer viewer, boolean held) {
        if (viewer == null) {
            return;
        }
        UUID viewerId = viewer.m_20148_();
        // A player who is not watching anything clears both entries, so a stale held flag cannot
        // carry into a later exhibition.
        if (!SPECTATOR_MATCHES.containsKey(viewerId)) {
            SPECTATOR_CANCEL_HELD.remove(viewerId);
            SPECTATOR_CANCEL_TICKS.remove(viewerId);
            return;
        }
        if (held) {
            SPECTATOR_CANCEL_HELD.add(viewerId);
        } else {
            SPECTATOR_CANCEL_HELD.remove(viewerId);
            SPECTATOR_CANCEL_TICKS.remove(viewerId);
        }
    }

    /**
     * A transformed replacement receives a new UUID. Keep the sparring/exhibition role,
     * lock, arena ownership, and opponent targeting by re-keying the match to it.
     */
    public static void transferTransformedEnemy(
            DBSagasEntity original,
            DBSagasEntity transformed) {
        if (original == null || transformed == null) {
            return;
        }
        // Exhibition fighters carry SPECTATE_FIGHTER_TAG and are re-keyed in their SpectatorMatch
        // instead. They have no NoeaSparOwner, so they would fail the spar checks below.
        if (original.m_19880_().contains(SPECTATE_FIGHTER_TAG)) {
            transferTransformedSpectator(original, transformed);
            return;
        }
        if (!original.m_19880_().contains(ENEMY_TAG)
                || !original.getPersistentData().m_128403_("NoeaSparOwner")) {
            return;
        }
        UUID ownerId = original.getPersistentData().m_128342_("NoeaSparOwner");
        Match match = MATCHES.get(ownerId);
        // Only the entity the owner's Match currently names as enemy is transferred. A tagged
        // entity whose UUID is no longer the enemyId, such as an older form, is ignored.
        if (match == null || !match.enemyId().equals(original.m_20148_())) {
            return;
        }
        // The replacement gets the same tag, owner and fighter id, so protectPlayer,
        // isAllowedArenaMob and nextSparForm treat it as the opponent from this point on.
        transformed.m_20049_(ENEMY_TAG);
        transformed.getPersistentData().m_128362_("NoeaSparOwner", ownerId);
        if (original.getPersistentData().m_128441_("NoeaSparFighter")) {
            transformed.getPersistentData().m_128359_(
                    "NoeaSparFighter",
                    original.getPersistentData().m_128461_("NoeaSparFighter"));
        }
        transformed.m_21530_();
        transformed.m_6593_(original.m_7770_());
        transformed.m_20340_(original.m_20151_());
        // fullHealth is false here. applyMatchedStats or applyCuratedStats therefore keeps the
        // entity's current health fraction on the new maximum instead of refilling it; a mode that
        // keeps base stats leaves health alone.
        configureFighter(
                transformed,
                match.fighter(),
                match.matchedStats(),
                match.powerMode(),
                false);
        configureArenaMobility(transformed, match.arena());
        // Match is an immutable record, so a copy is built with only enemyId changed.
        // participantIds, returnStates and eliminatedIds are passed as the same objects, so
        // eliminations already recorded carry over.
        Match rebound = new Match(
                match.playerId(),
                transformed.m_20148_(),
                match.fighter(),
                match.rewardRoot(),
                match.returnDimension(),
                match.returnPos(),
                match.returnYaw(),
                match.returnPitch(),
                match.fightDimension(),
                match.arenaCenter(),
                match.fightFloor(),
                match.startedAt(),
                match.countdownEndsAt(),
                match.timeoutAt(),
                match.tournament(),
                match.matchedStats(),
                match.powerMode(),
                match.arena(),
                match.powerUpsEnabled(),
                match.participantIds(),
                match.returnStates(),
                match.eliminatedIds());
        // putMatch overwrites the entry of every participant, so no member keeps the record that
        // names the old enemy.
        putMatch(rebound);
        // The owner mapping moves from the old UUID to the new one; the death and damage listeners
        // look the enemy up by UUID.
        ENEMY_OWNERS.remove(original.m_20148_());
        ENEMY_OWNERS.put(transformed.m_20148_(), ownerId);
        MinecraftServer server = transformed.m_20194_();
        // activeTeamMember gives the first non-eliminated member who is online, passes m_6084_ and
        // is in the fight dimension. That member becomes the new entity's target.
        ServerPlayer player =
                server == null ? null : activeTeamMember(server, rebound);
        if (player != null) {
            transformed.m_6710_(player);
        }
        if (server != null) {
            grantMimicLessonToParticipants(server, rebound, match.fighter(), transformed);
        }
        if (server != null) {
            // Each participant in the fight dimension gets a retargetLock message that moves its
            // lock from the old entity id to the new one.
            retargetParticipants(server, rebound, original.m_19879_(), transformed.m_19879_());
        }
    }

    /**
     * Looks up the registry path of the witnessed entity's type, using an empty string when there
     * is no entity or key. MajinMimicLessonPolicy.classify then picks the advanced lesson, the
     * basic lesson or nothing for this fighter and form.
     */
    private static void grantMimicLesson(ServerPlayer player, SparringRoster.Fighter fighter, Entity witnessedForm) {
        if (player == null || fighter == null) {
            return;
        }
        ResourceLocation entityId = witnessedForm == null ? null : ForgeRegistries.ENTITY_TYPES.getKey(witnessedForm.m_6095_());
        String entityPath = entityId == null ? "" : entityId.m_135815_();
        switch (MajinMimicLessonPolicy.classify(fighter.id(), entityPath)) {
            case SUPER_SAIYAN_3 -> MajinMimicEvents.grantAdvancedLesson(player, fighter.name());
            case SUPER_SAIYAN -> MajinMimicEvents.grantLesson(player, fighter.name());
            default -> {
            }
        }
    }

    /**
     * Goes to every participant currently in the fight dimension, eliminated or not. Eliminated
     * members are kept in the arena as spectators by eliminateParticipant, so they still witness
     * the form.
     */
    private static void grantMimicLessonToParticipants(MinecraftServer server, Match match, SparringRoster.Fighter fighter, Entity witnessedForm) {
        if (server == null || match == null || witnessedForm == null) {
            return;
        }
        for (UUID participantId : match.participantIds()) {
            ServerPlayer participant = server.m_6846_().m_11259_(participantId);
            if (participant != null && participant.m_9236_().m_46472_().equals(match.fightDimension())) {
                grantMimicLesson(participant, fighter, witnessedForm);
            }
        }
    }

    /**
     * Checks and launches a solo or party spar. The checks run in this order: team, busy members,
     * fusion or absorption, server-wide tournament lock, fighter availability, story unlock,
     * source proximity, party proximity, court queue. Any failure messages the starter and returns
     * before anything is spawned or moved. After that the method creates the enemy, finds or
     * builds the arena, saves each member's return state, positions everyone, applies stats,
     * registers the Match under every member and shows "3".
     */
    public static void start(
            ServerPlayer player,
            int sourceEntityId,
            String masterId,
            String fighterId,
            boolean tournament,
            TournamentPowerMode powerMode,
            TournamentArena selectedArena,
            boolean powerUpsEnabled) {
        // A non-tournament spar is always solo. A tournament uses the whole party, and a null team
        // means tournamentTeam has already told the player why.
        List<ServerPlayer> team = tournament ? tournamentTeam(player) : List.of(player);
        if (team == null) {
            return;
        }
        if (team.stream().anyMatch(teamMember -> isPlayerBusy(teamMember.m_20148_()))) {
            player.m_213846_(Component.m_237113_(
                    "A party member must finish their current match first.")
                    .m_130940_(ChatFormatting.RED));
            return;
        }
        if (team.stream().anyMatch(teamMember ->
                MasterFusionService.isActive(teamMember) || MajinAbsorptionService.isActive(teamMember))) {
            player.m_213846_(Component.m_237113_(
                    "Fusion and active absorption must be reverted before starting a match.")
                    .m_130940_(ChatFormatting.RED));
            return;
        }
        // tournamentIsBusy looks at every match on the server, so only one tournament-type match
        // or exhibition can run at a time, whatever the dimension.
        if (tournament && tournamentIsBusy()) {
            player.m_213846_(Component.m_237113_("A tournament match is already underway.")
                    .m_130940_(ChatFormatting.RED));
            return;
        }
        SparringRoster.Fighter fighter = SparringRoster.get(fighterId);
        String expectedMaster = tournament ? "tournament" : masterId;
        // In a tournament any roster fighter passes, because the master is not compared. Otherwise
        // the fighter's master must equal masterId, ignoring case.
        if (fighter == null || !(tournament || fighter.master().equalsIgnoreCase(expectedMaster))) {
            player.m_213846_(Component.m_237113_("That sparring opponent is not available.")
                    .m_130940_(ChatFormatting.RED));
            return;
        }
        if (tournament && !TournamentStoryProgress.isUnlocked(player, fighter)) {
            player.m_213846_(Component.m_237113_(fighter.tournamentGate().requirement()
                    + " before summoning this fighter.")
                    .m_130940_(ChatFormatting.RED));
            return;
        }

        // A tournament source is resolved through TournamentStartQueue.announcer. Otherwise the
        // entity id is looked up in the player's level, and validSource then requires the named
        // master within 18 blocks.
        Entity source = tournament
                ? TournamentStartQueue.announcer(player, sourceEntityId)
                : player.m_284548_().m_6815_(sourceEntityId);
        if (!validSource(player, source, expectedMaster, tournament)) {
            player.m_213846_(Component.m_237113_(
                    "Stay near the master or announcer while choosing a fight.")
                    .m_130940_(ChatFormatting.RED));
            return;
        }
        // The 32.0 × 32.0 bound compares against a squared distance, which makes it a 32-block
        // radius. A member 30 blocks away gives 900 ≤ 1,024 and passes; one 33 blocks away gives
        // 1,089 and fails.
        if (team.stream().anyMatch(member -> member.m_9236_() != player.m_9236_()
                || member.m_20280_(player) > 32.0D * 32.0D
                || member.m_5833_() || !member.m_6084_())) {
            player.m_213846_(Component.m_237113_(
                    "All tournament party members must be alive, non-spectating, and within 32 blocks.")
                    .m_130940_(ChatFormatting.RED));
            return;
        }
        // On court arenas TournamentStartQueue.enqueueIfNeeded may take over the start. It
        // receives a packet with the same fighter, mode, arena and power-up choices, an empty
        // second fighter and the exhibition flag false. When it returns true this call stops
        // without spawning anything.
        if (tournament && selectedArena.usesTournamentCourt() && TournamentStartQueue.enqueueIfNeeded(player,
                new StartSparringPacket(
                        sourceEntityId,
                        masterId,
                        fighterId,
                        "",
                        true,
                        powerMode.id(),
                        selectedArena.id(),
                        false,
                        powerUpsEnabled))) {
            return;
        }

        MinecraftServer server = player.m_20194_();
        ServerLevel fightLevel = player.m_284548_();
        if (fightLevel == null) {
            return;
        }
        // The enemy is instantiated before the arena is prepared. An unregistered type or a
        // non-Mob entity aborts the start before any blocks are placed.
        EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(fighter.entityType());
        Entity created = type == null ? null : type.m_20615_(fightLevel);
        if (!(created instanceof Mob enemy)) {
            player.m_213846_(Component.m_237113_("Could not create " + fighter.name() + ".")
                    .m_130940_(ChatFormatting.RED));
            return;
        }

        BlockPos center;
        BlockPos fightFloor;
        // Tournament matches use a saved arena location. Other matches search for empty sky and
        // build a temporary platform, and fighters are placed relative to fightFloor, which is
        // derived from that center.
        if (tournament) {
            TournamentArenaLocator.Location location =
                    TournamentArenaLocator.locate(fightLevel, player.m_20183_(), selectedArena);
            if (location == null) {
                player.m_213846_(Component.m_237113_("The saved World Tournament is not ready for "
                        + selectedArena.title() + ".")
                        .m_130940_(ChatFormatting.RED));
                return;
            }
            center = location.center();
            fightFloor = location.fightFloor();
        } else {
            center = findTemporaryArenaCenter(fightLevel, player);
            if (center == null) {
                player.m_213846_(Component.m_237113_(
                        "Could not find clear sky for a temporary sparring platform.")
                        .m_130940_(ChatFormatting.RED));
                return;
            }
            buildTemporaryArena(fightLevel, center);
            fightFloor = center.m_7494_();
        }

        Vec3 returnPos = player.m_20182_();
        ResourceKey<Level> returnDimension = player.m_9236_().m_46472_();
        float returnYaw = player.m_146908_();
        float returnPitch = player.m_146909_();
        // Each member's state goes into the record for a normal finish and is also written to
        // persistent data by storeReturn, so onLogin can undo the match later. Tournament matches
        // pass a null center, so no temporary arena is saved for cleanup.
        Map<UUID, ReturnState> returnStates = new HashMap<>();
        for (ServerPlayer member : team) {
            ReturnState state = ReturnState.capture(member);
            returnStates.put(member.m_20148_(), state);
            storeReturn(member, state.dimension(), state.position(), state.yaw(), state.pitch(),
                    tournament ? null : center, fightLevel.m_46472_());
        }

        double fightY = fightFloor.m_123342_();
        if (tournament) {
            for (int index = 0; index < team.size(); index++) {
                // Spreads members 2.5 blocks apart around the floor's x. Three members get offsets
                // (0 − 1) × 2.5 = −2.5, 0 and +2.5; two get −1.25 and +1.25. The team stands 8
                // blocks toward −z and the enemy 8 toward +z at yaw 180.
                double offset = (index - ((team.size() - 1) * 0.5D)) * 2.5D;
                ServerPlayer member = team.get(index);
                member.m_8999_(fightLevel, fightFloor.m_123341_() + 0.5D + offset, fightY,
                        fightFloor.m_123343_() - 8.0D, 0.0F, 0.0F);
                // On airborne arenas each member starts with no gravity, zero velocity and
                // f_19789_ at 0; finishTeam restores the saved gravity flag afterwards.
                if (selectedArena.airborne()) {
                    member.m_20242_(true);
                    member.m_20256_(Vec3.f_82478_);
                    member.f_19789_ = 0.0F;
                }
            }
            enemy.m_7678_(fightFloor.m_123341_() + 0.5D, fightY,
                    fightFloor.m_123343_() + 8.0D, 180.0F, 0.0F);
        } else {
            player.m_8999_(fightLevel, fightFloor.m_123341_() - 7.0D, fightY,
                    fightFloor.m_123343_() + 0.5D, -90.0F, 0.0F);
            enemy.m_7678_(fightFloor.m_123341_() + 7.0D, fightY,
                    fightFloor.m_123343_() + 0.5D, 90.0F, 0.0F);
        }

        // Player stats are captured once here. Every later form and replacement reuses this
        // snapshot, so the opponent does not follow stat changes the player makes during the
        // match.
        MatchedStats matchedStats = powerMode.matchesPlayer() ? capturePlayerStats(player) : null;
        // The tag and owner data are written before the entity is added to the level, so
        // rejectUnwantedArenaMob finds ENEMY_TAG when the entity joins. m_21557_ and m_20331_ are
        // turned on here and turned off at FIGHT!.
        enemy.m_20049_(ENEMY_TAG);
        enemy.getPersistentData().m_128362_("NoeaSparOwner", player.m_20148_());
        enemy.getPersistentData().m_128359_("NoeaSparFighter", fighter.id());
        enemy.m_6593_(Component.m_237113_(fighter.name()).m_130940_(ChatFormatting.GOLD));
        enemy.m_20340_(true);
        enemy.m_21530_();
        enemy.m_21557_(true);
        enemy.m_20331_(true);
        fightLevel.m_7967_(enemy);
        configureFighter(enemy, fighter, matchedStats, powerMode, true);
        configureArenaMobility(enemy, selectedArena);

        // The countdown ends 80 ticks after now and the timeout falls 12,000 ticks after now. With
        // now = 5,000 this gives countdownEndsAt 5,080 and timeoutAt 17,000. fighter and
        // rewardRoot start equal; later forms replace fighter, while rewardRoot keeps feeding
        // TournamentRewardPolicy.
        long now = fightLevel.m_46467_();
        Match match = new Match(
                player.m_20148_(),
                enemy.m_20148_(),
                fighter,
                fighter,
                returnDimension,
                returnPos,
                returnYaw,
                returnPitch,
                fightLevel.m_46472_(),
                center,
                fightFloor,
                now,
                now + 80L,
                now + MATCH_TIMEOUT,
                tournament,
                matchedStats,
                powerMode,
                selectedArena,
                powerUpsEnabled,
                team.stream().map(Entity::m_20148_).toList(),
                returnStates,
                new HashSet<>());
        putMatch(match);
        ENEMY_OWNERS.put(enemy.m_20148_(), player.m_20148_());
        // A fighter whose id contains "ssj3" grants the lesson as soon as it appears. Other forms
        // grant it only when a transformation into them is witnessed.
        if (fighter.id().toLowerCase(Locale.ROOT).contains("ssj3")) {
            grantMimicLessonToParticipants(player.m_20194_(), match, fighter, enemy);
        }

        for (ServerPlayer member : team) {
            // A member below 5% of max health is raised to 5%, the level at which protectPlayer
            // eliminates. With 40 max health, 1 health becomes 2.
            member.m_21153_(Math.max(member.m_21223_(), member.m_21233_() * 0.05F));
            member.m_213846_(Component.m_237113_(team.size() > 1
                    ? "Party tournament: each fighter surrenders at 5%; the match continues until the whole team is out."
                    : "Sparring rules: surrender at 5% health. Neither fighter can kill you.")
                    .m_130940_(ChatFormatting.AQUA));
        }
        if (powerMode.matchesPlayer()) {
            player.m_213846_(Component.m_237113_("Match My Power: opponent matches your BP and damage, with "
                    + powerMode.matchedDifficulty().healthMultiplier() + "x your maximum health.")
                    .m_130940_(ChatFormatting.LIGHT_PURPLE));
        } else if (tournament) {
            player.m_213846_(Component.m_237113_(powerMode.title() + " at " + selectedArena.title()
                    + (powerMode.rewardsTrainingPoints()
                    ? ". Power-ups " + (powerUpsEnabled ? "enabled" : "disabled")
                    + "; tournament rewards are enabled."
                    : ". Custom-rule matches award no TP."))
                    .m_130940_(ChatFormatting.LIGHT_PURPLE));
        }
        // Only "3" is shown here. onServerTick shows "2", "1" and FIGHT! by comparing world time
        // with countdownEndsAt.
        announceTeam(server, match, "3");
    }

    /**
     * Returns the leader alone when not in a party. Otherwise it returns the party members with
     * duplicates removed, with the leader inserted first if the party list lacked them. null means
     * the team was rejected with a message: a non-leader tried with others, or there are more than
     * four members.
     */
    private static List<ServerPlayer> tournamentTeam(ServerPlayer leader) {
        if (!PartyManager.isInParty(leader)) {
            return List.of(leader);
        }
        List<ServerPlayer> members = new ArrayList<>(PartyManager.getAllPartyMembers(leader));
        if (!members.contains(leader)) {
            members.add(0, leader);
        }
        // Removes duplicates after the possible insertion, so a party list that already holds the
        // leader keeps only one copy and the size checks count real players.
        members = members.stream().distinct().toList();
        if (members.size() > 1 && !PartyManager.isPartyLeader(leader)) {
            leader.m_213846_(Component.m_237113_(
                    "Only the DMZ party leader can start a party tournament.")
                    .m_130940_(ChatFormatting.RED));
            return null;
        }
        if (members.size() > 4) {
            leader.m_213846_(Component.m_237113_("Tournament parties support up to four players.")
                    .m_130940_(ChatFormatting.RED));
            return null;
        }
        return members;
    }

    /**
     * Stores the single record under every participant, so MATCHES.get on any member's UUID
     * returns the same Match.
     */
    private static void putMatch(Match match) {
        for (UUID participantId : match.participantIds()) {
            MATCHES.put(participantId, match);
        }
    }

    /**
     * Sets up an exhibition between two roster fighters watched by one player in spectator mode.
     * It follows start's check order but checks only the viewer for being busy. It creates both
     * fighters before the arena is prepared, saves the viewer's return state in the record and in
     * persistent data, and places the viewer 7 blocks above the floor, away from the fighters.
     */
    public static void startSpectating(
            ServerPlayer player,
            int sourceEntityId,
            String masterId,
            String firstFighterId,
            String secondFighterId,
            boolean tournament,
            TournamentPowerMode powerMode,
            TournamentArena selectedArena,
            boolean powerUpsEnabled) {
        if (isPlayerBusy(player.m_20148_())) {
            player.m_213846_(Component.m_237113_("Finish your current match first.")
                    .m_130940_(ChatFormatting.RED));
            return;
        }
        if (tournament && tournamentIsBusy()) {
            player.m_213846_(Component.m_237113_("A tournament match is already underway.")
                    .m_130940_(ChatFormatting.RED));
            return;
        }

        String expectedMaster = tournament ? "tournament" : masterId;
        SparringRoster.Fighter firstFighter = SparringRoster.get(firstFighterId);
        SparringRoster.Fighter secondFighter = SparringRoster.get(secondFighterId);
        if (!fighterIsAvailable(firstFighter, expectedMaster, tournament)
                || !fighterIsAvailable(secondFighter, expectedMaster, tournament)) {
            player.m_213846_(Component.m_237113_("One of those fighters is not available here.")
                    .m_130940_(ChatFormatting.RED));
            return;
        }
        if (tournament && (!TournamentStoryProgress.isUnlocked(player, firstFighter)
                || !TournamentStoryProgress.isUnlocked(player, secondFighter))) {
            player.m_213846_(Component.m_237113_(
                    "Complete the required story sagas before summoning those fighters.")
                    .m_130940_(ChatFormatting.RED));
            return;
        }
        Entity source = tournament
                ? TournamentStartQueue.announcer(player, sourceEntityId)
                : player.m_284548_().m_6815_(sourceEntityId);
        if (!validSource(player, source, expectedMaster, tournament)) {
            player.m_213846_(Component.m_237113_(
                    "Stay near the master or announcer while choosing a fight.")
                    .m_130940_(ChatFormatting.RED));
            return;
        }
        if (tournament && selectedArena.usesTournamentCourt() && TournamentStartQueue.enqueueIfNeeded(player,
                new StartSparringPacket(
                        sourceEntityId,
                        masterId,
                        firstFighterId,
                        secondFighterId,
                        true,
                        powerMode.id(),
                        selectedArena.id(),
                        true,
                        powerUpsEnabled))) {
            return;
        }

        ServerLevel fightLevel = player.m_284548_();
        // Both fighters must be created. If either fails, the one that was created is passed to
        // m_146870_ so no half-built pair remains.
        Mob first = createFighter(fightLevel, firstFighter);
        Mob second = createFighter(fightLevel, secondFighter);
        if (first == null || second == null) {
            if (first != null) first.m_146870_();
            if (second != null) second.m_146870_();
            player.m_213846_(Component.m_237113_("Could not create both exhibition fighters.")
                    .m_130940_(ChatFormatting.RED));
            return;
        }

        BlockPos center;
        BlockPos fightFloor;
        if (tournament) {
            TournamentArenaLocator.Location location =
                    TournamentArenaLocator.locate(fightLevel, player.m_20183_(), selectedArena);
            if (location == null) {
                player.m_213846_(Component.m_237113_("The saved World Tournament is not ready for "
                        + selectedArena.title() + ".")
                        .m_130940_(ChatFormatting.RED));
                return;
            }
            center = location.center();
            fightFloor = location.fightFloor();
        } else {
            center = findTemporaryArenaCenter(fightLevel, player);
            if (center == null) {
                player.m_213846_(Component.m_237113_(
                        "Could not find clear sky for a temporary exhibition platform.")
                        .m_130940_(ChatFormatting.RED));
                return;
            }
            buildTemporaryArena(fightLevel, center);
            fightFloor = center.m_7494_();
        }

        Vec3 returnPos = player.m_20182_();
        ResourceKey<Level> returnDimension = player.m_9236_().m_46472_();
        float returnYaw = player.m_146908_();
        float returnPitch = player.m_146909_();
        boolean returnInvulnerable = player.m_20147_();
        boolean returnNoGravity = player.m_20068_();
        GameType returnGameMode = player.f_8941_.m_9290_();
        FlightState returnFlight = FlightState.capture(player);
        storeReturn(player, returnDimension, returnPos, returnYaw, returnPitch,
                tournament ? null : center, fightLevel.m_46472_());

        double fightY = fightFloor.m_123342_();
        if (tournament) {
            first.m_7678_(fightFloor.m_123341_() + 0.5D, fightY,
                    fightFloor.m_123343_() - 8.0D, 0.0F, 0.0F);
            second.m_7678_(fightFloor.m_123341_() + 0.5D, fightY,
                    fightFloor.m_123343_() + 8.0D, 180.0F, 0.0F);
            // The tournament viewer stands 16 blocks toward +x and 7 up, at yaw 90 and pitch 15.
            // The temporary viewer stands 15 blocks toward −z and 7 up, at yaw 0 and pitch 18.
            player.m_8999_(fightLevel, fightFloor.m_123341_() + 16.5D, fightY + 7.0D,
                    fightFloor.m_123343_() + 0.5D, 90.0F, 15.0F);
        } else {
            first.m_7678_(fightFloor.m_123341_() - 7.0D, fightY,
                    fightFloor.m_123343_() + 0.5D, -90.0F, 0.0F);
            second.m_7678_(fightFloor.m_123341_() + 7.0D, fightY,
                    fightFloor.m_123343_() + 0.5D, 90.0F, 0.0F);
            player.m_8999_(fightLevel, fightFloor.m_123341_() + 0.5D, fightY + 7.0D,
                    fightFloor.m_123343_() - 15.0D, 0.0F, 18.0F);
        }
        // The viewer becomes invulnerable, gravity-free and a GameType.SPECTATOR player. The
        // values saved above are restored by finishSpectating or onLogout.
        player.m_20331_(true);
        player.m_20242_(true);
        player.m_143403_(GameType.SPECTATOR);
        player.f_19789_ = 0.0F;

        MatchedStats matchedStats = powerMode.matchesPlayer() ? capturePlayerStats(player) : null;
        // Slots 0 and 1 are written into each fighter's data so transferTransformedSpectator knows
        // which id in SpectatorMatch to replace.
        prepareSpectateFighter(first, firstFighter, player.m_20148_(), 0);
        prepareSpectateFighter(second, secondFighter, player.m_20148_(), 1);
        fightLevel.m_7967_(first);
        fightLevel.m_7967_(second);
        configureFighter(first, firstFighter, matchedStats, powerMode, true);
        configureFighter(second, secondFighter, matchedStats, powerMode, true);
        configureArenaMobility(first, selectedArena);
        configureArenaMobility(second, selectedArena);

        long now = fightLevel.m_46467_();
        SpectatorMatch match = new SpectatorMatch(
                player.m_20148_(),
                first.m_20148_(),
                second.m_20148_(),
                firstFighter,
                secondFighter,
                returnDimension,
                returnPos,
                returnYaw,
                returnPitch,
                returnInvulnerable,
                returnNoGravity,
                returnGameMode,
                returnFlight.skillActive(),
                returnFlight.mayFly(),
                returnFlight.flying(),
                returnFlight.mode(),
                fightLevel.m_46472_(),
                center,
                fightFloor,
                now,
                now + 80L,
                now + MATCH_TIMEOUT,
                tournament,
                matchedStats,
                powerMode,
                selectedArena,
                powerUpsEnabled);
        SPECTATOR_MATCHES.put(player.m_20148_(), match);
        SPECTATOR_FIGHTER_OWNERS.put(first.m_20148_(), player.m_20148_());
        SPECTATOR_FIGHTER_OWNERS.put(second.m_20148_(), player.m_20148_());
        // Same immediate-lesson rule as in start, checked for each fighter separately.
        if (firstFighter.id().toLowerCase(Locale.ROOT).contains("ssj3")) {
            grantMimicLesson(player, firstFighter, first);
        }
        if (secondFighter.id().toLowerCase(Locale.ROOT).contains("ssj3")) {
            grantMimicLesson(player, secondFighter, second);
        }
        player.m_213846_(Component.m_237113_(
                "Exhibition mode: " + firstFighter.name() + " vs " + secondFighter.name()
                        + ". Hold the remappable Flow modifier for 3 seconds to stop watching.")
                .m_130940_(ChatFormatting.AQUA));
        if (powerMode.matchesPlayer()) {
            player.m_213846_(Component.m_237113_("Both fighters match your BP and damage, with "
                    + powerMode.matchedDifficulty().healthMultiplier() + "x your maximum health.")
                    .m_130940_(ChatFormatting.LIGHT_PURPLE));
        }
        announce(player, "3");
    }

    /**
     * The same availability rule as in start: any known fighter in a tournament, otherwise one
     * whose master matches ignoring case.
     */
    private static boolean fighterIsAvailable(
            SparringRoster.Fighter fighter,
            String expectedMaster,
            boolean tournament) {
        return fighter != null
                && (tournament || fighter.master().equalsIgnoreCase(expectedMaster));
    }

    /**
     * A player is busy while keyed in MATCHES, watching an exhibition, or reported busy by
     * TournamentBracketService.busy.
     */
    private static boolean isPlayerBusy(UUID playerId) {
        return MATCHES.containsKey(playerId)
                || SPECTATOR_MATCHES.containsKey(playerId)
                || TournamentBracketService.busy(playerId);
    }

    /**
     * Public form that returns false for a null id instead of looking it up.
     */
    public static boolean isPlayerBusyForFeature(UUID playerId) {
        return playerId != null && isPlayerBusy(playerId);
    }

    /**
     * True while any bracket is active or any tournament spar or exhibition exists, in any
     * dimension.
     */
    private static boolean tournamentIsBusy() {
        return TournamentBracketService.anyActive()
                || MATCHES.values().stream().anyMatch(Match::tournament)
                || SPECTATOR_MATCHES.values().stream().anyMatch(SpectatorMatch::tournament);
    }

    /**
     * Ownership of the court by the bracket counts even between fights; without it only a fight
     * actually running in this level counts.
     */
    public static boolean hasActiveWorldTournament(ServerLevel level) {
        if (level == null) {
            return false;
        }
        if (TournamentBracketService.ownsCourt(level)) {
            return true;
        }
        return hasActiveWorldTournamentFight(level);
    }

    /**
     * Apart from the bracket check, only tournament matches on the court arena in this level's
     * dimension count, so tournament matches on other arena types are left out.
     */
    public static boolean hasActiveWorldTournamentFight(ServerLevel level) {
        if (level == null) {
            return false;
        }
        if (TournamentBracketService.isFighting(level)) {
            return true;
        }
        return MATCHES.values().stream().anyMatch(match -> match.tournament()
                && match.arena().usesTournamentCourt()
                && match.fightDimension().equals(level.m_46472_()))
                || SPECTATOR_MATCHES.values().stream().anyMatch(match -> match.tournament()
                && match.arena().usesTournamentCourt()
                && match.fightDimension().equals(level.m_46472_()));
    }

    /** True when the target is the player's active tournament opponent and the countdown is over. */
    public static boolean canAbsorbOpponent(ServerPlayer player, LivingEntity target) {
        // Requires world time strictly past countdownEndsAt. With countdownEndsAt 5,080, tick
        // 5,081 is the first tick that allows absorbing, even though FIGHT! was shown at 5,060.
        Match match = MATCHES.get(player.m_20148_());
        return match != null
                && match.tournament()
                && match.enemyId().equals(target.m_20148_())
                && !match.eliminatedIds().contains(player.m_20148_())
                && target.m_6084_()
                && player.m_9236_() == target.m_9236_()
                && player.m_9236_().m_46472_().equals(match.fightDimension())
                && player.m_284548_().m_46467_() > match.countdownEndsAt();
    }

    /**
     * Ends the match as a victory through finish, which in a tournament may put the ending off
     * while anyone is committed. true means the absorb was accepted even if the ending is still
     * pending.
     */
    public static boolean absorbOpponent(ServerPlayer player, LivingEntity target) {
        if (!canAbsorbOpponent(player, target)) {
            return false;
        }
        finish(player, true, "Opponent absorbed!");
        return true;
    }

    /**
     * Finds who a fighter is facing by trying, in order: the bracket opponent, the enemy of the
     * player's own Match, the active team member for a spar enemy, the paired fighter in an
     * exhibition, and finally the mob's own current target. A fighter with no server yields null.
     */
    public static LivingEntity activeOpponent(Entity fighter) {
        if (fighter == null || fighter.m_20194_() == null) {
            return null;
        }
        LivingEntity bracketOpponent = TournamentBracketService.opponent(fighter);
        if (bracketOpponent != null) {
            return bracketOpponent;
        }
        if (fighter instanceof ServerPlayer player) {
            Match match = MATCHES.get(player.m_20148_());
            if (match != null) {
                ServerLevel level = player.m_20194_().m_129880_(match.fightDimension());
                Entity opponent = level == null ? null : level.m_8791_(match.enemyId());
                // The enemy is looked up by UUID in the fight dimension's level, so a removed
                // enemy or one that is not loaded gives null.
                return opponent instanceof LivingEntity living ? living : null;
            }
        }

        UUID playerOwner = ENEMY_OWNERS.get(fighter.m_20148_());
        if (playerOwner != null) {
            Match match = MATCHES.get(playerOwner);
            return match == null ? null : activeTeamMember(fighter.m_20194_(), match);
        }
        UUID spectatorOwner = SPECTATOR_FIGHTER_OWNERS.get(fighter.m_20148_());
        SpectatorMatch spectator = spectatorOwner == null ? null : SPECTATOR_MATCHES.get(spectatorOwner);
        if (spectator != null) {
            UUID opponentId = spectator.opponentOf(fighter.m_20148_());
            ServerLevel level = fighter.m_20194_().m_129880_(spectator.fightDimension());
            Entity opponent = level == null || opponentId == null ? null : level.m_8791_(opponentId);
            return opponent instanceof LivingEntity living ? living : null;
        }
        return fighter instanceof Mob mob ? mob.m_5448_() : null;
    }

    /**
     * Instantiates the roster entity type without adding it to any level. The result is null if
     * the type is unregistered or not a Mob.
     */
    private static Mob createFighter(ServerLevel level, SparringRoster.Fighter fighter) {
        EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(fighter.entityType());
        Entity created = type == null ? null : type.m_20615_(level);
        return created instanceof Mob mob ? mob : null;
    }

    /**
     * Creates the fighter at scale 1.0, which skips the second stat pass below.
     */
    public static Mob createTournamentOfPowerFighter(ServerLevel level, SparringRoster.Fighter fighter) {
        return createTournamentOfPowerFighter(level, fighter, 1.0D);
    }

    /**
     * Creates a curated roster fighter, then applies a random-battle power multiplier.
     */
    public static Mob createTournamentOfPowerFighter(
            ServerLevel level,
            SparringRoster.Fighter fighter,
            double powerScale) {
        if (level == null || fighter == null) {
            return null;
        }
        Mob created = createFighter(level, fighter);
        if (created == null) {
            return null;
        }
        // First applies the correct-stats mode, which may keep the entity's own stats through
        // keepsBaseModStats. Curated stats are applied again only when the sanitised scale differs
        // from 1 by more than 1e-9. A scale of 1.5, for example, rewrites health, melee, ki and
        // battle power for 1.5 times the roster power, under the mode id "random_bp".
        configureFighter(created, fighter, null, TournamentPowerMode.CORRECT_STATS, true);
        double safeScale = TournamentRandomBattlePowerPolicy.sanitizeScale(powerScale);
        if (Math.abs(safeScale - 1.0D) > 1.0E-9D) {
            applyCuratedStats(created, fighter, safeScale, "random_bp", true);
        }
        // The fighter is returned with gravity on and all saga flight flags off; no arena mobility
        // is applied here.
        created.m_20242_(false);
        if (created instanceof DBSagasEntity saga) {
            saga.setCanFly(false);
            saga.setFlying(false);
            saga.setFlyingFast(false);
        }
        return created;
    }

    /**
     * Checks only that the fighter's entity type is registered, without creating an entity.
     */
    public static boolean isTournamentFighterRegistered(SparringRoster.Fighter fighter) {
        return fighter != null && ForgeRegistries.ENTITY_TYPES.getValue(fighter.entityType()) != null;
    }

    /**
     * Marks an exhibition fighter with its tag, viewer, slot and fighter id, then names it and
     * switches on the same flags a spar enemy gets before FIGHT! (m_21557_ and m_20331_).
     */
    private static void prepareSpectateFighter(
            Mob fighter,
            SparringRoster.Fighter fighterData,
            UUID viewerId,
            int slot) {
        fighter.m_20049_(SPECTATE_FIGHTER_TAG);
        fighter.getPersistentData().m_128362_("NoeaSpectateOwner", viewerId);
        fighter.getPersistentData().m_128405_("NoeaSpectateSlot", slot);
        fighter.getPersistentData().m_128359_("NoeaSparFighter", fighterData.id());
        fighter.m_6593_(Component.m_237113_(fighterData.name()).m_130940_(ChatFormatting.GOLD));
        fighter.m_20340_(true);
        fighter.m_21530_();
        fighter.m_21557_(true);
        fighter.m_20331_(true);
        if (fighter instanceof SparringMasterEntity special) {
            special.setStyle(fighterData.style());
        }
    }

    /**
     * Uses NORMAL difficulty when the caller gives none.
     */
    static void configureBracketFighter(
            Mob mob,
            SparringRoster.Fighter fighter,
            ServerPlayer host,
            boolean balanced) {
        configureBracketFighter(mob, fighter, host, balanced, TournamentDifficulty.NORMAL);
    }

    /**
     * When balanced, the host's current stats are captured and the matched mode for the difficulty
     * is used; otherwise the fighter gets its curated correct stats.
     */
    static void configureBracketFighter(
            Mob mob,
            SparringRoster.Fighter fighter,
            ServerPlayer host,
            boolean balanced,
            TournamentDifficulty difficulty) {
        configureFighter(
                mob,
                fighter,
                balanced ? capturePlayerStats(host) : null,
                balanced ? TournamentPowerMode.matched(difficulty) : TournamentPowerMode.CORRECT_STATS,
                true);
    }

    /**
     * Reads the stats capability when present. Every value is clamped to 1 through 2.5e8, with a
     * non-finite value becoming 2.5e8, and the level is at least 1. Without the capability, battle
     * power is 1, melee comes from the f_22281_ attribute, ki damage is 20 and the level comes
     * from f_36078_.
     */
    private static MatchedStats capturePlayerStats(ServerPlayer player) {
        return StatsProvider.get(StatsCapability.INSTANCE, player)
                .map(stats -> new MatchedStats(
                        Math.max(1.0D, stats.getBattlePowerExact()),
                        clamp(player.m_21233_(), 1.0D, 2.5e8D),
                        clamp(stats.getMeleeDamage(), 1.0D, 2.5e8D),
                        clamp(stats.getKiDamage(), 1.0D, 2.5e8D),
                        Math.max(1, stats.getLevel())))
                .orElse(new MatchedStats(
                        1.0D,
                        clamp(player.m_21233_(), 1.0D, 2.5e8D),
                        clamp(player.m_21133_(Attributes.f_22281_), 1.0D, 2.5e8D),
                        20.0D,
                        Math.max(1, player.f_36078_)));
    }

    /**
     * Resets per-form state first: it removes NoeaFlowClashTier, sets the style and AI tier,
     * clears the target and disables the saga's own transformations. Then it applies stats by
     * mode. A mode that keeps base stats only refills health when fullHealth is set; otherwise
     * matched stats are used when present, or else the curated roster stats. Callers pass
     * fullHealth false when re-keying a transformed entity, so its health fraction carries over.
     */
    private static void configureFighter(
            Mob enemy,
            SparringRoster.Fighter fighter,
            MatchedStats matchedStats,
            TournamentPowerMode powerMode,
            boolean fullHealth) {
        enemy.getPersistentData().m_128473_("NoeaFlowClashTier");
        if (enemy instanceof SparringMasterEntity special) {
            special.setStyle(fighter.style());
        }
        if (enemy instanceof DBSagasEntity saga) {
            saga.setAiTierById(aiTier(fighter.difficulty()));
            saga.m_6710_(null);
            // Form changes in spars run through SparringTransformations and the tryAdvance
            // methods, so the entity's own transformation is switched off here.
            saga.setTransformationDisabled(true);
        }
        if (powerMode.keepsBaseModStats()) {
            if (fullHealth) {
                enemy.m_21153_(enemy.m_21233_());
            }
            return;
        }
        if (matchedStats != null) {
            applyMatchedStats(enemy, matchedStats, fullHealth, powerMode.matchedDifficulty());
        } else {
            applyCuratedStats(enemy, fighter, powerMode, fullHealth);
        }
    }

    /**
     * Only airborne arenas change anything: gravity off, plus flight enabled and active for a
     * DBSagasEntity. On other arenas the entity keeps its spawned mobility.
     */
    private static void configureArenaMobility(Mob fighter, TournamentArena arena) {
        if (fighter == null || arena == null || !arena.airborne()) {
            return;
        }
        fighter.m_20242_(true);
        if (fighter instanceof DBSagasEntity saga) {
            saga.setCanFly(true);
            saga.setFlying(true);
        }
    }

    /**
     * Uses the mode's scale and records the mode id in the fighter's data.
     */
    private static void applyCuratedStats(
            Mob enemy,
            SparringRoster.Fighter fighter,
            TournamentPowerMode powerMode,
            boolean fullHealth) {
        applyCuratedStats(enemy, fighter, powerMode.scale(), powerMode.id(), fullHealth);
    }

    /**
     * Scales the roster battle power and clamps it to 1 through 1e15, and takes health, melee and
     * ki from TournamentCombatScaling.forPower. The old health fraction is read before the maximum
     * changes, so with fullHealth false it carries over: 30 of 120 (0.25) becomes 50 on a new
     * maximum of 200, never below 1.
     */
    private static void applyCuratedStats(
            Mob enemy,
            SparringRoster.Fighter fighter,
            double powerScale,
            String modeId,
            boolean fullHealth) {
        double desiredPower = clamp(fighter.battlePower() * powerScale, 1.0D, 1.0e15D);
        double oldMax = Math.max(1.0D, enemy.m_21233_());
        double oldHealthFraction = enemy.m_21223_() / oldMax;
        TournamentCombatScaling.Stats stats =
                TournamentCombatScaling.forPower(fighter.battlePower(), powerScale);
        double health = stats.health();
        double melee = stats.melee();
        double ki = stats.ki();
        if (enemy.m_21051_(Attributes.f_22276_) != null) {
            enemy.m_21051_(Attributes.f_22276_).m_22100_(health);
        }
        if (enemy.m_21051_(Attributes.f_22281_) != null) {
            enemy.m_21051_(Attributes.f_22281_).m_22100_(melee);
        }
        if (enemy instanceof DBSagasEntity saga) {
            // The saga's integer power is rounded and capped. A desiredPower of 3.4e9 is above
            // Integer.MAX_VALUE (2,147,483,647), so the saga gets the cap while
            // NoeaMatchedBattlePower keeps 3.4e9.
            saga.setBattlePower((int) Math.min(Integer.MAX_VALUE, Math.max(1L, Math.round(desiredPower))));
            saga.setKiBlastDamage((float) ki);
        }
        enemy.getPersistentData().m_128347_("NoeaMatchedBattlePower", desiredPower);
        enemy.getPersistentData().m_128347_("NoeaTournamentMeleeDamage", melee);
        enemy.getPersistentData().m_128347_("NoeaTournamentKiDamage", ki);
        enemy.getPersistentData().m_128359_("NoeaTournamentPowerMode", modeId);
        enemy.m_21153_(fullHealth
                ? enemy.m_21233_()
                : Math.max(1.0F, Math.min(enemy.m_21233_(), (float) (enemy.m_21233_() * oldHealthFraction))));
    }

    /**
     * Copies the captured player stats. Max health comes from difficulty.opponentHealth applied to
     * the player's maximum; melee and ki are taken as captured; battle power is rounded and capped
     * to an int. The health fraction is read before the maximum changes, and a maximum of 0 counts
     * as full.
     */
    private static void applyMatchedStats(
            Mob enemy,
            MatchedStats matchedStats,
            boolean fullHealth,
            TournamentDifficulty difficulty) {
        if (matchedStats == null) {
            return;
        }
        float healthFraction = enemy.m_21233_() > 0.0F ? enemy.m_21223_() / enemy.m_21233_() : 1.0F;
        if (enemy.m_21051_(Attributes.f_22276_) != null) {
            enemy.m_21051_(Attributes.f_22276_)
                    .m_22100_(difficulty.opponentHealth(matchedStats.maxHealth()));
        }
        if (enemy.m_21051_(Attributes.f_22281_) != null) {
            enemy.m_21051_(Attributes.f_22281_).m_22100_(matchedStats.meleeDamage());
        }
        if (enemy instanceof DBSagasEntity saga) {
            int enginePower = (int) Math.min(Integer.MAX_VALUE,
                    Math.max(1L, Math.round(matchedStats.battlePower())));
            saga.setBattlePower(enginePower);
            saga.setKiBlastDamage((float) matchedStats.kiDamage());
        }
        enemy.getPersistentData().m_128347_("NoeaMatchedBattlePower", matchedStats.battlePower());
        // Marks the fighter as set up from player-matched stats.
        enemy.getPersistentData().m_128379_("NoeaMatchPlayerPower", true);
        enemy.m_21153_(fullHealth
                ? enemy.m_21233_()
                : Math.max(1.0F, Math.min(enemy.m_21233_(), enemy.m_21233_() * healthFraction)));
    }

    /**
     * Non-finite input maps to the maximum, not the minimum. clamp(NaN, 1, 10) is 10, clamp(−5, 1,
     * 10) is 1 and clamp(4, 1, 10) is 4.
     */
    private static double clamp(double value, double minimum, double maximum) {
        if (!Double.isFinite(value)) {
            return maximum;
        }
        return Math.max(minimum, Math.min(maximum, value));
    }

    /**
     * Exhibition counterpart of transferTransformedEnemy. It checks the viewer, slot and expected
     * UUID, copies the tag, viewer, slot and fighter id, reconfigures the entity while keeping its
     * health fraction, swaps that slot's UUID in a rebuilt SpectatorMatch and moves the owner
     * mapping. Unlike tryAdvanceSpectatorForm, the slot's roster fighter stays the same; only the
     * entity changes.
     */
    private static void transferTransformedSpectator(DBSagasEntity original, DBSagasEntity transformed) {
        if (!original.getPersistentData().m_128403_("NoeaSpectateOwner")) {
            return;
        }
        UUID viewerId = original.getPersistentData().m_128342_("NoeaSpectateOwner");
        SpectatorMatch match = SPECTATOR_MATCHES.get(viewerId);
        if (match == null) {
            return;
        }
        int slot = original.getPersistentData().m_128451_("NoeaSpectateSlot");
        UUID expected = slot == 0 ? match.firstEnemyId() : match.secondEnemyId();
        // A transformation of an entity that is no longer the slot's current fighter is ignored.
        if (!expected.equals(original.m_20148_())) {
            return;
        }
        SparringRoster.Fighter fighter = slot == 0 ? match.firstFighter() : match.secondFighter();
        transformed.m_20049_(SPECTATE_FIGHTER_TAG);
        transformed.getPersistentData().m_128362_("NoeaSpectateOwner", viewerId);
        transformed.getPersistentData().m_128405_("NoeaSpectateSlot", slot);
        transformed.getPersistentData().m_128359_("NoeaSparFighter", fighter.id());
        transformed.m_21530_();
        transformed.m_6593_(original.m_7770_());
        transformed.m_20340_(original.m_20151_());
        configureFighter(transformed, fighter, match.matchedStats(), match.powerMode(), false);
        configureArenaMobility(transformed, match.arena());
        UUID firstId = slot == 0 ? transformed.m_20148_() : match.firstEnemyId();
        UUID secondId = slot == 1 ? transformed.m_20148_() : match.secondEnemyId();
        SPECTATOR_MATCHES.put(viewerId, new SpectatorMatch(
                match.viewerId(),
                firstId,
                secondId,
                match.firstFighter(),
                match.secondFighter(),
                match.returnDimension(),
                match.returnPos(),
                match.returnYaw(),
                match.returnPitch(),
                match.returnInvulnerable(),
                match.returnNoGravity(),
                match.returnGameMode(),
                match.returnFlySkillActive(),
                match.returnMayFly(),
                match.returnFlying(),
                match.returnFlightMode(),
                match.fightDimension(),
                match.arenaCenter(),
                match.fightFloor(),
                match.startedAt(),
                match.countdownEndsAt(),
                match.timeoutAt(),
                match.tournament(),
                match.matchedStats(),
                match.powerMode(),
                match.arena(),
                match.powerUpsEnabled()));
        SPECTATOR_FIGHTER_OWNERS.remove(original.m_20148_());
        SPECTATOR_FIGHTER_OWNERS.put(transformed.m_20148_(), viewerId);
        MinecraftServer server = transformed.m_20194_();
        ServerPlayer viewer = server == null ? null : server.m_6846_().m_11259_(viewerId);
        if (viewer != null) {
            grantMimicLesson(viewer, fighter, transformed);
            SparringNetwork.retargetLock(viewer, original.m_19879_(), transformed.m_19879_());
        }
    }

    /**
     * The source must be within 18 blocks, a squared distance of 324. A tournament source must
     * carry ANNOUNCER_TAG. Otherwise it must be a MastersEntity whose master name equals the
     * requested master ignoring case, and it must not carry the divine-visitor tag.
     */
    private static boolean validSource(
            ServerPlayer player,
            Entity source,
            String master,
            boolean tournament) {
        if (source == null || player.m_20280_(source) > 18.0D * 18.0D) {
            return false;
        }
        if (tournament) {
            return source.m_19880_().contains(ANNOUNCER_TAG);
        }
        return source instanceof MastersEntity masterEntity
                && masterEntity.getMasterName() != null
                && masterEntity.getMasterName().equalsIgnoreCase(master)
                && !source.m_19880_().contains("noeabosses.divine_visitor");
    }

    /**
     * Maps difficulty text ignoring case, and any unknown name falls through to tier 4. "Extreme"
     * gives 3, "hard" gives 2, and "boss" gives 4.
     */
    private static int aiTier(String difficulty) {
        return switch (difficulty.toLowerCase()) {
            case "easy" -> 1;
            case "normal", "hard" -> 2;
            case "extreme", "godlike" -> 3;
            default -> 4;
        };
    }

    /**
     * Searches from high up downward. With m_151558_ = 320, m_141937_ = −64 and the player at y
     * 64.2: target = min(310, max(155, 280)) = 280 and the lower bound = max(16, 208) = 208, so
     * the heights 280, 256, 232 and 208 are tried. At each height nine columns 48 blocks apart are
     * tested, and the first clear one is returned; if none is clear the result is null.
     */
    private static BlockPos findTemporaryArenaCenter(ServerLevel level, ServerPlayer player) {
        int targetY = Math.min(level.m_151558_() - 10,
                Math.max((int) Math.ceil(player.m_20186_()) + 90, level.m_151558_() - 40));
        int[][] offsets = {
                {0, 0}, {48, 0}, {-48, 0}, {0, 48}, {0, -48},
                {48, 48}, {-48, 48}, {48, -48}, {-48, -48}
        };
        for (int y = targetY; y >= Math.max(level.m_141937_() + 80, targetY - 72); y -= 24) {
            for (int[] offset : offsets) {
                BlockPos candidate = new BlockPos(
                        player.m_146903_() + offset[0],
                        y,
                        player.m_146907_() + offset[1]);
                if (temporaryVolumeIsClear(level, candidate)) {
                    return candidate;
                }
            }
        }
        return null;
    }

    /**
     * Tests a 39 × 39 × 11 box (x and z from −19 to 19, y from −3 to 7), one block wider on each
     * side than the built square. Any block failing m_60795_ rejects the candidate. That is up to
     * 16,731 checks per candidate and 36 candidates per search.
     */
    private static boolean temporaryVolumeIsClear(ServerLevel level, BlockPos center) {
        for (int x = -19; x <= 19; x++) {
            for (int z = -19; z <= 19; z++) {
                for (int y = -3; y <= 7; y++) {
                    BlockPos position = center.m_7918_(x, y, z);
                    if (!level.m_8055_(position).m_60795_()) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Builds a 37 × 37 square (offsets ±18): three foundation layers below, the floor layer taken
     * from temporaryState, and a wall 5 blocks high on the outer ring. Every placement uses flag
     * 2.
     */
    private static void buildTemporaryArena(ServerLevel level, BlockPos center) {
        for (int x = -18; x <= 18; x++) {
            for (int z = -18; z <= 18; z++) {
                BlockPos floor = center.m_7918_(x, 0, z);
                for (int y = -3; y <= -1; y++) {
                    level.m_7731_(center.m_7918_(x, y, z), Blocks.f_50752_.m_49966_(), 2);
                }
                level.m_7731_(floor, temporaryState(x, 0, z), 2);
                for (int y = 1; y <= 5; y++) {
                    if (Math.abs(x) == 18
                            || Math.abs(z) == 18) {
                        level.m_7731_(floor.m_6630_(y), Blocks.f_50375_.m_49966_(), 2);
                    }
                }
            }
        }
    }

    /**
     * Single source of the expected block at each offset: y < 0 gives the foundation block, y > 0
     * the wall block, and y = 0 gives f_50074_ on the ring or f_50472_ inside.
     * repairTemporaryArena and removeTemporaryArena compare against it, so a change here also
     * changes what gets repaired and cleared.
     */
    private static BlockState temporaryState(int x, int y, int z) {
        if (y < 0) return Blocks.f_50752_.m_49966_();
        if (y > 0) return Blocks.f_50375_.m_49966_();
        return (Math.abs(x) == 18
                || Math.abs(z) == 18
                ? Blocks.f_50074_
                : Blocks.f_50472_)
                .m_49966_();
    }

    /**
     * Runs every 5 ticks during a temporary match and writes a foundation, floor or wall block
     * only where the current block differs.
     */
    private static void repairTemporaryArena(ServerLevel level, BlockPos center) {
        for (int x = -18; x <= 18; x++) {
            for (int z = -18; z <= 18; z++) {
                BlockPos floor = center.m_7918_(x, 0, z);
                for (int y = -3; y <= -1; y++) {
                    BlockPos foundation = center.m_7918_(x, y, z);
                    if (!level.m_8055_(foundation).m_60713_(Blocks.f_50752_)) {
                        level.m_7731_(foundation, Blocks.f_50752_.m_49966_(), 2);
                    }
                }
                BlockState expected = temporaryState(x, 0, z);
                if (level.m_8055_(floor) != expected) {
                    level.m_7731_(floor, expected, 2);
                }
                if (Math.abs(x) == 18
                        || Math.abs(z) == 18) {
                    for (int y = 1; y <= 5; y++) {
                        BlockPos wall = floor.m_6630_(y);
                        if (!level.m_8055_(wall).m_60713_(Blocks.f_50375_)) {
                            level.m_7731_(wall, Blocks.f_50375_.m_49966_(), 2);
                        }
                    }
                }
            }
        }
    }

    /**
     * Replaces with f_50016_ only positions that still hold exactly the state temporaryState
     * expects, so blocks that differ are left in place. Positions above the floor inside the ring
     * are never visited.
     */
    private static void removeTemporaryArena(ServerLevel level, BlockPos center) {
        for (int x = -18; x <= 18; x++) {
            for (int z = -18; z <= 18; z++) {
                for (int y = -3; y <= 5; y++) {
                    if (y <= 0 || Math.abs(x) == 18
                            || Math.abs(z) == 18) {
                        BlockPos position = center.m_7918_(x, y, z);
                        BlockState current = level.m_8055_(position);
                        if (current == temporaryState(x, y, z)) {
                            level.m_7731_(position, Blocks.f_50016_.m_49966_(), 2);
                        }
                    }
                }
            }
        }
    }

    /**
     * Drives every match at the end of each server tick. It first retries the put-off tournament
     * and exhibition endings, then ticks each distinct Match, then each exhibition. A spar tick
     * checks, in order, team presence, enemy presence and timeout, transformation charging, Sonic
     * phases, the countdown, containment, arena leaving and repair. When there are no matches at
     * all it returns at once.
     */
    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || (MATCHES.isEmpty() && SPECTATOR_MATCHES.isEmpty())) {
            return;
        }
        MinecraftServer server = event.getServer();
        // Iterates a copy because finishTeam removes entries from the map being walked.
        for (Map.Entry<UUID, PendingFinish> entry : List.copyOf(PENDING_TOURNAMENT_FINISHES.entrySet())) {
            Match match = MATCHES.get(entry.getKey());
            if (match == null) {
                PENDING_TOURNAMENT_FINISHES.remove(entry.getKey());
                continue;
            }
            ServerLevel arena = server.m_129880_(match.fightDimension());
            Entity enemy = arena == null ? null : arena.m_8791_(match.enemyId());
            // The ending keeps waiting while the enemy or any single participant is committed, so
            // one member in the middle of an exchange holds back the whole team's result.
            boolean committed = CloseRangeCombatService.isCommitted(enemy);
            for (UUID participantId : match.participantIds()) {
                committed |= CloseRangeCombatService.isCommitted(server.m_6846_().m_11259_(participantId));
            }
            if (!committed) {
                PENDING_TOURNAMENT_FINISHES.remove(entry.getKey());
                PendingFinish pending = entry.getValue();
                finishTeam(server, match, pending.victory(), pending.message());
            }
        }
        // A viewer who went offline or an exhibition that no longer exists drops the pending entry
        // without finishing.
        for (Map.Entry<UUID, String> entry : List.copyOf(PENDING_TOURNAMENT_EXHIBITION_FINISHES.entrySet())) {
            ServerPlayer viewer = server.m_6846_().m_11259_(entry.getKey());
            SpectatorMatch match = SPECTATOR_MATCHES.get(entry.getKey());
            ServerLevel arena = match == null ? null : server.m_129880_(match.fightDimension());
            Entity first = arena == null || match == null ? null : arena.m_8791_(match.firstEnemyId());
            Entity second = arena == null || match == null ? null : arena.m_8791_(match.secondEnemyId());
            if (viewer == null || match == null) {
                PENDING_TOURNAMENT_EXHIBITION_FINISHES.remove(entry.getKey());
            } else if (!CloseRangeCombatService.isCommitted(first) && !CloseRangeCombatService.isCommitted(second)) {
                PENDING_TOURNAMENT_EXHIBITION_FINISHES.remove(entry.getKey());
                finishSpectating(viewer, entry.getValue());
            }
        }
        // A HashSet of the values collapses the per-member duplicates, so a four-player team's
        // Match is ticked once. The copy also allows finishTeam to remove entries during the loop.
        for (Match match : new HashSet<>(MATCHES.values())) {
            ServerLevel arena = server.m_129880_(match.fightDimension());
            if (arena == null) {
                continue;
            }
            long now = arena.m_46467_();
            ServerPlayer player = activeTeamMember(server, match);
            Entity entity = arena.m_8791_(match.enemyId());
            // With no living member left in the fight dimension the match ends as a loss before
            // the enemy is even checked.
            if (player == null) {
                finishTeam(server, match, false, "The party could no longer continue the match.");
                continue;
            }
            // A missing or non-Mob enemy and a timeout both end the match as a loss. When both
            // apply, the timeout message is used.
            if (!(entity instanceof Mob enemy) || now >= match.timeoutAt()) {
                finishTeam(server, match, false,
                        now >= match.timeoutAt() ? "The spar timed out." : "Your opponent left the arena.");
                continue;
            }
            // While a charge runs, tryAdvanceSparForm returns true and the rest of this match's
            // tick is skipped. After a completed swap this Match is stale and still names the old
            // enemy, so carrying on would act on the removed entity.
            if (now > match.countdownEndsAt() && tryAdvanceSparForm(server, match, enemy)) {
                continue;
            }
            // The phase is updated during the countdown too, but the announcement is sent only
            // once world time reaches countdownEndsAt.
            if (updateSonicPhase(
                    enemy,
                    match.fighter(),
                    now,
                    match.countdownEndsAt(),
                    match.matchedStats(),
                    match.powerUpsEnabled())
                    && now >= match.countdownEndsAt()) {
                boolean superPhase = enemy instanceof SparringMasterEntity sonic
                        && "sonic_super".equals(sonic.getStyle());
                Component message = Component.m_237113_(superPhase
                        ? "Sonic transformed: survive Super Sonic for 50 seconds!"
                        : "Super Sonic powered down: base Sonic is vulnerable for 50 seconds!")
                        .m_130944_(superPhase ? ChatFormatting.GOLD : ChatFormatting.AQUA, ChatFormatting.BOLD);
                for (UUID participantId : match.participantIds()) {
                    ServerPlayer member = server.m_6846_().m_11259_(participantId);
                    if (member != null) {
                        member.m_213846_(message);
                    }
                }
            }
            // Compares world time exactly. A match starting at 5,000 ends its countdown at 5,080,
            // so "2" shows at 5,020, "1" at 5,040, and FIGHT! at 5,060, which also releases the
            // enemy and aims it at the active member. From 5,081 on, the enemy is re-aimed
            // whenever its target is not that member.
            if (now == match.countdownEndsAt() - 60L) {
                announceTeam(server, match, "2");
            } else if (now == match.countdownEndsAt() - 40L) {
                announceTeam(server, match, "1");
            } else if (now == match.countdownEndsAt() - 20L) {
                announceTeam(server, match, "FIGHT!");
                enemy.m_21557_(false);
                enemy.m_20331_(false);
                if (enemy instanceof DBSagasEntity saga) saga.m_6710_(player);
                else enemy.m_6710_(player);
            } else if (now > match.countdownEndsAt() && enemy.m_5448_() != player) {
                enemy.m_6710_(player);
            }
            // Tournament containment runs for each active member against the shared enemy.
            // Temporary spars check only the representative member and the enemy, and clear stray
            // mobs every 20 ticks.
            if (match.tournament()) {
                for (UUID participantId : match.participantIds()) {
                    if (match.eliminatedIds().contains(participantId)) {
                        continue;
                    }
                    ServerPlayer member = server.m_6846_().m_11259_(participantId);
                    if (member != null) {
                        keepTournamentFightersSafe(arena, match, member, enemy);
                    }
                }
            } else {
                keepTemporaryFightersSafe(arena, match.fightFloor(), player, enemy);
                if (now % 20L == 0L) {
                    clearUnwantedMobs(arena, temporaryArenaBounds(match.arenaCenter()));
                }
            }
            for (UUID participantId : match.participantIds()) {
                if (match.eliminatedIds().contains(participantId)) {
                    continue;
                }
                ServerPlayer member = server.m_6846_().m_11259_(participantId);
                if (member == null) {
                    continue;
                }
                boolean leftDimension = member.m_9236_().m_46472_() != match.fightDimension();
                // A temporary arena counts as left when a member is more than 42 blocks from the
                // center on x or z, more than 12 below it or more than 55 above it; a member at
                // center x + 43 is eliminated. Tournament matches use only the dimension check.
                boolean leftTemporaryArena = !match.tournament()
                        && (Math.abs(member.m_20185_() - match.arenaCenter().m_123341_()) > 42.0D
                        || Math.abs(member.m_20189_() - match.arenaCenter().m_123343_()) > 42.0D
                        || member.m_20186_() < match.arenaCenter().m_123342_() - 12.0D
                        || member.m_20186_() > match.arenaCenter().m_123342_() + 55.0D);
                if (leftDimension || leftTemporaryArena) {
                    eliminateParticipant(server, match, member,
                            member.m_7755_().getString() + " left the arena and surrendered.");
                }
            }
            // eliminateParticipant may have finished the whole match. Repairing after that would
            // rebuild the temporary arena finishTeam has just removed.
            if (!MATCHES.containsKey(match.playerId())) {
                continue;
            }
            if (!match.tournament() && now % 5L == 0L) {
                repairTemporaryArena(arena, match.arenaCenter());
            }
        }
        // A copy, because tickSpectatorMatch can finish and remove exhibitions.
        for (SpectatorMatch match : List.copyOf(SPECTATOR_MATCHES.values())) {
            tickSpectatorMatch(server, match);
        }
    }

    /**
     * Cancels the join of any untagged Mob inside the world tournament or a protected arena area.
     * It runs at HIGHEST priority. A DBSagasEntity that appears within 2 blocks of a tagged one is
     * let through, so an untagged replacement next to the form it replaces is not rejected.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void rejectUnwantedArenaMob(EntityJoinLevelEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level) || !(event.getEntity() instanceof Mob mob)
                || isAllowedArenaMob(mob)) {
            return;
        }
        if (isPendingSparTransformation(level, mob)) {
            return;
        }
        if (WorldTournamentEvents.isInside(level, mob.m_20183_())
                || isProtectedArenaPosition(level, mob.m_20183_())) {
            event.setCanceled(true);
        }
    }

    /**
     * Covers the saved tournament position using the schematic's half sizes, from 3 below to 41
     * above. Nothing is cleared when no position is saved.
     */
    public static void clearUnwantedTournamentMobs(ServerLevel level) {
        BlockPos center = TournamentSavedData.get(level).getPosition();
        if (center == null) {
            return;
        }
        AABB bounds = new AABB(
                center.m_123341_() - TournamentSchematicBuilder.halfWidth(),
                center.m_123342_() - 3,
                center.m_123343_() - TournamentSchematicBuilder.halfLength(),
                center.m_123341_() + TournamentSchematicBuilder.halfWidth() + 1,
                center.m_123342_() + 41,
                center.m_123343_() + TournamentSchematicBuilder.halfLength() + 1);
        clearUnwantedMobs(level, bounds);
    }

    /**
     * Spans −19 to +20 on x and z and −4 to +9 on y around the center. The +1 on the upper corner
     * makes the box cover whole blocks at +19 and +8.
     */
    private static AABB temporaryArenaBounds(BlockPos center) {
        return new AABB(
                center.m_7918_(-19, -4, -19),
                center.m_7918_(20, 9, 20));
    }

    /**
     * Every Mob in the box without one of the three allowed tags is passed to m_146870_.
     */
    private static void clearUnwantedMobs(ServerLevel level, AABB bounds) {
        level.m_6443_(Mob.class, bounds,
                        mob -> !isAllowedArenaMob(mob))
                .forEach(Entity::m_146870_);
    }

    private static boolean isAllowedArenaMob(Mob mob) {
        return mob.m_19880_().contains(ENEMY_TAG)
                || mob.m_19880_().contains(SPECTATE_FIGHTER_TAG)
                || mob.m_19880_().contains(ANNOUNCER_TAG);
    }

    /**
     * True for a DBSagasEntity whose bounding box, grown by 2 blocks, touches another tagged
     * DBSagasEntity.
     */
    private static boolean isPendingSparTransformation(ServerLevel level, Mob mob) {
        if (!(mob instanceof DBSagasEntity)) {
            return false;
        }
        return !level.m_6443_(DBSagasEntity.class, mob.m_20191_().m_82400_(2.0D),
                candidate -> candidate != mob && isAllowedArenaMob(candidate)).isEmpty();
    }

    /**
     * Per-tick exhibition logic. An offline viewer tears the exhibition down without restoring
     * anything. A missing fighter or a timeout ends it with a result, and charging pauses
     * everything else. After that come Sonic phases, the hold-to-stop counter, the countdown,
     * viewer upkeep, containment and distance checks.
     */
    private static void tickSpectatorMatch(MinecraftServer server, SpectatorMatch match) {
        ServerLevel arena = server.m_129880_(match.fightDimension());
        if (arena == null) {
            return;
        }
        long now = arena.m_46467_();
        ServerPlayer viewer = server.m_6846_().m_11259_(match.viewerId());
        Entity firstEntity = arena.m_8791_(match.firstEnemyId());
        Entity secondEntity = arena.m_8791_(match.secondEnemyId());
        if (viewer == null) {
            removeSpectatorRuntime(server, match, firstEntity, secondEntity);
            return;
        }
        if (!(firstEntity instanceof Mob first) || !(secondEntity instanceof Mob second)
                || now >= match.timeoutAt()) {
            String result;
            // Timeout takes priority. If one fighter entity is gone, the one that is still a Mob
            // is named the winner.
            if (now >= match.timeoutAt()) {
                result = "The exhibition timed out.";
            } else if (firstEntity instanceof Mob) {
                result = SparringDialogue.winMessage(match.firstFighter());
            } else if (secondEntity instanceof Mob) {
                result = SparringDialogue.winMessage(match.secondFighter());
            } else {
                result = "The exhibition ended.";
            }
            finishSpectating(viewer, result);
            return;
        }

        // The || stops early, so while the first fighter is charging or swapping, the second
        // fighter's check waits until the first is done.
        if (now > match.countdownEndsAt()
                && (tryAdvanceSpectatorForm(server, match, first, 0)
                || tryAdvanceSpectatorForm(server, match, second, 1))) {
            return;
        }
        boolean firstSonicChanged = updateSonicPhase(
                first,
                match.firstFighter(),
                now,
                match.countdownEndsAt(),
                match.matchedStats(),
                match.powerUpsEnabled());
        boolean secondSonicChanged = updateSonicPhase(
                second,
                match.secondFighter(),
                now,
                match.countdownEndsAt(),
                match.matchedStats(),
                match.powerUpsEnabled());
        if ((firstSonicChanged || secondSonicChanged) && now >= match.countdownEndsAt()) {
            viewer.m_213846_(Component.m_237113_(
                    "Sonic changed phase: Super is invulnerable; base is vulnerable.")
                    .m_130940_(ChatFormatting.GOLD));
        }
        if (SPECTATOR_CANCEL_HELD.contains(viewer.m_20148_())) {
            // merge counts up from 1. A warning is sent at 1 and the exhibition stops at 60
            // consecutive held ticks.
            int held = SPECTATOR_CANCEL_TICKS.merge(viewer.m_20148_(), 1, Integer::sum);
            if (held == 1) {
                viewer.m_213846_(Component.m_237113_(
                        "Keep holding the Flow modifier to stop the exhibition...")
                        .m_130940_(ChatFormatting.YELLOW));
            } else if (held >= 60) {
                finishSpectating(viewer, "You stopped watching the exhibition.");
                return;
            }
        } else {
            SPECTATOR_CANCEL_TICKS.remove(viewer.m_20148_());
        }

        if (now == match.countdownEndsAt() - 60L) {
            announce(viewer, "2");
        } else if (now == match.countdownEndsAt() - 40L) {
            announce(viewer, "1");
        } else if (now == match.countdownEndsAt() - 20L) {
            announce(viewer, "FIGHT!");
            first.m_21557_(false);
            second.m_21557_(false);
            first.m_20331_(false);
            second.m_20331_(false);
            first.m_6710_(second);
            second.m_6710_(first);
        } else if (now > match.countdownEndsAt()) {
            if (first.m_5448_() != second) {
                first.m_6710_(second);
            }
            if (second.m_5448_() != first) {
                second.m_6710_(first);
            }
        }
        // Reapplied every tick so the viewer stays invulnerable and gravity-free with f_19789_ at
        // 0, whatever else changes them.
        viewer.m_20331_(true);
        viewer.m_20242_(true);
        viewer.f_19789_ = 0.0F;
        // The 50-block ceiling applies to both arena kinds before the kind-specific containment
        // runs.
        keepExhibitionBelowCeiling(match, first, second);
        if (match.tournament()) {
            keepTournamentExhibitionSafe(arena, match, first, second);
        } else {
            keepTemporaryExhibitionSafe(match.fightFloor(), first, second);
            if (now % 20L == 0L) {
                clearUnwantedMobs(arena, temporaryArenaBounds(match.arenaCenter()));
            }
            if (now % 5L == 0L) {
                repairTemporaryArena(arena, match.arenaCenter());
            }
        }
        // Leaving the dimension ends the exhibition at once. Otherwise, being more than 80 blocks
        // from the floor on x or z, or more than 70 vertically, ends it.
        if (viewer.m_9236_().m_46472_() != match.fightDimension()) {
            finishSpectating(viewer, "Leaving the arena ended the exhibition.");
            return;
        }
        if (Math.abs(viewer.m_20185_() - match.fightFloor().m_123341_()) > 80.0
                || Math.abs(viewer.m_20189_() - match.fightFloor().m_123343_()) > 80.0
                || Math.abs(viewer.m_20186_() - match.fightFloor().m_123342_()) > 70.0) {
            finishSpectating(viewer, "Moving too far away ended the exhibition.");
        }
    }

    /**
     * Skipped while either fighter is committed, so containment never moves a fighter in the
     * middle of an exchange. A fighter out of bounds goes back to its start spot 8 blocks to its
     * side, with zero velocity.
     */
    private static void keepTournamentExhibitionSafe(
            ServerLevel arena, SpectatorMatch match, Mob first, Mob second) {
        if (CloseRangeCombatService.isCommitted(first) || CloseRangeCombatService.isCommitted(second)) {
            return;
        }
        BlockPos floor = match.fightFloor();
        if (outsideTournamentFlightBounds(first, floor, match.arena())) {
            first.m_6021_(floor.m_123341_() + 0.5D, floor.m_123342_(), floor.m_123343_() - 8.0D);
            first.m_146922_(0.0F);
            first.m_20256_(Vec3.f_82478_);
            first.f_19789_ = 0.0F;
        }
        if (outsideTournamentFlightBounds(second, floor, match.arena())) {
            second.m_6021_(floor.m_123341_() + 0.5D, floor.m_123342_(), floor.m_123343_() + 8.0D);
            second.m_146922_(180.0F);
            second.m_20256_(Vec3.f_82478_);
            second.f_19789_ = 0.0F;
        }
    }

    /**
     * Catches only fighters more than 1.25 blocks below the floor while still within 20 blocks
     * horizontally, such as one that has dropped off the platform edge. The player is teleported
     * back to −7 and the enemy moved back to +7.
     */
    private static void keepTemporaryFightersSafe(
            ServerLevel arena, BlockPos floor, ServerPlayer player, Mob enemy) {
        if (player.m_20186_() < floor.m_123342_() - 1.25D
                && Math.abs(player.m_20185_() - floor.m_123341_()) <= 20.0D
                && Math.abs(player.m_20189_() - floor.m_123343_()) <= 20.0D) {
            player.m_8999_(arena, floor.m_123341_() - 7.0D, floor.m_123342_(),
                    floor.m_123343_() + 0.5D, -90.0F, 0.0F);
            player.m_20256_(Vec3.f_82478_);
            player.f_19789_ = 0.0F;
        }
        if (enemy.m_20186_() < floor.m_123342_() - 1.25D
                && Math.abs(enemy.m_20185_() - floor.m_123341_()) <= 20.0D
                && Math.abs(enemy.m_20189_() - floor.m_123343_()) <= 20.0D) {
            enemy.m_6021_(floor.m_123341_() + 7.0D, floor.m_123342_(),
                    floor.m_123343_() + 0.5D);
            enemy.m_146922_(90.0F);
            enemy.m_20256_(Vec3.f_82478_);
            enemy.f_19789_ = 0.0F;
        }
    }

    /**
     * Exhibition version with no horizontal limit: any fighter more than 1.25 blocks below the
     * floor goes back to its start spot.
     */
    private static void keepTemporaryExhibitionSafe(BlockPos floor, Mob first, Mob second) {
        if (first.m_20186_() < floor.m_123342_() - 1.25D) {
            first.m_6021_(floor.m_123341_() - 7.0D, floor.m_123342_(),
                    floor.m_123343_() + 0.5D);
            first.m_146922_(-90.0F);
            first.m_20256_(Vec3.f_82478_);
            first.f_19789_ = 0.0F;
        }
        if (second.m_20186_() < floor.m_123342_() - 1.25D) {
            second.m_6021_(floor.m_123341_() + 7.0D, floor.m_123342_(),
                    floor.m_123343_() + 0.5D);
            second.m_146922_(90.0F);
            second.m_20256_(Vec3.f_82478_);
            second.f_19789_ = 0.0F;
        }
    }

    /**
     * The ceiling is 50 above the floor. With the floor at y 200, a fighter at y 251 goes back to
     * its start spot.
     */
    private static void keepExhibitionBelowCeiling(
            SpectatorMatch match, Mob first, Mob second) {
        BlockPos floor = match.fightFloor();
        double ceiling = floor.m_123342_() + 50.0D;
        if (first.m_20186_() > ceiling) {
            first.m_6021_(floor.m_123341_() + 0.5D, floor.m_123342_(),
                    floor.m_123343_() - 8.0D);
            first.m_146922_(0.0F);
            first.m_20256_(Vec3.f_82478_);
            first.f_19789_ = 0.0F;
        }
        if (second.m_20186_() > ceiling) {
            second.m_6021_(floor.m_123341_() + 0.5D, floor.m_123342_(),
                    floor.m_123343_() + 8.0D);
            second.m_146922_(180.0F);
            second.m_20256_(Vec3.f_82478_);
            second.f_19789_ = 0.0F;
        }
    }

    /**
     * Same rule as the exhibition version: skipped while the player or the enemy is committed, and
     * out-of-bounds fighters are returned to their spots 8 blocks to either side.
     */
    private static void keepTournamentFightersSafe(
            ServerLevel arena, Match match, ServerPlayer player, Mob enemy) {
        if (CloseRangeCombatService.isCommitted(player) || CloseRangeCombatService.isCommitted(enemy)) {
            return;
        }
        BlockPos floor = match.fightFloor();
        if (outsideTournamentFlightBounds(player, floor, match.arena())) {
            player.m_8999_(arena, floor.m_123341_() + 0.5D, floor.m_123342_(),
                    floor.m_123343_() - 8.0D, 0.0F, 0.0F);
            player.m_20256_(Vec3.f_82478_);
            player.f_19789_ = 0.0F;
        }
        if (outsideTournamentFlightBounds(enemy, floor, match.arena())) {
            enemy.m_6021_(floor.m_123341_() + 0.5D, floor.m_123342_(),
                    floor.m_123343_() + 8.0D);
            enemy.m_146922_(180.0F);
            enemy.m_20256_(Vec3.f_82478_);
            enemy.f_19789_ = 0.0F;
        }
    }

    /**
     * Measures from the center of the floor block (x + 0.5, z + 0.5) and tells
     * TournamentContainment.outside whether the arena is airborne.
     */
    private static boolean outsideTournamentFlightBounds(
            Entity fighter,
            BlockPos floor,
            TournamentArena arena) {
        boolean airborne = arena != null && arena.airborne();
        return TournamentContainment.outside(
                fighter.m_20185_(),
                fighter.m_20186_(),
                fighter.m_20189_(),
                floor.m_123341_() + 0.5D,
                floor.m_123342_(),
                floor.m_123343_() + 0.5D,
                airborne);
    }

    /** Server transformations fire automatically after a short supercharge unless Power-ups are locked. */
    private static boolean tryAdvanceSparForm(MinecraftServer server, Match match, Mob enemy) {
        // Returns true when this tick was used up, either because a charge is running or has just
        // started, or because the swap has finished. false means nothing happened and the caller
        // keeps ticking normally. A new charge starts only when none is running, the health
        // fraction is at most 0.45 and the enemy is not committed: 90 of 200 starts one, 91 does
        // not.
        if (!match.powerUpsEnabled() || enemy.m_21233_() <= 0.0F) {
            return false;
        }
        SparringRoster.Fighter next = SparringTransformations.next(match.fighter());
        if (next == null) {
            return false;
        }
        ServerLevel level = server.m_129880_(match.fightDimension());
        if (level == null) {
            return false;
        }
        boolean charging = enemy.getPersistentData().m_128441_(TRANSFORMATION_END_TAG);
        if (!charging
                && (enemy.m_21223_() / enemy.m_21233_() > TRANSFORMATION_TRIGGER_FRACTION
                || CloseRangeCombatService.isCommitted(enemy))) {
            return false;
        }
        // The first call starts the charge and every call returns true until 32 ticks have passed.
        if (!transformationChargeComplete(level, enemy)) {
            return true;
        }
        Mob transformed = level == null ? null : createFighter(level, next);
        if (transformed == null) {
            // If creation fails, the end-time key stays set, so the next tick finds the charge
            // complete and tries to create the form again.
            return false;
        }
        transformed.m_7678_(
                enemy.m_20185_(),
                enemy.m_20186_(),
                enemy.m_20189_(),
                enemy.m_146908_(),
                enemy.m_146909_());
        transformed.m_20049_(ENEMY_TAG);
        transformed.getPersistentData().m_128362_("NoeaSparOwner", match.playerId());
        transformed.getPersistentData().m_128359_("NoeaSparFighter", next.id());
        transformed.m_6593_(Component.m_237113_(next.name()).m_130940_(ChatFormatting.GOLD));
        transformed.m_20340_(true);
        transformed.m_21530_();
        transformed.m_21557_(true);
        transformed.m_20331_(true);
        if (transformed instanceof SparringMasterEntity special) {
            special.setStyle(next.style());
        }
        level.m_7967_(transformed);
        configureFighter(transformed, next, match.matchedStats(), match.powerMode(), true);
        configureArenaMobility(transformed, match.arena());
        // Unlike a fresh start, the replacement is released at once because the fight is already
        // running.
        transformed.m_21557_(false);
        transformed.m_20331_(false);
        ServerPlayer target = activeTeamMember(server, match);
        if (target != null) {
            transformed.m_6710_(target);
        }
        ENEMY_OWNERS.remove(enemy.m_20148_());
        ENEMY_OWNERS.put(transformed.m_20148_(), match.playerId());
        // rewardRoot is kept from the original so rewards still follow the first form. The old
        // enemy is removed only after the new Match, owner mapping and client locks are in place.
        Match advanced = new Match(
                match.playerId(),
                transformed.m_20148_(),
                next,
                match.rewardRoot(),
                match.returnDimension(),
                match.returnPos(),
                match.returnYaw(),
                match.returnPitch(),
                match.fightDimension(),
                match.arenaCenter(),
                match.fightFloor(),
                match.startedAt(),
                match.countdownEndsAt(),
                match.timeoutAt(),
                match.tournament(),
                match.matchedStats(),
                match.powerMode(),
                match.arena(),
                match.powerUpsEnabled(),
                match.participantIds(),
                match.returnStates(),
                match.eliminatedIds());
        putMatch(advanced);
        grantMimicLessonToParticipants(server, advanced, next, transformed);
        retargetParticipants(server, advanced, enemy.m_19879_(), transformed.m_19879_());
        enemy.m_146870_();
        if (target != null) {
            target.m_213846_(Component.m_237113_(
                    match.fighter().name() + " powered up into " + next.name() + "!")
                    .m_130944_(ChatFormatting.GOLD, ChatFormatting.BOLD));
        }
        return true;
    }

    /**
     * Exhibition counterpart of tryAdvanceSparForm. It also advances that slot's roster fighter
     * and makes the two fighters target each other.
     */
    private static boolean tryAdvanceSpectatorForm(
            MinecraftServer server, SpectatorMatch match, Mob enemy, int slot) {
        if (!match.powerUpsEnabled() || enemy.m_21233_() <= 0.0F) {
            return false;
        }
        SparringRoster.Fighter current = slot == 0 ? match.firstFighter() : match.secondFighter();
        SparringRoster.Fighter next = SparringTransformations.next(current);
        if (next == null) {
            return false;
        }
        ServerLevel level = server.m_129880_(match.fightDimension());
        if (level == null) {
            return false;
        }
        boolean charging = enemy.getPersistentData().m_128441_(TRANSFORMATION_END_TAG);
        if (!charging
                && (enemy.m_21223_() / enemy.m_21233_() > TRANSFORMATION_TRIGGER_FRACTION
                || CloseRangeCombatService.isCommitted(enemy))) {
            return false;
        }
        if (!transformationChargeComplete(level, enemy)) {
            return true;
        }
        Mob transformed = level == null ? null : createFighter(level, next);
        if (transformed == null) {
            return false;
        }
        transformed.m_7678_(
                enemy.m_20185_(),
                enemy.m_20186_(),
                enemy.m_20189_(),
                enemy.m_146908_(),
                enemy.m_146909_());
        prepareSpectateFighter(transformed, next, match.viewerId(), slot);
        level.m_7967_(transformed);
        configureFighter(transformed, next, match.matchedStats(), match.powerMode(), true);
        configureArenaMobility(transformed, match.arena());
        transformed.m_21557_(false);
        transformed.m_20331_(false);
        UUID firstId = slot == 0 ? transformed.m_20148_() : match.firstEnemyId();
        UUID secondId = slot == 1 ? transformed.m_20148_() : match.secondEnemyId();
        SparringRoster.Fighter firstFighter = slot == 0 ? next : match.firstFighter();
        SparringRoster.Fighter secondFighter = slot == 1 ? next : match.secondFighter();
        SpectatorMatch advanced = new SpectatorMatch(
                match.viewerId(),
                firstId,
                secondId,
                firstFighter,
                secondFighter,
                match.returnDimension(),
                match.returnPos(),
                match.returnYaw(),
                match.returnPitch(),
                match.returnInvulnerable(),
                match.returnNoGravity(),
                match.returnGameMode(),
                match.returnFlySkillActive(),
                match.returnMayFly(),
                match.returnFlying(),
                match.returnFlightMode(),
                match.fightDimension(),
                match.arenaCenter(),
                match.fightFloor(),
                match.startedAt(),
                match.countdownEndsAt(),
                match.timeoutAt(),
                match.tournament(),
                match.matchedStats(),
                match.powerMode(),
                match.arena(),
                match.powerUpsEnabled());
        SPECTATOR_MATCHES.put(match.viewerId(), advanced);
        SPECTATOR_FIGHTER_OWNERS.remove(enemy.m_20148_());
        SPECTATOR_FIGHTER_OWNERS.put(transformed.m_20148_(), match.viewerId());
        UUID opponentId = advanced.opponentOf(transformed.m_20148_());
        Entity opponent = opponentId == null ? null : level.m_8791_(opponentId);
        if (opponent instanceof Mob other) {
            transformed.m_6710_(other);
            other.m_6710_(transformed);
        }
        enemy.m_146870_();
        ServerPlayer viewer = server.m_6846_().m_11259_(match.viewerId());
        if (viewer != null) {
            grantMimicLesson(viewer, next, transformed);
            SparringNetwork.retargetLock(viewer, enemy.m_19879_(), transformed.m_19879_());
            viewer.m_213846_(Component.m_237113_(current.name() + " powered up into " + next.name() + "!")
                    .m_130944_(ChatFormatting.GOLD, ChatFormatting.BOLD));
        }
        return true;
    }

    /**
     * The first call stores the end time (now + 32) and raises health to at least 34% of max.
     * Every call holds the fighter still: invulnerable, no target, zero velocity, combo
     * interrupted and ki charge on. Once world time reaches the stored end time it clears the
     * charge flags, shows a flash and returns true. The key stays on the entity.
     */
    private static boolean transformationChargeComplete(ServerLevel level, Mob enemy) {
        CompoundTag data = enemy.getPersistentData();
        long now = level.m_46467_();
        if (!data.m_128441_(TRANSFORMATION_END_TAG)) {
            data.m_128356_(TRANSFORMATION_END_TAG, now + TRANSFORMATION_CHARGE_TICKS);
            // Starting a charge raises health to at least the safety fraction.
            enemy.m_21153_(Math.max(
                    enemy.m_21223_(),
                    enemy.m_21233_() * TRANSFORMATION_SAFETY_FRACTION));
        }
        enemy.m_21557_(true);
        enemy.m_20331_(true);
        enemy.m_6710_(null);
        enemy.m_20256_(Vec3.f_82478_);
        enemy.f_19789_ = 0.0F;
        if (enemy instanceof DBSagasEntity saga) {
            saga.interruptCombo();
            saga.setCasting(false);
            saga.setKiCharge(true);
            saga.setTransforming(true);
        }
        // Every fourth tick, for example at 100, 104 and 108.
        if ((now & 3L) == 0L) {
            level.m_8767_(ParticleTypes.f_175830_,
                    enemy.m_20185_(),
                    enemy.m_20186_() + enemy.m_20206_() * 0.55D,
                    enemy.m_20189_(),
                    7,
                    0.42D,
                    Math.max(0.35D, enemy.m_20206_() * 0.45D),
                    0.42D,
                    0.08D);
        }
        long finishAt = data.m_128454_(TRANSFORMATION_END_TAG);
        if (now < finishAt) {
            return false;
        }
        if (enemy instanceof DBSagasEntity saga) {
            saga.setKiCharge(false);
            saga.setTransforming(false);
        }
        level.m_8767_(CloseRangeCombatParticles.FLASH.get(),
                enemy.m_20185_(),
                enemy.m_20186_() + enemy.m_20206_() * 0.55D,
                enemy.m_20189_(),
                1,
                0.0D,
                0.0D,
                0.0D,
                0.0D);
        return true;
    }

    /**
     * Applies only to the fighter id "sonic" on a SparringMasterEntity. Before the fight starts it
     * is super whenever power-ups are enabled; after that, phases alternate every 1,000 ticks,
     * starting with super. At 1,500 ticks in, 1500 / 1000 = 1 is odd, so base; at 2,100, 2 is
     * even, so super. With power-ups off it stays base. Returns true only when the style actually
     * changed.
     */
    private static boolean updateSonicPhase(
            Mob enemy,
            SparringRoster.Fighter fighter,
            long now,
            long fightStartsAt,
            MatchedStats matchedStats,
            boolean powerUpsEnabled) {
        if (!"sonic".equals(fighter.id()) || !(enemy instanceof SparringMasterEntity sonic)) {
            return false;
        }
        long elapsed = Math.max(0L, now - fightStartsAt);
        boolean superPhase = powerUpsEnabled
                && (now < fightStartsAt || ((elapsed / SONIC_PHASE_TICKS) & 1L) == 0L);
        String desiredStyle = superPhase ? "sonic_super" : "sonic_base";
        boolean changed = !desiredStyle.equals(sonic.getStyle());
        if (changed) {
            sonic.setStyle(desiredStyle);
            sonic.m_6593_(Component.m_237113_(superPhase ? "Super Sonic" : "Sonic")
                    .m_130940_(superPhase ? ChatFormatting.GOLD : ChatFormatting.AQUA));
            sonic.m_20340_(true);
        }
        int basePower = matchedStats == null
                ? SONIC_BASE_POWER
                : (int) Math.min(Integer.MAX_VALUE, Math.max(1L, Math.round(matchedStats.battlePower())));
        // The super phase uses Integer.MAX_VALUE battle power, and protectPlayer also cancels all
        // damage to a tagged fighter in the super style.
        sonic.setBattlePower(superPhase ? Integer.MAX_VALUE : basePower);
        return changed;
    }

    private static void announce(ServerPlayer player, String text) {
        player.m_5661_(Component.m_237113_(text)
                .m_130944_(ChatFormatting.GOLD, ChatFormatting.BOLD), true);
    }

    private static void announceTeam(MinecraftServer server, Match match, String text) {
        for (UUID participantId : match.participantIds()) {
            ServerPlayer member = server.m_6846_().m_11259_(participantId);
            if (member != null) {
                announce(member, text);
            }
        }
    }

    /**
     * Returns the first participant in list order who is not eliminated, is online, passes m_6084_
     * and is in the fight dimension, or null if there is none.
     */
    private static ServerPlayer activeTeamMember(MinecraftServer server, Match match) {
        for (UUID participantId : match.participantIds()) {
            if (!match.eliminatedIds().contains(participantId)) {
                ServerPlayer player = server.m_6846_().m_11259_(participantId);
                if (player != null && player.m_6084_()
                        && player.m_9236_().m_46472_().equals(match.fightDimension())) {
                    return player;
                }
            }
        }
        return null;
    }

    /**
     * Participants outside the fight dimension get no lock update.
     */
    private static void retargetParticipants(
            MinecraftServer server, Match match, int oldEntityId, int newEntityId) {
        for (UUID participantId : match.participantIds()) {
            ServerPlayer participant = server.m_6846_().m_11259_(participantId);
            if (participant != null && participant.m_9236_().m_46472_().equals(match.fightDimension())) {
                SparringNetwork.retargetLock(participant, oldEntityId, newEntityId);
            }
        }
    }

    /**
     * Filters every damage event at HIGHEST priority, and the order of the checks matters. A
     * super-style tagged fighter takes no damage. Exhibition fighters may only hit, and be hit by,
     * their paired opponent. Spar enemies may only hurt non-eliminated player participants of
     * their own match and can hurt nothing else. Spar enemies may only be hurt by those same
     * players. Teammates cannot hurt each other. A hit that would leave a participant at or below
     * the surrender level eliminates them.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void protectPlayer(LivingDamageEvent event) {
        if (event.getEntity() instanceof SparringMasterEntity sonic
                && "sonic_super".equals(sonic.getStyle())
                && (sonic.m_19880_().contains(ENEMY_TAG)
                || sonic.m_19880_().contains(SPECTATE_FIGHTER_TAG))) {
            event.setCanceled(true);
            return;
        }
        Entity directAttacker = event.getSource().m_7639_();
        UUID attackingSpectateOwner = directAttacker == null
                ? null
                : SPECTATOR_FIGHTER_OWNERS.get(directAttacker.m_20148_());
        // An exhibition fighter whose match is gone, or whose target is not its opponent, deals no
        // damage.
        if (attackingSpectateOwner != null) {
            SpectatorMatch exhibition = SPECTATOR_MATCHES.get(attackingSpectateOwner);
            UUID allowedTarget = exhibition == null
                    ? null
                    : exhibition.opponentOf(directAttacker.m_20148_());
            if (allowedTarget == null || !allowedTarget.equals(event.getEntity().m_20148_())) {
                event.setCanceled(true);
                return;
            }
        }

        UUID spectateOwner = SPECTATOR_FIGHTER_OWNERS.get(event.getEntity().m_20148_());
        if (spectateOwner != null) {
            SpectatorMatch exhibition = SPECTATOR_MATCHES.get(spectateOwner);
            UUID allowedAttacker = exhibition == null
                    ? null
                    : exhibition.opponentOf(event.getEntity().m_20148_());
            if (directAttacker == null || allowedAttacker == null
                    || !allowedAttacker.equals(directAttacker.m_20148_())) {
                event.setCanceled(true);
                return;
            }
        }

        // A spar enemy hitting a player is allowed only against a non-eliminated participant of
        // its own match.
        if (directAttacker != null && directAttacker.m_19880_().contains(ENEMY_TAG)
                && event.getEntity() instanceof ServerPlayer hitPlayer) {
            UUID ownerId = directAttacker.getPersistentData().m_128403_("NoeaSparOwner")
                    ? directAttacker.getPersistentData().m_128342_("NoeaSparOwner")
                    : null;
            Match attackingMatch = ownerId == null ? null : MATCHES.get(ownerId);
            if (attackingMatch == null
                    || !attackingMatch.participantIds().contains(hitPlayer.m_20148_())
                    || attackingMatch.eliminatedIds().contains(hitPlayer.m_20148_())) {
                event.setCanceled(true);
                return;
            }
        } else if (directAttacker != null && directAttacker.m_19880_().contains(ENEMY_TAG)) {
            event.setCanceled(true);
            return;
        }

        UUID sparOwner = ENEMY_OWNERS.get(event.getEntity().m_20148_());
        if (sparOwner != null) {
            Entity attacker = event.getSource().m_7639_();
            Match attackedMatch = MATCHES.get(sparOwner);
            if (!(attacker instanceof ServerPlayer attackingPlayer)
                    || attackedMatch == null
                    || !attackedMatch.participantIds().contains(attackingPlayer.m_20148_())
                    || attackedMatch.eliminatedIds().contains(attackingPlayer.m_20148_())) {
                event.setCanceled(true);
                return;
            }
        }
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        Match match = MATCHES.get(player.m_20148_());
        if (match == null) {
            return;
        }
        if (directAttacker instanceof ServerPlayer teammate
                && match.participantIds().contains(teammate.m_20148_())) {
            event.setCanceled(true);
            return;
        }
        // The surrender level is 5% of max health, at least 1. With 40 max health it is 2: at 5
        // health a 3-point hit would leave 2, so it is cancelled, health is set to 2 and the
        // player is eliminated, while a 2-point hit leaves 3 and goes through.
        float surrenderHealth = Math.max(1.0F, player.m_21233_() * 0.05F);
        if (player.m_21223_() - event.getAmount() <= surrenderHealth) {
            event.setCanceled(true);
            player.m_21153_(surrenderHealth);
            eliminateParticipant(
                    player.m_20194_(),
                    match,
                    player,
                    player.m_7755_().getString() + " was eliminated.");
        }
    }

    /**
     * Runs at LOWEST priority, after any earlier listener has adjusted the amount, and only for
     * fighters that still have a next form. Damage is cut so health stops at 34% of max. With 100
     * max, 40 health and 20 damage, the floor is 34 and the amount becomes 6; the charge then
     * begins on the next tick since 34 / 100 ≤ 0.45.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void protectTournamentTransformation(LivingDamageEvent event) {
        if (event.isCanceled() || event.getEntity().m_9236_().m_5776_()
                || !(event.getEntity() instanceof Mob fighter)
                || nextSparForm(fighter) == null) {
            return;
        }
        float safeHealth = Math.max(1.0F, fighter.m_21233_() * TRANSFORMATION_SAFETY_FRACTION);
        if (fighter.m_21223_() - event.getAmount() <= safeHealth) {
            event.setAmount(Math.max(0.0F, fighter.m_21223_() - safeHealth));
            CloseRangeCombatService.requestSafeFinish(fighter);
        }
    }

    /**
     * Handles deaths in this order. A fighter with a next form is kept alive at 34% of max. A
     * match participant is kept at 5% and eliminated. An exhibition fighter's death ends the
     * exhibition with the other fighter's win message. A spar enemy's death ends its match as a
     * team victory.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void preventPlayerDeath(LivingDeathEvent event) {
        if (!event.getEntity().m_9236_().m_5776_()
                && event.getEntity() instanceof Mob fighter
                && nextSparForm(fighter) != null) {
            event.setCanceled(true);
            fighter.m_21153_(Math.max(1.0F, fighter.m_21233_() * 0.34F));
            CloseRangeCombatService.requestSafeFinish(fighter);
            return;
        }
        if (event.getEntity() instanceof ServerPlayer player && MATCHES.containsKey(player.m_20148_())) {
            event.setCanceled(true);
            player.m_21153_(Math.max(1.0F, player.m_21233_() * 0.05F));
            Match match = MATCHES.get(player.m_20148_());
            eliminateParticipant(player.m_20194_(), match, player,
                    player.m_7755_().getString() + " was eliminated.");
            return;
        }
        UUID spectatorId = SPECTATOR_FIGHTER_OWNERS.get(event.getEntity().m_20148_());
        if (spectatorId != null && !event.getEntity().m_9236_().m_5776_()) {
            MinecraftServer server = event.getEntity().m_20194_();
            ServerPlayer viewer = server == null ? null : server.m_6846_().m_11259_(spectatorId);
            SpectatorMatch match = SPECTATOR_MATCHES.get(spectatorId);
            if (viewer != null && match != null) {
                SparringRoster.Fighter winner = event.getEntity().m_20148_()
                        .equals(match.firstEnemyId())
                        ? match.secondFighter() : match.firstFighter();
                finishSpectating(viewer, SparringDialogue.winMessage(winner));
            }
            return;
        }
        UUID ownerId = ENEMY_OWNERS.get(event.getEntity().m_20148_());
        if (ownerId == null || event.getEntity().m_9236_().m_5776_()) {
            return;
        }
        MinecraftServer server = event.getEntity().m_20194_();
        Match match = MATCHES.get(ownerId);
        if (server != null && match != null) {
            // finish is preferred so a tournament ending can wait for committed combat. With no
            // active member left, the team is finished directly.
            ServerPlayer representative = activeTeamMember(server, match);
            if (representative != null) {
                finish(representative, true, "Your team defeated " + match.fighter().name() + "!");
            } else {
                finishTeam(server, match, true, "Your team defeated " + match.fighter().name() + "!");
            }
        }
    }

    /**
     * Returns the next roster form for a fighter that is the current enemy of its match, or a
     * current exhibition fighter, when power-ups are enabled. It returns null otherwise, which
     * turns off both the damage floor and the death protection above.
     */
    private static SparringRoster.Fighter nextSparForm(Mob fighter) {
        UUID ownerId = ENEMY_OWNERS.get(fighter.m_20148_());
        Match match = ownerId == null ? null : MATCHES.get(ownerId);
        if (match != null && match.powerUpsEnabled() && match.enemyId().equals(fighter.m_20148_())) {
            return SparringTransformations.next(match.fighter());
        }
        UUID viewerId = SPECTATOR_FIGHTER_OWNERS.get(fighter.m_20148_());
        SpectatorMatch exhibition = viewerId == null ? null : SPECTATOR_MATCHES.get(viewerId);
        if (exhibition != null && exhibition.powerUpsEnabled()) {
            SparringRoster.Fighter current;
            if (fighter.m_20148_().equals(exhibition.firstEnemyId())) {
                current = exhibition.firstFighter();
            } else if (fighter.m_20148_().equals(exhibition.secondEnemyId())) {
                current = exhibition.secondFighter();
            } else {
                return null;
            }
            return SparringTransformations.next(current);
        }
        return null;
    }

    /**
     * For tournament matches, every participant gets requestSafeFinish. If the enemy or any
     * participant is committed, the enemy gets one too and a pending finish is stored for
     * onServerTick to retry. putIfAbsent keeps the first result when finish is called twice. In
     * all other cases the team finishes at once.
     */
    private static void finish(ServerPlayer player, boolean victory, String message) {
        Match current = MATCHES.get(player.m_20148_());
        if (current != null && current.tournament()) {
            ServerLevel arena = player.m_20194_() == null ? null
                    : player.m_20194_().m_129880_(current.fightDimension());
            Entity enemy = arena == null ? null : arena.m_8791_(current.enemyId());
            boolean committed = CloseRangeCombatService.isCommitted(enemy);
            for (UUID participantId : current.participantIds()) {
                ServerPlayer member = player.m_20194_().m_6846_().m_11259_(participantId);
                committed |= CloseRangeCombatService.isCommitted(member);
                CloseRangeCombatService.requestSafeFinish(member);
            }
            if (committed) {
                CloseRangeCombatService.requestSafeFinish(enemy);
                PENDING_TOURNAMENT_FINISHES.putIfAbsent(
                        current.playerId(), new PendingFinish(victory, message));
                return;
            }
        }
        if (current != null && player.m_20194_() != null) {
            finishTeam(player.m_20194_(), current, victory, message);
        }
    }

    /**
     * Tears a match down and sends each participant back. Map entries are removed first, then the
     * enemy is removed and the court repaired or the temporary arena removed. Then, for each
     * participant, the method settles Destroyer training, shows the victory screen, records a
     * fusion win, awards TP, restores the saved state and clears the persisted return data.
     */
    private static void finishTeam(
            MinecraftServer server, Match match, boolean victory, String message) {
        if (match == null) return;
        PENDING_TOURNAMENT_FINISHES.remove(match.playerId());
        for (UUID participantId : match.participantIds()) {
            MATCHES.remove(participantId);
        }
        ENEMY_OWNERS.remove(match.enemyId());
        ServerLevel fightLevel = server.m_129880_(match.fightDimension());
        Entity enemy = fightLevel == null ? null : fightLevel.m_8791_(match.enemyId());
        if (enemy != null) {
            enemy.m_146870_();
        }
        if (match.tournament() && match.arena().usesTournamentCourt() && fightLevel != null) {
            WorldTournamentEvents.queuePostMatchRepair(fightLevel);
        } else if (!match.tournament() && fightLevel != null) {
            removeTemporaryArena(fightLevel, match.arenaCenter());
        }
        String tournamentWinner = null;
        String tournamentQuote = null;
        if (match.tournament()) {
            if (victory) {
                // The winner name comes from the first participant in list order who is still
                // online, falling back to "The challengers".
                ServerPlayer leader = match.participantIds().stream()
                        .map(server.m_6846_()::m_11259_)
                        .filter(Objects::nonNull)
                        .findFirst()
                        .orElse(null);
                String leaderName = leader == null ? "The challengers" : leader.m_7755_().getString();
                tournamentWinner = match.participantIds().size() > 1
                        ? leaderName + "'s Team Wins!" : leaderName + " Wins!";
                tournamentQuote = match.participantIds().size() > 1
                        ? "\"We won this together!\"" : "\"That was a great fight!\"";
            } else {
                tournamentWinner = match.fighter().name() + " Wins!";
                tournamentQuote = SparringDialogue.victory(match.fighter());
            }
        }
        for (UUID participantId : match.participantIds()) {
            ServerPlayer player = server.m_6846_().m_11259_(participantId);
            // Removed before the online check, so an offline participant's flag does not carry
            // over to a later match.
            boolean destroyerTraining = DESTROYER_WHIS_TRAINING.remove(participantId);
            if (player == null) {
                continue;
            }
            if (victory && destroyerTraining) {
                DestroyerRoleService.completeWhisTraining(player);
            }
            if (tournamentWinner != null) {
                VictoryPresentation.show(player, tournamentWinner, tournamentQuote);
            }
            if (victory && !match.tournament()) {
                MasterFusionService.recordSparVictory(player, match.fighter().master());
            }
            // TP is awarded for any non-tournament win and for tournament wins whose mode gives
            // training points. Matched-power matches request the captured player level, for
            // example 37; tournament matches request TournamentRewardPolicy's value for
            // rewardRoot; plain spars use fighter.rewardTp, which is the current form after any
            // transformation.
            if (victory && (!match.tournament() || match.powerMode().rewardsTrainingPoints())) {
                int requestedReward = match.matchedStats() == null
                        ? (match.tournament()
                        ? TournamentRewardPolicy.reward(
                        match.rewardRoot(), match.powerMode(), match.powerUpsEnabled())
                        : match.fighter().rewardTp())
                        : match.matchedStats().playerLevel();
                int awarded = awardTrainingPoints(player, requestedReward);
                player.m_213846_(Component.m_237113_(message + " +" + awarded + " TP")
                        .m_130944_(ChatFormatting.GREEN, ChatFormatting.BOLD));
            } else if (victory) {
                player.m_213846_(Component.m_237113_(
                        message + " Custom-rule tournament: no TP awarded.")
                        .m_130944_(ChatFormatting.GREEN, ChatFormatting.BOLD));
            } else {
                player.m_213846_(Component.m_237113_(message).m_130940_(ChatFormatting.YELLOW));
            }
            // Invulnerability, gravity and game mode are restored before the teleport, flight
            // after it, and then the persisted copy is cleared so onLogin does not act on it
            // again.
            ReturnState state = match.returnStates().get(participantId);
            if (state != null) {
                player.m_20331_(state.invulnerable());
                player.m_20242_(state.noGravity());
                player.m_143403_(state.gameMode());
                ServerLevel destination = server.m_129880_(state.dimension());
                if (destination != null) {
                    player.m_8999_(destination, state.position().f_82479_,
                            state.position().f_82480_, state.position().f_82481_,
                            state.yaw(), state.pitch());
                }
                restoreFlightState(player, state.flySkillActive(), state.mayFly(),
                        state.flying(), state.flightMode());
            }
            clearStoredReturn(player);
        }
    }

    /**
     * The add call makes repeat eliminations of the same player do nothing. The eliminated player
     * is kept at 5% health, made an invulnerable, gravity-free spectator and moved 9 blocks up and
     * 16 blocks behind the floor. Once every participant is eliminated the match ends as a loss;
     * otherwise the enemy targets the next active member, which may be null.
     */
    private static void eliminateParticipant(
            MinecraftServer server, Match match, ServerPlayer player, String message) {
        if (server == null || match == null || !match.eliminatedIds().add(player.m_20148_())) {
            return;
        }
        CloseRangeCombatService.requestSafeFinish(player);
        player.m_21153_(Math.max(1.0F, player.m_21233_() * 0.05F));
        player.m_20331_(true);
        player.m_20242_(true);
        player.m_143403_(GameType.SPECTATOR);
        ServerLevel arena = server.m_129880_(match.fightDimension());
        if (arena != null) {
            player.m_8999_(arena, match.fightFloor().m_123341_() + 0.5D,
                    match.fightFloor().m_123342_() + 9.0D,
                    match.fightFloor().m_123343_() - 16.0D, 0.0F, 20.0F);
        }
        for (UUID participantId : match.participantIds()) {
            ServerPlayer member = server.m_6846_().m_11259_(participantId);
            if (member != null) {
                member.m_213846_(Component.m_237113_(message).m_130940_(ChatFormatting.YELLOW));
            }
        }
        if (match.eliminatedIds().size() >= match.participantIds().size()) {
            finishTeam(server, match, false, SparringDialogue.winMessage(match.fighter()));
            return;
        }
        Entity enemy = arena == null ? null : arena.m_8791_(match.enemyId());
        ServerPlayer next = activeTeamMember(server, match);
        if (enemy instanceof Mob mob) {
            mob.m_6710_(next);
        }
    }

    /**
     * Reports the change actually made: the before-and-after difference, rounded and at least 0,
     * so any limit inside addTrainingPoints shows in the message. Without the capability it
     * returns 0 and sends no sync packets.
     */
    private static int awardTrainingPoints(ServerPlayer player, int requested) {
        int[] awarded = {0};
        StatsProvider.get(StatsCapability.INSTANCE, player).ifPresent(stats -> {
            float before = stats.getResources().getTrainingPoints();
            stats.getResources().addTrainingPoints(requested);
            float after = stats.getResources().getTrainingPoints();
            awarded[0] = Math.max(0, Math.round(after - before));
            NetworkHandler.sendToPlayer(new ResourceSyncS2C(player), player);
            NetworkHandler.sendToPlayer(new StatsSyncS2C(player), player);
        });
        return awarded[0];
    }

    /**
     * For a tournament exhibition with either fighter committed, both fighters get
     * requestSafeFinish and the message is stored for a retry. Otherwise the exhibition is
     * removed, both fighters and the arena are cleaned up, and the viewer's gravity,
     * invulnerability, game mode, position and flight are restored before the persisted copy is
     * cleared.
     */
    private static void finishSpectating(ServerPlayer viewer, String message) {
        SpectatorMatch current = SPECTATOR_MATCHES.get(viewer.m_20148_());
        if (current != null && current.tournament() && viewer.m_20194_() != null) {
            ServerLevel arena = viewer.m_20194_().m_129880_(current.fightDimension());
            Entity first = arena == null ? null : arena.m_8791_(current.firstEnemyId());
            Entity second = arena == null ? null : arena.m_8791_(current.secondEnemyId());
            if (CloseRangeCombatService.isCommitted(first) || CloseRangeCombatService.isCommitted(second)) {
                CloseRangeCombatService.requestSafeFinish(first);
                CloseRangeCombatService.requestSafeFinish(second);
                PENDING_TOURNAMENT_EXHIBITION_FINISHES.putIfAbsent(viewer.m_20148_(), message);
                return;
            }
        }
        PENDING_TOURNAMENT_EXHIBITION_FINISHES.remove(viewer.m_20148_());
        // Removing the record only after the pending check keeps the viewer counted as busy while
        // the ending waits.
        SpectatorMatch match = SPECTATOR_MATCHES.remove(viewer.m_20148_());
        if (match == null) {
            return;
        }
        SPECTATOR_CANCEL_TICKS.remove(viewer.m_20148_());
        SPECTATOR_CANCEL_HELD.remove(viewer.m_20148_());
        SPECTATOR_FIGHTER_OWNERS.remove(match.firstEnemyId());
        SPECTATOR_FIGHTER_OWNERS.remove(match.secondEnemyId());
        ServerLevel fightLevel = viewer.m_20194_() == null
                ? null : viewer.m_20194_().m_129880_(match.fightDimension());
        Entity first = fightLevel == null ? null : fightLevel.m_8791_(match.firstEnemyId());
        Entity second = fightLevel == null ? null : fightLevel.m_8791_(match.secondEnemyId());
        if (first != null) first.m_146870_();
        if (second != null) second.m_146870_();
        if (match.tournament() && match.arena().usesTournamentCourt() && fightLevel != null) {
            WorldTournamentEvents.queuePostMatchRepair(fightLevel);
        } else if (!match.tournament() && fightLevel != null) {
            removeTemporaryArena(fightLevel, match.arenaCenter());
        }
        viewer.m_20242_(match.returnNoGravity());
        viewer.m_20331_(match.returnInvulnerable());
        viewer.m_143403_(match.returnGameMode());
        viewer.m_213846_(Component.m_237113_(message)
                .m_130944_(ChatFormatting.GOLD, ChatFormatting.BOLD));
        ServerLevel destination = viewer.m_20194_() == null
                ? null : viewer.m_20194_().m_129880_(match.returnDimension());
        if (destination != null) {
            viewer.m_8999_(destination, match.returnPos().f_82479_,
                    match.returnPos().f_82480_, match.returnPos().f_82481_,
                    match.returnYaw(), match.returnPitch());
        }
        restoreFlightState(viewer, match.returnFlySkillActive(), match.returnMayFly(),
                match.returnFlying(), match.returnFlightMode());
        clearStoredReturn(viewer);
    }

    /**
     * Clears a spar's map entries and removes its enemy and arena, without messaging or restoring
     * any player.
     */
    private static void removeRuntime(MinecraftServer server, Match match, Entity enemy) {
        for (UUID participantId : match.participantIds()) {
            MATCHES.remove(participantId);
        }
        PENDING_TOURNAMENT_FINISHES.remove(match.playerId());
        ENEMY_OWNERS.remove(match.enemyId());
        if (enemy != null) {
            enemy.m_146870_();
        }
        ServerLevel fightLevel = server.m_129880_(match.fightDimension());
        if (match.tournament() && match.arena().usesTournamentCourt() && fightLevel != null) {
            WorldTournamentEvents.queuePostMatchRepair(fightLevel);
        } else if (!match.tournament() && fightLevel != null) {
            removeTemporaryArena(fightLevel, match.arenaCenter());
        }
    }

    /**
     * Clears every map entry for the viewer and both fighters, removes the fighters and cleans up
     * the arena, but leaves the viewer's own state untouched.
     */
    private static void removeSpectatorRuntime(
            MinecraftServer server,
            SpectatorMatch match,
            Entity first,
            Entity second) {
        SPECTATOR_MATCHES.remove(match.viewerId());
        SPECTATOR_CANCEL_TICKS.remove(match.viewerId());
        SPECTATOR_CANCEL_HELD.remove(match.viewerId());
        PENDING_TOURNAMENT_EXHIBITION_FINISHES.remove(match.viewerId());
        SPECTATOR_FIGHTER_OWNERS.remove(match.firstEnemyId());
        SPECTATOR_FIGHTER_OWNERS.remove(match.secondEnemyId());
        if (first != null) first.m_146870_();
        if (second != null) second.m_146870_();
        ServerLevel fightLevel = server.m_129880_(match.fightDimension());
        if (match.tournament() && match.arena().usesTournamentCourt() && fightLevel != null) {
            WorldTournamentEvents.queuePostMatchRepair(fightLevel);
        } else if (!match.tournament() && fightLevel != null) {
            removeTemporaryArena(fightLevel, match.arenaCenter());
        }
    }

    /**
     * A disconnecting participant is eliminated rather than finished, so the rest of the team can
     * keep fighting. A disconnecting viewer's exhibition is torn down and their state restored
     * right away.
     */
    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        DESTROYER_WHIS_TRAINING.remove(player.m_20148_());
        PENDING_TOURNAMENT_EXHIBITION_FINISHES.remove(player.m_20148_());
        Match match = MATCHES.get(player.m_20148_());
        if (match != null) {
            eliminateParticipant(player.m_20194_(), match, player,
                    player.m_7755_().getString() + " disconnected and was eliminated.");
        } else {
            PENDING_TOURNAMENT_FINISHES.remove(player.m_20148_());
        }
        SpectatorMatch exhibition = SPECTATOR_MATCHES.get(player.m_20148_());
        if (exhibition != null) {
            ServerLevel fightLevel = player.m_20194_().m_129880_(exhibition.fightDimension());
            Entity first = fightLevel == null
                    ? null : fightLevel.m_8791_(exhibition.firstEnemyId());
            Entity second = fightLevel == null
                    ? null : fightLevel.m_8791_(exhibition.secondEnemyId());
            removeSpectatorRuntime(player.m_20194_(), exhibition, first, second);
            player.m_20242_(exhibition.returnNoGravity());
            player.m_20331_(exhibition.returnInvulnerable());
            player.m_143403_(exhibition.returnGameMode());
            ServerLevel destination = player.m_20194_().m_129880_(exhibition.returnDimension());
            if (destination != null) {
                player.m_8999_(destination, exhibition.returnPos().f_82479_,
                        exhibition.returnPos().f_82480_, exhibition.returnPos().f_82481_,
                        exhibition.returnYaw(), exhibition.returnPitch());
            }
            restoreFlightState(player, exhibition.returnFlySkillActive(), exhibition.returnMayFly(),
                    exhibition.returnFlying(), exhibition.returnFlightMode());
            clearStoredReturn(player);
        }
    }

    /**
     * Clears only the in-memory maps; the return data stored on players stays, so onLogin can act
     * on it when those players next join.
     */
    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        MATCHES.clear();
        ENEMY_OWNERS.clear();
        SPECTATOR_MATCHES.clear();
        SPECTATOR_FIGHTER_OWNERS.clear();
        SPECTATOR_CANCEL_TICKS.clear();
        SPECTATOR_CANCEL_HELD.clear();
        PENDING_TOURNAMENT_FINISHES.clear();
        PENDING_TOURNAMENT_EXHIBITION_FINISHES.clear();
        DESTROYER_WHIS_TRAINING.clear();
    }

    /**
     * Acts only when NoeaSparReturnActive is set, which storeReturn writes at the start of a
     * match. It removes any stored temporary arena, restores invulnerability, gravity, game mode
     * (SURVIVAL if the name cannot be read) and flight, then teleports to the saved spot. A
     * dimension string that does not parse clears the data without any teleport.
     */
    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)
                || !player.getPersistentData().m_128471_("NoeaSparReturnActive")) {
            return;
        }
        CompoundTag tag = player.getPersistentData();
        cleanupStoredArena(player, tag);
        player.m_20331_(tag.m_128471_("NoeaSparReturnInvulnerable"));
        player.m_20242_(tag.m_128471_("NoeaSparReturnNoGravity"));
        if (tag.m_128441_("NoeaSparReturnGameMode")) {
            player.m_143403_(GameType.m_46402_(
                    tag.m_128461_("NoeaSparReturnGameMode"), GameType.SURVIVAL));
        }
        restoreFlightState(
                player,
                tag.m_128471_("NoeaSparReturnFlySkillActive"),
                tag.m_128471_("NoeaSparReturnMayFly"),
                tag.m_128471_("NoeaSparReturnFlying"),
                tag.m_128451_("NoeaSparReturnFlightMode"));
        ResourceLocation location = ResourceLocation.m_135820_(tag.m_128461_("NoeaSparReturnDimension"));
        if (location == null) {
            clearStoredReturn(player);
            return;
        }
        ServerLevel destination = player.m_20194_().m_129880_(
                ResourceKey.m_135785_(Registries.f_256858_, location));
        if (destination != null) {
            player.m_8999_(destination,
                    tag.m_128459_("NoeaSparReturnX"),
                    tag.m_128459_("NoeaSparReturnY"),
                    tag.m_128459_("NoeaSparReturnZ"),
                    tag.m_128457_("NoeaSparReturnYaw"),
                    tag.m_128457_("NoeaSparReturnPitch"));
            player.m_213846_(Component.m_237113_(
                    "An interrupted spar was cancelled and you were returned safely.")
                    .m_130940_(ChatFormatting.YELLOW));
        }
        clearStoredReturn(player);
    }

    /**
     * Block breaking is cancelled at protected arena positions.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onBreak(BlockEvent.BreakEvent event) {
        if (event.getLevel() instanceof ServerLevel level
                && isProtectedArenaPosition(level, event.getPos())) {
            event.setCanceled(true);
        }
    }

    /**
     * Block placing by entities is cancelled at protected arena positions.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onPlace(BlockEvent.EntityPlaceEvent event) {
        if (event.getLevel() instanceof ServerLevel level
                && isProtectedArenaPosition(level, event.getPos())) {
            event.setCanceled(true);
        }
    }

    /**
     * The explosion still happens, but protected positions are dropped from its list of affected
     * blocks.
     */
    @SubscribeEvent
    public static void onExplosion(ExplosionEvent.Detonate event) {
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        event.getAffectedBlocks().removeIf(position -> isProtectedArenaPosition(level, position));
    }

    /**
     * Inside the world tournament, positions reported by isDragonBall are never protected, the
     * announcer landing pad is always protected, and other blocks are protected only while
     * hasActiveWorldTournament is false. Elsewhere, any block within 19 horizontally and from 4
     * below to 7 above the center of a live temporary spar or exhibition in this level is
     * protected.
     */
    private static boolean isProtectedArenaPosition(ServerLevel level, BlockPos position) {
        if (WorldTournamentEvents.isInside(level, position)) {
            if (WorldTournamentEvents.isDragonBall(level, position)) {
                return false;
            }
            return WorldTournamentEvents.isAnnouncerLandingPad(level, position)
                    || !hasActiveWorldTournament(level);
        }
        for (Match match : MATCHES.values()) {
            if (!match.tournament() && match.fightDimension() == level.m_46472_()) {
                BlockPos center = match.arenaCenter();
                if (Math.abs(position.m_123341_() - center.m_123341_()) <= 19
                        && Math.abs(position.m_123343_() - center.m_123343_()) <= 19
                        && position.m_123342_() >= center.m_123342_() - 4
                        && position.m_123342_() <= center.m_123342_() + 7) {
                    return true;
                }
            }
        }
        for (SpectatorMatch match : SPECTATOR_MATCHES.values()) {
            if (!match.tournament() && match.fightDimension() == level.m_46472_()) {
                BlockPos center = match.arenaCenter();
                if (Math.abs(position.m_123341_() - center.m_123341_()) <= 19
                        && Math.abs(position.m_123343_() - center.m_123343_()) <= 19
                        && position.m_123342_() >= center.m_123342_() - 4
                        && position.m_123342_() <= center.m_123342_() + 7) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Persists everything onLogin needs to restore the player. Temporary arenas also store their
     * center and dimension so cleanupStoredArena can remove them; tournament calls pass a null
     * center and skip that part.
     */
    private static void storeReturn(
            ServerPlayer player,
            ResourceKey<Level> dimension,
            Vec3 position,
            float yaw,
            float pitch,
            BlockPos arenaCenter,
            ResourceKey<Level> fightDimension) {
        CompoundTag tag = player.getPersistentData();
        tag.m_128379_("NoeaSparReturnActive", true);
        tag.m_128359_("NoeaSparReturnDimension", dimension.m_135782_().toString());
        tag.m_128347_("NoeaSparReturnX", position.f_82479_);
        tag.m_128347_("NoeaSparReturnY", position.f_82480_);
        tag.m_128347_("NoeaSparReturnZ", position.f_82481_);
        tag.m_128350_("NoeaSparReturnYaw", yaw);
        tag.m_128350_("NoeaSparReturnPitch", pitch);
        tag.m_128379_("NoeaSparReturnInvulnerable", player.m_20147_());
        tag.m_128379_("NoeaSparReturnNoGravity", player.m_20068_());
        tag.m_128359_("NoeaSparReturnGameMode", player.f_8941_.m_9290_().m_46405_());
        FlightState flight = FlightState.capture(player);
        tag.m_128379_("NoeaSparReturnFlySkillActive", flight.skillActive());
        tag.m_128379_("NoeaSparReturnMayFly", flight.mayFly());
        tag.m_128379_("NoeaSparReturnFlying", flight.flying());
        tag.m_128405_("NoeaSparReturnFlightMode", flight.mode());
        if (arenaCenter != null) {
            tag.m_128379_("NoeaSparTempArenaActive", true);
            tag.m_128359_("NoeaSparTempArenaDimension", fightDimension.m_135782_().toString());
            tag.m_128405_("NoeaSparTempArenaX", arenaCenter.m_123341_());
            tag.m_128405_("NoeaSparTempArenaY", arenaCenter.m_123342_());
            tag.m_128405_("NoeaSparTempArenaZ", arenaCenter.m_123343_());
        }
    }

    /**
     * Does nothing without NoeaSparTempArenaActive or with a dimension string that does not parse.
     * removeTemporaryArena only clears blocks that still match the expected arena states.
     */
    private static void cleanupStoredArena(ServerPlayer player, CompoundTag tag) {
        if (!tag.m_128471_("NoeaSparTempArenaActive")) {
            return;
        }
        ResourceLocation location = ResourceLocation.m_135820_(tag.m_128461_("NoeaSparTempArenaDimension"));
        if (location == null) {
            return;
        }
        ServerLevel level = player.m_20194_().m_129880_(ResourceKey.m_135785_(Registries.f_256858_, location));
        if (level != null) {
            removeTemporaryArena(level, new BlockPos(
                    tag.m_128451_("NoeaSparTempArenaX"),
                    tag.m_128451_("NoeaSparTempArenaY"),
                    tag.m_128451_("NoeaSparTempArenaZ")));
        }
    }

    /**
     * Removes every key storeReturn writes, so any key added there has to be added here too.
     */
    private static void clearStoredReturn(ServerPlayer player) {
        CompoundTag tag = player.getPersistentData();
        tag.m_128473_("NoeaSparReturnActive");
        tag.m_128473_("NoeaSparReturnDimension");
        tag.m_128473_("NoeaSparReturnX");
        tag.m_128473_("NoeaSparReturnY");
        tag.m_128473_("NoeaSparReturnZ");
        tag.m_128473_("NoeaSparReturnYaw");
        tag.m_128473_("NoeaSparReturnPitch");
        tag.m_128473_("NoeaSparReturnInvulnerable");
        tag.m_128473_("NoeaSparReturnNoGravity");
        tag.m_128473_("NoeaSparReturnGameMode");
        tag.m_128473_("NoeaSparReturnFlySkillActive");
        tag.m_128473_("NoeaSparReturnMayFly");
        tag.m_128473_("NoeaSparReturnFlying");
        tag.m_128473_("NoeaSparReturnFlightMode");
        tag.m_128473_("NoeaSparTempArenaActive");
        tag.m_128473_("NoeaSparTempArenaDimension");
        tag.m_128473_("NoeaSparTempArenaX");
        tag.m_128473_("NoeaSparTempArenaY");
        tag.m_128473_("NoeaSparTempArenaZ");
    }

    /**
     * Restores the fly skill and flight mode through the stats capability when present, then the
     * two ability flags, with the second set only when the first is true. It then calls m_6885_,
     * sends ProgressionSyncS2C to trackers and the player, and resets velocity and f_19789_.
     */
    private static void restoreFlightState(
            ServerPlayer player, boolean skillActive, boolean mayFly, boolean flying, int mode) {
        StatsProvider.get(StatsCapability.INSTANCE, player).ifPresent(stats -> {
            Skill fly = stats.getSkills().getSkill("fly");
            if (fly != null) {
                fly.setActive(skillActive);
            }
            stats.getStatus().setFlightMode(mode);
        });
        player.m_150110_().f_35936_ = mayFly;
        player.m_150110_().f_35935_ = mayFly && flying;
        player.m_6885_();
        NetworkHandler.sendToTrackingEntityAndSelf(new ProgressionSyncS2C(player), player);
        player.m_20256_(Vec3.f_82478_);
        player.f_19789_ = 0.0F;
    }

    /**
     * Immutable snapshot of a spar, shared by every participant through MATCHES. Changes are made
     * by building a new record and calling putMatch. participantIds, returnStates and
     * eliminatedIds are the same objects across rebuilt copies. fighter is the current form and
     * rewardRoot the form the match started with.
     */
    private record Match(
            UUID playerId,
            UUID enemyId,
            SparringRoster.Fighter fighter,
            SparringRoster.Fighter rewardRoot,
            ResourceKey<Level> returnDimension,
            Vec3 returnPos,
            float returnYaw,
            float returnPitch,
            ResourceKey<Level> fightDimension,
            BlockPos arenaCenter,
            BlockPos fightFloor,
            long startedAt,
            long countdownEndsAt,
            long timeoutAt,
            boolean tournament,
            MatchedStats matchedStats,
            TournamentPowerMode powerMode,
            TournamentArena arena,
            boolean powerUpsEnabled,
            List<UUID> participantIds,
            Map<UUID, ReturnState> returnStates,
            Set<UUID> eliminatedIds) {
    }

    /**
     * The result finishTeam receives once a put-off tournament ending goes through.
     */
    private record PendingFinish(boolean victory, String message) {
    }

    /**
     * Immutable state of one exhibition. A transformation replaces it in SPECTATOR_MATCHES with a
     * copy holding the new fighter id, and in tryAdvanceSpectatorForm also the new roster fighter.
     */
    private record SpectatorMatch(
            UUID viewerId,
            UUID firstEnemyId,
            UUID secondEnemyId,
            SparringRoster.Fighter firstFighter,
            SparringRoster.Fighter secondFighter,
            ResourceKey<Level> returnDimension,
            Vec3 returnPos,
            float returnYaw,
            float returnPitch,
            boolean returnInvulnerable,
            boolean returnNoGravity,
            GameType returnGameMode,
            boolean returnFlySkillActive,
            boolean returnMayFly,
            boolean returnFlying,
            int returnFlightMode,
            ResourceKey<Level> fightDimension,
            BlockPos arenaCenter,
            BlockPos fightFloor,
            long startedAt,
            long countdownEndsAt,
            long timeoutAt,
            boolean tournament,
            MatchedStats matchedStats,
            TournamentPowerMode powerMode,
            TournamentArena arena,
            boolean powerUpsEnabled) {
        /**
         * Returns null for a UUID that is neither fighter; the damage checks treat null as nothing
         * allowed.
         */
        private UUID opponentOf(UUID fighterId) {
            if (firstEnemyId.equals(fighterId)) {
                return secondEnemyId;
            }
            if (secondEnemyId.equals(fighterId)) {
                return firstEnemyId;
            }
            return null;
        }
    }

    /**
     * Snapshot of the player taken by capturePlayerStats, with each value already clamped.
     */
    private record MatchedStats(
            double battlePower,
            double maxHealth,
            double meleeDamage,
            double kiDamage,
            int playerLevel) {
    }

    /**
     * One member's pre-match state, used by finishTeam to send them back.
     */
    private record ReturnState(
            ResourceKey<Level> dimension,
            Vec3 position,
            float yaw,
            float pitch,
            boolean invulnerable,
            boolean noGravity,
            GameType gameMode,
            boolean flySkillActive,
            boolean mayFly,
            boolean flying,
            int flightMode) {
        /**
         * Reads the player's current dimension, position, rotation, flags, game mode and flight,
         * all at the moment of the call.
         */
        private static ReturnState capture(ServerPlayer player) {
            FlightState flight = FlightState.capture(player);
            return new ReturnState(
                    player.m_9236_().m_46472_(),
                    player.m_20182_(),
                    player.m_146908_(),
                    player.m_146909_(),
                    player.m_20147_(),
                    player.m_20068_(),
                    player.f_8941_.m_9290_(),
                    flight.skillActive(),
                    flight.mayFly(),
                    flight.flying(),
                    flight.mode());
        }
    }

    /**
     * The fly skill and mode default to false and 0 without the stats capability, while the two
     * ability flags are always read from the player.
     */
    private record FlightState(boolean skillActive, boolean mayFly, boolean flying, int mode) {
        private static FlightState capture(ServerPlayer player) {
            boolean[] skillActive = {false};
            int[] mode = {0};
            StatsProvider.get(StatsCapability.INSTANCE, player).ifPresent(stats -> {
                Skill fly = stats.getSkills().getSkill("fly");
                skillActive[0] = fly != null && fly.isActive();
                mode[0] = stats.getStatus().getFlightMode();
            });
            return new FlightState(
                    skillActive[0],
                    player.m_150110_().f_35936_,
                    player.m_150110_().f_35935_,
                    mode[0]);
        }
    }
}
