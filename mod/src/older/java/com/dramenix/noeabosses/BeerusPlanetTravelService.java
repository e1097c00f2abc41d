/*
 * Moves a player riding a SpacePodEntity to the beerus_planet dimension as a staged transaction
 * driven by the server tick. request validates the destination, adds TRAVEL_TICKET entries and
 * starts loads for the 3x3 chunks around the arrival, then stores a Transaction in PENDING. On
 * each END tick, prepare waits for those loads, revalidates, runs the install functions once,
 * finds a standing spot, saves a recovery tag, discards the pod and teleports the player. verify
 * then confirms the arrival, spawns a new pod and releases the tickets. A failure, logout or
 * server stop releases the tickets and, once the move is committed, sends the player back to the
 * captured source.
 */
package com.dramenix.noeabosses;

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
import net.minecraft.world.level.chunk.LevelChunk;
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
     * Must equal the requestedId given to request. prepare rechecks validate against this same id.
     */
    public static final String DESTINATION_ID = "beerus";
    public static final ResourceKey<Level> DIMENSION = ResourceKey.m_135785_(
            Registries.f_256858_,
            ResourceLocation.fromNamespaceAndPath("dmzsuper", "beerus_planet")
    );

    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Key in the player's persistent data for the source snapshot. prepare writes it just before
     * the teleport, and verify, fail, logout, stopping or the login check remove it.
     */
    private static final String RECOVERY_TAG = "NoeaV095BeerusTravelRecovery";
    /**
     * Ticks allowed from request until commit, covering chunk loading, the install functions and
     * the arrival search. At 20 ticks per second, 6000 ticks is five minutes.
     */
    private static final int PREPARE_TIMEOUT_TICKS = 6000;
    /**
     * At commit, the deadline is reset to this many ticks for verify.
     */
    private static final int VERIFY_TIMEOUT_TICKS = 100;
    private static final int ARRIVAL_SEARCH_RADIUS = 4;
    /**
     * Every ring at offset 0 is tried before any ring at -1, then +1, and so on out to plus or
     * minus 4.
     */
    private static final int[] ARRIVAL_VERTICAL_OFFSETS = {
            0, -1, 1, -2, 2, -3, 3, -4, 4
    };
    private static final int TICKET_LEVEL = 1;
    private static final double MAX_COORDINATE = 29_999_984.0D;
    /**
     * Ticket values are player UUIDs ordered by UUID.compareTo, so each player's tickets are added
     * and removed under that player's own id.
     */
    private static final TicketType<UUID> TRAVEL_TICKET = TicketType.m_9462_(
            "noeabosses_beerus_travel",
            UUID::compareTo
    );

    /**
     * Maps a player's UUID to the Transaction in progress for them, and request refuses a second
     * one. It is a plain HashMap changed from request, tick and the event handlers.
     */
    private static final Map<UUID, Transaction> PENDING = new HashMap<>();

    private BeerusPlanetTravelService() {}

    public static void request(ServerPlayer player, String requestedId) {
        if (player == null) {
            return;
        }
        // A repeat request while a transaction is pending only gets the busy message.
        if (PENDING.containsKey(player.m_20148_())) {
            message(player, "message.noeabosses.beerus_travel.busy", ChatFormatting.YELLOW);
            return;
        }

        ValidatedDestination destination = validate(player, requestedId);
        if (destination == null) {
            message(player, "message.noeabosses.beerus_travel.invalid", ChatFormatting.RED);
            return;
        }

        // The snapshot is taken before anything changes. prepare compares against it, and
        // safeReturn goes back to it.
        SourceSnapshot source = SourceSnapshot.capture(player);
        // validate has just required m_20202_() to be a SpacePodEntity, so there is a vehicle to
        // read here. prepare later insists the player is still on this same pod.
        UUID sourcePodId = player.m_20202_().m_20148_();
        ArrayList<ChunkPos> tickets = arrivalChunks(destination.position());
        ArrayList<CompletableFuture<Either<ChunkAccess, ChunkHolder.ChunkLoadingFailure>>> futures =
                new ArrayList<>(tickets.size());
        // The player's own UUID doubles as the ticket id, so release removes exactly these
        // tickets.
        UUID ticketId = player.m_20148_();
        for (ChunkPos chunk : tickets) {
            // Each chunk gets a ticket before its load future is requested, and the futures stay
            // in the same order as the tickets.
            destination.level().m_7726_().m_8387_(TRAVEL_TICKET, chunk, TICKET_LEVEL, ticketId);
            futures.add(destination.level().m_7726_().m_8431_(
                    chunk.f_45578_,
                    chunk.f_45579_,
                    ChunkStatus.f_62326_,
                    true
            ));
        }

        // Deadlines use the game time of m_129783_(), whichever dimension the player is in.
        long now = player.f_8924_.m_129783_().m_46467_();
        PENDING.put(player.m_20148_(), new Transaction(
                player.m_20148_(),
                source,
                sourcePodId,
                destination,
                List.copyOf(tickets),
                List.copyOf(futures),
                ticketId,
                now + PREPARE_TIMEOUT_TICKS
        ));
        message(player, "message.noeabosses.beerus_travel.preparing", ChatFormatting.LIGHT_PURPLE);
    }

    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent event) {
        // Work runs once per server tick, in the END phase, and only when something is pending.
        if (event.phase != TickEvent.Phase.END || PENDING.isEmpty()) {
            return;
        }
        MinecraftServer server = event.getServer();
        long now = server.m_129783_().m_46467_();
        // Iterates over a copy because prepare, verify and fail remove entries from PENDING during
        // the loop.
        for (Transaction transaction : List.copyOf(PENDING.values())) {
            ServerPlayer player = server.m_6846_().m_11259_(transaction.playerId);
            if (player == null) {
                // For a player no longer found in the player list, the tickets are released and
                // the entry dropped. No return travel is attempted.
                release(transaction);
                // The two-argument remove deletes the entry only if it still maps to this
                // transaction.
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

    private static void prepare(ServerPlayer player, Transaction transaction, long now) {
        Entity currentVehicle = player.m_20202_();
        // Cancels if the player dismounted, switched pods or changed dimension, or if m_20238_
        // from the captured position exceeds 4096. Nothing has moved yet, so recover is false.
        if (!(currentVehicle instanceof SpacePodEntity)
                || !currentVehicle.m_20148_().equals(transaction.sourcePodId)
                || !player.m_284548_().m_46472_().equals(transaction.source.dimension)
                || player.m_20238_(transaction.source.position) > 4096.0) {
            fail(player, transaction, false, "source changed during preflight");
            return;
        }
        // The reason logged depends on whether the install functions had already run.
        if (now > transaction.deadline) {
            fail(player, transaction, false,
                    transaction.destinationPrepared
                            ? "no safe arrival became available within the preparation window"
                            : "arrival chunks timed out");
            return;
        }
        // Returning without failing means waiting another tick. A load that ended in failure also
        // returns false here, so such a transaction stays until the deadline.
        if (!futuresSucceeded(transaction.futures)) {
            return;
        }
        // Finished futures are not enough: m_7131_ must also return every chunk on this tick.
        if (!chunksReady(transaction.destination.level, transaction.tickets)) {
            return;
        }

        // Reruns every check from request time, including the unlock rules. The resolved position
        // must match the stored one within an m_82557_ of 1e-8.
        ValidatedDestination currentDestination = validate(player, DESTINATION_ID);
        if (currentDestination == null
                || currentDestination.level != transaction.destination.level
                || currentDestination.position.m_82557_(transaction.destination.position) > 1.0e-8D) {
            fail(player, transaction, false, "destination authorization changed during preflight");
            return;
        }
        // destinationPrepared makes the two install functions run at most once per transaction,
        // even when later ticks retry the arrival search.
        if (!transaction.destinationPrepared) {
            transaction.destinationPrepared = runDestinationPreparation(player.f_8924_);
            if (!transaction.destinationPrepared) {
                fail(player, transaction, false, "arrival construction command failed");
                return;
            }
        }

        // A null result means there is no standing spot yet. The next tick searches again, up to
        // the deadline, without rerunning the install functions.
        transaction.arrival = resolveSafeLoadedArrival(
                transaction.destination.level,
                transaction.destination.position
        );
        if (transaction.arrival == null) {
            return;
        }

        // The recovery tag is written before the pod is removed, so a later login with the tag
        // still present can send the player back.
        writeRecovery(player, transaction.source);
        // From here the old pod is discarded, so any failure below goes through fail with recover
        // set to true.
        player.m_8127_();
        currentVehicle.m_146870_();
        Vec3 position = transaction.arrival;
        // The player is placed 0.05 above the arrival's Y and keeps the current yaw and pitch.
        boolean moved = player.m_264318_(
                transaction.destination.level,
                position.f_82479_,
                position.f_82480_ + 0.05D,
                position.f_82481_,
                Collections.emptySet(),
                player.m_146908_(),
                player.m_146909_()
        );
        // Both the boolean result and the resulting dimension are checked, and either one failing
        // sends the player back.
        if (!moved || !player.m_284548_().m_46472_().equals(DIMENSION)) {
            fail(player, transaction, true, "dimension commit failed");
            return;
        }
        player.m_20256_(Vec3.f_82478_);
        player.f_19789_ = 0.0F;
        // From here tick calls verify, which gets a fresh 100-tick window counted from this tick.
        transaction.committed = true;
        transaction.deadline = now + VERIFY_TIMEOUT_TICKS;
    }

    private static void verify(ServerPlayer player, Transaction transaction, long now) {
        if (!player.m_284548_().m_46472_().equals(DIMENSION)) {
            fail(player, transaction, true, "player left target before verification");
            return;
        }
        Vec3 arrival = transaction.arrival;
        // Success needs the arrival to still pass isValidLoadedArrival and the player to be within
        // an m_82557_ of 256 from it. Otherwise verify waits, up to the deadline.
        if (arrival != null
                && isValidLoadedArrival(transaction.destination.level, arrival)
                && player.m_20182_().m_82557_(arrival) <= 256.0D) {
            // The recovery tag is cleared first, then the pod is spawned, the tickets released and
            // the entry removed.
            clearRecovery(player);
            spawnArrivalPod(player, arrival);
            release(transaction);
            PENDING.remove(transaction.playerId, transaction);
            message(player, "message.noeabosses.beerus_travel.success", ChatFormatting.GREEN);
            return;
        }
        if (now > transaction.deadline) {
            fail(player, transaction, true, "post-teleport verification timed out");
        }
    }

    private static ValidatedDestination validate(ServerPlayer player, String requestedId) {
        // Any failed check returns null. request turns that into the invalid message, and prepare
        // turns it into a failure.
        if (!DESTINATION_ID.equals(requestedId)
                || !player.m_6084_()
                || !(player.m_20202_() instanceof SpacePodEntity)
                || player.m_284548_().m_46472_().equals(DIMENSION)) {
            return null;
        }
        // When StatsProvider has no data the player counts as alive, so only a known dead status
        // blocks travel.
        boolean dmzDead = StatsProvider.get(StatsCapability.INSTANCE, player)
                .map(stats -> !stats.getStatus().isAlive())
                .orElse(false);
        if (dmzDead) {
            return null;
        }
        SpacePodDestinationDefinition definition =
                SpacePodDestinationRegistry.getServerDestination(requestedId);
        if (definition == null
                || definition.unlockRules() == null
                || !definition.unlockRules().test(player)) {
            return null;
        }
        // The definition's dimension string must parse and name the same dimension as DIMENSION.
        ResourceLocation dimensionId = ResourceLocation.m_135820_(definition.dimension());
        if (dimensionId == null || !DIMENSION.m_135782_().equals(dimensionId)) {
            return null;
        }
        ServerLevel target = player.f_8924_.m_129880_(DIMENSION);
        if (target == null) {
            return null;
        }
        Vec3 position = definition.resolvePosition(player.m_20182_());
        // The resolved position must be finite and within MAX_COORDINATE on x and z. Its Y must be
        // at least 2 above m_141937_() and below m_151558_() minus 2, and the point must be inside
        // the border. With bounds of -64 and 320, Y must lie in [-62, 318).
        if (!finite(position)
                || Math.abs(position.f_82479_) > MAX_COORDINATE
                || Math.abs(position.f_82481_) > MAX_COORDINATE
                || position.f_82480_ < target.m_141937_() + 2
                || position.f_82480_ >= target.m_151558_() - 2
                || !target.m_6857_().m_61937_(BlockPos.m_274446_(position))) {
            return null;
        }
        return new ValidatedDestination(target, position);
    }

    private static boolean futuresSucceeded(
            List<CompletableFuture<Either<ChunkAccess, ChunkHolder.ChunkLoadingFailure>>> futures
    ) {
        // Returns false as soon as one future is unfinished, failed, cancelled or holds no left
        // value. Only when every future has loaded does it return true.
        for (CompletableFuture<Either<ChunkAccess, ChunkHolder.ChunkLoadingFailure>> future : futures) {
            if (!future.isDone()) {
                return false;
            }
            if (future.isCompletedExceptionally() || future.isCancelled()) {
                return false;
            }
            // getNow(null) does not wait here, because isDone was checked above.
            Either<ChunkAccess, ChunkHolder.ChunkLoadingFailure> result = future.getNow(null);
            if (result == null || result.left().isEmpty()) {
                return false;
            }
        }
        return true;
    }

    private static boolean chunksReady(ServerLevel level, List<ChunkPos> chunks) {
        for (ChunkPos chunk : chunks) {
            // Any chunk for which m_7131_ returns null makes the caller wait another tick.
            LevelChunk loaded = level.m_7726_().m_7131_(chunk.f_45578_, chunk.f_45579_);
            if (loaded == null) {
                return false;
            }
        }
        return true;
    }

    private static boolean isValidLoadedArrival(ServerLevel level, Vec3 position) {
        BlockPos feet = BlockPos.m_274561_(position.f_82479_, position.f_82480_, position.f_82481_);
        return isValidLoadedFeet(level, feet);
    }

    private static boolean isValidLoadedFeet(ServerLevel level, BlockPos feet) {
        ChunkPos chunk = new ChunkPos(feet);
        // The chunk check comes first, so the block tests run only on a chunk that m_7131_
        // returned.
        return level.m_7726_().m_7131_(chunk.f_45578_, chunk.f_45579_) != null
                && level.m_143340_(feet)
                && level.m_6857_().m_61937_(feet)
                && isSafeFeet(level, feet);
    }

    private static Vec3 resolveSafeLoadedArrival(ServerLevel level, Vec3 preferred) {
        // The preferred point keeps its exact x and z if its own block qualifies. Spots found by
        // the search are centred on their block with +0.5.
        BlockPos origin = BlockPos.m_274446_(preferred);
        if (isValidLoadedFeet(level, origin)) {
            return new Vec3(preferred.f_82479_, origin.m_123342_(), preferred.f_82481_);
        }
        for (int verticalOffset : ARRIVAL_VERTICAL_OFFSETS) {
            for (int radius = 1; radius <= ARRIVAL_SEARCH_RADIUS; radius++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    for (int dx = -radius; dx <= radius; dx++) {
                        // Keeps only the ring at exactly this radius, so cells at smaller radii
                        // are not retested. Radius 1 gives 8 cells, 2 gives 16 and 4 gives 32, for
                        // 80 per height and 720 over the nine offsets.
                        if (Math.max(Math.abs(dx), Math.abs(dz)) != radius) {
                            continue;
                        }
                        BlockPos candidate = origin.m_7918_(dx, verticalOffset, dz);
                        if (isValidLoadedFeet(level, candidate)) {
                            return new Vec3(
                                    candidate.m_123341_() + 0.5D,
                                    candidate.m_123342_(),
                                    candidate.m_123343_() + 0.5D
                            );
                        }
                    }
                }
            }
        }
        // Null means no spot was found in the 9x9 area at any of the nine heights. prepare retries
        // on null, and login sends the player back.
        return null;
    }

    private static boolean isSafeFeet(ServerLevel level, BlockPos feet) {
        // Feet must be above m_141937_() plus 1 and below m_151558_() minus 2. The block below
        // must pass m_60783_ on its UP face, and the feet and head blocks must both have m_83281_
        // shapes and m_76178_ fluid states.
        return feet.m_123342_() > level.m_141937_() + 1
                && feet.m_123342_() < level.m_151558_() - 2
                && level.m_8055_(feet.m_7495_()).m_60783_(level, feet.m_7495_(), Direction.UP)
                && level.m_8055_(feet).m_60812_(level, feet).m_83281_()
                && level.m_8055_(feet.m_7494_()).m_60812_(level, feet.m_7494_()).m_83281_()
                && level.m_6425_(feet).m_76178_()
                && level.m_6425_(feet.m_7494_()).m_76178_();
    }

    private static boolean runDestinationPreparation(MinecraftServer server) {
        try {
            CommandSourceStack source = server.m_129893_()
                    .m_81325_(4)
                    .m_81324_();
            // ensure_core runs first, and start runs only if ensure_core returned above zero. A
            // zero or negative result from either one counts as failure.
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

    private static ArrayList<ChunkPos> arrivalChunks(Vec3 position) {
        // Covers the centre chunk and its eight neighbours. A position in chunk (3, -2) yields x
        // from 2 to 4 and z from -3 to -1, nine chunks in all.
        ChunkPos center = new ChunkPos(BlockPos.m_274446_(position));
        ArrayList<ChunkPos> chunks = new ArrayList<>(9);
        for (int dz = -1; dz <= 1; dz++) {
            for (int dx = -1; dx <= 1; dx++) {
                chunks.add(new ChunkPos(center.f_45578_ + dx, center.f_45579_ + dz));
            }
        }
        return chunks;
    }

    private static void spawnArrivalPod(ServerPlayer player, Vec3 position) {
        // Created in the player's current level, which verify has just required to be DIMENSION.
        SpacePodEntity pod = new SpacePodEntity(MainEntities.SPACE_POD.get(), player.m_284548_());
        pod.m_7678_(position.f_82479_, position.f_82480_, position.f_82481_, player.m_146908_(), 0.0F);
        // The player is mounted only if m_7967_ accepted the pod.
        if (player.m_284548_().m_7967_(pod)) {
            player.m_7998_(pod, true);
        }
    }

    private static void fail(
            ServerPlayer player,
            Transaction transaction,
            boolean recover,
            String reason
    ) {
        LOGGER.warn("Beerus Planet travel for {} failed safely: {}", player.m_36316_().getName(), reason);
        // recover is true only for failures after the teleport was attempted. Before that point
        // the player has not moved.
        if (recover) {
            safeReturn(player, transaction.source);
        }
        // Cleanup follows the same order as verify's success path: recovery tag, then tickets,
        // then the PENDING entry.
        clearRecovery(player);
        release(transaction);
        PENDING.remove(transaction.playerId, transaction);
        message(player, "message.noeabosses.beerus_travel.failed", ChatFormatting.RED);
    }

    private static void release(Transaction transaction) {
        // Removes each ticket with the same TRAVEL_TICKET, TICKET_LEVEL and ticketId that request
        // added.
        for (ChunkPos chunk : transaction.tickets) {
            transaction.destination.level.m_7726_().m_8438_(
                    TRAVEL_TICKET,
                    chunk,
                    TICKET_LEVEL,
                    transaction.ticketId
            );
        }
    }

    private static void safeReturn(ServerPlayer player, SourceSnapshot snapshot) {
        MinecraftServer server = player.f_8924_;
        // If the source dimension no longer resolves, m_129783_() is used instead, and
        // safeReturnPosition then falls back to that level's spawn.
        ServerLevel level = server.m_129880_(snapshot.dimension);
        if (level == null) {
            level = server.m_129783_();
        }
        Vec3 destination = safeReturnPosition(level, snapshot);
        // m_8127_ runs before m_8999_, so the player is moved without a vehicle and keeps the
        // captured yaw and pitch.
        player.m_8127_();
        player.m_8999_(
                level,
                destination.f_82479_,
                destination.f_82480_,
                destination.f_82481_,
                snapshot.yaw,
                snapshot.pitch
        );
        player.m_20256_(Vec3.f_82478_);
        player.f_19789_ = 0.0F;
    }

    private static Vec3 safeReturnPosition(ServerLevel level, SourceSnapshot snapshot) {
        // The exact captured position is reused only in its own dimension, and only when it is
        // finite, passes isSafeFeet and is inside the border.
        if (level.m_46472_().equals(snapshot.dimension) && finite(snapshot.position)) {
            BlockPos preferred = BlockPos.m_274446_(snapshot.position);
            level.m_46745_(preferred);
            if (isSafeFeet(level, preferred) && level.m_6857_().m_61937_(preferred)) {
                return snapshot.position;
            }
        }
        // Otherwise the player goes to the m_220360_() column. A spawn of (100, 64, -20) with a
        // heightmap value of 70 gives (100.5, 70, -19.5), and the Y is never lower than one above
        // the spawn Y.
        BlockPos spawn = level.m_220360_();
        level.m_46745_(spawn);
        int y = level.m_6924_(
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                spawn.m_123341_(),
                spawn.m_123343_()
        );
        return new Vec3(spawn.m_123341_() + 0.5D, Math.max(y, spawn.m_123342_() + 1), spawn.m_123343_() + 0.5D);
    }

    private static void writeRecovery(ServerPlayer player, SourceSnapshot source) {
        CompoundTag tag = new CompoundTag();
        // Stores the dimension as a string, plus the coordinates and rotation, which readRecovery
        // parses back.
        tag.m_128359_("dimension", source.dimension.m_135782_().toString());
        tag.m_128347_("x", source.position.f_82479_);
        tag.m_128347_("y", source.position.f_82480_);
        tag.m_128347_("z", source.position.f_82481_);
        tag.m_128350_("yaw", source.yaw);
        tag.m_128350_("pitch", source.pitch);
        player.getPersistentData().m_128365_(RECOVERY_TAG, tag);
    }

    private static SourceSnapshot readRecovery(ServerPlayer player) {
        // Type 10 is the NBT compound type, so any other value under the key counts as no
        // recovery.
        if (!player.getPersistentData().m_128425_(RECOVERY_TAG, 10)) {
            return null;
        }
        CompoundTag tag = player.getPersistentData().m_128469_(RECOVERY_TAG);
        ResourceLocation id = ResourceLocation.m_135820_(tag.m_128461_("dimension"));
        Vec3 position = new Vec3(tag.m_128459_("x"), tag.m_128459_("y"), tag.m_128459_("z"));
        // An unparseable dimension or non-finite coordinates make the whole record unusable, and
        // login then just removes it.
        if (id == null || !finite(position)) {
            return null;
        }
        return new SourceSnapshot(
                ResourceKey.m_135785_(Registries.f_256858_, id),
                position,
                tag.m_128457_("yaw"),
                tag.m_128457_("pitch")
        );
    }

    private static void clearRecovery(ServerPlayer player) {
        player.getPersistentData().m_128473_(RECOVERY_TAG);
    }

    @SubscribeEvent
    public static void login(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        // A tag found here was written by prepare and not removed by verify, fail, logout or
        // stopping.
        SourceSnapshot recovery = readRecovery(player);
        if (recovery == null) {
            clearRecovery(player);
            return;
        }
        // A player who logs in on the planet stays there if a standing spot is found around the
        // fixed point, and otherwise is sent back to the recorded source. Players in any other
        // dimension just lose the tag.
        if (player.m_284548_().m_46472_().equals(DIMENSION)) {
            Vec3 preferred = new Vec3(30.875D, 69.0D, 29.7D);
            player.m_284548_().m_46745_(BlockPos.m_274446_(preferred));
            Vec3 arrival = resolveSafeLoadedArrival(player.m_284548_(), preferred);
            if (arrival != null) {
                clearRecovery(player);
                message(player, "message.noeabosses.beerus_travel.success", ChatFormatting.GREEN);
                return;
            }
            safeReturn(player, recovery);
        }
        clearRecovery(player);
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        // The entry is removed before cleanup, so tick never handles this transaction again.
        Transaction transaction = PENDING.remove(player.m_20148_());
        if (transaction == null) {
            return;
        }
        // Only a committed move is reversed. An uncommitted one leaves the player where they are.
        if (transaction.committed) {
            safeReturn(player, transaction.source);
        }
        clearRecovery(player);
        release(transaction);
    }

    @SubscribeEvent
    public static void stopping(ServerStoppingEvent event) {
        // Every transaction's tickets are released, but only committed players still online are
        // sent back and have their tag removed.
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
     * Rejects NaN and infinity on any axis. validate, safeReturnPosition and readRecovery depend
     * on this check.
     */
    private static boolean finite(Vec3 position) {
        return Double.isFinite(position.f_82479_)
                && Double.isFinite(position.f_82480_)
                && Double.isFinite(position.f_82481_);
    }

    private static void message(
            ServerPlayer player,
            String key,
            ChatFormatting color
    ) {
        player.m_5661_(Component.m_237115_(key).m_130940_(color), true);
    }

    private record ValidatedDestination(
            ServerLevel level,
            Vec3 position
    ) {}

    /**
     * Records where the player was before travel. It serves both as the preflight reference and as
     * the return target.
     */
    private record SourceSnapshot(
            ResourceKey<Level> dimension,
            Vec3 position,
            float yaw,
            float pitch
    ) {
        static SourceSnapshot capture(ServerPlayer player) {
            return new SourceSnapshot(
                    player.m_284548_().m_46472_(),
                    player.m_20182_(),
                    player.m_146908_(),
                    player.m_146909_()
            );
        }
    }

    private static final class Transaction {
        final UUID playerId;
        final SourceSnapshot source;
        final UUID sourcePodId;
        final ValidatedDestination destination;
        final List<ChunkPos> tickets;
        final List<CompletableFuture<Either<ChunkAccess, ChunkHolder.ChunkLoadingFailure>>> futures;
        final UUID ticketId;
        /**
         * Starts as request time plus PREPARE_TIMEOUT_TICKS and is replaced at commit by the
         * commit time plus VERIFY_TIMEOUT_TICKS.
         */
        long deadline;
        /**
         * Set on each prepare attempt, null until a spot is found, and then reused by verify.
         */
        Vec3 arrival;
        boolean destinationPrepared;
        /**
         * False while prepare runs each tick. It turns true once the player is teleported, after
         * which tick calls verify instead.
         */
        boolean committed;

        Transaction(
                UUID playerId,
                SourceSnapshot source,
                UUID sourcePodId,
                ValidatedDestination destination,
                List<ChunkPos> tickets,
                List<CompletableFuture<Either<ChunkAccess, ChunkHolder.ChunkLoadingFailure>>> futures,
                UUID ticketId,
                long deadline
        ) {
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
