/*
 * Stamps a Sponge-format schematic, bundled as a class-path resource, into a server level over
 * many ticks, then fills stone under its footprint and grades an apron of terrain around it; it
 * can also remove or spot-repair the same structure. load parses the resource once into a cached
 * Schematic holding the palette, decoded state ids, non-air cell indices, footprint columns and
 * block-entity tags, and every public entry point reads that cache. schedule and scheduleRemoval
 * each install one of two static tasks, and each refuses while either exists. tick must then be
 * called every level tick, and it advances whichever task exists, with removal first. Progress is
 * stored as indices in the task objects, so each tick resumes where the scan, write or chunk-load
 * budget stopped the previous one.
 */
package com.dramenix.noeabosses;

import com.mojang.logging.LogUtils;

import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraftforge.registries.ForgeRegistries;

import org.slf4j.Logger;

/**
 * Incrementally stamps the supplied Capsule Corp V2 schematic, then queues a
 * stone foundation beneath it and a terrain blend around it. All work runs as
 * a cooperative tick task with bounded scans, writes and chunk loads per tick.
 * Repairs check a handful of structure cells per call rather than scanning the
 * structure's entire volume.
 */
public final class CapsuleCorpSchematicBuilder {
    /**
     * Read with getResourceAsStream, so the leading slash makes this an absolute class-path
     * location.
     */
    private static final String RESOURCE = "/data/noeabosses/structures/capsule_corp/capsulecorp.schem";
    // Local Y of the schematic's ground course; the pedestal offsets are authored cells.
    private static final int AUTHORED_GROUND_Y = 5;
    /**
     * Schematic-local cells of the two pedestals; load throws when the authored block at either
     * cell is not the expected one, which leaves the cache empty.
     */
    private static final BlockPos BULMA_PEDESTAL_OFFSET = new BlockPos(20, 5, 24);
    private static final BlockPos FORM_DESIGNER_PEDESTAL_OFFSET = new BlockPos(39, 5, 11);
    // One level tick must not spend the server thread mapping an entire
    // structure. The prepared-cell queues remain correspondingly bounded.
    private static final int CELLS_PER_TICK = 16384;
    /**
     * Shared per tick by schematic writes and queued placements; placements only get what the
     * schematic scan left unused.
     */
    private static final int WRITES_PER_TICK = 768;
    /**
     * Number of footprint columns examined per tick when queueing foundation stone.
     */
    private static final int FOUNDATION_COLUMNS_PER_TICK = 64;
    /**
     * Number of apron columns examined per tick when queueing terrain grading.
     */
    private static final int TERRAIN_COLUMNS_PER_TICK = 64;
    // Caps the queued foundation and terrain placements to bound memory use.
    private static final int MAX_QUEUED_BLEND_PLACEMENTS = 16384;
    /**
     * Counts chunk loads in the two loops of tick only; prepareTerrainBlend loads chunks on its
     * own, outside this count.
     */
    private static final int CHUNK_LOADS_PER_TICK = 2;
    /**
     * Horizontal reach of the grading around the footprint, so the scanned rectangle is width + 72
     * by length + 72 columns.
     */
    private static final int TERRAIN_APRON = 36;
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Volatile so the unlocked read at the top of load sees a fully built Schematic published from
     * inside the lock.
     */
    private static volatile Schematic schematic;
    /**
     * At most one of task and removalTask is set, because both schedule methods refuse while
     * either exists.
     */
    private static BuildTask task;
    private static RemovalTask removalTask;
    /**
     * Next position in repairIndices; it is shared by every repair call regardless of the center
     * passed.
     */
    private static int repairCursor;

    private CapsuleCorpSchematicBuilder() {
    }

    /**
     * Drops both tasks outright; neither completion consumer runs.
     */
    static void resetTasks() {
        task = null;
        removalTask = null;
    }

    /** True while the one global bounded build task is unfinished. */
    public static boolean isBuilding() {
        return task != null;
    }

    /** True while bounded schematic removal owns the builder. */
    public static boolean isRemoving() {
        return removalTask != null;
    }

    /**
     * Starts a bounded build of Capsule Corp V2's authored volume around
     * {@code center}. Returns false if a task is already running, the
     * schematic could not be loaded, or the elevation is unsafe.
     */
    public static boolean schedule(ServerLevel level, BlockPos center, Consumer<BlockPos> completion) {
        return schedule(level, center, false, completion);
    }

    /** A forced build only has to fit the world's height and border. */
    public static boolean schedule(ServerLevel level, BlockPos center, boolean force, Consumer<BlockPos> completion) {
        // Building and removal share the static state, so a new job waits until the current one
        // finishes.
        if (isBuilding() || isRemoving()) {
            return false;
        }
        Schematic loaded = load();
        // A volume of zero means load cached Schematic.EMPTY after a missing resource, a read
        // error or a failed pedestal check.
        if (loaded.volume() == 0) {
            LOGGER.error("The supplied Capsule Corp schematic could not be loaded.");
            return false;
        }
        // A forced build only has to fit the world; a normal build must also pass the elevation
        // check, and both use the same half extents and schematic height.
        if (force ? !ForcedStructurePlacement.withinWorld(level, center, halfWidth(), halfLength(), loaded.height)
                : !StructureTerrainSafety.safeElevation(level, center, halfWidth(), halfLength(), loaded.height)) {
            LOGGER.warn("Rejected unsafe structure elevation at {} before writing terrain.",
                    center.m_123344_());
            return false;
        }
        // The origin is the schematic's minimum corner; see origin for how it relates to center.
        BlockPos origin = origin(center, loaded);
        task = new BuildTask(level, center, origin, loaded, completion);
        return true;
    }

    /** Advances the build by at most a bounded block batch. */
    public static void tick(ServerLevel level) {
        // Removal takes precedence; while it runs the build branch is never reached.
        if (removalTask != null) {
            tickRemoval(level);
            return;
        }
        BuildTask current = task;
        // The task is tied to the level it was scheduled in, so ticks from other levels leave it
        // untouched.
        if (current == null || current.level != level) {
            return;
        }
        // Wait until the structure's chunk lease is ready.
        if (!StructureChunkLease.ready(level, true, current.center)) {
            return;
        }
        int scanBudget = CELLS_PER_TICK;
        int writeBudget = WRITES_PER_TICK;
        int chunkLoads = 0;
        // Cells are visited in stored index order, x fastest, then z, then y, so the structure
        // rises layer by layer from its lowest course.
        while (scanBudget-- > 0 && current.index < current.schematic.volume()) {
            int index = current.index;
            BlockPos position = current.origin.m_7918_(
                    current.schematic.x(index), current.schematic.y(index), current.schematic.z(index));
            BlockState expected = current.schematic.stateAt(index);

            if (!level.m_46805_(position)) {
                // Returning before index advances means this cell is retried first on the next
                // tick.
                if (chunkLoads >= CHUNK_LOADS_PER_TICK) {
                    return;
                }
                level.m_46745_(position);
                chunkLoads++;
            }

            // Only write cells that differ from the authored state, air included.
            if (!level.m_8055_(position).equals(expected)) {
                // Post-decrement lets exactly WRITES_PER_TICK writes through; the next differing
                // cell returns with index unchanged, so that cell is written next tick.
                if (writeBudget-- <= 0) {
                    return;
                }
                // Flag 2: send the change to clients without neighbour updates.
                level.m_7731_(position, expected, 2);
            }

            // A stored tag is applied to every scanned cell that has one, even when the block
            // state already matched, so its saved data replaces whatever the block entity held.
            CompoundTag blockEntityTag = current.schematic.blockEntities.get(index);
            if (blockEntityTag != null) {
                loadBlockEntity(level, position, blockEntityTag);
            }
            current.index++;
        }
        // Foundation and terrain work only begin once every schematic cell has been scanned.
        if (current.index < current.schematic.volume()) {
            return;
        }
        // The returned index is stored so the foundation pass resumes at the first column it did
        // not finish.
        current.foundationColumnIndex = prepareSolidFoundation(level, current.origin, current.schematic,
                current.blendPlacements, current.foundationColumnIndex, FOUNDATION_COLUMNS_PER_TICK);
        // The flag makes the log line fire once, and it stays set for the rest of the build.
        if (current.foundationColumnIndex >= current.schematic.foundationColumns.size()
                && !current.foundationPrepared) {
            current.foundationPrepared = true;
            LOGGER.info("Finished preparing the solid foundation under Capsule Corp.");
        }

        // Blend placements are queued only after every foundation column, so the deque drains all
        // foundation stone before any grading.
        if (current.foundationPrepared) {
            prepareTerrainBlend(current, TERRAIN_COLUMNS_PER_TICK);
        }
        // Placements get only the writes the cell scan left; a tick that spent its whole budget on
        // cells writes no placements.
        int terrainWrites = Math.max(0, writeBudget);
        // Each dequeued placement uses one write unit, even when the world already holds its
        // state.
        while (terrainWrites-- > 0 && !current.blendPlacements.isEmpty()) {
            Placement placement = current.blendPlacements.peekFirst();
            // Peeking first keeps a placement whose chunk cannot be loaded this tick at the head
            // of the queue.
            if (!level.m_46805_(placement.position())) {
                if (chunkLoads >= CHUNK_LOADS_PER_TICK) {
                    return;
                }
                level.m_46745_(placement.position());
                chunkLoads++;
            }
            current.blendPlacements.removeFirst();
            if (!level.m_8055_(placement.position()).equals(placement.state())) {
                level.m_7731_(placement.position(), placement.state(), 2);
            }
        }
        // task is cleared before the lease is released and the consumer runs, so the consumer sees
        // isBuilding() as false and may schedule another job.
        if (current.foundationPrepared && current.blendPrepared && current.blendPlacements.isEmpty()) {
            task = null;
            StructureChunkLease.release(level, true);
            current.completion.accept(current.center);
            LOGGER.info("Finished the supplied Capsule Corp schematic at {} ({} cells).",
                    current.center.m_123344_(), current.schematic.volume());
        }
    }

    /** Removes a previously stamped schematic by authored block state only. */
    public static boolean scheduleRemoval(ServerLevel level, BlockPos center, Consumer<BlockPos> completion) {
        if (isBuilding() || isRemoving()) {
            return false;
        }
        Schematic loaded = load();
        if (loaded.volume() == 0) {
            return false;
        }
        removalTask = new RemovalTask(level, center, origin(center, loaded), loaded, completion);
        return true;
    }

    /**
     * Removal does not wait on or release the chunk lease that the build uses.
     */
    private static void tickRemoval(ServerLevel level) {
        RemovalTask current = removalTask;
        if (current == null || current.level != level) {
            return;
        }
        int scanBudget = CELLS_PER_TICK;
        int writeBudget = WRITES_PER_TICK;
        int chunkLoads = 0;
        while (scanBudget-- > 0 && current.index < current.schematic.volume()) {
            // The index advances up front; each early return steps it back so the same cell is
            // retried next tick.
            int index = current.index++;
            BlockState expected = current.schematic.stateAt(index);
            // Authored air cells are never touched, so blocks placed into the structure's empty
            // spaces survive removal.
            if (expected.m_60795_()) {
                continue;
            }
            BlockPos position = current.origin.m_7918_(
                    current.schematic.x(index), current.schematic.y(index), current.schematic.z(index));
            if (!level.m_46805_(position)) {
                if (chunkLoads >= CHUNK_LOADS_PER_TICK) {
                    current.index--;
                    return;
                }
                level.m_46745_(position);
                chunkLoads++;
            }
            // Only blocks still exactly in their authored state are cleared; anything changed
            // since stamping, or any property difference, is left in place.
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
        LOGGER.info("Finished bounded Capsule Corp schematic removal at {}.",
                current.center.m_123344_());
    }

    /**
     * Queues stone from each footprint column's found support up to the layer just below the
     * schematic. It returns the next column to examine, stopping early when a chunk is unloaded or
     * the queue cap would be exceeded.
     */
    private static int prepareSolidFoundation(
            ServerLevel level, BlockPos origin, Schematic schematic,
            ArrayDeque<Placement> placements, int columnIndex, int columnBudget) {
        // One below origin, which is the layer directly under the schematic's lowest course.
        int topY = origin.m_123342_() - 1;
        while (columnBudget-- > 0
                && columnIndex < schematic.foundationColumns.size()
                && placements.size() < MAX_QUEUED_BLEND_PLACEMENTS) {
            // Footprint indices are x + z * width, decoded into world coordinates by the two lines
            // below.
            int footprintIndex = schematic.foundationColumns.get(columnIndex);
            int x = origin.m_123341_() + footprintIndex % schematic.width;
            int z = origin.m_123343_() + footprintIndex / schematic.width;
            BlockPos chunkProbe = new BlockPos(x, topY, z);
            if (!level.m_46805_(chunkProbe)) {
                // Don't load the chunk here; retry this column on a later tick.
                return columnIndex;
            }
            // The search starts one below topY, so whatever sits at topY is always targeted.
            // Example: topY 63 and surface 60 queue stone at 61, 62 and 63.
            int surface = findFoundationSurface(level, x, z, topY - 1);
            // Skip columns whose support would be unsafe to fill.
            if (!StructureTerrainSafety.canSupport(topY, surface)) {
                columnIndex++;
                continue;
            }
            int required = Math.max(0, topY - surface);
            // The column is not consumed, so it is retried once the queue has drained enough to
            // take all of its placements.
            if (placements.size() + required > MAX_QUEUED_BLEND_PLACEMENTS) {
                return columnIndex;
            }
            columnIndex++;

            for (int y = surface + 1; y <= topY; y++) {
                placements.addLast(new Placement(new BlockPos(x, y, z), Blocks.f_50069_.m_49966_()));
            }
        }
        return columnIndex;
    }

    /**
     * Scans down from startY for the first block that is not air, holds no fluid and is not
     * vegetation. It returns one below the level minimum when the whole column has none.
     */
    private static int findFoundationSurface(ServerLevel level, int x, int z, int startY) {
        int minimum = level.m_141937_();
        for (int y = startY; y >= minimum; y--) {
            BlockState state = level.m_8055_(new BlockPos(x, y, z));
            // Fluid/air below is a cave void, not a trustworthy baseplate.
            if (!state.m_60795_()
                    && state.m_60819_().m_76178_()
                    && !isNaturalVegetation(state)) {
                return y;
            }
        }
        return minimum - 1;
    }

    /**
     * Walks the apron rectangle one column at a time and queues, per column, vegetation removal,
     * fill up to a smoothed target height, or a cut down to it. blendColumnIndex persists in the
     * task so the walk resumes across ticks.
     */
    private static void prepareTerrainBlend(BuildTask current, int columnBudget) {
        if (current.blendPrepared || current.blendPlacements.size() >= MAX_QUEUED_BLEND_PLACEMENTS) {
            return;
        }

        ServerLevel level = current.level;
        int minX = current.origin.m_123341_();
        int maxX = minX + current.schematic.width - 1;
        int minZ = current.origin.m_123343_();
        int maxZ = minZ + current.schematic.length - 1;
        // origin.y + 5 is the authored ground course, which origin places one block below center.
        int structureSurface = current.origin.m_123342_() + AUTHORED_GROUND_Y;
        int blendWidth = current.schematic.width + TERRAIN_APRON * 2;
        int blendLength = current.schematic.length + TERRAIN_APRON * 2;
        // Example: a 50 by 40 footprint gives 122 * 112 = 13664 columns to visit.
        int blendVolume = blendWidth * blendLength;

        while (columnBudget-- > 0
                && current.blendColumnIndex < blendVolume
                && current.blendPlacements.size() < MAX_QUEUED_BLEND_PLACEMENTS) {
            int columnIndex = current.blendColumnIndex;
            // Row-major over the apron rectangle, so index 0 is the corner 36 blocks beyond the
            // footprint on both axes.
            int x = minX - TERRAIN_APRON + columnIndex % blendWidth;
            int z = minZ - TERRAIN_APRON + columnIndex / blendWidth;

            BlockPos chunkProbe = new BlockPos(x, structureSurface, z);
            // At most one chunk is loaded per call, and blendColumnIndex is left alone so this
            // column is the first tried next time.
            if (!level.m_46805_(chunkProbe)) {
                // Load the chunk and resume this column on a later tick.
                level.m_46745_(chunkProbe);
                return;
            }

            current.blendColumnIndex++;
            // Distance to the footprint on each axis, zero when the coordinate lies within the
            // footprint's span.
            int dx = x < minX ? minX - x : Math.max(0, x - maxX);
            int dz = z < minZ ? minZ - z : Math.max(0, z - maxZ);
            // Euclidean distance to the footprint rounded up: dx 3 and dz 4 give 5, and dx 1 and
            // dz 1 give 2. Corners such as dx 30 and dz 30 give 43 and are skipped below.
            int distance = (int) Math.ceil(Math.sqrt((double) dx * dx + (double) dz * dz));
            // Only grade apron columns outside the structure's footprint.
            if (distance == 0 || distance > TERRAIN_APRON) {
                continue;
            }

            // The heightmap value is one above the topmost block, so subtracting one yields that
            // block's height.
            int columnTop = level.m_6924_(Heightmap.Types.WORLD_SURFACE, x, z) - 1;
            int worldSurface = findNaturalSurface(level, x, z, columnTop);
            if (!StructureTerrainSafety.canGrade(structureSurface, worldSurface)) {
                // Columns that can't be graded safely are skipped; the
                // structure itself still stamps.
                continue;
            }
            int oceanFloor = level.m_6924_(Heightmap.Types.OCEAN_FLOOR, x, z) - 1;
            // t runs from just above 0 next to the footprint to exactly 1 at the apron's outer
            // edge.
            double t = distance / (double) TERRAIN_APRON;
            // Smootherstep from the structure surface out to the natural surface.
            double smooth = t * t * t * (t * (t * 6.0 - 15.0) + 10.0);
            // Example: structure surface 64, natural surface 80 and distance 18 give t 0.5, smooth
            // 0.5 and target 72; at distance 36 the target equals the natural surface.
            int target = (int) Math.round(structureSurface * (1.0 - smooth) + worldSurface * smooth);
            // Searching below the lower of surface and ocean floor makes flooded columns fill up
            // from the seabed rather than from the water.
            int foundation = findFoundationSurface(level, x, z, Math.min(worldSurface, oceanFloor));
            if (target > foundation && !StructureTerrainSafety.canSupport(target, foundation)) {
                continue;
            }

            // A newly blended hillside must not retain naturally generated
            // vegetation above it. Only vegetation is cleared here; other
            // blocks in the grading area are preserved. WORLD_SURFACE also
            // reports foliage, so the ground below it was found first.
            for (int y = worldSurface + 1; y <= columnTop + 8; y++) {
                BlockPos vegetation = new BlockPos(x, y, z);
                BlockState state = level.m_8055_(vegetation);
                if (isNaturalVegetation(state)) {
                    current.blendPlacements.addLast(new Placement(vegetation, Blocks.f_50016_.m_49966_()));
                }
            }

            if (target >= foundation) {
                // Example: target 72 over support at 65 queues stone at 66 to 68, dirt at 69 to 71
                // and grass at 72.
                for (int y = foundation + 1; y <= target; y++) {
                    // Grass on top, three layers of dirt, stone beneath.
                    BlockState state = y == target
                            ? Blocks.f_50440_.m_49966_()
                            : (y >= target - 3
                            ? Blocks.f_50493_.m_49966_()
                            : Blocks.f_50069_.m_49966_());
                    current.blendPlacements.addLast(new Placement(new BlockPos(x, y, z), state));
                }
            }

            if (worldSurface > target) {
                // Terrain is higher than the blend target: clear everything
                // above the target height.
                for (int y = target + 1; y <= Math.max(columnTop + 8, worldSurface + 5); y++) {
                    current.blendPlacements.addLast(new Placement(new BlockPos(x, y, z), Blocks.f_50016_.m_49966_()));
                }
                // Place the replacement surface last after the cut has cleared
                // every higher block in the column.
                current.blendPlacements.addLast(new Placement(new BlockPos(x, target, z), Blocks.f_50440_.m_49966_()));
            }
        }

        // Reached only after every column has been visited; a budget or cap stop leaves the flag
        // unset for the next tick.
        if (current.blendColumnIndex >= blendVolume) {
            current.blendPrepared = true;
            LOGGER.info("Finished preparing the incremental terrain blend around Capsule Corp.");
        }
    }

    /**
     * Scans at most 64 blocks down from columnTop. The first fluid, or the first solid
     * non-vegetation block, is the surface, and columnTop is returned when the scan finds neither.
     */
    private static int findNaturalSurface(ServerLevel level, int x, int z, int columnTop) {
        int minimum = Math.max(level.m_141937_(), columnTop - 64);
        for (int y = columnTop; y >= minimum; y--) {
            BlockState state = level.m_8055_(new BlockPos(x, y, z));
            if (!state.m_60819_().m_76178_()) {
                // A fluid block counts as the surface.
                return y;
            }
            if (!state.m_60795_() && !isNaturalVegetation(state)) {
                return y;
            }
        }
        return columnTop;
    }

    private static boolean isNaturalVegetation(BlockState state) {
        return StructureVegetation.isVegetation(state);
    }

    /** Repairs structural cells without removing caller-owned neighboring blocks. */
    public static void repair(ServerLevel level, BlockPos center, int budget) {
        // Repair rewrites only non-air authored cells, so blocks others place in the structure's
        // open spaces are left alone.
        Schematic loaded = load();
        // Empty when load produced Schematic.EMPTY or the schematic has no non-air cells.
        if (loaded.repairIndices.isEmpty()) {
            return;
        }
        BlockPos origin = origin(center, loaded);
        // Checks at most budget non-air cells per call, resuming from a shared
        // rotating cursor.
        for (int count = 0; count < budget; count++) {
            // Wraps to the start so successive calls cycle through every structural cell, budget
            // cells at a time.
            if (repairCursor >= loaded.repairIndices.size()) {
                repairCursor = 0;
            }
            int index = loaded.repairIndices.get(repairCursor++);
            BlockPos position = origin.m_7918_(
                    loaded.x(index), loaded.y(index), loaded.z(index));
            // Cells in unloaded chunks still use budget and advance the cursor, so they wait for
            // the next lap.
            if (!level.m_46805_(position)) {
                continue;
            }
            BlockState expected = loaded.stateAt(index);
            if (!level.m_8055_(position).equals(expected)) {
                level.m_7731_(position, expected, 2);
                // Block-entity data is restored only when the block itself had to be replaced.
                CompoundTag blockEntityTag = loaded.blockEntities.get(index);
                if (blockEntityTag != null) {
                    loadBlockEntity(level, position, blockEntityTag);
                }
            }
        }
    }

    /** Returns Bulma's immediate standing cell above the glowstone pedestal. */
    public static BlockPos bulmaPosition(BlockPos center) {
        Schematic loaded = load();
        // The pedestal's world cell, then one block up; the offsets are schematic-local, so this
        // follows origin.
        return origin(center, loaded).m_121955_(BULMA_PEDESTAL_OFFSET).m_7494_();
    }

    /** Returns the Form Designer's standing cell above the sea lantern pedestal. */
    public static BlockPos formDesignerPosition(BlockPos center) {
        Schematic loaded = load();
        return origin(center, loaded).m_121955_(FORM_DESIGNER_PEDESTAL_OFFSET).m_7494_();
    }

    /** Half the schematic width plus a two-block margin. */
    public static int halfWidth() {
        // Example: width 50 gives 27. load returns the cached schematic, so repeated calls do not
        // re-read the resource.
        return load().width / 2 + 2;
    }

    /** Half the schematic length plus a two-block margin. */
    public static int halfLength() {
        return load().length / 2 + 2;
    }

    /** Schematic height plus a three-block margin. */
    public static int height() {
        return load().height + 3;
    }

    /** Fixed protection depth below the structure. */
    public static int protectionDepth() {
        return 7;
    }

    /**
     * Centers the schematic horizontally on {@code center} and puts its
     * authored ground course one block below it.
     */
    private static BlockPos origin(BlockPos center, Schematic loaded) {
        // Unary minus applies before division, so an odd width 51 gives -25. Example: center (100,
        // 70, 200) with width 51 and length 40 gives origin (75, 64, 180), putting local y 5 at
        // world 69, one below center.
        return center.m_7918_(-loaded.width / 2, -(AUTHORED_GROUND_Y + 1), -loaded.length / 2);
    }

    /**
     * Double-checked lazy load: the first caller parses under the class lock and later callers
     * read the volatile field. Any failure is cached as EMPTY and the resource is not read again.
     */
    private static Schematic load() {
        Schematic cached = schematic;
        if (cached != null) {
            return cached;
        }
        synchronized (CapsuleCorpSchematicBuilder.class) {
            if (schematic != null) {
                return schematic;
            }
            try (InputStream stream = CapsuleCorpSchematicBuilder.class.getResourceAsStream(RESOURCE)) {
                if (stream == null) {
                    return schematic = Schematic.EMPTY;
                }
                // Sponge schematic stored as gzipped NBT.
                CompoundTag root = NbtIo.m_128939_(stream);
                // Dimensions are stored as shorts and read as unsigned, so values up to 65535 stay
                // positive.
                int width = Short.toUnsignedInt(root.m_128448_("Width"));
                int height = Short.toUnsignedInt(root.m_128448_("Height"));
                int length = Short.toUnsignedInt(root.m_128448_("Length"));
                CompoundTag paletteTag = root.m_128469_("Palette");
                // Takes the larger of the declared maximum and the entry count, so an understated
                // PaletteMax still leaves room for every listed entry.
                int paletteSize = Math.max(root.m_128451_("PaletteMax"), paletteTag.m_128431_().size());
                BlockState[] palette = new BlockState[Math.max(1, paletteSize)];
                // Each palette key is a state string mapped to its numeric id; ids outside the
                // array are dropped and any unfilled slot becomes air below.
                for (String stateText : paletteTag.m_128431_()) {
                    int id = paletteTag.m_128451_(stateText);
                    if (id >= 0 && id < palette.length) {
                        palette[id] = parseState(stateText);
                    }
                }
                for (int i = 0; i < palette.length; i++) {
                    if (palette[i] == null) {
                        palette[i] = Blocks.f_50016_.m_49966_();
                    }
                }

                int volume = Math.max(0, width * height * length);
                // BlockData holds one varint palette id per cell in x, then z, then y order.
                int[] stateIds = decodeVarInts(root.m_128463_("BlockData"), volume);
                List<Integer> repair = new ArrayList<>();
                boolean[] foundationMask = new boolean[Math.max(0, width * length)];
                Map<Integer, CompoundTag> blockEntities = new HashMap<>();
                // 10 = compound tag type
                ListTag blockEntityList = root.m_128437_("BlockEntities", 10);
                for (int i = 0; i < blockEntityList.size(); i++) {
                    CompoundTag tag = blockEntityList.m_128728_(i);
                    int[] pos = tag.m_128465_("Pos");
                    // Entries without a three-element Pos inside the schematic's bounds are
                    // skipped.
                    if (pos.length != 3 || pos[0] < 0 || pos[0] >= width
                            || pos[1] < 0 || pos[1] >= height
                            || pos[2] < 0 || pos[2] >= length) {
                        continue;
                    }
                    // Same layout as BlockData. Example: width 10, length 8 and Pos (3, 2, 5) give
                    // 3 + 50 + 160 = 213.
                    int cell = pos[0] + pos[2] * width + pos[1] * width * length;
                    blockEntities.put(cell, tag.m_6426_());
                }
                for (int index = 0; index < stateIds.length; index++) {
                    int id = stateIds[index];
                    BlockState state = id >= 0 && id < palette.length
                            ? palette[id]
                            : Blocks.f_50016_.m_49966_();
                    // Every non-air cell marks its footprint column: index modulo width * length
                    // drops the y term, so 213 % 80 = 53, which is x 3 and z 5.
                    if (!state.m_60795_()) {
                        repair.add(index);
                        if (foundationMask.length > 0) {
                            foundationMask[index % foundationMask.length] = true;
                        }
                    }
                }
                // These throws are caught below, so a schematic missing either pedestal block
                // loads as EMPTY and every schedule call then fails.
                if (!stateAt(palette, stateIds, width, length, BULMA_PEDESTAL_OFFSET)
                        .m_60713_(Blocks.f_50141_)) {
                    throw new IllegalStateException(
                            "Capsule Corp V2 is missing Bulma's garden glowstone pedestal");
                }
                if (!stateAt(palette, stateIds, width, length, FORM_DESIGNER_PEDESTAL_OFFSET)
                                .m_60713_(Blocks.f_50386_)) {
                    throw new IllegalStateException(
                            "Capsule Corp V2 is missing Tamsin's obsidian-cross sea lantern");
                }
                // Columns come out in ascending x + z * width order, which is the order the
                // foundation pass walks them.
                List<Integer> foundation = new ArrayList<>();
                for (int index = 0; index < foundationMask.length; index++) {
                    if (foundationMask[index]) {
                        foundation.add(index);
                    }
                }
                return schematic = new Schematic(width, height, length, palette, stateIds, List.copyOf(repair),
                        List.copyOf(foundation), Map.copyOf(blockEntities));
            } catch (Exception exception) {
                LOGGER.error("Failed to read the supplied Capsule Corp schematic.", exception);
                return schematic = Schematic.EMPTY;
            }
        }
    }

    /**
     * Bounds-checks a local position against the raw arrays while the Schematic is still being
     * built. y has no upper check here, but a y past the top makes the index exceed the array and
     * falls through to air.
     */
    private static BlockState stateAt(
            BlockState[] palette, int[] stateIds, int width, int length, BlockPos position) {
        if (position.m_123341_() < 0 || position.m_123341_() >= width
                || position.m_123342_() < 0
                || position.m_123343_() < 0 || position.m_123343_() >= length) {
            return Blocks.f_50016_.m_49966_();
        }
        int index = position.m_123341_() + position.m_123343_() * width
                + position.m_123342_() * width * length;
        if (index < 0 || index >= stateIds.length) {
            return Blocks.f_50016_.m_49966_();
        }
        int id = stateIds[index];
        return id >= 0 && id < palette.length ? palette[id] : Blocks.f_50016_.m_49966_();
    }

    /**
     * Only acts when the world already has a block entity at the cell. It works on a copy of the
     * stored tag, turns the schematic's Id key into id, drops the schematic-relative Pos, and
     * writes absolute x, y and z before handing the tag over.
     */
    private static void loadBlockEntity(ServerLevel level, BlockPos position, CompoundTag source) {
        BlockEntity blockEntity = level.m_7702_(position);
        if (blockEntity == null) {
            return;
        }
        CompoundTag tag = source.m_6426_();
        if (!tag.m_128441_("id") && tag.m_128441_("Id")) {
            tag.m_128359_("id", tag.m_128461_("Id"));
        }
        tag.m_128473_("Id");
        tag.m_128473_("Pos");
        tag.m_128405_("x", position.m_123341_());
        tag.m_128405_("y", position.m_123342_());
        tag.m_128405_("z", position.m_123343_());
        blockEntity.m_142466_(tag);
        blockEntity.m_6596_();
    }

    /**
     * Decodes unsigned varints: seven bits per byte, low bits first, high bit set meaning more
     * bytes follow. Example: 0xAC 0x02 gives 44 + (2 << 7) = 300. When the data runs out early,
     * the remaining cells keep id 0.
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
                // Stops at the end of the data and after at most five bytes.
                value |= (current & 0x7F) << shift;
                shift += 7;
            } while ((current & 0x80) != 0 && cursor < data.length && shift < 35);
            values[index] = value;
        }
        return values;
    }

    /**
     * Parses a state string of the form block-id[name=value,...]; an unknown block gives air, and
     * unknown property names or unparsable values are skipped so the default value stays.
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
        // Without a closing bracket the properties are ignored and the block's default state is
        // returned.
        if (bracket < 0 || !text.endsWith("]")) {
            return state;
        }
        for (String entry : text.substring(bracket + 1, text.length() - 1).split(",")) {
            int equals = entry.indexOf('=');
            // Skips entries with no name before the equals sign, or no equals sign at all.
            if (equals <= 0) {
                continue;
            }
            Property<?> property = block.m_49965_().m_61081_(entry.substring(0, equals));
            if (property != null) {
                state = applyProperty(state, property, entry.substring(equals + 1));
            }
        }
        return state;
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private static BlockState applyProperty(BlockState state, Property property, String value) {
        return (BlockState) property.m_6215_(value)
                .map(parsed -> state.m_61124_(property, (Comparable) parsed))
                .orElse(state);
    }

    /**
     * Parsed schematic. Cell index i maps to x = i % width, z = (i / width) % length and y = i /
     * (width * length); repairIndices lists non-air cells, foundationColumns lists footprint
     * columns with any non-air cell, and blockEntities is keyed by cell index.
     */
    private record Schematic(
            int width,
            int height,
            int length,
            BlockState[] palette,
            int[] stateIds,
            List<Integer> repairIndices,
            List<Integer> foundationColumns,
            Map<Integer, CompoundTag> blockEntities
    ) {
        /**
         * Zero volume marks a failed or missing schematic, and its one-entry palette resolves id 0
         * to air.
         */
        private static final Schematic EMPTY = new Schematic(
                0, 0, 0, new BlockState[]{Blocks.f_50016_.m_49966_()},
                new int[0], List.of(), List.of(), Map.of());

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

        private BlockState stateAt(int index) {
            // Out-of-range indices use id 0, and out-of-range ids resolve to air.
            int id = index >= 0 && index < stateIds.length ? stateIds[index] : 0;
            return id >= 0 && id < palette.length ? palette[id] : Blocks.f_50016_.m_49966_();
        }
    }

    /**
     * One queued block write, used for both foundation stone and terrain grading.
     */
    private record Placement(BlockPos position, BlockState state) {
    }

    /**
     * Progress of the single build: index is the next schematic cell, and the two column indices
     * resume the foundation and blend passes.
     */
    private static final class BuildTask {
        private final ServerLevel level;
        private final BlockPos center;
        private final BlockPos origin;
        private final Schematic schematic;
        private final Consumer<BlockPos> completion;
        /**
         * Shared FIFO of foundation and blend writes, filled in preparation order and drained with
         * the leftover write budget in tick.
         */
        private final ArrayDeque<Placement> blendPlacements = new ArrayDeque<>();
        private int index;
        private int foundationColumnIndex;
        private int blendColumnIndex;
        private boolean foundationPrepared;
        private boolean blendPrepared;

        private BuildTask(ServerLevel level, BlockPos center, BlockPos origin,
                          Schematic schematic, Consumer<BlockPos> completion) {
            this.level = level;
            this.center = center;
            this.origin = origin;
            this.schematic = schematic;
            this.completion = completion;
        }
    }

    /**
     * Progress of the single removal; index is the next schematic cell to check against its
     * authored state.
     */
    private static final class RemovalTask {
        private final ServerLevel level;
        private final BlockPos center;
        private final BlockPos origin;
        private final Schematic schematic;
        private final Consumer<BlockPos> completion;
        private int index;

        private RemovalTask(ServerLevel level, BlockPos center, BlockPos origin,
                            Schematic schematic, Consumer<BlockPos> completion) {
            this.level = level;
            this.center = center;
            this.origin = origin;
            this.schematic = schematic;
            this.completion = completion;
        }
    }
}
