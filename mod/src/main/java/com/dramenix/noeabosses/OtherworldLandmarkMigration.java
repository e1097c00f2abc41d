/*
 * Copies the Otherworld's upper landmark blocks from a native source into existing chunks, as a
 * resumable migration stored as per-world saved data. Two records run on the server tick: first
 * the arrival record, limited to the chunks the first landmark box touches, then the full-network
 * record. Each record plans one piece per chunk, then makes three passes over them: a survey that
 * checks every target position is free or already matching, a solid install pass, and a fluid
 * install pass. Each chunk keeps its own receipt with a cursor so an interrupted install can
 * resume. Any unexpected block, receipt or error stops the record as blocked until an operator
 * retries it.
 */
package com.dramenix.noeabosses;

import com.dragonminez.common.init.MainBlocks;
import com.dragonminez.server.world.dimension.OtherworldLandmarks;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.util.BitSet;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Registered on the Forge event bus so the static tick and command handlers below are called.
 */
@Mod.EventBusSubscriber(modid = "noeabosses")
public final class OtherworldLandmarkMigration extends SavedData {
    /**
     * Key of the per-chunk receipt compound inside the chunk's TerrainChunkData tag.
     */
    public static final String RECEIPT = "NoeaNativeLandmarks";
    /**
     * CHECKS_PER_TICK caps the positions examined in one call, and PLACEMENTS_PER_TICK caps the
     * blocks actually written in one install call; SCHEMA is the only record and receipt version
     * accepted.
     */
    private static final int SCHEMA = 1, CHECKS_PER_TICK = 8192, PLACEMENTS_PER_TICK = 512;
    /**
     * Keeps the chunk being processed loaded; it is added with the piece's own position as value
     * and removed with the same arguments in release.
     */
    private static final TicketType<ChunkPos> TICKET =
            TicketType.m_9462_("noea_native_landmarks", Comparator.comparingLong(ChunkPos::m_45588_));
    /**
     * The whole saved tag, kept verbatim including keys this class never reads, and written back
     * on save.
     */
    private CompoundTag retained = new CompoundTag();
    private final NativeOtherworldSource source = new NativeOtherworldSource();
    /**
     * Built lazily on the first advance call and never saved, so after a reload the plan and all
     * cursors below start over; progress survives only through chunk receipts.
     */
    private List<Piece> pieces;
    /**
     * pieceIndex walks pieces in the current pass and scan is the survey cursor inside the current
     * piece's mask; the rest are totals reported when the record stops.
     */
    private int pieceIndex, scan, installedBlocks, preservedChunks, installedChunks, completedChunks, nativePieces;
    /**
     * installing and fluids encode the pass: both false is the survey, installing alone the solid
     * pass, both true the fluid pass.
     */
    private boolean installing, fluids, arrivalScope;
    private String waiting = "";
    private ChunkPos ticketed;
    /**
     * Source states for the current piece, read once per piece and dropped by release.
     */
    private NativeOtherworldSource.Chunk sourceChunk;

    public static OtherworldLandmarkMigration get(ServerLevel level) {
        return level.m_8895_().m_164861_(OtherworldLandmarkMigration::load,
                OtherworldLandmarkMigration::new, "noea_native_landmarks");
    }

    /**
     * Kept under a separate saved-data name so both records progress independently; a fresh one is
     * also built through loadArrival, so arrivalScope is set either way.
     */
    public static OtherworldLandmarkMigration getArrival(ServerLevel level) {
        return level.m_8895_().m_164861_(OtherworldLandmarkMigration::loadArrival,
                () -> loadArrival(new CompoundTag()), "noea_native_arrival_landmarks");
    }

    public static OtherworldLandmarkMigration loadArrival(CompoundTag tag) {
        OtherworldLandmarkMigration data = load(tag);
        data.arrivalScope = true;
        return data;
    }

    /**
     * Uses the first catalog box as the arrival area; bounds throws if the catalog no longer has
     * 17 boxes.
     */
    public static boolean arrivalChunk(ServerLevel level, BlockPos pos) {
        return inChunkFootprint(bounds(level).get(0), new ChunkPos(pos));
    }

    /**
     * Compares chunk coordinates with the box's block extents shifted right by 4, so any chunk the
     * box touches counts. Example: a box spanning x 20 to 40 covers chunk x 1 to 2.
     */
    private static boolean inChunkFootprint(BoundingBox box, ChunkPos pos) {
        return pos.f_45578_ >= box.m_162395_() >> 4 && pos.f_45578_ <= box.m_162399_() >> 4
                && pos.f_45579_ >= box.m_162398_() >> 4 && pos.f_45579_ <= box.m_162401_() >> 4;
    }

    /**
     * Inside the arrival chunks the chunk must already be loaded, and one that still shows the
     * legacy cloud deck is settled only once the arrival record has finished.
     */
    public static boolean arrivalSettled(ServerLevel level, BlockPos pos) {
        if (!arrivalChunk(level, pos)) return true;
        LevelChunk chunk = level.m_7726_().m_7131_(pos.m_123341_() >> 4, pos.m_123343_() >> 4);
        return chunk != null && (!legacyDeck(chunk) || getArrival(level).finished());
    }

    /**
     * A completed current-schema record loses State and Reason, so it is no longer terminal and
     * runs again after each load; chunks whose receipts already say complete are then only counted
     * and skipped.
     */
    public static OtherworldLandmarkMigration load(CompoundTag tag) {
        OtherworldLandmarkMigration data = new OtherworldLandmarkMigration();
        data.retained = tag.m_6426_();
        if (tag.m_128425_("Schema", 3) && tag.m_128451_("Schema") == SCHEMA
                && tag.m_128461_("State").equals("complete")) {
            data.retained.m_128473_("State");
            data.retained.m_128473_("Reason");
        }
        return data;
    }
    /**
     * Merges the retained tag into the tag being saved, so unknown keys round-trip.
     */
    public CompoundTag m_7176_(CompoundTag tag) { tag.m_128391_(retained); return tag; }
    /**
     * No Schema key counts as current; a Schema of another type or value blocks all progress and
     * retry.
     */
    private boolean knownWorldSchema() {
        return !retained.m_128441_("Schema")
                || retained.m_128425_("Schema", 3)
                && retained.m_128451_("Schema") == SCHEMA;
    }
    public String status() {
        if (!knownWorldSchema()) return "unknown/future schema preserved";
        String state = retained.m_128461_("State");
        return state.isEmpty()
                ? !waiting.isEmpty() ? waiting : installing ? fluids ? "installing fluids" : "installing" : "surveying"
                : state + ": " + retained.m_128461_("Reason");
    }
    public boolean finished() {
        return knownWorldSchema() && retained.m_128461_("State").equals("complete");
    }
    /**
     * Terminal means advance does nothing: the schema is unknown, or any State (complete or
     * blocked) is recorded.
     */
    private boolean terminal() {
        return !knownWorldSchema() || !retained.m_128461_("State").isEmpty();
    }

    /**
     * Requires exactly 17 boxes intersecting the fixed search region, so a changed catalog throws
     * instead of migrating a different set.
     */
    public static List<BoundingBox> bounds(ServerLevel level) {
        List<BoundingBox> result = OtherworldLandmarks.intersecting(level,
                new BoundingBox(-1024, -64, -1024, 1024, 383, 1536));
        if (result.size() != 17) throw new IllegalStateException("Changed native landmark catalog: " + result.size());
        return result;
    }

    /**
     * mask holds every landmark position in the chunk; fluidMask, filled during survey, is the
     * subset whose source state has a fluid; next is the install cursor and mirrors the receipt's
     * Next.
     */
    private static final class Piece {
        final ChunkPos pos;
        final BitSet mask = new BitSet(), fluidMask = new BitSet();
        boolean eligible, existingNative, pending, solidDone;
        String phase = "solid";
        CompoundTag expectedReceipt;
        int next;
        Piece(ChunkPos pos) { this.pos = pos; }
    }

    /**
     * Merges all boxes into one piece per chunk, in first-seen order, setting mask bits for each
     * box's slice of that chunk.
     */
    private static List<Piece> plan(List<BoundingBox> bounds) {
        Map<Long, Piece> result = new LinkedHashMap<>();
        for (BoundingBox b : bounds) {
            // Keeping y within 120 to 383 keeps every packed index non-negative and bounds the
            // mask size.
            if (b.m_162396_() < 120 || b.m_162400_() > 383) throw new IllegalArgumentException("Landmark bounds outside audited upper space");
            for (int cx = b.m_162395_() >> 4; cx <= b.m_162399_() >> 4; cx++) {
                for (int cz = b.m_162398_() >> 4; cz <= b.m_162401_() >> 4; cz++) {
                    // BitSet.set(from, to) excludes to, hence the +1. Example: a box spanning x 5
                    // to 20 sets local x 5 through 15 in chunk 0 and local x 0 through 4 in chunk
                    // 1.
                    Piece p = result.computeIfAbsent(ChunkPos.m_45589_(cx, cz), key -> new Piece(new ChunkPos(key)));
                    // Mask index packs y << 8 | local z << 4 | local x
                    for (int y = b.m_162396_(); y <= b.m_162400_(); y++)
                        for (int z = Math.max(b.m_162398_(), cz * 16); z <= Math.min(b.m_162401_(), cz * 16 + 15); z++)
                            p.mask.set(y << 8 | (z & 15) << 4 | Math.max(b.m_162395_(), cx * 16) & 15,
                                    (y << 8 | (z & 15) << 4 | Math.min(b.m_162399_(), cx * 16 + 15) & 15) + 1);
                }
            }
        }
        return List.copyOf(result.values());
    }

    /**
     * Every column must have the Otherworld cloud at y 2 and cloud or the other listed block at y
     * 0; any other column makes the whole chunk fail.
     */
    public static boolean legacyDeck(LevelChunk chunk) {
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int x = 0; x < 16; x++) for (int z = 0; z < 16; z++) {
            int wx = chunk.m_7697_().m_45604_() + x, wz = chunk.m_7697_().m_45605_() + z;
            if (!chunk.m_8055_(p.m_122178_(wx, 2, wz)).m_60713_(MainBlocks.OTHERWORLD_CLOUD.get())) return false;
            BlockState floor = chunk.m_8055_(p.m_122178_(wx, 0, wz));
            if (!floor.m_60713_(MainBlocks.OTHERWORLD_CLOUD.get()) && !floor.m_60713_(Blocks.f_50752_)) return false;
        }
        return true;
    }

    /**
     * Inverse of the mask packing. Example: index 31009 gives y 121, local z 2, local x 1.
     */
    private static BlockPos position(Piece p, int index) {
        return new BlockPos(p.pos.m_45604_() + (index & 15), index >> 8, p.pos.m_45605_() + (index >> 4 & 15));
    }
    private static CompoundTag receipt(LevelChunk chunk) { return TerrainChunkData.get(chunk).m_128469_(RECEIPT); }
    /**
     * Only a receipt from this schema and source, with an int cursor and a recognised State and
     * Phase, is accepted; anything else stops the migration in choose.
     */
    private static boolean known(CompoundTag tag) {
        return tag.m_128425_("Schema", 3)
                && tag.m_128425_("Next", 3)
                && tag.m_128451_("Schema") == SCHEMA && tag.m_128461_("Source").equals("dmz22-landmarks-1")
                && Set.of("pending", "solid_complete", "complete").contains(tag.m_128461_("State"))
                && Set.of("solid", "fluid").contains(tag.m_128461_("Phase"));
    }

    /**
     * Runs at the start of a piece's survey and remembers the exact receipt seen, so later writes
     * can detect outside changes.
     */
    private void choose(LevelChunk chunk, Piece p) throws IOException {
        CompoundTag cap = TerrainChunkData.get(chunk);
        p.expectedReceipt = cap.m_128441_(RECEIPT) ? receipt(chunk).m_6426_() : null;
        if (cap.m_128441_(RECEIPT)) {
            if (!cap.m_128425_(RECEIPT, 10) || !known(receipt(chunk)))
                throw new IOException("Unknown/future chunk receipt at " + p.pos);
            CompoundTag tag = receipt(chunk);
            // Complete chunks stay ineligible and are skipped in every pass.
            if (tag.m_128461_("State").equals("complete")) { completedChunks++; return; }
            p.pending = true;
            p.next = tag.m_128451_("Next");
            p.phase = tag.m_128461_("Phase");
            p.solidDone = p.phase.equals("fluid") || tag.m_128461_("State").equals("solid_complete");
            // The cursor may equal the mask length, which is where a finished phase leaves it.
            if (p.next < 0 || p.next > p.mask.length()) throw new IOException("Invalid pending cursor at " + p.pos);
            p.eligible = true;
        } else {
            // Chunks without a receipt are eligible only if they still look like the legacy deck;
            // others are left as they are and counted as preserved.
            p.eligible = legacyDeck(chunk);
            if (!p.eligible) preservedChunks++;
        }
    }

    /**
     * Returns false, to be resumed on a later tick, when the budget, the deadline or a blocking
     * entity stops it.
     */
    private boolean survey(ServerLevel level, LevelChunk chunk, Piece p, int budget, long deadline) throws IOException {
        for (int i = p.mask.nextSetBit(scan); i >= 0; i = p.mask.nextSetBit(scan)) {
            BlockPos pos = position(p, i);
            BlockState desired = sourceChunk.state(pos.m_123341_(), pos.m_123342_(), pos.m_123343_());
            if (!desired.m_60819_().m_76178_()) p.fluidMask.set(i);
            BlockState existing = chunk.m_8055_(pos);
            if (p.pending) {
                boolean liquid = !desired.m_60819_().m_76178_();
                // Example: in the solid phase with next 300, a solid index 200 must already hold
                // its source state, while a fluid index 200 must still be air.
                boolean written = liquid ? p.phase.equals("fluid") && i < p.next : p.solidDone || i < p.next;
                BlockState expected = written ? desired : Blocks.f_50016_.m_49966_();
                if (expected.m_60795_() ? !existing.m_60795_() : !existing.equals(expected))
                    throw new IOException("Edited interrupted landmark at " + pos.m_123344_());
            } else if (!existing.m_60795_()) {
                // An untouched piece may overlap only blocks that already equal the source state
                // and carry no block entity.
                if (!desired.m_60795_() && existing.equals(desired) && chunk.m_7702_(pos) == null) p.existingNative = true;
                else throw new IOException("Occupied upper landmark at " + pos.m_123344_() + " (" + existing + ")");
            } else if (chunk.m_7702_(pos) != null)
                throw new IOException("Existing upper block entity at " + pos.m_123344_());
            // Waiting happens before scan moves on, so the same position is rechecked next tick.
            if (!desired.m_60795_() && existing.m_60795_() && occupied(level, pos, desired)) return false;
            scan = i + 1;
            if (--budget <= 0 || System.nanoTime() >= deadline) return false;
        }
        // A piece with any matching native block is left entirely as it is rather than partly
        // filled in.
        if (p.existingNative) {
            p.eligible = false;
            nativePieces++;
        }
        return true;
    }

    /**
     * Only a solid source state at pos with a live entity inside that block space forces a wait;
     * the message is logged only when it changes, and any other wait message is cleared.
     */
    private boolean occupied(ServerLevel level, BlockPos pos, BlockState state) {
        if (!state.m_60812_(level, pos).m_83281_()
                && !level.m_6249_(null, new AABB(pos), entity -> !entity.m_213877_()).isEmpty()) {
            String message = "waiting for an entity to leave " + pos.m_123344_();
            if (!waiting.equals(message)) LogUtils.getLogger().info("Noea landmark migration {}", message);
            waiting = message;
            return true;
        }
        waiting = "";
        return false;
    }

    /**
     * A null expected receipt requires that the chunk still has none.
     */
    private static void revalidateReceipt(LevelChunk chunk, Piece piece) throws IOException {
        CompoundTag cap = TerrainChunkData.get(chunk);
        if (piece.expectedReceipt == null ? cap.m_128441_(RECEIPT)
                : !cap.m_128425_(RECEIPT, 10)
                || !receipt(chunk).equals(piece.expectedReceipt))
            throw new IOException("Landmark receipt changed after survey at " + piece.pos);
    }

    /**
     * Builds on a copy of the existing receipt so other keys survive, marks the chunk for saving,
     * and records the new tag for the next revalidation.
     */
    private static void updateReceipt(LevelChunk chunk, Piece piece, String state) {
        CompoundTag tag = receipt(chunk).m_6426_();
        tag.m_128405_("Schema", SCHEMA); tag.m_128359_("Source", "dmz22-landmarks-1");
        tag.m_128405_("Next", piece.next); tag.m_128359_("Phase", piece.phase); tag.m_128359_("State", state);
        TerrainChunkData.get(chunk).m_128365_(RECEIPT, tag);
        chunk.m_8092_(true);
        piece.expectedReceipt = tag.m_6426_();
    }

    /**
     * Returns true only after the whole mask of the current phase is done.
     */
    private boolean install(ServerLevel level, LevelChunk chunk, Piece piece, int budget, long deadline) throws IOException {
        revalidateReceipt(chunk, piece);
        int placements = PLACEMENTS_PER_TICK, before = piece.next;
        boolean phaseComplete = false;
        try {
        for (int i = (fluids ? piece.fluidMask : piece.mask).nextSetBit(piece.next); i >= 0; i = (fluids ? piece.fluidMask : piece.mask).nextSetBit(piece.next)) {
            BlockPos pos = position(piece, i);
            BlockState desired = sourceChunk.state(pos.m_123341_(), pos.m_123342_(), pos.m_123343_());
            // The solid pass steps over fluid states and the fluid pass visits only fluid
            // positions; air positions are checked but never written.
            boolean belongs = desired.m_60795_() || (!desired.m_60819_().m_76178_()) == fluids;
            if (belongs) {
                // Each position must still be empty right before writing, since the survey may be
                // ticks old.
                if (!chunk.m_8055_(pos).m_60795_() || chunk.m_7702_(pos) != null) throw new IOException("Late landmark collision at " + pos.m_123344_());
                if (!desired.m_60795_()) {
                    if (occupied(level, pos, desired)) return false;
                    // Flag 18 combines 2, which sends the change to clients, and 16, which skips
                    // neighbour shape updates.
                    if (!level.m_7731_(pos, desired, 18)) throw new IOException("Native block placement failed at " + pos.m_123344_());
                    // Saved block-entity data from the source is copied onto the entity the
                    // placement created, then marked changed so it is saved.
                    CompoundTag nativeEntity = sourceChunk.blockEntities().get(pos);
                    if (nativeEntity != null) {
                        BlockEntity created = chunk.m_7702_(pos);
                        if (created == null) throw new IOException("Missing newly placed native block entity at " + pos.m_123344_());
                        created.m_142466_(nativeEntity.m_6426_());
                        created.m_6596_();
                    }
                    installedBlocks++; placements--;
                }
            }
            piece.next = i + 1;
            // budget counts positions visited, placements counts blocks written, and the deadline
            // bounds wall time; any of them ends the call with the cursor just past the last
            // handled position.
            if (--budget <= 0 || placements <= 0 || System.nanoTime() >= deadline) return false;
        }
        piece.next = piece.mask.length(); piece.solidDone = true;
        phaseComplete = true;
        updateReceipt(chunk, piece, fluids ? "complete" : "solid_complete");
        if (fluids) installedChunks++;
        return true;
        } finally {
            // Persist the cursor so an interrupted phase can resume
            if (!phaseComplete && piece.next > before) updateReceipt(chunk, piece, "pending");
        }
    }

    /**
     * Called whenever a piece or pass ends and when the record stops.
     */
    private void release(ServerLevel level) {
        if (ticketed != null) level.m_7726_().m_8438_(TICKET, ticketed, 1, ticketed);
        ticketed = null;
        sourceChunk = null;
    }

    /**
     * After this the record is terminal until retry clears State.
     */
    private void stop(ServerLevel level, String state, String reason) {
        retained.m_128405_("Schema", SCHEMA); retained.m_128359_("State", state); retained.m_128359_("Reason", reason);
        retained.m_128405_("InsertedBlocks", installedBlocks); retained.m_128405_("SkippedExistingLayoutChunks", preservedChunks);
        retained.m_128405_("InstalledChunks", installedChunks); retained.m_128405_("CompletedReceiptChunks", completedChunks);
        retained.m_128405_("PreservedNativePieces", nativePieces); m_77762_(); release(level);
        LogUtils.getLogger().warn("Noea native Otherworld landmark migration {}: {}. "
                + "Existing builds and receipts were preserved. /noea_otherworld_landmarks status", state, reason);
    }

    /**
     * When pieceIndex runs past the plan it moves from survey to solid to fluid pass, each
     * restarting at the first piece, and after the fluid pass stops as complete. Any exception
     * ends the record as blocked.
     */
    public void advance(ServerLevel level, List<BoundingBox> requested, int budget, long deadline) {
        if (terminal()) return;
        try {
            if (pieces == null) {
                pieces = plan(requested);
                // The arrival record keeps only pieces in chunks the first box touches.
                if (arrivalScope) pieces = pieces.stream()
                        .filter(p -> inChunkFootprint(requested.get(0), p.pos)).toList();
            }
            if (pieceIndex >= pieces.size()) {
                release(level);
                if (!installing) { installing = true; pieceIndex = 0; scan = 0; return; }
                if (!fluids) { fluids = true; pieceIndex = 0; scan = 0; return; }
                stop(level, "complete", "Survey/installation finished: " + installedBlocks
                        + " blocks in " + installedChunks + " chunks; " + completedChunks
                        + " completed receipts, " + nativePieces + " existing native pieces, "
                        + preservedChunks + " existing-layout chunks preserved. "
                        + "Preserved layouts were not certified as a complete reachable network");
                return;
            }
            Piece piece = pieces.get(pieceIndex);
            // One ticket per piece, kept until release, so the chunk stays loaded across the ticks
            // a piece takes.
            if (ticketed == null) {
                ticketed = piece.pos;
                level.m_7726_().m_8387_(TICKET, ticketed, 1, ticketed);
            }
            LevelChunk chunk = level.m_7726_().m_7131_(piece.pos.f_45578_, piece.pos.f_45579_);
            if (chunk == null) return;
            // Work waits until saved entities around the chunk are loaded, so the entity checks
            // see them.
            if (!OtherworldEntityReadiness.loaded(level, piece.pos, 1)){waiting = "waiting for saved entities around " + piece.pos;return;} else if (waiting.startsWith("waiting for saved entities")) waiting = "";
            // Install passes reuse what choose and survey set.
            if (!installing && scan == 0) choose(chunk, piece);
            if (!piece.eligible) { pieceIndex++; scan = 0; release(level); return; }
            // The solid pass skips pieces whose receipt shows solids already placed.
            if (installing && !fluids && piece.solidDone) { pieceIndex++; scan = 0; release(level); return; }
            // Entering the fluid pass restarts the cursor at the start of fluidMask.
            if (installing && fluids && !piece.phase.equals("fluid")) { piece.phase = "fluid"; piece.next = 0; }
            if (sourceChunk == null) sourceChunk = source.read(level, piece.pos);
            boolean done = installing ? install(level, chunk, piece, budget, deadline) : survey(level, chunk, piece, budget, deadline);
            if (done) { pieceIndex++; scan = 0; release(level); }
        } catch (Exception failure) {
            stop(level, "blocked", failure.getMessage() == null ? failure.toString() : failure.getMessage());
        }
    }

    /**
     * Runs only at the end of an Otherworld server tick, giving one record at most 8192 checks and
     * about 4 ms; an unknown schema in either record halts both.
     */
    @SubscribeEvent
    public static void tick(TickEvent.LevelTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.level instanceof ServerLevel level)
                || !level.m_46472_().equals(HellService.OTHER_WORLD)) return;
        OtherworldLandmarkMigration all = get(level);
        if (!all.knownWorldSchema()) return;
        OtherworldLandmarkMigration arrival = getArrival(level);
        if (!arrival.knownWorldSchema()) return;
        // The arrival area is migrated before the full network
        OtherworldLandmarkMigration data = arrival.terminal() ? all : arrival;
        if (data.terminal()) return;
        try { data.advance(level, bounds(level), CHECKS_PER_TICK, System.nanoTime() + 4_000_000L);
        } catch (Exception failure) { data.stop(level, "blocked", failure.toString()); }
    }

    /**
     * Operator command, permission level 2, with status and retry subcommands.
     */
    @SubscribeEvent
    public static void commands(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.m_82127_("noea_otherworld_landmarks")
                .requires(source -> source.m_6761_(2))
                .then(Commands.m_82127_("status").executes(context -> {
                    ServerLevel level = context.getSource().m_81377_().m_129880_(HellService.OTHER_WORLD);
                    context.getSource().m_288197_(() -> Component.m_237113_(level == null ? "Otherworld unavailable"
                            : "Enma arrival: " + getArrival(level).status()
                            + "; full network: " + get(level).status()
                            + "; deferred native default NPCs: "
                            + OtherworldNpcReadiness.pendingCount(level)), false);
                    return 1;
                }))
                .then(Commands.m_82127_("retry").executes(context -> {
                    ServerLevel level = context.getSource().m_81377_().m_129880_(HellService.OTHER_WORLD);
                    if (level == null) return 0;
                    // Retry refuses if the full-network record has an unknown schema, even when
                    // the arrival record is blocked.
                    if (!get(level).knownWorldSchema()) return 0;
                    boolean queued = false;
                    // Only blocked records are reset, restarting their plan and cursors at the
                    // survey; survey counts restart, install totals and chunk receipts are kept,
                    // so completed and pending chunks are honoured on the next run.
                    for (OtherworldLandmarkMigration data : List.of(getArrival(level), get(level))) {
                        if (data.knownWorldSchema()
                                && data.retained.m_128461_("State").equals("blocked")) {
                            data.retained.m_128473_("State");
                            data.retained.m_128473_("Reason");
                            data.pieces = null;
                            data.pieceIndex = data.scan = 0;
                            data.completedChunks = data.preservedChunks = data.nativePieces = 0;
                            data.installing = data.fluids = false;
                            data.waiting = "";
                            data.m_77762_();
                            queued = true;
                        }
                    }
                    // Returns 0 without a message when nothing was blocked.
                    if (!queued) return 0;
                    context.getSource().m_288197_(() -> Component.m_237113_(
                            "Landmark collision survey queued. Existing blocks and completed receipts remain protected."),
                            true);
                    return 1;
                })));
    }
}
