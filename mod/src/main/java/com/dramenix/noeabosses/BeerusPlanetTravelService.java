/*
 * Moves a player to the Beerus planet dimension, either from a ridden space pod or by flying into
 * the planet's approach zone in deep space, through a per-player transaction that spans several
 * server ticks. A request validates the destination, places chunk tickets, starts asynchronous
 * loads around the arrival point and stores a Transaction in PENDING. Each server tick then drives
 * prepare until the teleport is committed, and verify until the arrival is confirmed or a deadline
 * passes. Just before the teleport a recovery record is written into the player's persistent data,
 * and it is cleared on success or failure, so login can finish or undo a transfer cut off by a
 * disconnect or shutdown. Every exit path releases the chunk tickets and removes the transaction,
 * and a persistent flag marks flight visits so the player can fly back out to deep space.
 */
package com.dramenix.noeabosses;

import com.dramenix.noeabosses.entity.DeepSpacePlanetEntity;
import com.dragonminez.common.init.MainEntities;
import com.dragonminez.common.init.entities.SpacePodEntity;
import com.dragonminez.common.spacepod.SpacePodDestinationDefinition;
import com.dragonminez.common.spacepod.SpacePodDestinationRegistry;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;
import com.mojang.datafixers.util.Either;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ChunkHolder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;

@Mod.EventBusSubscriber(modid = "noeabosses")
public final class BeerusPlanetTravelService {
    /**
     * Must equal both the id passed to request and the registry id looked up in
     * validateDestination; any other id is refused.
     */
    public static final String DESTINATION_ID = "beerus";
    /**
     * Every success check compares the player's current dimension key with this, and
     * validateDestination refuses a registry definition that points anywhere else.
     */
    public static final ResourceKey<Level> DIMENSION = ResourceKey.m_135785_(Registries.f_256858_,
            ResourceLocation.fromNamespaceAndPath("dmzsuper", "beerus_planet"));
    /**
     * Added to the planet's visual radius to form the flight trigger sphere: a visual radius of 30
     * gives a trigger distance of 50.
     */
    public static final double BODY_APPROACH_DISTANCE = 20.0D;

    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Key of the compound that writeRecovery stores at commit and login reads; its presence means
     * a teleport began but was never confirmed.
     */
    private static final String RECOVERY_TAG = "NoeaV095BeerusTravelRecovery";
    /**
     * Boolean set after a verified flight arrival. returnFromFlightVisit requires it, and it is
     * removed when the player leaves the target dimension, respawns elsewhere or logs in outside
     * it.
     */
    private static final String FLIGHT_VISIT_TAG = "NoeaBeerusSpaceFlightVisit";
    /**
     * Game time before which flight requests and flight returns are refused; notices set it 60
     * ticks ahead and a failed flight transfer sets it 100 ticks ahead.
     */
    private static final String FLIGHT_RETRY_TAG = "NoeaBeerusSpaceFlightRetryUntil";
    /**
     * Any positive value blocks requestFlight; returnFromFlightVisit sets it to 80.
     */
    private static final String SPACE_COOLDOWN_TAG = "NoeaDeepSpaceEntryCooldown";
    private static final double BODY_RADIUS = 68.0D;
    /**
     * Vertical lift from the solar-system body's stored y to the centre that return positions are
     * built around.
     */
    private static final double BODY_CENTER_HEIGHT = 48.0D;
    private static final double RETURN_CLEARANCE = 40.0D;
    /**
     * Ticks allowed from request until commit, counted on the same game clock that tick reads.
     */
    private static final int PREPARE_TIMEOUT_TICKS = 6_000;
    /**
     * Ticks allowed after commit for verify to see the player standing at the arrival.
     */
    private static final int VERIFY_TIMEOUT_TICKS = 100;
    /**
     * Largest ring distance, in blocks, searched sideways around the preferred arrival.
     */
    private static final int ARRIVAL_SEARCH_RADIUS = 4;
    /**
     * Tried in order, nearest first and alternating below then above, so the closest safe height
     * wins.
     */
    private static final int[] ARRIVAL_VERTICAL_OFFSETS = {0, -1, 1, -2, 2, -3, 3, -4, 4};
    /**
     * Used both when adding and when removing tickets; a removal matches only when type, chunk,
     * level and id are all identical.
     */
    private static final int TICKET_LEVEL = 1;
    private static final double MAX_COORDINATE = 29_999_984.0D;
    /**
     * Tickets are keyed by UUID, and the player's UUID is the ticket id.
     */
    private static final TicketType<UUID> TRAVEL_TICKET = TicketType.m_9462_("noeabosses_beerus_travel", UUID::compareTo);
    /**
     * Open transactions keyed by player UUID; a present key means the player is busy and new
     * requests are refused. Removal uses remove(key, value), so a stale reference never evicts a
     * newer entry.
     */
    private static final Map<UUID, Transaction> PENDING = new HashMap<>();

    private BeerusPlanetTravelService() {
    }

    /**
     * Pod-path entry: refuses a player who already has a pending transaction, then checks the pod
     * ride and the destination before starting.
     */
    public static void request(ServerPlayer player, String requestedId) {
        if (player == null) {
            return;
        }
        if (PENDING.containsKey(player.m_20148_())) {
            message(player, "message.noeabosses.beerus_travel.busy", ChatFormatting.YELLOW);
            return;
        }
        ValidatedDestination destination = validate(player, requestedId);
        if (destination == null) {
            message(player, "message.noeabosses.beerus_travel.invalid", ChatFormatting.RED);
            return;
        }
        // validate has already confirmed the vehicle is a SpacePodEntity, so the vehicle here is
        // non-null; its UUID is kept so prepare can insist the player stays on that exact pod.
        start(player, SourceSnapshot.capture(player, false), player.m_20202_().m_20148_(), destination);
    }

    public static boolean isInFlightApproach(ServerPlayer player, DeepSpacePlanetEntity planet) {
        // Compared as squared distances to avoid a square root: a visual radius of 48 gives a
        // limit of 68, tested as at most 4624.
        double approachRadius = planet.getVisualRadius() + BODY_APPROACH_DISTANCE;
        return player.m_284548_().m_46472_().equals(DeepSpaceTravel.SPACE)
                && planet.m_9236_() == player.m_9236_()
                && planet.getPlanetId() == CanonicalSolarSystem.BEERUS_ID
                && !planet.m_213877_()
                && !planet.isDetonating()
                && player.m_146892_().m_82557_(planet.getVisualCenter()) <= approachRadius * approachRadius;
    }

    /**
     * Flight entry, returning true only when a transaction was started. The checks up to the
     * approach test refuse silently. Later refusals that need the player to act show a notice and
     * stamp a 60-tick retry window, which also stops the notice from repeating every tick.
     */
    public static boolean requestFlight(ServerPlayer player, DeepSpacePlanetEntity planet) {
        if (PENDING.containsKey(player.m_20148_())
                || AtmosphereTravelService.active(player)
                || player.getPersistentData().m_128451_(SPACE_COOLDOWN_TAG) > 0
                || player.getPersistentData().m_128454_(FLIGHT_RETRY_TAG) > player.f_8924_.m_129783_().m_46467_()
                || !isInFlightApproach(player, planet)) {
            return false;
        }
        // These policy and player-state refusals are silent as well and leave no retry stamp.
        if (!V095ServerPolicySnapshot.current().deepSpaceEnabled() || !player.m_6084_() || player.m_5833_()) {
            return false;
        }
        // Flight travel is refused while riding a pod; pod riders go through request instead.
        if (player.m_20202_() instanceof SpacePodEntity) {
            flightNotice(player, "message.noeabosses.beerus_travel.dismount");
            return false;
        }
        if (!canFly(player)) {
            return false;
        }
        // The unlock tag is checked only on this path, so the pod path does not depend on it.
        if (!player.m_19880_().contains("noeabosses.beerus_planet_unlocked")) {
            flightNotice(player, "message.noeabosses.beerus_travel.locked");
            return false;
        }
        // Calls validateDestination directly, because validate requires riding a pod.
        ValidatedDestination destination = validateDestination(player, DESTINATION_ID);
        if (destination == null) {
            flightNotice(player, "message.noeabosses.beerus_travel.invalid");
            return false;
        }
        // Flight is stopped and motion cleared before the snapshot, so the recorded source is
        // where the player stays while chunks load.
        SonicFlightService.stop(player);
        player.m_20256_(Vec3.f_82478_);
        start(player, SourceSnapshot.capture(player, true), null, destination);
        return true;
    }

    private static void flightNotice(ServerPlayer player, String key) {
        // Example: at game time 1000 the value becomes 1060; requests are refused while it is
        // greater than the clock, which covers ticks up to 1059.
        player.getPersistentData().m_128356_(FLIGHT_RETRY_TAG, player.f_8924_.m_129783_().m_46467_() + 60L);
        message(player, key, ChatFormatting.YELLOW);
    }

    private static boolean canFly(ServerPlayer player) {
        // Combines the player's own state checks with the stats capability: the stored status must
        // be alive, and either the aerial-combat flying state or the player's ability flag must be
        // set. A player without the capability counts as unable to fly.
        return player.m_6084_() && !player.m_5833_() && !player.m_20159_()
                && StatsProvider.get(StatsCapability.INSTANCE, player)
                .map(data -> data.getStatus().isAlive()
                        && (AerialCombatService.flying(data) || player.m_150110_().f_35935_))
                .orElse(false);
    }

    /**
     * Each of the nine arrival chunks gets a ticket before it is requested, so the chunks stay
     * loaded while the futures complete and until release removes the same tickets.
     */
    private static void start(ServerPlayer player, SourceSnapshot source, UUID sourcePodId,
            ValidatedDestination destination) {
        ArrayList<ChunkPos> tickets = arrivalChunks(destination.position());
        ArrayList<CompletableFuture<Either<ChunkAccess, ChunkHolder.ChunkLoadingFailure>>> futures =
                new ArrayList<>(tickets.size());
        UUID ticketId = player.m_20148_();
        for (ChunkPos chunk : tickets) {
            destination.level.m_7726_().m_8387_(TRAVEL_TICKET, chunk, TICKET_LEVEL, ticketId);
            futures.add(destination.level.m_7726_().m_8431_(
                    chunk.f_45578_, chunk.f_45579_, ChunkStatus.f_62326_, true));
        }
        // Deadlines use this level's game time, the same clock that tick reads; the first one is
        // now plus 6000.
        long now = player.f_8924_.m_129783_().m_46467_();
        // Tickets and futures are stored as unmodifiable copies, so release removes exactly the
        // tickets that were added here.
        PENDING.put(player.m_20148_(), new Transaction(player.m_20148_(), source, sourcePodId, destination,
                List.copyOf(tickets), List.copyOf(futures), ticketId, now + PREPARE_TIMEOUT_TICKS));
        message(player, "message.noeabosses.beerus_travel.preparing", ChatFormatting.LIGHT_PURPLE);
    }

    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent event) {
        // Acts once per server tick, in the END phase, and returns at once while nothing is
        // pending.
        if (event.phase != TickEvent.Phase.END || PENDING.isEmpty()) {
            return;
        }
        MinecraftServer server = event.getServer();
        long now = server.m_129783_().m_46467_();
        // Iterates a copy, because prepare, verify and fail remove entries from PENDING during the
        // loop.
        for (Transaction transaction : List.copyOf(PENDING.values())) {
            ServerPlayer player = server.m_6846_().m_11259_(transaction.playerId);
            // A transaction whose player is no longer in the player list is discarded with its
            // tickets released; nobody is moved.
            if (player == null) {
                release(transaction);
                PENDING.remove(transaction.playerId, transaction);
                continue;
            }
            if (transaction.committed) {
                verify(player, transaction, now);
            } else {
                prepare(player, transaction, now);
            }
        }
    }

    /**
     * Runs every tick until commit, in this order: the source must still hold, the deadline must
     * not have passed, every chunk must be loaded, the destination must validate to the same
     * point, the preparation functions must have run once, and a safe arrival must exist. Steps
     * that only wait return without failing and are retried on the next tick.
     */
    private static void prepare(ServerPlayer player, Transaction transaction, long now) {
        Entity currentVehicle = player.m_20202_();
        // A flight source must still be able to fly with deep space enabled; a pod source must
        // still ride the exact pod recorded at request.
        boolean sourceReady = transaction.source.flight
                ? V095ServerPolicySnapshot.current().deepSpaceEnabled() && canFly(player)
                : currentVehicle instanceof SpacePodEntity && currentVehicle.m_20148_().equals(transaction.sourcePodId);
        // The player must stay in the source dimension and within 64 blocks of the snapshot,
        // compared as a squared distance of 4096.
        boolean sourceValid = sourceReady
                && player.m_284548_().m_46472_().equals(transaction.source.dimension)
                && player.m_20238_(transaction.source.position) <= 64.0D * 64.0D;
        if (!sourceValid) {
            fail(player, transaction, false, "source changed during preflight");
            return;
        }
        if (now > transaction.deadline) {
            // The message depends on whether the preparation functions ran: if they did, the
            // chunks were ready and only a safe spot was missing.
            fail(player, transaction, false, transaction.destinationPrepared
                    ? "no safe arrival became available within the preparation window"
                    : "arrival chunks timed out");
            return;
        }
        // Waiting here is not a failure; the deadline check above ends the wait.
        if (!futuresSucceeded(transaction.futures) || !chunksReady(transaction.destination.level, transaction.tickets)) {
            return;
        }

        // Checked again with the same rules as the original request, because unlock rules or the
        // registry may change while chunks load. A squared shift above 1.0e-8, about 0.0001
        // blocks, counts as a change.
        ValidatedDestination currentDestination = transaction.source.flight
                ? validateDestination(player, DESTINATION_ID)
                : validate(player, DESTINATION_ID);
        if (currentDestination == null || currentDestination.level != transaction.destination.level
                || currentDestination.position.m_82557_(transaction.destination.position) > 1.0e-8D) {
            fail(player, transaction, false, "destination authorization changed during preflight");
            return;
        }
        // destinationPrepared persists across ticks, so the functions run at most once per
        // transaction even while the arrival search below keeps returning null.
        if (!transaction.destinationPrepared) {
            transaction.destinationPrepared = runDestinationPreparation(player.f_8924_);
            if (!transaction.destinationPrepared) {
                fail(player, transaction, false, "arrival construction command failed");
                return;
            }
        }
        // Null leaves the transaction waiting for a later tick; the stored value is the exact
        // point verify later checks.
        transaction.arrival = resolveSafeLoadedArrival(
                transaction.destination.level, transaction.destination.position);
        if (transaction.arrival == null) {
            return;
        }

        // The recovery record must be written before the pod is removed and the player moved, so
        // an interruption from here on can be settled at login.
        writeRecovery(player, transaction.source);
        // Pod travel dismounts the player and discards the source pod; a fresh pod is spawned only
        // once verify succeeds.
        if (!transaction.source.flight) {
            player.m_8127_();
            currentVehicle.m_146870_();
        }
        Vec3 position = transaction.arrival;
        // Lands 0.05 above the resolved feet height so the player does not start inside the floor
        // block.
        boolean moved = player.m_264318_(transaction.destination.level, position.f_82479_,
                position.f_82480_ + 0.05D, position.f_82481_, Collections.emptySet(),
                player.m_146908_(), player.m_146909_());
        // A false result or the wrong dimension after the call leads to a failure with recovery,
        // since the source pod is already gone.
        if (!moved || !player.m_284548_().m_46472_().equals(DIMENSION)) {
            fail(player, transaction, true, "dimension commit failed");
            return;
        }

        // Clearing motion and fall distance keeps the source's velocity and fall damage from
        // carrying over to the arrival.
        player.m_20256_(Vec3.f_82478_);
        player.f_19789_ = 0.0F;
        // From here on tick calls verify instead of prepare, under a fresh 100-tick deadline.
        transaction.committed = true;
        transaction.deadline = now + VERIFY_TIMEOUT_TICKS;
    }

    /**
     * Succeeds once the player is in the target dimension, the arrival is still a loaded safe
     * spot, and the player stands within 16 blocks of it (256 squared). Otherwise it waits until
     * the deadline and then fails with recovery.
     */
    private static void verify(ServerPlayer player, Transaction transaction, long now) {
        if (!player.m_284548_().m_46472_().equals(DIMENSION)) {
            fail(player, transaction, true, "player left target before verification");
            return;
        }
        Vec3 arrival = transaction.arrival;
        if (arrival != null && isValidLoadedArrival(transaction.destination.level, arrival)
                && player.m_20182_().m_82557_(arrival) <= 256.0D) {
            if (transaction.source.flight) {
                markFlightVisit(player);
            }
            // Recovery is cleared before the pod is spawned and the tickets released, so a later
            // login never undoes an arrival that was already confirmed.
            clearRecovery(player);
            if (!transaction.source.flight) {
                spawnArrivalPod(player, arrival);
            }
            release(transaction);
            PENDING.remove(transaction.playerId, transaction);
            if (transaction.source.flight) {
                message(player, "message.noeabosses.beerus_travel.success_flight", ChatFormatting.GREEN);
            } else {
                message(player, "message.noeabosses.beerus_travel.success", ChatFormatting.GREEN);
            }
            return;
        }
        if (now > transaction.deadline) {
            fail(player, transaction, true, "post-teleport verification timed out");
        }
    }

    /**
     * Pod rules on top of validateDestination: the id must be the Beerus id, the player must pass
     * the first state check, ride a SpacePodEntity and not already be in the target dimension. A
     * stats status that is not alive is refused; a missing capability counts as alive.
     */
    private static ValidatedDestination validate(ServerPlayer player, String requestedId) {
        if (!DESTINATION_ID.equals(requestedId) || !player.m_6084_()
                || !(player.m_20202_() instanceof SpacePodEntity)
                || player.m_284548_().m_46472_().equals(DIMENSION)) {
            return null;
        }
        boolean dmzDead = StatsProvider.get(StatsCapability.INSTANCE, player)
                .map(data -> !data.getStatus().isAlive()).orElse(false);
        if (dmzDead) {
            return null;
        }
        return validateDestination(player, requestedId);
    }

    /**
     * Destination check shared by both paths: a registry definition whose unlock rules accept the
     * player, the target dimension loaded, and a finite point within the coordinate limit, the
     * world border and the build height margins.
     */
    private static ValidatedDestination validateDestination(ServerPlayer player, String requestedId) {
        SpacePodDestinationDefinition definition = SpacePodDestinationRegistry.getServerDestination(requestedId);
        if (definition == null || definition.unlockRules() == null || !definition.unlockRules().test(player)) {
            return null;
        }
        // A dimension string that does not parse yields null and is refused, as is any dimension
        // other than the target.
        ResourceLocation dimensionId = ResourceLocation.m_135820_(definition.dimension());
        if (dimensionId == null || !DIMENSION.m_135782_().equals(dimensionId)) {
            return null;
        }
        // Null when the target level is not loaded on this server.
        ServerLevel target = player.f_8924_.m_129880_(DIMENSION);
        if (target == null) {
            return null;
        }
        // The point is resolved from the player's current position, which is why prepare runs this
        // again and compares the results.
        Vec3 position = definition.resolvePosition(player.m_20182_());
        // Example: a y equal to the level minimum plus 1 fails the "at least minimum plus 2" test,
        // and a y of maximum minus 2 also fails.
        if (!finite(position) || Math.abs(position.f_82479_) > MAX_COORDINATE
                || Math.abs(position.f_82481_) > MAX_COORDINATE
                || position.f_82480_ < target.m_141937_() + 2
                || position.f_82480_ >= target.m_151558_() - 2
                || !target.m_6857_().m_61937_(BlockPos.m_274446_(position))) {
            return null;
        }
        return new ValidatedDestination(target, position);
    }

    /**
     * Sends a visiting player back out to deep space. It requires the target dimension with the
     * visit flag set, the ability to fly, no pending transaction, deep space enabled and no active
     * retry stamp. Success removes the flag and sets an 80 entry cooldown; failure shows a notice
     * with a 60-tick retry stamp.
     */
    static boolean returnFromFlightVisit(ServerPlayer player) {
        if (!player.m_284548_().m_46472_().equals(DIMENSION) || !canFly(player)
                || PENDING.containsKey(player.m_20148_())
                || !player.getPersistentData().m_128471_(FLIGHT_VISIT_TAG)
                || AtmosphereTravelService.active(player)
                || !V095ServerPolicySnapshot.current().deepSpaceEnabled()
                || player.getPersistentData().m_128454_(FLIGHT_RETRY_TAG)
                > player.f_8924_.m_129783_().m_46467_()) {
            return false;
        }
        ServerLevel space = player.f_8924_.m_129880_(DeepSpaceTravel.SPACE);
        Vec3 position = space == null ? null : flightReturnPosition(space);
        if (position == null) {
            flightNotice(player, "message.noeabosses.beerus_travel.failed");
            return false;
        }
        SonicFlightService.stop(player);
        // Keeps the player's yaw and resets pitch to 0 on arrival.
        if (!player.m_264318_(space, position.f_82479_, position.f_82480_, position.f_82481_,
                Collections.emptySet(), player.m_146908_(), 0.0F)) {
            flightNotice(player, "message.noeabosses.beerus_travel.failed");
            return false;
        }
        player.getPersistentData().m_128473_(FLIGHT_VISIT_TAG);
        player.getPersistentData().m_128405_(SPACE_COOLDOWN_TAG, 80);
        player.m_20256_(Vec3.f_82478_);
        player.f_19789_ = 0.0F;
        // The client is re-synced after the flag changes, as markFlightVisit also does.
        DeepSpaceNetwork.sync(player, false, 0, 0, 0L);
        message(player, "message.noeabosses.deep_space.return", ChatFormatting.AQUA);
        return true;
    }

    private static void markFlightVisit(ServerPlayer player) {
        player.getPersistentData().m_128379_(FLIGHT_VISIT_TAG, true);
        DeepSpaceNetwork.sync(player, false, 0, 0, 0L);
    }

    /**
     * Tries eight points 128 blocks out from the body centre, starting with the horizontal
     * direction toward the point (0, 700) and rotating 45 degrees per step; index 2, for instance,
     * turns the start direction by π/2. The first point inside the border whose feet and head
     * blocks are clear wins, and null means none was.
     */
    private static Vec3 flightReturnPosition(ServerLevel space) {
        CanonicalSolarSystem.Body body = CanonicalSolarSystem.body(CanonicalSolarSystem.BEERUS_ID);
        if (body == null) {
            return null;
        }
        Vec3 center = new Vec3(body.x(), body.y() + BODY_CENTER_HEIGHT, body.z());
        // y is zeroed before normalizing, so every candidate sits at the centre's height.
        Vec3 towardEarth = new Vec3(0.0D - body.x(), 0.0D, 700.0D - body.z()).m_82541_();
        double returnRadius = 128.0D;
        for (int index = 0; index < 8; index++) {
            Vec3 direction = towardEarth.m_82524_((float) (index * Math.PI / 4.0D));
            BlockPos feet = BlockPos.m_274446_(center.m_82549_(direction.m_82490_(returnRadius)));
            if (space.m_6857_().m_61937_(feet)) {
                // The candidate's chunk is fetched before its blocks are read.
                space.m_46745_(feet);
                if (hasClearAir(space, feet) && hasClearAir(space, feet.m_7494_())) {
                    return Vec3.m_82539_(feet);
                }
            }
        }
        return null;
    }

    /**
     * True when the position holds no fluid and its block has an empty collision shape.
     */
    private static boolean hasClearAir(ServerLevel level, BlockPos pos) {
        return level.m_6425_(pos).m_76178_() && level.m_8055_(pos).m_60812_(level, pos).m_83281_();
    }

    /**
     * True only when every load future finished normally and holds a chunk on its left side. A
     * future that is unfinished, failed, cancelled or holding a loading failure returns false, so
     * prepare keeps waiting until its deadline.
     */
    private static boolean futuresSucceeded(List<CompletableFuture<Either<ChunkAccess, ChunkHolder.ChunkLoadingFailure>>> futures) {
        for (CompletableFuture<Either<ChunkAccess, ChunkHolder.ChunkLoadingFailure>> future : futures) {
            if (!future.isDone() || future.isCompletedExceptionally() || future.isCancelled()) {
                return false;
            }
            // getNow cannot block here, because isDone was checked above.
            Either<ChunkAccess, ChunkHolder.ChunkLoadingFailure> result = future.getNow(null);
            if (result == null || result.left().isEmpty()) {
                return false;
            }
        }
        return true;
    }

    /**
     * A second check after the futures: the chunk source must still return a chunk for every
     * ticketed position.
     */
    private static boolean chunksReady(ServerLevel level, List<ChunkPos> chunks) {
        for (ChunkPos chunk : chunks) {
            if (level.m_7726_().m_7131_(chunk.f_45578_, chunk.f_45579_) == null) {
                return false;
            }
        }
        return true;
    }

    private static boolean isValidLoadedArrival(ServerLevel level, Vec3 position) {
        // Floors the stored arrival to its feet block and applies the same tests the search used.
        BlockPos feet = BlockPos.m_274561_(position.f_82479_, position.f_82480_, position.f_82481_);
        return isValidLoadedFeet(level, feet);
    }

    private static boolean isValidLoadedFeet(ServerLevel level, BlockPos feet) {
        ChunkPos chunk = new ChunkPos(feet);
        // The chunk, border and position checks run before isSafeFeet, so the standing-space test
        // only reads blocks of a chunk already present.
        return level.m_7726_().m_7131_(chunk.f_45578_, chunk.f_45579_) != null
                && level.m_143340_(feet)
                && level.m_6857_().m_61937_(feet)
                && isSafeFeet(level, feet);
    }

    /**
     * Returns the preferred point itself, with y snapped to the block, when its feet block is
     * valid. Otherwise it scans rings of radius 0 to 4: the centre cell plus ring r of 8r cells, so
     * 81 per height and 729 over the nine offsets. A hit is centred on its block at x+0.5 and z+0.5.
     */
    private static Vec3 resolveSafeLoadedArrival(ServerLevel level, Vec3 preferred) {
        BlockPos origin = BlockPos.m_274446_(preferred);
        if (isValidLoadedFeet(level, origin)) {
            return new Vec3(preferred.f_82479_, origin.m_123342_(), preferred.f_82481_);
        }

        // Search outward ring by ring at each height before trying the next vertical offset.
        for (int verticalOffset : ARRIVAL_VERTICAL_OFFSETS) {
            for (int radius = 0; radius <= ARRIVAL_SEARCH_RADIUS; radius++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    for (int dx = -radius; dx <= radius; dx++) {
                        // Keeps only the cells on the ring's edge; inner cells were already tried
                        // at smaller radii.
                        if (Math.max(Math.abs(dx), Math.abs(dz)) != radius) {
                            continue;
                        }
                        BlockPos candidate = origin.m_7918_(dx, verticalOffset, dz);
                        if (isValidLoadedFeet(level, candidate)) {
                            return new Vec3(candidate.m_123341_() + 0.5D,
                                    candidate.m_123342_(), candidate.m_123343_() + 0.5D);
                        }
                    }
                }
            }
        }
        return null;
    }

    private static boolean isSafeFeet(ServerLevel level, BlockPos feet) {
        // Standing space: feet strictly above the minimum height plus 1 and below the maximum
        // minus 2, a block below that passes the face test on its upper side, and feet and head
        // blocks with no collision and no fluid.
        return feet.m_123342_() > level.m_141937_() + 1
                && feet.m_123342_() < level.m_151558_() - 2
                && level.m_8055_(feet.m_7495_()).m_60783_(level, feet.m_7495_(), Direction.UP)
                && level.m_8055_(feet).m_60812_(level, feet).m_83281_()
                && level.m_8055_(feet.m_7494_()).m_60812_(level, feet.m_7494_()).m_83281_()
                && level.m_6425_(feet).m_76178_()
                && level.m_6425_(feet.m_7494_()).m_76178_();
    }

    /**
     * Runs the two datapack functions in order, ensure_core then start, from the server's command
     * source at permission level 4. A command that reports no success, or a RuntimeException
     * thrown out of these calls, is treated as failure and logged.
     */
    private static boolean runDestinationPreparation(MinecraftServer server) {
        try {
            CommandSourceStack source = server.m_129893_().m_81325_(4).m_81324_();
            if (server.m_129892_().m_230957_(source, "function noeabosses:beerus_planet_install/ensure_core") <= 0
                    || server.m_129892_().m_230957_(source, "function noeabosses:beerus_planet_install/start") <= 0) {
                LOGGER.error("Beerus Planet arrival preparation failed");
                return false;
            }
            return true;
        } catch (RuntimeException exception) {
            LOGGER.error("Beerus Planet arrival preparation failed", exception);
            return false;
        }
    }

    /**
     * The 3x3 chunks around the destination. The arrival search reaches at most 4 blocks sideways,
     * which can cross into a neighbouring chunk but never two chunks away, so every candidate
     * falls within these nine.
     */
    private static ArrayList<ChunkPos> arrivalChunks(Vec3 position) {
        ChunkPos center = new ChunkPos(BlockPos.m_274446_(position));
        ArrayList<ChunkPos> chunks = new ArrayList<>(9);
        for (int dz = -1; dz <= 1; dz++) {
            for (int dx = -1; dx <= 1; dx++) {
                chunks.add(new ChunkPos(center.f_45578_ + dx, center.f_45579_ + dz));
            }
        }
        return chunks;
    }

    /**
     * Places a new pod at the arrival, facing the player's yaw, and mounts the player only if the
     * level accepted the entity.
     */
    private static void spawnArrivalPod(ServerPlayer player, Vec3 position) {
        SpacePodEntity pod = new SpacePodEntity(MainEntities.SPACE_POD.get(), player.m_284548_());
        pod.m_7678_(position.f_82479_, position.f_82480_, position.f_82481_, player.m_146908_(), 0.0F);
        if (player.m_284548_().m_7967_(pod)) {
            player.m_7998_(pod, true);
        }
    }

    /**
     * Shared failure exit. With recover set, safeReturn moves the player back first. A flight
     * source gets a 100-tick retry stamp so the approach zone does not trigger again straight
     * away. In every case the recovery record is cleared, the tickets released and the transaction
     * removed.
     */
    private static void fail(ServerPlayer player, Transaction transaction, boolean recover, String reason) {
        LOGGER.warn("Beerus Planet travel for {} failed safely: {}", player.m_36316_().getName(), reason);
        if (recover) {
            safeReturn(player, transaction.source);
        }
        if (transaction.source.flight) {
            player.getPersistentData().m_128356_(FLIGHT_RETRY_TAG, player.f_8924_.m_129783_().m_46467_() + 100L);
        }
        clearRecovery(player);
        release(transaction);
        PENDING.remove(transaction.playerId, transaction);
        message(player, "message.noeabosses.beerus_travel.failed", ChatFormatting.RED);
    }

    private static void release(Transaction transaction) {
        for (ChunkPos chunk : transaction.tickets) {
            transaction.destination.level.m_7726_().m_8438_(
                    TRAVEL_TICKET, chunk, TICKET_LEVEL, transaction.ticketId);
        }
    }

    /**
     * Sends the player back to the snapshot's dimension, or to the server's default level if that
     * dimension is gone. A flight source goes to a deep-space return point when that dimension is
     * deep space, otherwise to a safe landing near the default level's spawn, and stays put if no
     * safe landing exists. A pod source uses safeReturnPosition.
     */
    private static void safeReturn(ServerPlayer player, SourceSnapshot snapshot) {
        MinecraftServer server = player.f_8924_;
        ServerLevel level = server.m_129880_(snapshot.dimension);
        if (level == null) {
            level = server.m_129783_();
        }
        Vec3 destination;
        if (snapshot.flight) {
            destination = level.m_46472_().equals(DeepSpaceTravel.SPACE)
                    ? flightReturnPosition(level)
                    : null;
            if (destination == null) {
                level = server.m_129783_();
                BlockPos spawn = level.m_220360_();
                BlockPos feet = DeepSpaceTravel.findSafeLanding(level, spawn, spawn);
                if (!DeepSpaceTravel.isSafeLanding(level, feet)) {
                    return;
                }
                destination = Vec3.m_82539_(feet);
            }
        } else {
            destination = safeReturnPosition(level, snapshot);
        }
        player.m_8127_();
        player.m_8999_(level, destination.f_82479_, destination.f_82480_, destination.f_82481_,
                snapshot.yaw, snapshot.pitch);
        player.m_20256_(Vec3.f_82478_);
        player.f_19789_ = 0.0F;
    }

    /**
     * Prefers the exact snapshot position when the level matches the snapshot's dimension, the
     * coordinates are finite and the block is safe standing space inside the border. Otherwise it
     * uses the spawn column, taking the higher of the heightmap top and spawn y + 1: a heightmap
     * of 70 and a spawn y of 64 give 70.
     */
    private static Vec3 safeReturnPosition(ServerLevel level, SourceSnapshot snapshot) {
        if (level.m_46472_().equals(snapshot.dimension) && finite(snapshot.position)) {
            BlockPos preferred = BlockPos.m_274446_(snapshot.position);
            level.m_46745_(preferred);
            if (isSafeFeet(level, preferred) && level.m_6857_().m_61937_(preferred)) {
                return snapshot.position;
            }
        }
        BlockPos spawn = level.m_220360_();
        level.m_46745_(spawn);
        int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, spawn.m_123341_(), spawn.m_123343_());
        return new Vec3(spawn.m_123341_() + 0.5D, Math.max(y, spawn.m_123342_() + 1), spawn.m_123343_() + 0.5D);
    }

    /**
     * Stores the snapshot under the keys dimension, x, y, z, yaw, pitch and flight; readRecovery
     * reads exactly these keys.
     */
    private static void writeRecovery(ServerPlayer player, SourceSnapshot source) {
        CompoundTag tag = new CompoundTag();
        tag.m_128359_("dimension", source.dimension.m_135782_().toString());
        tag.m_128347_("x", source.position.f_82479_);
        tag.m_128347_("y", source.position.f_82480_);
        tag.m_128347_("z", source.position.f_82481_);
        tag.m_128350_("yaw", source.yaw);
        tag.m_128350_("pitch", source.pitch);
        tag.m_128379_("flight", source.flight);
        player.getPersistentData().m_128365_(RECOVERY_TAG, tag);
    }

    /**
     * Returns null when no compound is stored under the key, the dimension string does not parse,
     * or any coordinate is not finite.
     */
    private static SourceSnapshot readRecovery(ServerPlayer player) {
        if (!player.getPersistentData().m_128425_(RECOVERY_TAG, 10)) {
            return null;
        }
        CompoundTag tag = player.getPersistentData().m_128469_(RECOVERY_TAG);
        ResourceLocation id = ResourceLocation.m_135820_(tag.m_128461_("dimension"));
        Vec3 position = new Vec3(tag.m_128459_("x"), tag.m_128459_("y"), tag.m_128459_("z"));
        if (id == null || !finite(position)) {
            return null;
        }
        return new SourceSnapshot(ResourceKey.m_135785_(Registries.f_256858_, id), position,
                tag.m_128457_("yaw"), tag.m_128457_("pitch"), tag.m_128471_("flight"));
    }

    private static void clearRecovery(ServerPlayer player) {
        player.getPersistentData().m_128473_(RECOVERY_TAG);
    }

    @SubscribeEvent
    public static void login(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        SourceSnapshot recovery = readRecovery(player);
        if (recovery == null) {
            clearRecovery(player);
            if (!player.m_284548_().m_46472_().equals(DIMENSION)) {
                player.getPersistentData().m_128473_(FLIGHT_VISIT_TAG);
            }
            return;
        }
        if (player.m_284548_().m_46472_().equals(DIMENSION)) {
            Vec3 preferred = new Vec3(BeerusDestinationPolicy.X, BeerusDestinationPolicy.Y, BeerusDestinationPolicy.Z);
            player.m_284548_().m_46745_(BlockPos.m_274446_(preferred));
            Vec3 arrival = resolveSafeLoadedArrival(player.m_284548_(), preferred);
            if (arrival != null) {
                if (recovery.flight) {
                    // A flight arrival is moved to the found spot only when it lies more than 16
                    // blocks away, and is then marked as a flight visit.
                    if (player.m_20182_().m_82557_(arrival) > 256.0D) {
                        player.m_8999_(player.m_284548_(), arrival.f_82479_,
                                arrival.f_82480_ + 0.05D, arrival.f_82481_,
                                player.m_146908_(), player.m_146909_());
                    }
                    markFlightVisit(player);
                    message(player, "message.noeabosses.beerus_travel.success_flight", ChatFormatting.GREEN);
                } else {
                    message(player, "message.noeabosses.beerus_travel.success", ChatFormatting.GREEN);
                }
                clearRecovery(player);
                return;
            }
            safeReturn(player, recovery);
        }
        clearRecovery(player);
    }

    @SubscribeEvent
    public static void dimensionChanged(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getFrom().equals(DIMENSION) && event.getEntity() instanceof ServerPlayer player) {
            player.getPersistentData().m_128473_(FLIGHT_VISIT_TAG);
        }
    }

    @SubscribeEvent
    public static void respawned(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player
                && !player.m_284548_().m_46472_().equals(DIMENSION)) {
            player.getPersistentData().m_128473_(FLIGHT_VISIT_TAG);
        }
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        Transaction transaction = PENDING.remove(player.m_20148_());
        if (transaction == null) {
            return;
        }
        if (transaction.committed) {
            safeReturn(player, transaction.source);
        }
        clearRecovery(player);
        release(transaction);
    }

    @SubscribeEvent
    public static void stopping(ServerStoppingEvent event) {
        for (Transaction transaction : List.copyOf(PENDING.values())) {
            ServerPlayer player = event.getServer().m_6846_().m_11259_(transaction.playerId);
            if (player != null && transaction.committed) {
                safeReturn(player, transaction.source);
                clearRecovery(player);
            }
            release(transaction);
        }
        PENDING.clear();
    }

    /**
     * Rejects NaN and infinite components in positions taken from stored or computed data before
     * they reach block conversion or a teleport.
     */
    private static boolean finite(Vec3 position) {
        return Double.isFinite(position.f_82479_)
                && Double.isFinite(position.f_82480_)
                && Double.isFinite(position.f_82481_);
    }

    /**
     * Sends the translated key in the given colour.
     */
    private static void message(ServerPlayer player, String key, ChatFormatting color) {
        player.m_5661_(Component.m_237115_(key).m_130940_(color), true);
    }

    /**
     * Where and how travel started; the flight flag selects the flight rules in prepare, verify,
     * fail and safeReturn.
     */
    private record SourceSnapshot(ResourceKey<Level> dimension, Vec3 position,
            float yaw, float pitch, boolean flight) {
        static SourceSnapshot capture(ServerPlayer player, boolean flight) {
            return new SourceSnapshot(player.m_284548_().m_46472_(), player.m_20182_(),
                    player.m_146908_(), player.m_146909_(), flight);
        }
    }

    /**
     * Target level and resolved point; prepare compares a fresh result against this to detect
     * changes.
     */
    private record ValidatedDestination(ServerLevel level, Vec3 position) {
    }

    /**
     * Mutable per-player state carried between ticks. The deadline is replaced at commit, the
     * arrival is set by prepare and read by verify, destinationPrepared limits the preparation
     * functions to one run, and committed switches tick from prepare to verify.
     */
    private static final class Transaction {
        final UUID playerId;
        final SourceSnapshot source;
        /**
         * Null for flight transactions, which have no source pod.
         */
        final UUID sourcePodId;
        final ValidatedDestination destination;
        final List<ChunkPos> tickets;
        final List<CompletableFuture<Either<ChunkAccess, ChunkHolder.ChunkLoadingFailure>>> futures;
        /**
         * Always the player's UUID, the id under which start added the tickets.
         */
        final UUID ticketId;
        long deadline;
        Vec3 arrival;
        boolean destinationPrepared;
        boolean committed;

        Transaction(UUID playerId, SourceSnapshot source, UUID sourcePodId,
                ValidatedDestination destination, List<ChunkPos> tickets,
                List<CompletableFuture<Either<ChunkAccess, ChunkHolder.ChunkLoadingFailure>>> futures,
                UUID ticketId, long deadline) {
            this.playerId = playerId;
            this.source = source;
            this.sourcePodId = sourcePodId;
            this.destination = destination;
            this.tickets = tickets;
            this.futures = futures;
            this.ticketId = ticketId;
            this.deadline = deadline;
        }
    }
}
