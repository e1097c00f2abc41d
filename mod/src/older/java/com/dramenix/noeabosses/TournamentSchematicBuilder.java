/*
 * Builds, restores and removes a tournament stage in a ServerLevel from a schematic resource,
 * spreading the work over server ticks with per-tick budgets for scanned cells, block writes and
 * chunk loads. load parses the schematic once and caches it. schedule, scheduleRepair and
 * scheduleRemoval each create a job only when no build, repair or removal is pending, and tick
 * advances at most one job: removal first, then the queued build, then repair. A build writes
 * every schematic cell, then queues solid foundation columns under the footprint and a graded
 * terrain blend in an apron around it, and drains that queue before calling its completion
 * callback. Each job keeps its cursors in a task object, so a tick that runs out of budget resumes
 * at the same cell on the next tick; repairAnnouncerPad and repairCourt instead patch blocks
 * synchronously from the same cached schematic.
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
     * The cell budget caps how many schematic cells one tick inspects, and the write budget caps
     * how many of those may be rewritten, so a pass over cells that already match moves much
     * faster than one that writes.
     */
    private static final int SCHEMATIC_CELLS_PER_TICK = 16_384;
    private static final int SCHEMATIC_BLOCK_WRITES_PER_TICK = 768;
    private static final int REPAIR_CELLS_PER_TICK = 32_768;
    private static final int REPAIR_BLOCK_WRITES_PER_TICK = 768;
    private static final int BLOCK_WRITES_PER_TICK = 768;
    /**
     * Column budgets for the foundation and blend phases; a single column can queue many
     * placements, so MAX_QUEUED_BLEND_PLACEMENTS keeps either phase from growing the queue it
     * fills past 16,384 entries.
     */
    private static final int FOUNDATION_COLUMNS_PER_TICK = 64;
    private static final int TERRAIN_COLUMNS_PER_TICK = 64;
    private static final int MAX_QUEUED_BLEND_PLACEMENTS = 16_384;
    /**
     * At most two chunk-load requests per tick, shared by every phase of that tick through the
     * running chunkLoads count.
     */
    private static final int CHUNK_LOADS_PER_TICK = 2;
    /**
     * Width in blocks of the graded ring around the footprint; it sizes the blend grid and
     * normalizes distance for the easing curve.
     */
    private static final int TERRAIN_APRON = 36;
    /**
     * Offset from the schematic center to the court center, used through courtCenter by
     * findFightFloor and repairAnnouncerPad.
     */
    private static final int COURT_OFFSET_X = 7;
    private static final int COURT_OFFSET_Z = 3;
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Pending builds; schedule refuses while this is non-empty, so it holds at most one task, and
     * tick only works on its head.
     */
    private static final Queue<BuildTask> TASKS = new ArrayDeque<>();
    /**
     * Volatile so the unlocked fast path in load sees a fully built record; once set, including to
     * EMPTY after a failure, it is never reloaded.
     */
    private static volatile Schematic schematic;
    /**
     * Round-robin position in repairIndices for repairCourt; it persists across calls and across
     * different centers.
     */
    private static int repairCursor;
    private static RepairTask repairTask;
    private static RemovalTask removalTask;

    private TournamentSchematicBuilder() {
    }

    /**
     * Drops any pending build, repair or removal without running its completion callback and
     * without calling StructureChunkLease.release; repairCursor and the cached schematic are kept.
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
     * Returns false without queueing when any job is active, when load produced no cells, or when
     * StructureTerrainSafety rejects the elevation, so nothing is written in those cases. The
     * origin is the schematic's minimum corner: for width 117 and length 107 it sits 58 blocks
     * toward negative x, 53 toward negative z and one block below center.
     */
    public static boolean schedule(ServerLevel level, BlockPos center, Consumer<BlockPos> completion) {
        if (isBuilding() || isRepairing() || isRemoving()) {
            return false;
        }

        Schematic loaded = load();
        if (loaded.volume() == 0) {
            LOGGER.error("The supplied World Tournament schematic could not be loaded.");
            return false;
        }
        if (!StructureTerrainSafety.safeElevation(
                level,
                center,
                halfWidth(),
                halfLength(),
                loaded.height)) {
            LOGGER.warn(
                    "Rejected unsafe structure elevation at {} before writing terrain.",
                    center.m_123344_());
            return false;
        }
        BlockPos origin = center.m_7918_(-loaded.width / 2, -1, -loaded.length / 2);
        TASKS.add(new BuildTask(level, center, origin, loaded, completion));
        return true;
    }

    /**
     * Called per level tick and advances at most one job. A build whose level differs from the
     * ticking level is left untouched until that level ticks, and no build cell is processed on a
     * tick where StructureChunkLease.ready is false.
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
        if (task.level != level) {
            return;
        }
        if (!StructureChunkLease.ready(level, false, task.center)) {
            return;
        }

        int budget = SCHEMATIC_CELLS_PER_TICK;
        int writeBudget = SCHEMATIC_BLOCK_WRITES_PER_TICK;
        int chunkLoads = 0;
        // Cells are walked x fastest, then z, then y, so the stage rises layer by layer. For width
        // 10 and length 8, index 173 gives x 3, z 1 (17 mod 8) and y 2 (173 / 80).
        while (budget-- > 0 && task.index < task.schematic.volume()) {
            int index = task.index;
            int x = index % task.schematic.width;
            int z = (index / task.schematic.width) % task.schematic.length;
            int y = index / (task.schematic.width * task.schematic.length);
            BlockPos position = task.origin.m_7918_(x, y, z);
            BlockState expected = task.schematic.stateAt(index);
            // A position failing m_46805_ spends one chunk-load slot via m_46745_; once both slots
            // are used the pass ends without advancing index, so this cell is retried next tick.
            if (!level.m_46805_(position)) {
                if (chunkLoads >= CHUNK_LOADS_PER_TICK) {
                    return;
                }
                level.m_46745_(position);
                chunkLoads++;
            }
            // Only differing cells consume the write budget. Running out of writes returns before
            // index advances, keeping this cell as the next one to process.
            if (level.m_8055_(position) != expected) {
                if (writeBudget-- <= 0) {
                    return;
                }
                level.m_7731_(position, expected, 2);
            }
            task.index++;
        }

        // Foundation and blend work starts only after every schematic cell is placed.
        if (task.index < task.schematic.volume()) {
            return;
        }

        // The foundation phase gets only the chunk loads left over from the cell pass, and its
        // returned cursor is stored so the next tick resumes at the first unfinished column.
        FoundationProgress foundation =
                prepareSolidFoundation(
                        task.level,
                        task.origin,
                        task.schematic,
                        task.blendPlacements,
                        task.foundationColumnIndex,
                        FOUNDATION_COLUMNS_PER_TICK,
                        CHUNK_LOADS_PER_TICK - chunkLoads);
        task.foundationColumnIndex = foundation.columnIndex();
        chunkLoads += foundation.chunkLoads();
        // The flag guard keeps this log line to one emission, since this block runs on every later
        // tick while the queue drains.
        if (task.foundationColumnIndex >= task.schematic.foundationColumns.size()
                && !task.foundationPrepared) {
            task.foundationPrepared = true;
            LOGGER.info("Finished preparing the solid foundation under the World Tournament.");
        }
        // The blend grid is generated only after all foundation columns are queued, so foundation
        // placements sit ahead of blend placements in the shared FIFO queue and are written first.
        if (task.foundationPrepared) {
            prepareTerrainBlend(task, TERRAIN_COLUMNS_PER_TICK);
        }

        // The queue drains with whatever write budget the cell pass left; every dequeued placement
        // counts against it, even one that already matches.
        budget = Math.max(0, writeBudget);
        while (budget-- > 0 && !task.blendPlacements.isEmpty()) {
            Placement placement = task.blendPlacements.peekFirst();
            // The placement is peeked, not removed, so a chunk that cannot be requested this tick
            // leaves it at the head for the next tick.
            if (!level.m_46805_(placement.position())) {
                if (chunkLoads >= CHUNK_LOADS_PER_TICK) {
                    return;
                }
                level.m_46745_(placement.position());
                chunkLoads++;
            }
            task.blendPlacements.removeFirst();
            if (level.m_8055_(placement.position()) != placement.state()) {
                level.m_7731_(placement.position(), placement.state(), 2);
            }
        }
        // Completion needs both generation phases finished and the queue empty; because generation
        // pauses when the queue is full, a full queue drains first and generation resumes on a
        // later tick.
        if (!task.foundationPrepared
                || !task.blendPrepared
                || !task.blendPlacements.isEmpty()) {
            return;
        }

        // The task is removed and the lease released before the callback runs, so isBuilding is
        // already false and the callback can schedule new work.
        TASKS.remove();
        StructureChunkLease.release(level, false);
        task.completion.accept(task.center);
        LOGGER.info(
                "Finished the supplied World Tournament schematic at {} ({} blocks).",
                task.center.m_123344_(), task.schematic.volume());
    }

    /**
     * Same guards and origin as schedule but without the elevation check; the job is stored
     * directly and tick gives it priority over builds and repairs.
     */
    public static boolean scheduleRemoval(
            ServerLevel level, BlockPos center, Consumer<BlockPos> completion) {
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

    /**
     * index is incremented as each cell is read, so every early return steps it back by one to
     * retry that cell on the next tick. Unlike the build, removal does not wait on
     * StructureChunkLease.
     */
    private static void tickRemoval(ServerLevel level) {
        RemovalTask current = removalTask;
        if (current == null || current.level != level) {
            return;
        }

        int scanBudget = SCHEMATIC_CELLS_PER_TICK;
        int writeBudget = SCHEMATIC_BLOCK_WRITES_PER_TICK;
        int chunkLoads = 0;
        while (scanBudget-- > 0 && current.index < current.schematic.volume()) {
            int index = current.index++;
            BlockState expected = current.schematic.stateAt(index);
            // Cells whose schematic state satisfies m_60795_ cost only scan budget and never touch
            // the world or its chunks.
            if (expected.m_60795_()) {
                continue;
            }
            BlockPos position =
                    current.origin.m_7918_(
                            current.schematic.x(index),
                            current.schematic.y(index),
                            current.schematic.z(index));
            if (!level.m_46805_(position)) {
                if (chunkLoads >= CHUNK_LOADS_PER_TICK) {
                    current.index--;
                    return;
                }
                level.m_46745_(position);
                chunkLoads++;
            }
            // Only blocks still equal to the schematic state are replaced with Blocks.f_50016_'s
            // default state; anything changed since placement stays. Foundation and terrain blend
            // blocks are not schematic cells, so they are left as they are.
            if (level.m_8055_(position).equals(expected)) {
                if (writeBudget-- <= 0) {
                    current.index--;
                    return;
                }
                level.m_7731_(position, Blocks.f_50016_.m_49966_(), 2);
            }
        }

        if (current.index < current.schematic.volume()) {
            return;
        }
        removalTask = null;
        current.completion.accept(current.center);
        LOGGER.info("Finished bounded World Tournament schematic removal at {}.",
                current.center.m_123344_());
    }

    /**
     * Result of prepareSolidFoundation: the column cursor to resume from and the chunk loads it
     * spent, which the caller adds to its per-tick count.
     */
    private record FoundationProgress(int columnIndex, int chunkLoads) {
    }

    /**
     * Queues Blocks.f_50069_ placements that fill each footprint column from its found surface up
     * to topY, the layer just below origin. It stops at the column budget, when chunk loads reach
     * chunkBudget, or before a column whose fill would push the queue past
     * MAX_QUEUED_BLEND_PLACEMENTS; in the last two cases columnIndex does not advance, so that
     * column is retried whole. Example: origin y 64 gives topY 63, and a surface at 58 queues five
     * placements, y 59 through 63.
     */
    private static FoundationProgress prepareSolidFoundation(
            ServerLevel level,
            BlockPos origin,
            Schematic schematic,
            ArrayDeque<Placement> placements,
            int columnIndex,
            int columnBudget,
            int chunkBudget) {
        int chunkLoads = 0;
        int topY = origin.m_123342_() - 1;
        while (columnBudget-- > 0
                && columnIndex < schematic.foundationColumns.size()
                && placements.size() < MAX_QUEUED_BLEND_PLACEMENTS) {
            // foundationColumns holds footprint indices x + z * width, so modulo and division by
            // width recover the column offsets; index 23 with width 10 is x 3, z 2.
            int footprintIndex = schematic.foundationColumns.get(columnIndex);
            int x = origin.m_123341_() + (footprintIndex % schematic.width);
            int z =
                    origin.m_123343_()
                            + (footprintIndex / schematic.width);
            BlockPos chunkProbe = new BlockPos(x, topY, z);
            if (!level.m_46805_(chunkProbe)) {
                if (chunkLoads >= chunkBudget) {
                    break;
                }
                level.m_46745_(chunkProbe);
                chunkLoads++;
            }

            // The search starts at topY - 1, so whatever sits at topY itself always gets a
            // placement, which is written only if it differs when drained.
            int surface = findFoundationSurface(level, x, z, topY - 1);
            // Columns that StructureTerrainSafety.canSupport rejects are skipped permanently,
            // advancing the cursor without queueing anything.
            if (!StructureTerrainSafety.canSupport(topY, surface)) {
                columnIndex++;
                continue;
            }
            int required = Math.max(0, topY - surface);
            if (placements.size() + required > MAX_QUEUED_BLEND_PLACEMENTS) {
                break;
            }
            columnIndex++;
            for (int y = surface + 1; y <= topY; y++) {
                placements.addLast(new Placement(new BlockPos(x, y, z), Blocks.f_50069_.m_49966_()));
            }
        }
        return new FoundationProgress(columnIndex, chunkLoads);
    }

    /**
     * Scans down from startY and returns the first y whose block fails m_60795_, whose fluid state
     * satisfies m_76178_ and which is not vegetation; with none down to m_141937_() it returns
     * m_141937_() - 1.
     */
    private static int findFoundationSurface(
            ServerLevel level, int x, int z, int startY) {
        int minimum = level.m_141937_();
        for (int y = startY; y >= minimum; y--) {
            BlockState state = level.m_8055_(new BlockPos(x, y, z));
            if (!state.m_60795_()
                    && state.m_60819_().m_76178_()
                    && !isNaturalVegetation(state)) {
                return y;
            }
        }
        return minimum - 1;
    }

    /**
     * Fills the blend queue from a grid extending TERRAIN_APRON beyond every side of the
     * footprint, visited row by row through blendColumnIndex; a 10 by 8 footprint gives an 82 by
     * 80 grid, 6,560 columns. Each column is graded toward a target that eases from the stage
     * height near the footprint to the natural surface at the apron's edge.
     */
    private static void prepareTerrainBlend(BuildTask task, int columnBudget) {
        // Nothing is added once the grid is finished or while the queue is full; the caller drains
        // it and generation resumes on a later tick.
        if (task.blendPrepared || task.blendPlacements.size() >= MAX_QUEUED_BLEND_PLACEMENTS) {
            return;
        }

        ServerLevel level = task.level;
        int minX = task.origin.m_123341_();
        int maxX = minX + task.schematic.width - 1;
        int minZ = task.origin.m_123343_();
        int maxZ = minZ + task.schematic.length - 1;
        int stageSurface = task.origin.m_123342_();
        int blendWidth = task.schematic.width + TERRAIN_APRON * 2;
        int blendLength = task.schematic.length + TERRAIN_APRON * 2;
        int blendVolume = blendWidth * blendLength;

        while (columnBudget-- > 0
                && task.blendColumnIndex < blendVolume
                && task.blendPlacements.size() < MAX_QUEUED_BLEND_PLACEMENTS) {
            int columnIndex = task.blendColumnIndex;
            int x = minX - TERRAIN_APRON + (columnIndex % blendWidth);
            int z = minZ - TERRAIN_APRON + (columnIndex / blendWidth);
            BlockPos chunkProbe = new BlockPos(x, stageSurface, z);
            // An unloaded column requests its chunk and ends generation for this tick without
            // advancing the cursor, so that column is reconsidered next tick.
            if (!level.m_46805_(chunkProbe)) {
                level.m_46745_(chunkProbe);
                return;
            }
            task.blendColumnIndex++;
            // dx and dz are how far the column lies outside the footprint on each axis, zero
            // within its span, and the rounded-up Euclidean distance rounds the apron's corners. A
            // column 3 past maxX and 4 past maxZ gets distance 5; footprint columns get 0 and
            // corner columns beyond 36 are both skipped.
            int dx = x < minX ? minX - x : Math.max(0, x - maxX);
            int dz = z < minZ ? minZ - z : Math.max(0, z - maxZ);
            int distance = (int) Math.ceil(Math.sqrt((double) dx * dx + (double) dz * dz));
            if (distance == 0 || distance > TERRAIN_APRON) {
                continue;
            }

            // A heightmap value is one above the topmost block it counts, hence the - 1;
            // findNaturalSurface then walks down from there.
            int columnTop = level.m_6924_(Heightmap.Types.WORLD_SURFACE, x, z) - 1;
            int worldSurface = findNaturalSurface(level, x, z, columnTop);
            // Columns whose natural surface StructureTerrainSafety.canGrade rejects relative to
            // the stage are left untouched.
            if (!StructureTerrainSafety.canGrade(stageSurface, worldSurface)) {
                continue;
            }
            int oceanFloor = level.m_6924_(Heightmap.Types.OCEAN_FLOOR, x, z) - 1;
            // Smootherstep easing from the stage height out to the natural surface.
            double t = distance / (double) TERRAIN_APRON;
            // At distance 18, t is 0.5 and smooth is 0.5, so a stage at 70 and a natural surface
            // at 80 give target 75; at distance 36 smooth reaches 1 and the target equals the
            // natural surface.
            double smooth = t * t * t * (t * (t * 6.0D - 15.0D) + 10.0D);
            int target = (int) Math.round(stageSurface * (1.0D - smooth) + worldSurface * smooth);
            // The solid base is searched downward from the lower of the natural surface and the
            // ocean-floor heightmap top.
            int foundation =
                    findFoundationSurface(level, x, z, Math.min(worldSurface, oceanFloor));
            // A raise whose fill canSupport rejects skips the column entirely; lowering needs no
            // such check.
            if (target > foundation
                    && !StructureTerrainSafety.canSupport(target, foundation)) {
                continue;
            }
            // Vegetation from just above the natural surface to eight blocks over the heightmap
            // top is queued as Blocks.f_50016_ before any fill, so it is cleared first when the
            // queue drains.
            for (int y = worldSurface + 1; y <= columnTop + 8; y++) {
                BlockPos vegetation = new BlockPos(x, y, z);
                BlockState state = level.m_8055_(vegetation);
                if (isNaturalVegetation(state)) {
                    task.blendPlacements.addLast(
                            new Placement(vegetation, Blocks.f_50016_.m_49966_()));
                }
            }
            // Fill from just above the base to the target: the top block is Blocks.f_50440_, the
            // three below it Blocks.f_50493_, and Blocks.f_50069_ under those. With base 70 and
            // target 75, y 71 gets f_50069_, 72 to 74 get f_50493_, and 75 gets f_50440_.
            if (target >= foundation) {
                for (int y = foundation + 1; y <= target; y++) {
                    BlockState state =
                            y == target
                                    ? Blocks.f_50440_.m_49966_()
                                    : y >= target - 3
                                            ? Blocks.f_50493_.m_49966_()
                                            : Blocks.f_50069_.m_49966_();
                    task.blendPlacements.addLast(new Placement(new BlockPos(x, y, z), state));
                }
            }
            // When the natural surface is above the target, everything from target + 1 up to the
            // higher of columnTop + 8 and worldSurface + 5 is queued as Blocks.f_50016_, then the
            // target block is set to Blocks.f_50440_; the cleared range starts above any fill, so
            // both can apply to one column.
            if (worldSurface > target) {
                for (int y = target + 1; y <= Math.max(columnTop + 8, worldSurface + 5); y++) {
                    task.blendPlacements.addLast(
                            new Placement(new BlockPos(x, y, z), Blocks.f_50016_.m_49966_()));
                }
                task.blendPlacements.addLast(
                        new Placement(new BlockPos(x, target, z), Blocks.f_50440_.m_49966_()));
            }
        }
        // The flag is set once the cursor passes the last grid column, even while the queue still
        // holds placements.
        if (task.blendColumnIndex >= blendVolume) {
            task.blendPrepared = true;
            LOGGER.info("Finished preparing the incremental terrain blend around the World Tournament.");
        }
    }

    /**
     * Walks down at most 64 blocks below columnTop, never past m_141937_(), and returns the first
     * y whose fluid state fails m_76178_, or whose block fails m_60795_ and is not vegetation; if
     * neither appears it returns columnTop.
     */
    private static int findNaturalSurface(ServerLevel level, int x, int z, int columnTop) {
        int minimum = Math.max(level.m_141937_(), columnTop - 64);
        for (int y = columnTop; y >= minimum; y--) {
            BlockState state = level.m_8055_(new BlockPos(x, y, z));
            if (!state.m_60819_().m_76178_()) return y;
            if (!state.m_60795_() && !isNaturalVegetation(state)) {
                return state.m_60819_().m_76178_() ? y : y;
            }
        }
        return columnTop;
    }

    /**
     * Both surface searches and the vegetation clearing share this one rule from
     * StructureVegetation.
     */
    private static boolean isNaturalVegetation(BlockState state) {
        return StructureVegetation.isVegetation(state);
    }

    /**
     * Same single-job guard and origin as schedule but without the elevation check; a refused
     * request returns silently, and an accepted one runs from tick whenever no build is queued.
     */
    public static void scheduleRepair(
            ServerLevel level, BlockPos center, Consumer<BlockPos> completion) {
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
     * Mirrors the build's cell pass with a larger scan budget, but a cell in an unloaded chunk
     * whose schematic state satisfies m_60795_ is skipped instead of loaded. It compares with
     * equals and does not wait on StructureChunkLease.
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
            if (!level.m_46805_(position)) {
                if (expected.m_60795_()) {
                    task.index++;
                    continue;
                }
                if (chunkLoads >= CHUNK_LOADS_PER_TICK) return;
                level.m_46745_(position);
                chunkLoads++;
            }
            if (!level.m_8055_(position).equals(expected)) {
                if (writeBudget-- <= 0) return;
                level.m_7731_(position, expected, 2);
            }
            task.index++;
        }
        if (task.index < task.schematic.volume()) return;

        // After all cells, only the foundation columns are requeued and written; a repair does not
        // regenerate the terrain blend.
        FoundationProgress foundation =
                prepareSolidFoundation(
                        task.level,
                        task.origin,
                        task.schematic,
                        task.foundationPlacements,
                        task.foundationColumnIndex,
                        FOUNDATION_COLUMNS_PER_TICK,
                        CHUNK_LOADS_PER_TICK - chunkLoads);
        task.foundationColumnIndex = foundation.columnIndex();
        chunkLoads += foundation.chunkLoads();
        // Unlike the build, the flag is set again on every tick after the columns run out; it only
        // gates completion.
        if (task.foundationColumnIndex >= task.schematic.foundationColumns.size()) {
            task.foundationPrepared = true;
        }

        // Foundation writes use the write budget the cell pass left, with the same
        // peek-then-remove handling when a chunk must be requested.
        int foundationWrites = Math.max(0, writeBudget);
        while (foundationWrites-- > 0 && !task.foundationPlacements.isEmpty()) {
            Placement placement = task.foundationPlacements.peekFirst();
            if (!level.m_46805_(placement.position())) {
                if (chunkLoads >= CHUNK_LOADS_PER_TICK) return;
                level.m_46745_(placement.position());
                chunkLoads++;
            }
            task.foundationPlacements.removeFirst();
            if (!level.m_8055_(placement.position()).equals(placement.state())) {
                level.m_7731_(placement.position(), placement.state(), 2);
            }
        }
        if (!task.foundationPrepared || !task.foundationPlacements.isEmpty()) return;

        // repairTask is cleared before the callback so the callback sees isRepairing false and may
        // schedule new work.
        repairTask = null;
        task.completion.accept(task.center);
        LOGGER.info(
                "Finished restoring the World Tournament at {} ({} authored cells).",
                task.center.m_123344_(),
                task.schematic.volume());
    }

    /**
     * Synchronously rewrites a 7 by 7 patch of columns centered 17 blocks along x from the court
     * center, from three below to fifteen above center's y. Positions outside the schematic,
     * positions failing m_46805_, positions where WorldTournamentEvents.isDragonBall is true,
     * cells whose schematic state satisfies m_60795_ and blocks already matching are skipped. It
     * ignores active jobs and has no budget, so one call can write up to 7 × 7 × 19 = 931 blocks.
     */
    public static void repairAnnouncerPad(ServerLevel level, BlockPos center) {
        Schematic loaded = load();
        if (loaded.volume() == 0) return;
        BlockPos origin = center.m_7918_(-loaded.width / 2, -1, -loaded.length / 2);
        BlockPos target = courtCenter(center).m_7918_(17, 0, 0);
        for (int worldX = target.m_123341_() - 3; worldX <= target.m_123341_() + 3; worldX++) {
            for (int worldZ = target.m_123343_() - 3; worldZ <= target.m_123343_() + 3; worldZ++) {
                for (int worldY = center.m_123342_() - 3; worldY <= center.m_123342_() + 15; worldY++) {
                    int x = worldX - origin.m_123341_();
                    int y = worldY - origin.m_123342_();
                    int z = worldZ - origin.m_123343_();
                    if (x < 0 || x >= loaded.width
                            || y < 0 || y >= loaded.height
                            || z < 0 || z >= loaded.length) continue;
                    // Same layout as the build walk; x 3, y 2, z 1 with width 10 and length 8
                    // gives 3 + 10 + 160 = 173.
                    int index = x + z * loaded.width + y * loaded.width * loaded.length;
                    BlockState expected = loaded.stateAt(index);
                    BlockPos position = new BlockPos(worldX, worldY, worldZ);
                    if (!expected.m_60795_()
                            && level.m_46805_(position)
                            && !WorldTournamentEvents.isDragonBall(level, position)
                            && !level.m_8055_(position).equals(expected)) {
                        level.m_7731_(position, expected, 2);
                    }
                }
            }
        }
    }

    /**
     * Checks up to budget entries of repairIndices per call, resuming at repairCursor and wrapping
     * to zero at the end, so repeated calls sweep every listed cell in turn. A budget larger than
     * the list revisits entries within one call, a budget of zero or less does nothing, and EMPTY
     * has no indices so the call returns at once. Skips the same cases as repairAnnouncerPad.
     */
    public static void repairCourt(ServerLevel level, BlockPos center, int budget) {
        Schematic loaded = load();
        if (loaded.repairIndices.isEmpty()) {
            return;
        }

        BlockPos origin = center.m_7918_(-loaded.width / 2, -1, -loaded.length / 2);
        for (int count = 0; count < budget; count++) {
            // The wrap check runs before each read, which also covers a cursor left past the end
            // of the list.
            if (repairCursor >= loaded.repairIndices.size()) {
                repairCursor = 0;
            }
            int index = loaded.repairIndices.get(repairCursor++);
            int x = index % loaded.width;
            int z = (index / loaded.width) % loaded.length;
            int y = index / (loaded.width * loaded.length);
            BlockPos position = origin.m_7918_(x, y, z);
            BlockState expected = loaded.stateAt(index);
            if (expected.m_60795_()
                    || !level.m_46805_(position)
                    || WorldTournamentEvents.isDragonBall(level, position)
                    || level.m_8055_(position).equals(expected)) {
                continue;
            }
            level.m_7731_(position, expected, 2);
        }
    }

    /**
     * Searches rings around the court center from radius 0 to 8; the continue keeps only each
     * ring's edge, 8 × radius columns, so nearer columns win. Each column is scanned top-down from
     * center's y + 18 to y - 2, and the first position where feet.m_7495_() fails m_60795_ while
     * feet and feet.m_7494_() satisfy it is returned; with no match anywhere, court.m_6630_(2) is
     * returned.
     */
    public static BlockPos findFightFloor(ServerLevel level, BlockPos center) {
        BlockPos court = courtCenter(center);
        for (int radius = 0; radius <= 8; radius++) {
            for (int x = -radius; x <= radius; x++) {
                for (int z = -radius; z <= radius; z++) {
                    if (radius > 0 && Math.abs(x) != radius && Math.abs(z) != radius) {
                        continue;
                    }
                    for (int y = center.m_123342_() + 18; y >= center.m_123342_() - 2; y--) {
                        BlockPos feet = new BlockPos(court.m_123341_() + x, y, court.m_123343_() + z);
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
     * Half extents for the elevation check in schedule: half the schematic size plus three, but
     * never below 58 or 53; load is cached after its first call.
     */
    public static int halfWidth() {
        return Math.max(58, load().width / 2 + 3);
    }

    public static int halfLength() {
        return Math.max(53, load().length / 2 + 3);
    }

    /**
     * Double-checked lazy load: the volatile read serves later calls without locking, and the
     * second check inside the lock stops two threads from parsing. Any failure, including a
     * missing resource, caches EMPTY, whose zero volume the scheduling methods treat as unusable.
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
            try (InputStream input = TournamentSchematicBuilder.class.getResourceAsStream(RESOURCE)) {
                if (input == null) {
                    return schematic = Schematic.EMPTY;
                }
                CompoundTag root = NbtIo.m_128939_(input);
                // Dimensions are stored as shorts and read unsigned, so values above 32,767 stay
                // positive.
                int width = Short.toUnsignedInt(root.m_128448_("Width"));
                int height = Short.toUnsignedInt(root.m_128448_("Height"));
                int length = Short.toUnsignedInt(root.m_128448_("Length"));
                CompoundTag paletteTag = root.m_128469_("Palette");
                // The palette is sized by the larger of PaletteMax and the entry count, and at
                // least one; entries with an id outside it are dropped, and unfilled slots get
                // Blocks.f_50016_'s default state so stateAt never returns null.
                int paletteSize = Math.max(root.m_128451_("PaletteMax"), paletteTag.m_128431_().size());
                BlockState[] palette = new BlockState[Math.max(1, paletteSize)];
                for (String stateText : paletteTag.m_128431_()) {
                    int id = paletteTag.m_128451_(stateText);
                    if (id >= 0 && id < palette.length) palette[id] = parseState(stateText);
                }
                for (int i = 0; i < palette.length; i++) {
                    if (palette[i] == null) palette[i] = Blocks.f_50016_.m_49966_();
                }
                // decodeVarInts sizes the id array to this volume, and that array's length is what
                // volume() reports afterwards.
                int volume = Math.max(0, width * height * length);
                int[] stateIds = decodeVarInts(root.m_128463_("BlockData"), volume);
                List<Integer> repair = new ArrayList<>();
                // Each cell whose palette state fails m_60795_ goes into the repair list and marks
                // its footprint column, index modulo width × length; with width 10 and length 8,
                // cell 173 marks column 13, which is x 3, z 1.
                boolean[] foundationMask = new boolean[Math.max(0, width * length)];
                for (int index = 0; index < stateIds.length; index++) {
                    int id = stateIds[index];
                    if (id >= 0 && id < palette.length && !palette[id].m_60795_()) {
                        repair.add(index);
                        if (foundationMask.length > 0) {
                            foundationMask[index % foundationMask.length] = true;
                        }
                    }
                }
                // Marked columns are collected in ascending order, so the foundation pass runs
                // along x within each z row.
                List<Integer> foundation = new ArrayList<>();
                for (int index = 0; index < foundationMask.length; index++) {
                    if (foundationMask[index]) {
                        foundation.add(index);
                    }
                }
                return schematic = new Schematic(
                        width, height, length, palette, stateIds, List.copyOf(repair), List.copyOf(foundation));
            } catch (Exception exception) {
                LOGGER.error("Failed to read the supplied World Tournament schematic.", exception);
                return schematic = Schematic.EMPTY;
            }
        }
    }

    /**
     * Decodes little-endian base-128 varints: each byte contributes its low seven bits at the next
     * seven-bit position and the value continues while its high bit is set, so bytes 0xAC 0x02
     * give 44 + 2 × 128 = 300. A value ends after five bytes or at the end of data, and if data
     * runs out early the remaining ids stay 0.
     */
    private static int[] decodeVarInts(byte[] data, int volume) {
        int[] values = new int[volume];
        int offset = 0;
        for (int index = 0; index < volume && offset < data.length; index++) {
            int value = 0;
            int position = 0;
            int current;
            do {
                current = data[offset++] & 0xFF;
                value |= (current & 0x7F) << position;
                position += 7;
            } while ((current & 0x80) != 0 && offset < data.length && position < 35);
            values[index] = value;
        }
        return values;
    }

    /**
     * Parses a state string of the form id[key=value,...]. An id for which m_135820_ returns null
     * or that ForgeRegistries.BLOCKS lacks gives Blocks.f_50016_'s default state; with no bracket,
     * or none closing the text, the block's default state is returned. Entries without '=' or with
     * an empty key, unknown property names and unparseable values are each skipped, leaving that
     * property at its default.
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
        if (bracket < 0 || !text.endsWith("]")) {
            return state;
        }
        String properties = text.substring(bracket + 1, text.length() - 1);
        for (String entry : properties.split(",")) {
            int equals = entry.indexOf('=');
            if (equals <= 0) continue;
            Property<?> property = block.m_49965_().m_61081_(entry.substring(0, equals));
            if (property != null) {
                state = applyProperty(state, property, entry.substring(equals + 1));
            }
        }
        return state;
    }

    /**
     * The unchecked cast binds the wildcard to T so the parsed value can be passed back to
     * m_61124_ with a matching type; an empty result from m_6215_ leaves the state unchanged.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Comparable<T>> BlockState applyProperty(
            BlockState state, Property<?> property, String value) {
        Property<T> typed = (Property<T>) property;
        return typed.m_6215_(value).map(parsed -> state.m_61124_(typed, parsed)).orElse(state);
    }

    /**
     * stateIds holds one palette id per cell in x, then z, then y order; repairIndices lists cells
     * whose palette state fails m_60795_, and foundationColumns lists footprint indices x + z *
     * width with at least one such cell. The x, z and y helpers invert that layout.
     */
    private record Schematic(
            int width,
            int height,
            int length,
            BlockState[] palette,
            int[] stateIds,
            List<Integer> repairIndices,
            List<Integer> foundationColumns) {
        /**
         * Zero-volume sentinel for a missing or unreadable resource; its single palette entry
         * keeps the palette non-empty.
         */
        private static final Schematic EMPTY =
                new Schematic(0, 0, 0, new BlockState[] {Blocks.f_50016_.m_49966_()}, new int[0], List.of(), List.of());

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
         * Out-of-range indices read id 0 and out-of-range ids give Blocks.f_50016_'s default
         * state, so a lookup never throws.
         */
        private BlockState stateAt(int index) {
            int id = index >= 0 && index < stateIds.length ? stateIds[index] : 0;
            return id >= 0 && id < palette.length ? palette[id] : Blocks.f_50016_.m_49966_();
        }
    }

    /**
     * One queued block write; the drain loops compare before writing, so a placement that already
     * matches costs a check but no write.
     */
    private record Placement(BlockPos position, BlockState state) {
    }

    /**
     * index walks schematic cells, foundationColumnIndex walks foundationColumns and
     * blendColumnIndex walks the apron grid; the two flags record that a generation phase has
     * queued its last column, and blendPlacements holds both phases' writes in FIFO order.
     */
    private static final class BuildTask {
        private final ServerLevel level;
        private final BlockPos center;
        private final BlockPos origin;
        private final Schematic schematic;
        private final Consumer<BlockPos> completion;
        private final ArrayDeque<Placement> blendPlacements = new ArrayDeque<>();
        private int index;
        private int foundationColumnIndex;
        private int blendColumnIndex;
        private boolean foundationPrepared;
        private boolean blendPrepared;

        private BuildTask(
                ServerLevel level,
                BlockPos center,
                BlockPos origin,
                Schematic schematic,
                Consumer<BlockPos> completion) {
            this.level = level;
            this.center = center;
            this.origin = origin;
            this.schematic = schematic;
            this.completion = completion;
        }
    }

    /**
     * index walks schematic cells, then foundationColumnIndex drives placements into
     * foundationPlacements; there is no blend phase.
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

        private RepairTask(
                ServerLevel level,
                BlockPos center,
                BlockPos origin,
                Schematic schematic,
                Consumer<BlockPos> completion) {
            this.level = level;
            this.center = center;
            this.origin = origin;
            this.schematic = schematic;
            this.completion = completion;
        }
    }

    /**
     * index is the only cursor, since removal only revisits schematic cells.
     */
    private static final class RemovalTask {
        private final ServerLevel level;
        private final BlockPos center;
        private final BlockPos origin;
        private final Schematic schematic;
        private final Consumer<BlockPos> completion;
        private int index;

        private RemovalTask(
                ServerLevel level,
                BlockPos center,
                BlockPos origin,
                Schematic schematic,
                Consumer<BlockPos> completion) {
            this.level = level;
            this.center = center;
            this.origin = origin;
            this.schematic = schematic;
            this.completion = completion;
        }
    }
}
