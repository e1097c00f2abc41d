/*
 * Reads two bundled schematic resources into sparse lists of kept blocks and writes them into a
 * ServerLevel at fixed origins, spreading the work over server ticks. schedule or
 * scheduleStageRepair stores one static BuildTask. tick advances that task by up to 6000 blocks
 * per call for its level, and hands FIGHT_FLOOR to the completion callback once every part is
 * placed. repairStage runs apart from any task, sweeping the stage round-robin through a shared
 * cursor and touching only positions that pass m_46805_. Each schematic is parsed once and cached;
 * a failed load caches EMPTY, and scheduling then refuses to start.
 */
package com.dramenix.noeabosses;

import com.mojang.logging.LogUtils;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.shorts.ShortArrayList;

import java.io.InputStream;
import java.util.List;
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
import net.minecraftforge.registries.ForgeRegistries;

import org.slf4j.Logger;

/**
 * Places the supplied elimination stage and Zeno platform schematics
 * incrementally at fixed coordinates.
 */
public final class TournamentOfPowerArenaBuilder {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Block budget per tick call, also reported by restorationBudgetPerTick.
     */
    private static final int BLOCKS_PER_TICK = 6_000;

    public static final BlockPos FIGHT_FLOOR = new BlockPos(-12, 146, -14);
    public static final BlockPos LOBBY_FLOOR = new BlockPos(10, 133, -243);
    public static final BlockPos ZENO_LEFT = new BlockPos(9, 133, -247);
    public static final BlockPos ZENO_RIGHT = new BlockPos(11, 133, -247);
    public static final BlockPos GRAND_PRIEST = new BlockPos(-15, 132, -240);

    private static final BlockPos STAGE_ORIGIN = new BlockPos(-197, 0, -160);
    private static final BlockPos ZENO_ORIGIN = new BlockPos(-58, 100, -260);

    public static final double RING_OUT_Y = STAGE_ORIGIN.m_123342_() - 2.0;

    private static final String STAGE_RESOURCE = "/data/noeabosses/structures/tournament_of_power/topstage.schem";
    private static final String ZENO_RESOURCE = "/data/noeabosses/structures/tournament_of_power/zenoplatform.schem";
    /**
     * volatile so the unlocked first read in loadStage and loadZenoPlatform sees a fully published
     * schematic; writes happen under the class lock.
     */
    private static volatile SparseSchematic stage;
    private static volatile SparseSchematic zenoPlatform;
    /**
     * Single active task shared by schedule, scheduleStageRepair, cancel and tick; while it is
     * non-null no new task can start.
     */
    private static BuildTask task;
    /**
     * Kept between repairStage calls, so each call continues where the previous budget stopped.
     */
    private static int repairCursor;

    private TournamentOfPowerArenaBuilder() {
    }

    public static boolean isBuilding() {
        return task != null;
    }

    public static void cancel(ServerLevel level) {
        // Only clears a task belonging to this level; blocks already placed stay, and the
        // completion callback is never called.
        if (task != null && task.level == level)
            task = null;
    }

    public static void schedule(ServerLevel level, Consumer<BlockPos> completion) {
        // A request while any task runs is ignored silently, whatever level it targets.
        if (task != null)
            return;
        SparseSchematic stageSchematic = loadStage();
        SparseSchematic zenoSchematic = loadZenoPlatform();
        // Both schematics must load; the EMPTY fallback from a missing or unreadable resource
        // stops the build before any block is placed.
        if (stageSchematic.isEmpty() || zenoSchematic.isEmpty()) {
            LOGGER.error("The supplied Tournament of Power schematics could not be loaded.");
            return;
        }
        task = new BuildTask(level, List.of(
                new Part(stageSchematic, STAGE_ORIGIN),
                new Part(zenoSchematic, ZENO_ORIGIN)), completion);
        LOGGER.info("Started the supplied Tournament of Power build ({} authored blocks).",
                stageSchematic.size() + zenoSchematic.size());
    }

    /** Starts an incremental stage-only restoration; the Zeno platform is untouched. */
    public static boolean scheduleStageRepair(ServerLevel level, Consumer<BlockPos> completion) {
        // Unlike schedule, this reports whether a repair actually started.
        if (task != null)
            return false;
        SparseSchematic stageSchematic = loadStage();
        if (stageSchematic.isEmpty()) {
            LOGGER.error("The supplied Tournament of Power stage could not be loaded for repair.");
            return false;
        }
        task = new BuildTask(level, List.of(new Part(stageSchematic, STAGE_ORIGIN)), completion);
        LOGGER.info("Started post-tournament arena restoration ({} authored blocks).", stageSchematic.size());
        return true;
    }

    public static void tick(ServerLevel level) {
        BuildTask active = task;
        // The task is bound to one level; ticks for other levels leave it untouched.
        if (active == null || active.level != level)
            return;
        int budget = BLOCKS_PER_TICK;
        // Moving past a finished part also uses one unit of budget, so a tick that crosses into
        // the next part places at most 5999 blocks.
        while (budget-- > 0 && active.partIndex < active.parts.size()) {
            Part part = active.parts.get(active.partIndex);
            if (active.blockIndex >= part.schematic.size()) {
                active.partIndex++;
                active.blockIndex = 0;
                continue;
            }
            int sparseIndex = active.blockIndex++;
            int source = part.schematic.indices[sparseIndex];
            // Decodes the flat index with x varying fastest, then z, then y: for width 10 and
            // length 20, index 2345 gives x 5, z 14 (234 % 20) and y 11 (2345 / 200).
            int x = source % part.schematic.width;
            int z = (source / part.schematic.width) % part.schematic.length;
            int y = source / (part.schematic.width * part.schematic.length);
            BlockPos position = part.origin.m_7918_(x, y, z);
            // Unlike repairStage, the build does not skip positions failing m_46805_; it calls
            // m_46745_ for them first.
            if (!level.m_46805_(position))
                level.m_46745_(position);
            BlockState expected = part.schematic.stateAt(sparseIndex);
            // Blocks that already match are not rewritten, so rerunning over intact areas issues
            // no writes for them.
            if (!level.m_8055_(position).equals(expected))
                level.m_7731_(position, expected, 2);
        }
        if (active.partIndex < active.parts.size())
            return;
        // The task is cleared before the callback runs, so the callback can schedule a new task.
        task = null;
        // Stage repairs also pass FIGHT_FLOOR, because every task reports the same position.
        active.completion.accept(FIGHT_FLOOR);
        LOGGER.info("Finished the supplied Tournament of Power stage and Zeno platform.");
    }

    /** Restores up to budget stage blocks in loaded chunks, cycling round-robin through the schematic. */
    public static void repairStage(ServerLevel level, int budget) {
        SparseSchematic schematic = loadStage();
        if (schematic.isEmpty())
            return;
        for (int count = 0; count < budget; count++) {
            // Wraps to the start after the last block, so successive calls sweep the whole stage
            // again and again.
            if (repairCursor >= schematic.size())
                repairCursor = 0;
            int sparseIndex = repairCursor++;
            int source = schematic.indices[sparseIndex];
            int x = source % schematic.width;
            int z = (source / schematic.width) % schematic.length;
            int y = source / (schematic.width * schematic.length);
            BlockPos position = STAGE_ORIGIN.m_7918_(x, y, z);
            // Skipped positions still use budget and advance the cursor, so they wait for the next
            // sweep.
            if (!level.m_46805_(position))
                continue;
            BlockState expected = schematic.stateAt(sparseIndex);
            if (!level.m_8055_(position).equals(expected))
                level.m_7731_(position, expected, 2);
        }
    }

    public static boolean insideStage(BlockPos pos) {
        return inside(pos, STAGE_ORIGIN, loadStage());
    }

    public static boolean insideZenoPlatform(BlockPos pos) {
        return inside(pos, ZENO_ORIGIN, loadZenoPlatform());
    }

    /** Inside the box the schematic fills when placed at origin. */
    private static boolean inside(BlockPos pos, BlockPos origin, SparseSchematic schematic) {
        int x = pos.m_123341_() - origin.m_123341_(), y = pos.m_123342_() - origin.m_123342_(),
                z = pos.m_123343_() - origin.m_123343_();
        // Tests the schematic's full bounding box, so empty cells inside it count too; an EMPTY
        // schematic puts every position outside.
        return !schematic.isEmpty() && x >= 0 && y >= 0 && z >= 0
                && x < schematic.width && y < schematic.height && z < schematic.length;
    }

    static int restorationBudgetPerTick() {
        return BLOCKS_PER_TICK;
    }

    private static SparseSchematic loadStage() {
        SparseSchematic loaded = stage;
        if (loaded != null)
            return loaded;
        // The lock makes load run once even if two threads pass the unlocked null check together.
        synchronized (TournamentOfPowerArenaBuilder.class) {
            if (stage == null)
                stage = load(STAGE_RESOURCE);
            return stage;
        }
    }

    private static SparseSchematic loadZenoPlatform() {
        SparseSchematic loaded = zenoPlatform;
        if (loaded != null)
            return loaded;
        synchronized (TournamentOfPowerArenaBuilder.class) {
            if (zenoPlatform == null)
                zenoPlatform = load(ZENO_RESOURCE);
            return zenoPlatform;
        }
    }

    private static SparseSchematic load(String resource) {
        // The leading slash resolves the path from the classpath root; a missing resource yields
        // EMPTY rather than an exception.
        try (InputStream stream = TournamentOfPowerArenaBuilder.class.getResourceAsStream(resource)) {
            if (stream == null)
                return SparseSchematic.EMPTY;
            CompoundTag root = NbtIo.m_128939_(stream);
            // Dimensions are stored as shorts and read unsigned, so values up to 65535 stay
            // positive.
            int width = Short.toUnsignedInt(root.m_128448_("Width"));
            int height = Short.toUnsignedInt(root.m_128448_("Height"));
            int length = Short.toUnsignedInt(root.m_128448_("Length"));
            CompoundTag paletteTag = root.m_128469_("Palette");
            // Sized by the larger of PaletteMax and the entry count; entries whose id falls
            // outside the array are dropped.
            int paletteSize = Math.max(root.m_128451_("PaletteMax"), paletteTag.m_128431_().size());
            BlockState[] palette = new BlockState[Math.max(1, paletteSize)];
            for (String key : paletteTag.m_128431_()) {
                int id = paletteTag.m_128451_(key);
                if (id >= 0 && id < palette.length)
                    palette[id] = parseState(key);
            }
            // Unfilled slots get the Blocks.f_50016_ default state, so stateAt never returns null.
            for (int i = 0; i < palette.length; i++)
                if (palette[i] == null)
                    palette[i] = Blocks.f_50016_.m_49966_();
            // Clamped at zero, so a negative product yields no blocks.
            int volume = Math.max(0, width * height * length);
            byte[] encoded = root.m_128463_("BlockData");
            IntArrayList indices = new IntArrayList();
            ShortArrayList stateIds = new ShortArrayList();
            int cursor = 0;
            // Block data is a sequence of varint palette ids; only non-air blocks are kept.
            for (int index = 0; index < volume && cursor < encoded.length; index++) {
                int stateId = 0;
                int shift = 0;
                int current;
                do {
                    current = encoded[cursor++] & 255;
                    stateId |= (current & 127) << shift;
                    shift += 7;
                } while ((current & 128) != 0 && cursor < encoded.length && shift < 35);
                // Ids outside the palette and states for which m_60795_ is true are dropped, so
                // indices hold only positions to place, in ascending order.
                if (stateId >= 0 && stateId < palette.length && !palette[stateId].m_60795_()) {
                    indices.add(index);
                    // Stored as short and read back unsigned in stateAt, so palette ids up to
                    // 65535 survive.
                    stateIds.add((short) stateId);
                }
            }
            LOGGER.info("Loaded {} as {}x{}x{} with {} authored blocks.",
                    resource, width, height, length, indices.size());
            return new SparseSchematic(width, height, length, palette, indices.toIntArray(), stateIds.toShortArray());
        } catch (Exception exception) {
            LOGGER.error("Failed to read Tournament of Power schematic {}.", resource, exception);
            return SparseSchematic.EMPTY;
        }
    }

    private static BlockState parseState(String text) {
        int open = text.indexOf('[');
        // Text is a registry id optionally followed by a bracketed key=value list; the part before
        // '[' selects the block.
        String idText = open < 0 ? text : text.substring(0, open);
        ResourceLocation id = ResourceLocation.m_135820_(idText);
        Block block = id == null ? null : ForgeRegistries.BLOCKS.getValue(id);
        // Unknown ids map to the Blocks.f_50016_ default state rather than failing the load.
        if (block == null)
            return Blocks.f_50016_.m_49966_();
        BlockState state = block.m_49966_();
        // Text with '[' but no closing ']' keeps the block's default state.
        if (open < 0 || !text.endsWith("]"))
            return state;
        String properties = text.substring(open + 1, text.length() - 1);
        for (String propertyText : properties.split(",")) {
            int equals = propertyText.indexOf('=');
            // Entries with no key before '=' are skipped, as are unknown property names and values
            // the property cannot parse.
            if (equals <= 0)
                continue;
            Property<?> property = block.m_49965_().m_61081_(propertyText.substring(0, equals));
            if (property != null)
                state = applyProperty(state, property, propertyText.substring(equals + 1));
        }
        return state;
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private static BlockState applyProperty(BlockState state, Property property, String value) {
        // Raw types let one method apply any Property; an unparsable value leaves the state
        // unchanged.
        return (BlockState) property.m_6215_(value).map(parsed -> state.m_61124_(property, (Comparable) parsed)).orElse(state);
    }

    private record SparseSchematic(int width, int height, int length, BlockState[] palette,
            int[] indices, short[] stateIds) {
        /**
         * Zero dimensions and no indices make isEmpty true and inside false; the single palette
         * entry keeps stateAt defined.
         */
        private static final SparseSchematic EMPTY = new SparseSchematic(0, 0, 0,
                new BlockState[]{Blocks.f_50016_.m_49966_()}, new int[0], new short[0]);

        private int size() {
            return indices.length;
        }

        private boolean isEmpty() {
            return indices.length == 0;
        }

        private BlockState stateAt(int sparseIndex) {
            int id = Short.toUnsignedInt(stateIds[sparseIndex]);
            return id < palette.length ? palette[id] : Blocks.f_50016_.m_49966_();
        }
    }

    private record Part(SparseSchematic schematic, BlockPos origin) {
    }

    private static final class BuildTask {
        private final ServerLevel level;
        private final List<Part> parts;
        private final Consumer<BlockPos> completion;
        /**
         * partIndex and blockIndex are the resume point: the current part, and the next sparse
         * index within it that tick will place.
         */
        private int partIndex;
        private int blockIndex;

        private BuildTask(ServerLevel level, List<Part> parts, Consumer<BlockPos> completion) {
            this.level = level;
            this.parts = parts;
            this.completion = completion;
        }
    }
}
