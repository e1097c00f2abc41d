/*
 * Builds, removes and restores a tournament stage described by an NBT schematic resource,
 * spreading the work over server ticks. The schematic is parsed once into a cached palette and
 * per-cell state ids. schedule, scheduleRemoval and scheduleRepair each create one job, and tick
 * advances whichever job is active, with fixed per-tick budgets for scanned cells, block writes
 * and chunk loads. A build runs site clearing, then places every cell, then queues and writes
 * foundation fill under the footprint and a graded terrain ring around it before invoking its
 * callback. Only one job of any kind may exist at a time, held in static state shared by all
 * levels, and tick only makes progress when called with the job's own level. repairCourt,
 * repairAnnouncerPad and findFightFloor work directly on the world using the same layout.
 */
package com.dramenix.noeabosses;

import com.mojang.logging.LogUtils;

import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraftforge.registries.ForgeRegistries;

import org.slf4j.Logger;

public final class TournamentSchematicBuilder {
    private static final String RESOURCE = "/data/noeabosses/structures/tournament/tornamentstage.schem";
    /**
     * A build tick inspects at most this many cells and performs at most
     * SCHEMATIC_BLOCK_WRITES_PER_TICK writes. Cells that already match cost only scan budget, so
     * an unchanged area finishes in about volume / 16384 ticks.
     */
    private static final int SCHEMATIC_CELLS_PER_TICK = 16384;
    private static final int SCHEMATIC_BLOCK_WRITES_PER_TICK = 768;
    /**
     * Repair scans twice as many cells per tick as a build while keeping the same 768-write cap.
     */
    private static final int REPAIR_CELLS_PER_TICK = 32768;
    private static final int REPAIR_BLOCK_WRITES_PER_TICK = 768;
    private static final int BLOCK_WRITES_PER_TICK = 768;
    /**
     * Columns handled per tick when queueing foundation fill and terrain blend; each column may
     * queue many placements.
     */
    private static final int FOUNDATION_COLUMNS_PER_TICK = 64;
    private static final int TERRAIN_COLUMNS_PER_TICK = 64;
    /**
     * Cap on a placement queue. Foundation and blend planning pause while the queue is at or near
     * this size and resume as writes drain it.
     */
    private static final int MAX_QUEUED_BLEND_PLACEMENTS = 16384;
    /**
     * Chunk loads are shared across all phases of one tick: the foundation planner gets whatever
     * the cell scan left, and queued writes stop once the total reaches this.
     */
    private static final int CHUNK_LOADS_PER_TICK = 2;
    /**
     * Width in blocks of the graded ring around the footprint; the blend scan covers (width + 72)
     * by (length + 72) columns.
     */
    private static final int TERRAIN_APRON = 36;
    /**
     * Offset from the schematic center to the court center, used by courtCenter and so by
     * findFightFloor and repairAnnouncerPad.
     */
    private static final int COURT_OFFSET_X = 7;
    private static final int COURT_OFFSET_Z = 3;
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Pending builds. Only the head is ticked, and it leaves the queue only when its last phase
     * completes.
     */
    private static final Queue<BuildTask> TASKS = new ArrayDeque<>();
    /**
     * Lazily parsed schematic, volatile so the unsynchronized fast path in load sees a fully built
     * record. A failed load caches EMPTY and is never retried.
     */
    private static volatile Schematic schematic;
    /**
     * Round-robin position in repairIndices for repairCourt; it persists across calls, levels and
     * centers.
     */
    private static int repairCursor;
    /**
     * At most one repair and one removal can be pending; non-null means that job is still running.
     */
    private static RepairTask repairTask;
    private static RemovalTask removalTask;

    private TournamentSchematicBuilder() {
    }

    /**
     * Drops all pending jobs without calling their completion callbacks, so a later schedule call
     * is accepted right away.
     */
    static void resetTasks() {
        TASKS.clear();
        repairTask = null;
        removalTask = null;
    }

    public static boolean isBuilding() {
        return !TASKS.isEmpty();
    }

    public static boolean isRepairing() {
        return repairTask != null;
    }

    public static boolean isRemoving() {
        return removalTask != null;
    }

    /**
     * Normal scheduling, which requires the terrain elevation check rather than the forced
     * in-world bounds check.
     */
    public static boolean schedule(ServerLevel level, BlockPos center, Consumer<BlockPos> completion) {
        return schedule(level, center, completion, false);
    }

    /**
     * Queues a build and returns true, or returns false with no world change when any job is
     * active, the schematic failed to load, or the site check fails. With force the site only has
     * to pass ForcedStructurePlacement.withinWorld; otherwise StructureTerrainSafety.safeElevation
     * must accept it. Both checks use the padded half extents, at least 58 by 53.
     */
    public static boolean schedule(ServerLevel level, BlockPos center, Consumer<BlockPos> completion,
            boolean force) {
        if (isBuilding() || isRepairing() || isRemoving()) {
            return false;
        }
        Schematic loaded = load();
        if (loaded.volume() == 0) {
            LOGGER.error("The supplied World Tournament schematic could not be loaded.");
            return false;
        }
        if (force
                ? !ForcedStructurePlacement.withinWorld(level, center, halfWidth(), halfLength(), loaded.height)
                : !StructureTerrainSafety.safeElevation(level, center, halfWidth(), halfLength(), loaded.height)) {
            LOGGER.warn("Rejected unsafe structure elevation at {} before writing terrain.",
                    center.m_123344_());
            return false;
        }
        // The schematic's minimum corner sits half the width and length back from center and one
        // block lower, so layer 0 is one below center. Example: width 101 and length 80 give
        // offsets of -50 and -40.
        BlockPos origin = center.m_7918_(-loaded.width / 2, -1, -loaded.length / 2);
        TASKS.add(new BuildTask(level, center, origin, loaded, completion));
        return true;
    }

    /**
     * Advances exactly one job per call: a pending removal takes priority, then the head build,
     * and the repair runs only when no build is queued. Each phase returns early when a budget
     * runs out and resumes from its saved cursor on the next call.
     */
    public static void tick(ServerLevel level) {
        if (removalTask != null) {
            tickRemoval(level);
            return;
        }

        BuildTask task = TASKS.peek();
        if (task == null) {
            tickRepair(level);
            return;
        }
        // A build bound to another level waits; calls for other levels do nothing, including the
        // repair behind it.
        if (task.level != level) {
            return;
        }
        // The build makes no progress until StructureChunkLease reports the area ready; the lease
        // is released only on completion.
        if (!StructureChunkLease.ready(level, false, task.center)) {
            return;
        }
        // Site clearing gets whole ticks to itself; cell placement starts on the tick after
        // StructureSiteClearing.tick first returns true.
        if (!task.cleared) {
            task.cleared = task.clearing.tick(level, task.origin, task.schematic.width,
                    task.schematic.length);
            return;
        }

        int budget = SCHEMATIC_CELLS_PER_TICK;
        int writeBudget = SCHEMATIC_BLOCK_WRITES_PER_TICK;
        int chunkLoads = 0;
        // Cells are visited in index order x + z * width + y * width * length, so x varies fastest
        // and layers go upward from origin. Example with width 10 and length 4: index 57 gives x
        // 7, z 1, y 1.
        while (budget-- > 0 && task.index < task.schematic.volume()) {
            int index = task.index;
            int x = index % task.schematic.width;
            int z = (index / task.schematic.width) % task.schematic.length;
            int y = index / (task.schematic.width * task.schematic.length);
            BlockPos position = task.origin.m_7918_(x, y, z);
            BlockState expected = task.schematic.stateAt(index);
            if (!level.m_46805_(position)) {
                // Returning without advancing index leaves this cell as the first one retried next
                // tick.
                if (chunkLoads >= CHUNK_LOADS_PER_TICK) {
                    return;
                }
                level.m_46745_(position);
                chunkLoads++;
            }
            // Only mismatching cells spend write budget. When it is spent the method returns
            // before advancing, so the cell is written next tick.
            if (level.m_8055_(position) != expected) {
                if (writeBudget-- <= 0) {
                    return;
                }
                ArenaBlockProtection.setAuthoredBlock(level, position, expected, 2);
            }
            task.index++;
        }
        if (task.index < task.schematic.volume()) {
            return;
        }

        // Foundation planning runs only after every cell is placed, using whatever chunk loads the
        // scan left; it only queues placements and does not write.
        FoundationProgress foundation = prepareSolidFoundation(task.level,
                task.origin, task.schematic, task.blendPlacements, task.foundationColumnIndex,
                FOUNDATION_COLUMNS_PER_TICK,
                CHUNK_LOADS_PER_TICK - chunkLoads);
        task.foundationColumnIndex = foundation.columnIndex();
        chunkLoads += foundation.chunkLoads();
        // The flag is latched once so the log line is written a single time.
        if (task.foundationColumnIndex >= task.schematic.foundationColumns.size()
                && !task.foundationPrepared) {
            task.foundationPrepared = true;
            LOGGER.info("Finished preparing the solid foundation under the World Tournament.");
        }
        // Blend planning starts only after every foundation column is queued, so foundation
        // placements stay ahead of blend placements in the shared FIFO.
        if (task.foundationPrepared && chunkLoads < CHUNK_LOADS_PER_TICK
                && prepareTerrainBlend(task, TERRAIN_COLUMNS_PER_TICK)) {
            chunkLoads++;
        }

        // Write budget left over from the cell scan is reused for queued placements, so writes for
        // the whole tick stay at 768 or fewer.
        budget = Math.max(0, writeBudget);
        while (budget-- > 0 && !task.blendPlacements.isEmpty()) {
            // The placement is peeked rather than removed so that a refused chunk load leaves it
            // at the head for the next tick.
            Placement placement = task.blendPlacements.peekFirst();
            if (!level.m_46805_(placement.position())) {
                if (chunkLoads >= CHUNK_LOADS_PER_TICK) {
                    return;
                }
                level.m_46745_(placement.position());
                chunkLoads++;
            }
            task.blendPlacements.removeFirst();
            // Placements that already match are dropped without a write but still use one unit of
            // budget.
            if (level.m_8055_(placement.position()) != placement.state()) {
                ArenaBlockProtection.setAuthoredBlock(level, placement.position(), placement.state(), 2);
            }
        }
        // Completion needs all three: foundation queued, blend planned over the whole ring, and
        // every queued placement written.
        if (!task.foundationPrepared || !task.blendPrepared || !task.blendPlacements.isEmpty()) {
            return;
        }

        // The task is dequeued and the lease released before the callback runs, so the callback
        // sees isBuilding false and can schedule new work.
        TASKS.remove();
        StructureChunkLease.release(level, false);
        task.completion.accept(task.center);
        LOGGER.info("Finished the supplied World Tournament schematic at {} ({} blocks).",
                task.center.m_123344_(), task.schematic.volume());
    }

    /**
     * Starts a removal over the same footprint a build would use. It does no terrain check and
     * returns false when any job is active or the schematic is unavailable.
     */
    public static boolean scheduleRemoval(ServerLevel level, BlockPos center,
            Consumer<BlockPos> completion) {
        if (isBuilding() || isRepairing() || isRemoving()) {
            return false;
        }
        Schematic loaded = load();
        if (loaded.volume() == 0) {
            return false;
        }
        BlockPos origin = center.m_7918_(-loaded.width / 2, -1, -loaded.length / 2);
        removalTask = new RemovalTask(level, center, origin, loaded, completion);
        return true;
    }

    private static void tickRemoval(ServerLevel level) {
        RemovalTask current = removalTask;
        if (current == null || current.level != level) {
            return;
        }

        int scanBudget = SCHEMATIC_CELLS_PER_TICK;
        int writeBudget = SCHEMATIC_BLOCK_WRITES_PER_TICK;
        int chunkLoads = 0;
        // The index is advanced before the checks, so every early return below first steps it back
        // to retry the same cell.
        while (scanBudget-- > 0 && current.index < current.schematic.volume()) {
            int index = current.index++;
            BlockState expected = current.schematic.stateAt(index);
            // Cells whose expected state passes m_60795_ cost scan budget only; they are never
            // loaded or written.
            if (expected.m_60795_()) {
                continue;
            }
            BlockPos position = current.origin.m_7918_(current.schematic.x(index),
                    current.schematic.y(index), current.schematic.z(index));
            if (!level.m_46805_(position)) {
                if (chunkLoads >= CHUNK_LOADS_PER_TICK) {
                    current.index--;
                    return;
                }
                level.m_46745_(position);
                chunkLoads++;
            }
            // Only blocks still equal to the authored state are replaced with the f_50016_ default
            // state, so blocks changed since the build are left as they are.
            if (level.m_8055_(position).equals(expected)) {
                if (writeBudget-- <= 0) {
                    current.index--;
                    return;
                }
                ArenaBlockProtection.setAuthoredBlock(level, position, Blocks.f_50016_.m_49966_(), 2);
            }
        }
        if (current.index < current.schematic.volume()) {
            return;
        }

        // Removal has no foundation or terrain phase. The job is cleared before the callback so
        // the callback can schedule a new job.
        removalTask = null;
        current.completion.accept(current.center);
        LOGGER.info("Finished bounded World Tournament schematic removal at {}.",
                current.center.m_123344_());
    }

    /**
     * Mutable progress for one build: the cell cursor, foundation and blend column cursors, and a
     * FIFO of pending placements shared by the foundation and blend phases.
     */
    private static final class BuildTask {
        private final StructureSiteClearing clearing = new StructureSiteClearing();
        private boolean cleared;
        private final ServerLevel level;
        private final BlockPos center;
        private final BlockPos origin;
        private final Schematic schematic;
        private final Consumer<BlockPos> completion;
        private final ArrayDeque<Placement> blendPlacements = new ArrayDeque<>();
        /**
         * Next cell index to place; equals volume once all cells are placed.
         */
        private int index;
        private int foundationColumnIndex;
        /**
         * Next column of the blend rectangle, numbered row by row over blendWidth.
         */
        private int blendColumnIndex;
        private boolean foundationPrepared;
        private boolean blendPrepared;

        private BuildTask(ServerLevel level, BlockPos center, BlockPos origin, Schematic schematic,
                Consumer<BlockPos> completion) {
            this.level = level;
            this.center = center;
            this.origin = origin;
            this.schematic = schematic;
            this.completion = completion;
        }
    }

    private record Placement(BlockPos position, BlockState state) {
    }

    /**
     * Column cursor to resume from, and how many chunk loads this call used.
     */
    private record FoundationProgress(int columnIndex, int chunkLoads) {
    }

    private static final class RemovalTask {
        private final ServerLevel level;
        private final BlockPos center;
        private final BlockPos origin;
        private final Schematic schematic;
        private final Consumer<BlockPos> completion;
        private int index;

        private RemovalTask(ServerLevel level, BlockPos center, BlockPos origin, Schematic schematic,
                Consumer<BlockPos> completion) {
            this.level = level;
            this.center = center;
            this.origin = origin;
            this.schematic = schematic;
            this.completion = completion;
        }
    }

    /**
     * Queues fill from each footprint column's supporting surface up to one block below the
     * schematic's lowest layer. It handles at most columnBudget columns and chunkBudget chunk
     * loads, and it stops early when the queue is full or a column's fill would overflow it. It
     * returns the cursor, so the same column is retried. Columns that
     * StructureTerrainSafety.canSupport rejects are skipped permanently.
     */
    private static FoundationProgress prepareSolidFoundation(ServerLevel level,
            BlockPos origin, Schematic schematic, ArrayDeque<Placement> placements,
            int columnIndex, int columnBudget, int chunkBudget) {
        int chunkLoads = 0;
        // topY is the highest fill level, directly under layer 0 of the schematic.
        int topY = origin.m_123342_() - 1;
        while (columnBudget-- > 0 && columnIndex < schematic.foundationColumns.size()
                && placements.size() < MAX_QUEUED_BLEND_PLACEMENTS) {
            // Foundation columns are footprint indices x + z * width; with width 10, column 23 is
            // x 3, z 2 from origin.
            int footprintIndex = schematic.foundationColumns.get(columnIndex);
            int x = origin.m_123341_() + (footprintIndex % schematic.width);
            int z = origin.m_123343_() + (footprintIndex / schematic.width);
            BlockPos chunkProbe = new BlockPos(x, topY, z);
            if (!level.m_46805_(chunkProbe)) {
                if (chunkLoads >= chunkBudget) {
                    break;
                }
                level.m_46745_(chunkProbe);
                chunkLoads++;
            }
            // The search begins at topY - 1, so every supported column gets at least one
            // placement, at topY.
            int surface = findFoundationSurface(level, x, z, topY - 1);
            if (!StructureTerrainSafety.canSupport(topY, surface)) {
                columnIndex++;
                continue;
            }
            // Example: topY 63 and surface 59 need 4 placements, at y 60 to 63.
            int required = Math.max(0, topY - surface);
            // A column is queued whole or not at all. Breaking here without advancing retries it
            // after writes have drained the queue.
            if (placements.size() + required > MAX_QUEUED_BLEND_PLACEMENTS) {
                break;
            }
            columnIndex++;
            for (int y = surface + 1; y <= topY; y++) {
                placements.addLast(
                        new Placement(new BlockPos(x, y, z), Blocks.f_50069_.m_49966_()));
            }
        }
        return new FoundationProgress(columnIndex, chunkLoads);
    }

    /**
     * Scans downward from startY for the first block that is not m_60795_, is not frozen water,
     * has an m_76178_ fluid state and is not vegetation. Returns one below the world minimum when
     * nothing qualifies, and callers treat that as the support level.
     */
    private static int findFoundationSurface(ServerLevel level, int x, int z, int startY) {
        int minimum = level.m_141937_();
        for (int y = startY; y >= minimum; y--) {
            BlockState state = level.m_8055_(new BlockPos(x, y, z));
            if (!state.m_60795_() && !AutomaticStructureSite.frozenWater(state)
                    && state.m_60819_().m_76178_() && !isNaturalVegetation(state)) {
                return y;
            }
        }
        return minimum - 1;
    }

    /**
     * Plans grading for the columns within TERRAIN_APRON of the footprint, blending the ground
     * from the stage base level out to the natural surface. For each qualifying column it queues
     * cover removal, fill up to a smoothed target height, and carving above that target, in that
     * order, so later placements in the FIFO win at shared positions. It marks blendPrepared once
     * the cursor has covered the whole rectangle. Returns whether it loaded a chunk.
     */
    private static boolean prepareTerrainBlend(BuildTask task, int columnBudget) {
        // Planning pauses while the queue is full and resumes after writes drain it.
        if (task.blendPrepared || task.blendPlacements.size() >= MAX_QUEUED_BLEND_PLACEMENTS) {
            return false;
        }
        ServerLevel level = task.level;
        int minX = task.origin.m_123341_();
        int maxX = minX + task.schematic.width - 1;
        int minZ = task.origin.m_123343_();
        int maxZ = minZ + task.schematic.length - 1;
        // The stage base is origin's y, one below center; graded columns meet it at the footprint
        // edge.
        int stageSurface = task.origin.m_123342_();
        // The scanned rectangle extends 36 columns past each footprint edge; a 101 by 80 footprint
        // gives 173 * 152 = 26296 columns.
        int blendWidth = task.schematic.width + TERRAIN_APRON * 2;
        int blendLength = task.schematic.length + TERRAIN_APRON * 2;
        int blendVolume = blendWidth * blendLength;

        while (columnBudget-- > 0 && task.blendColumnIndex < blendVolume
                && task.blendPlacements.size() < MAX_QUEUED_BLEND_PLACEMENTS) {
            int columnIndex = task.blendColumnIndex;
            int x = minX - TERRAIN_APRON + columnIndex % blendWidth;
            int z = minZ - TERRAIN_APRON + columnIndex / blendWidth;
            BlockPos chunkProbe = new BlockPos(x, stageSurface, z);
            if (!level.m_46805_(chunkProbe)) {
                // Load one chunk, then start reading its heightmap on a later tick.
                level.m_46745_(chunkProbe);
                return true;
            }
            task.blendColumnIndex++;
            // dx and dz are distances outside the footprint rectangle along each axis, zero inside
            // it, and the Euclidean distance is rounded up. Example: 3 past maxX and 4 past maxZ
            // gives distance 5.
            int dx = x < minX ? minX - x : Math.max(0, x - maxX);
            int dz = z < minZ ? minZ - z : Math.max(0, z - maxZ);
            int distance = (int) Math.ceil(Math.sqrt((double) dx * dx + (double) dz * dz));
            // Footprint columns and rectangle corners farther than 36 are left untouched, so the
            // graded area has rounded corners.
            if (distance == 0 || distance > TERRAIN_APRON) {
                continue;
            }

            // columnTop is one below the WORLD_SURFACE heightmap value, and findNaturalSurface
            // looks down from there past cover to the ground.
            int columnTop = level.m_6924_(Heightmap.Types.WORLD_SURFACE, x, z) - 1;
            int worldSurface = findNaturalSurface(level, x, z, columnTop);
            // Columns whose natural surface StructureTerrainSafety.canGrade rejects relative to
            // the stage level are left as they are.
            if (!StructureTerrainSafety.canGrade(stageSurface, worldSurface)) {
                continue;
            }
            int oceanFloor = level.m_6924_(Heightmap.Types.OCEAN_FLOOR, x, z) - 1;
            // smooth is 6t^5 - 15t^4 + 10t^3: 0 at the footprint edge and 1 at the outer edge,
            // with zero slope at both ends. Example: distance 18 gives t 0.5 and smooth 0.5, so a
            // stage at 70 and a surface at 90 give target 80.
            double t = distance / (double) TERRAIN_APRON;
            double smooth = t * t * t * (t * (t * 6.0 - 15.0) + 10.0);
            int target = (int) Math.round(stageSurface * (1.0 - smooth) + worldSurface * smooth);
            // The fill base is the first supporting block at or below both the natural surface and
            // one below the OCEAN_FLOOR heightmap value.
            int foundation = findFoundationSurface(level, x, z, Math.min(worldSurface, oceanFloor));
            // Raising a column needs canSupport between target and its base; lowering needs no
            // such check.
            if (target > foundation && !StructureTerrainSafety.canSupport(target, foundation)) {
                continue;
            }

            // Clear surface cover above the natural surface before shaping the column.
            for (int y = worldSurface + 1; y <= columnTop + 8; y++) {
                BlockPos vegetation = new BlockPos(x, y, z);
                BlockState state = level.m_8055_(vegetation);
                if (StructureVegetation.isSurfaceCover(state, y,
                        level.m_5736_())) {
                    task.blendPlacements.addLast(
                            new Placement(vegetation, Blocks.f_50016_.m_49966_()));
                }
            }
            // Fill runs from just above the base to target: target gets f_50440_, the three cells
            // below it f_50493_, and deeper cells f_50069_. Example: target 80 gives 80, then 77
            // to 79, then the rest.
            if (target >= foundation) {
                for (int y = foundation + 1; y <= target; y++) {
                    BlockState state = y == target ? Blocks.f_50440_.m_49966_()
                            : y >= target - 3 ? Blocks.f_50493_.m_49966_()
                                    : Blocks.f_50069_.m_49966_();
                    task.blendPlacements.addLast(new Placement(new BlockPos(x, y, z), state));
                }
            }
            // When the ground is above the target, everything from target + 1 up to at least five
            // above the natural surface and eight above columnTop is cleared. target is then
            // queued again as f_50440_, so the carved column keeps a top block even when no fill
            // was queued.
            if (worldSurface > target) {
                for (int y = target + 1; y <= Math.max(columnTop + 8, worldSurface + 5); y++) {
                    task.blendPlacements.addLast(
                            new Placement(new BlockPos(x, y, z), Blocks.f_50016_.m_49966_()));
                }
                task.blendPlacements.addLast(
                        new Placement(new BlockPos(x, target, z), Blocks.f_50440_.m_49966_()));
            }
        }
        // Completion depends only on the column cursor; the queued placements are written by tick.
        if (task.blendColumnIndex >= blendVolume) {
            task.blendPrepared = true;
            LOGGER.info("Finished preparing the incremental terrain blend around the World Tournament.");
        }
        return false;
    }

    /**
     * Finds a column's ground by scanning down from columnTop at most 128 blocks, never below the
     * world minimum. A cell with a non-m_76178_ fluid state is the surface; m_60795_ cells and
     * surface cover are passed over; any other block is the surface. If every scanned cell is
     * passed over, columnTop is returned.
     */
    private static int findNaturalSurface(ServerLevel level, int x, int z, int columnTop) {
        int minimum = Math.max(level.m_141937_(), columnTop - 128);
        for (int y = columnTop; y >= minimum; y--) {
            BlockState state = level.m_8055_(new BlockPos(x, y, z));
            if (!state.m_60819_().m_76178_()) {
                return y;
            }
            if (state.m_60795_() || StructureVegetation.isSurfaceCover(state,
                    y, level.m_5736_())) {
                continue;
            }
            if (!state.m_60819_().m_76178_()) {
                return y;
            }
            return y;
        }
        return columnTop;
    }

    private static boolean isNaturalVegetation(BlockState state) {
        return StructureVegetation.isVegetation(state);
    }

    /**
     * Starts a restoration over the same footprint. Unlike schedule it returns nothing and does no
     * site or terrain check, and it does nothing while any job is active.
     */
    public static void scheduleRepair(ServerLevel level, BlockPos center,
            Consumer<BlockPos> completion) {
        if (isBuilding() || isRepairing() || isRemoving()) {
            return;
        }
        Schematic loaded = load();
        if (loaded.volume() == 0) {
            LOGGER.error("The supplied World Tournament schematic could not be loaded for repair.");
            return;
        }
        BlockPos origin = center.m_7918_(-loaded.width / 2, -1, -loaded.length / 2);
        repairTask = new RepairTask(level, center, origin, loaded, completion);
        LOGGER.info("Started bounded World Tournament restoration at {}.", center.m_123344_());
    }

    /**
     * Restores every cell to its authored state, then queues and writes foundation fill like a
     * build, with no site clearing or terrain blend. It uses the same 768-write pattern with a
     * larger scan budget.
     */
    private static void tickRepair(ServerLevel level) {
        RepairTask task = repairTask;
        if (task == null || task.level != level) {
            return;
        }

        int scanBudget = REPAIR_CELLS_PER_TICK;
        int writeBudget = REPAIR_BLOCK_WRITES_PER_TICK;
        int chunkLoads = 0;
        while (scanBudget-- > 0 && task.index < task.schematic.volume()) {
            int index = task.index;
            int x = index % task.schematic.width;
            int z = (index / task.schematic.width) % task.schematic.length;
            int y = index / (task.schematic.width * task.schematic.length);
            BlockPos position = task.origin.m_7918_(x, y, z);
            BlockState expected = task.schematic.stateAt(index);
            // Unloaded cells that should be m_60795_ are skipped without loading a chunk; only
            // cells with an authored block cause a load.
            if (!level.m_46805_(position)) {
                if (expected.m_60795_()) {
                    task.index++;
                    continue;
                }
                if (chunkLoads >= CHUNK_LOADS_PER_TICK) {
                    return;
                }
                level.m_46745_(position);
                chunkLoads++;
            }
            if (!level.m_8055_(position).equals(expected)) {
                if (writeBudget-- <= 0) {
                    return;
                }
                ArenaBlockProtection.setAuthoredBlock(level, position, expected, 2);
            }
            task.index++;
        }
        if (task.index < task.schematic.volume()) {
            return;
        }

        FoundationProgress foundation = prepareSolidFoundation(task.level,
                task.origin, task.schematic, task.foundationPlacements,
                task.foundationColumnIndex, FOUNDATION_COLUMNS_PER_TICK,
                CHUNK_LOADS_PER_TICK - chunkLoads);
        task.foundationColumnIndex = foundation.columnIndex();
        chunkLoads += foundation.chunkLoads();
        if (task.foundationColumnIndex >= task.schematic.foundationColumns.size()) {
            task.foundationPrepared = true;
        }
        // Only the write budget left after the cell scan goes to foundation placements.
        int foundationWrites = Math.max(0, writeBudget);
        while (foundationWrites-- > 0 && !task.foundationPlacements.isEmpty()) {
            Placement placement = task.foundationPlacements.peekFirst();
            if (!level.m_46805_(placement.position())) {
                if (chunkLoads >= CHUNK_LOADS_PER_TICK) {
                    return;
                }
                level.m_46745_(placement.position());
                chunkLoads++;
            }
            task.foundationPlacements.removeFirst();
            if (!level.m_8055_(placement.position()).equals(placement.state())) {
                ArenaBlockProtection.setAuthoredBlock(level, placement.position(), placement.state(), 2);
            }
        }
        // Completion waits for the last queued foundation write, and the job is cleared before the
        // callback runs.
        if (!task.foundationPrepared || !task.foundationPlacements.isEmpty()) {
            return;
        }

        repairTask = null;
        task.completion.accept(task.center);
        LOGGER.info("Finished restoring the World Tournament at {} ({} authored cells).",
                task.center.m_123344_(), task.schematic.volume());
    }

    /**
     * Progress for a restoration: the cell cursor plus its own foundation queue and column cursor.
     */
    private static final class RepairTask {
        private final ServerLevel level;
        private final BlockPos center;
        private final BlockPos origin;
        private final Schematic schematic;
        private final Consumer<BlockPos> completion;
        private final ArrayDeque<Placement> foundationPlacements = new ArrayDeque<>();
        private int index;
        private int foundationColumnIndex;
        private boolean foundationPrepared;

        private RepairTask(ServerLevel level, BlockPos center, BlockPos origin, Schematic schematic,
                Consumer<BlockPos> completion) {
            this.level = level;
            this.center = center;
            this.origin = origin;
            this.schematic = schematic;
            this.completion = completion;
        }
    }

    /**
     * Immediately rewrites authored blocks in a 7 by 7 column area centered 17 blocks along x from
     * the court center, over y from center - 3 to center + 15: up to 931 cells in one call.
     * Positions outside the schematic, unloaded positions, cells expected to pass m_60795_ and
     * positions WorldTournamentEvents.isDragonBall reports are skipped, and no chunk is loaded
     * here.
     */
    public static void repairAnnouncerPad(ServerLevel level, BlockPos center) {
        Schematic loaded = load();
        if (loaded.volume() == 0) {
            return;
        }
        BlockPos origin = center.m_7918_(-loaded.width / 2, -1, -loaded.length / 2);
        BlockPos target = courtCenter(center).m_7918_(17, 0, 0);
        for (int worldX = target.m_123341_() - 3; worldX <= target.m_123341_() + 3; worldX++) {
            for (int worldZ = target.m_123343_() - 3; worldZ <= target.m_123343_() + 3; worldZ++) {
                for (int worldY = center.m_123342_() - 3; worldY <= center.m_123342_() + 15; worldY++) {
                    int x = worldX - origin.m_123341_();
                    int y = worldY - origin.m_123342_();
                    int z = worldZ - origin.m_123343_();
                    if (x < 0 || x >= loaded.width || y < 0 || y >= loaded.height
                            || z < 0 || z >= loaded.length) {
                        continue;
                    }
                    // World coordinates map back to the flat index with the same layout tick uses.
                    int index = x + z * loaded.width + y * loaded.width * loaded.length;
                    BlockState expected = loaded.stateAt(index);
                    BlockPos position = new BlockPos(worldX, worldY, worldZ);
                    if (expected.m_60795_() || !level.m_46805_(position)
                            || WorldTournamentEvents.isDragonBall(level, position)) {
                        continue;
                    }
                    if (!level.m_8055_(position).equals(expected)) {
                        ArenaBlockProtection.setAuthoredBlock(level, position, expected, 2);
                    }
                }
            }
        }
    }

    /**
     * Checks budget entries of repairIndices per call, round-robin from the shared repairCursor,
     * and rewrites any that differ from the schematic. Skipped entries still use budget and
     * unloaded chunks are never loaded, so a full pass takes repairIndices.size() / budget calls.
     */
    public static void repairCourt(ServerLevel level, BlockPos center, int budget) {
        Schematic loaded = load();
        if (loaded.repairIndices.isEmpty()) {
            return;
        }
        BlockPos origin = center.m_7918_(-loaded.width / 2, -1, -loaded.length / 2);
        for (int count = 0; count < budget; count++) {
            // The cursor is wrapped before reading, so it stays valid even when a previous call
            // left it at the end.
            if (repairCursor >= loaded.repairIndices.size()) {
                repairCursor = 0;
            }
            int index = loaded.repairIndices.get(repairCursor++);
            int x = index % loaded.width;
            int z = (index / loaded.width) % loaded.length;
            int y = index / (loaded.width * loaded.length);
            BlockPos position = origin.m_7918_(x, y, z);
            BlockState expected = loaded.stateAt(index);
            if (expected.m_60795_() || !level.m_46805_(position)
                    || WorldTournamentEvents.isDragonBall(level, position)) {
                continue;
            }
            if (!level.m_8055_(position).equals(expected)) {
                ArenaBlockProtection.setAuthoredBlock(level, position, expected, 2);
            }
        }
    }

    /**
     * Searches square rings around the court center, radius 0 to 8, for the first standing spot: a
     * cell that passes m_60795_ along with its m_7494_ neighbour, above an m_7495_ neighbour that
     * does not. Each column is scanned from center + 18 down to center - 2, so the highest spot in
     * the nearest ring wins. With no match it returns the court center with m_6630_(2) applied.
     */
    public static BlockPos findFightFloor(ServerLevel level, BlockPos center) {
        BlockPos court = courtCenter(center);
        for (int radius = 0; radius <= 8; radius++) {
            for (int x = -radius; x <= radius; x++) {
                for (int z = -radius; z <= radius; z++) {
                    // For radius above 0 only the ring's edge is checked, 8 * radius cells, since
                    // smaller radii already covered the inside.
                    if (radius > 0 && Math.abs(x) != radius && Math.abs(z) != radius) {
                        continue;
                    }
                    for (int y = center.m_123342_() + 18; y >= center.m_123342_() - 2; y--) {
                        BlockPos feet = new BlockPos(court.m_123341_() + x, y,
                                court.m_123343_() + z);
                        if (!level.m_8055_(feet.m_7495_()).m_60795_()
                                && level.m_8055_(feet).m_60795_()
                                && level.m_8055_(feet.m_7494_()).m_60795_()) {
                            return feet;
                        }
                    }
                }
            }
        }
        return court.m_6630_(2);
    }

    public static BlockPos courtCenter(BlockPos schematicCenter) {
        return schematicCenter.m_7918_(COURT_OFFSET_X, 0, COURT_OFFSET_Z);
    }

    /**
     * These accessors load the schematic on first use.
     */
    public static int height() {
        return load().height;
    }

    /**
     * Half extents are padded by 3 and never fall below 58 and 53; example: width 101 gives
     * max(58, 53) = 58.
     */
    public static int halfWidth() {
        return Math.max(58, load().width / 2 + 3);
    }

    public static int halfLength() {
        return Math.max(53, load().length / 2 + 3);
    }

    /**
     * Double-checked lazy parsing: the volatile read avoids locking once loaded, and the
     * synchronized block lets only one thread parse. A missing resource or any exception caches
     * EMPTY, whose zero volume makes every scheduling call fail.
     */
    private static Schematic load() {
        Schematic cached = schematic;
        if (cached != null) {
            return cached;
        }
        synchronized (TournamentSchematicBuilder.class) {
            if (schematic != null) {
                return schematic;
            }
            try (InputStream stream = TournamentSchematicBuilder.class
                    .getResourceAsStream(RESOURCE)) {
                if (stream == null) {
                    return schematic = Schematic.EMPTY;
                }
                CompoundTag root = NbtIo.m_128939_(stream);
                // Dimensions are stored as shorts and read unsigned, so values up to 65535 are
                // accepted.
                int width = Short.toUnsignedInt(root.m_128448_("Width"));
                int height = Short.toUnsignedInt(root.m_128448_("Height"));
                int length = Short.toUnsignedInt(root.m_128448_("Length"));
                CompoundTag paletteTag = root.m_128469_("Palette");
                // The palette array is sized by the larger of PaletteMax and the entry count, and
                // at least 1, so stateAt always has an index 0 to fall back to.
                int paletteSize = Math.max(root.m_128451_("PaletteMax"),
                        paletteTag.m_128431_().size());
                BlockState[] palette = new BlockState[Math.max(1, paletteSize)];
                for (String stateText : paletteTag.m_128431_()) {
                    // Entries with ids outside the array are ignored; when two entries share an
                    // id, the last one read wins.
                    int id = paletteTag.m_128451_(stateText);
                    if (id >= 0 && id < palette.length) {
                        palette[id] = parseState(stateText);
                    }
                }
                // Ids that no entry claimed default to the f_50016_ default state.
                for (int i = 0; i < palette.length; i++) {
                    if (palette[i] == null) {
                        palette[i] = Blocks.f_50016_.m_49966_();
                    }
                }
                // volume is width * height * length clamped at 0. decodeVarInts always returns
                // exactly this many ids, so volume() equals it.
                int volume = Math.max(0, width * height * length);
                int[] stateIds = decodeVarInts(root.m_128463_("BlockData"), volume);
                List<Integer> repair = new ArrayList<>();
                // foundationMask marks footprint columns: index % (width * length) drops the layer
                // term and leaves x + z * width. Example: width 10, length 4 and index 57 mark
                // column 17.
                boolean[] foundationMask = new boolean[Math.max(0, width * length)];
                for (int index = 0; index < stateIds.length; index++) {
                    int id = stateIds[index];
                    // Cells whose state does not pass m_60795_ are the ones repairCourt revisits
                    // and the ones that make a footprint column need foundation.
                    if (id >= 0 && id < palette.length && !palette[id].m_60795_()) {
                        repair.add(index);
                        if (foundationMask.length > 0) {
                            foundationMask[index % foundationMask.length] = true;
                        }
                    }
                }
                List<Integer> foundation = new ArrayList<>();
                for (int index = 0; index < foundationMask.length; index++) {
                    if (foundationMask[index]) {
                        foundation.add(index);
                    }
                }
                return schematic = new Schematic(width, height, length, palette, stateIds,
                        List.copyOf(repair), List.copyOf(foundation));
            } catch (Exception exception) {
                LOGGER.error("Failed to read the supplied World Tournament schematic.", exception);
                return schematic = Schematic.EMPTY;
            }
        }
    }

    /**
     * Reads unsigned base-128 varints with the low group first: each byte contributes its low 7
     * bits, and a set high bit means another byte follows. Example: bytes 0x96 0x01 decode to 22 +
     * (1 << 7) = 150. A value stops at 35 bits or at the end of data, and ids missing because data
     * ran short stay 0.
     */
    private static int[] decodeVarInts(byte[] data, int volume) {
        int[] values = new int[volume];
        int cursor = 0;
        for (int index = 0; index < volume && cursor < data.length; index++) {
            int value = 0;
            int shift = 0;
            int current;
            do {
                current = data[cursor++] & 0xFF;
                value |= (current & 0x7F) << shift;
                shift += 7;
            } while ((current & 0x80) != 0 && cursor < data.length && shift < 35);
            values[index] = value;
        }
        return values;
    }

    /**
     * Parses text of the form namespace:block[key=value,...]. An unresolved id, including a null
     * location, yields the f_50016_ default state. Properties are applied only when the text ends
     * with ]. Unknown keys, entries with nothing before = and values the property cannot parse are
     * ignored, leaving the default for that property.
     */
    private static BlockState parseState(String text) {
        int bracket = text.indexOf('[');
        String blockId = bracket < 0 ? text : text.substring(0, bracket);
        ResourceLocation location = ResourceLocation.m_135820_(blockId);
        Block block = location == null ? null : ForgeRegistries.BLOCKS.getValue(location);
        if (block == null) {
            return Blocks.f_50016_.m_49966_();
        }
        BlockState state = block.m_49966_();
        if (bracket >= 0 && text.endsWith("]")) {
            String properties = text.substring(bracket + 1, text.length() - 1);
            for (String entry : properties.split(",")) {
                int equals = entry.indexOf('=');
                if (equals > 0) {
                    Property<?> property = block.m_49965_().m_61081_(entry.substring(0, equals));
                    if (property != null) {
                        state = applyProperty(state, property, entry.substring(equals + 1));
                    }
                }
            }
        }
        return state;
    }

    /**
     * Raw types let a Property<?> of unknown value type be applied; when m_6215_ yields an empty
     * result the state is returned unchanged.
     */
    @SuppressWarnings({ "rawtypes", "unchecked" })
    private static BlockState applyProperty(BlockState state, Property property, String value) {
        return (BlockState) property.m_6215_(value).map(parsed -> state.m_61124_(property, (Comparable) parsed))
                .orElse(state);
    }

    /**
     * Immutable parsed schematic: the palette and per-cell ids in x, z, y order, the indices of
     * cells with an authored block, and the footprint columns that contain any such cell.
     */
    private record Schematic(int width, int height, int length, BlockState[] palette, int[] stateIds,
            List<Integer> repairIndices, List<Integer> foundationColumns) {
        private static final Schematic EMPTY = new Schematic(0, 0, 0,
                new BlockState[] { Blocks.f_50016_.m_49966_() }, new int[0], List.of(), List.of());

        /**
         * Volume is the id array length: 0 for EMPTY and whenever width * height * length is not
         * positive.
         */
        private int volume() {
            return stateIds.length;
        }

        private int x(int index) {
            return index % width;
        }

        private int z(int index) {
            return (index / width) % length;
        }

        private int y(int index) {
            return index / (width * length);
        }

        /**
         * Out-of-range indices read id 0, and ids outside the palette give the f_50016_ default
         * state, so lookups never throw.
         */
        private BlockState stateAt(int index) {
            int id = index >= 0 && index < stateIds.length ? stateIds[index] : 0;
            return id >= 0 && id < palette.length ? palette[id] : Blocks.f_50016_.m_49966_();
        }
    }
}
