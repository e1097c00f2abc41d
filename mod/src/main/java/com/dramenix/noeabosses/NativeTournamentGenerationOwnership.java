/*
 * On the first load of a newly generated chunk in the Otherworld dimension, records which blocks
 * inside a fixed box are the default cloud block, and stores them in the chunk's persistent data
 * as a receipt tag. Each recorded block is packed into one int by cell(). The ints are sorted and
 * trimmed to their count. read() later checks that receipt against the chunk it came from. It
 * returns a Baseline whose contains() tells whether a position was one of the recorded cells. Both
 * sides depend on the same box bounds, packing and CELL_LIMIT.
 */
package com.dramenix.noeabosses;

import com.dragonminez.common.init.MainBlocks;

import java.util.Arrays;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraftforge.event.level.ChunkEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = NoeaBossesMod.MOD_ID)
public final class NativeTournamentGenerationOwnership {
    public static final String RECEIPT = "NoeaNativeTournamentGeneratedClouds";
    /**
     * Read only as a guard: if a chunk already has this key, generated() writes no receipt.
     */
    private static final String COLUMN_RECEIPT = "NoeaNativeTournamentColumn";
    private static final String SOURCE =
            "dmz22-native-tournament-envelope-1";
    private static final int MIN_X = -110;
    private static final int MAX_X = 110;
    private static final int MIN_Y = 257;
    private static final int MAX_Y = 382;
    private static final int MIN_Z = -1310;
    private static final int MAX_Z = -1090;
    /**
     * 126 layers (257 to 382 inclusive) times 16 times 16 gives 32256, so every packed index fits
     * in 0 to 32255 and a chunk can never exceed this many cells.
     */
    private static final int CELL_LIMIT = 32256;

    private NativeTournamentGenerationOwnership() {
    }

    private static boolean inside(final BlockPos pos) {
        return pos.m_123341_() >= MIN_X && pos.m_123341_() <= MAX_X
                && pos.m_123342_() >= MIN_Y && pos.m_123342_() <= MAX_Y
                && pos.m_123343_() >= MIN_Z && pos.m_123343_() <= MAX_Z;
    }

    // Packs the height above MIN_Y and the chunk-local z and x into one index.
    private static int cell(final BlockPos pos) {
        // Example: (3, 260, -1100) gives (3 << 8) | (4 << 4) | 3 = 835, since -1100 & 15 is 4.
        // Positions below MIN_Y would go negative, so callers check inside() first.
        return (pos.m_123342_() - MIN_Y) << 8
                | (pos.m_123343_() & 15) << 4
                | (pos.m_123341_() & 15);
    }

    @SubscribeEvent
    public static void generated(final ChunkEvent.Load event) {
        // Only brand-new chunks in the Otherworld server level are recorded, so a chunk that
        // already existed before this code ran never gets a receipt.
        if (!event.isNewChunk()
                || !(event.getLevel() instanceof final ServerLevel level)
                || !level.m_46472_().equals(HellService.OTHER_WORLD)
                || !(event.getChunk() instanceof final LevelChunk chunk)) {
            return;
        }

        final ChunkPos chunkPos = chunk.m_7697_();
        // Compares the chunk's block span, as the loops below use it, against the box and skips
        // any chunk that doesn't overlap it.
        if (chunkPos.m_45608_() < MIN_X || chunkPos.m_45604_() > MAX_X
                || chunkPos.m_45609_() < MIN_Z
                || chunkPos.m_45605_() > MAX_Z) {
            return;
        }

        final CompoundTag persistent = TerrainChunkData.get(chunk);
        // An existing receipt is never rewritten, so the first scan stays the baseline.
        if (persistent.m_128441_(RECEIPT)
                || persistent.m_128441_(COLUMN_RECEIPT)) {
            return;
        }
        // If any position from m_5928_() lies inside the box, nothing is recorded for this chunk.
        if (chunk.m_5928_().stream()
                .anyMatch(NativeTournamentGenerationOwnership::inside)) {
            return;
        }

        final int[] cells = new int[CELL_LIMIT];
        int count = 0;
        final BlockPos.MutableBlockPos cursor =
                new BlockPos.MutableBlockPos();
        // Going y, then z, then x upward fills cells in rising packed order, because y sits in the
        // high bits and the chunk-local z and x grow with the coordinate. read() requires that
        // order and binarySearch depends on it.
        for (int y = MIN_Y; y <= MAX_Y; y++) {
            for (int z = Math.max(MIN_Z, chunkPos.m_45605_());
                 z <= Math.min(MAX_Z, chunkPos.m_45609_());
                 z++) {
                for (int x = Math.max(MIN_X, chunkPos.m_45604_());
                     x <= Math.min(MAX_X, chunkPos.m_45608_());
                     x++) {
                    // Only the block's default state counts; a cloud block in any other state is
                    // not recorded.
                    if (chunk.m_8055_(cursor.m_122178_(x, y, z))
                            .equals(((Block) MainBlocks.OTHERWORLD_CLOUD
                                    .get())
                                    .m_49966_())) {
                        cells[count++] = cell(cursor);
                    }
                }
            }
        }
        // A chunk with no cloud cells gets no receipt, so read() returns null for it.
        if (count == 0) {
            return;
        }

        final CompoundTag receipt = new CompoundTag();
        receipt.m_128405_("Schema", 1);
        receipt.m_128359_("Source", SOURCE);
        receipt.m_128405_("ChunkX", chunkPos.f_45578_);
        receipt.m_128405_("ChunkZ", chunkPos.f_45579_);
        receipt.m_128385_("Cells", Arrays.copyOf(cells, count));
        persistent.m_128365_(RECEIPT, receipt);
        // Marks the chunk as changed so the new tag is saved with it.
        chunk.m_8092_(true);
    }

    /**
     * Returns null when no receipt is present. A receipt that is not a compound (10), or whose
     * Schema, Source or chunk coordinates don't match, or whose Cells is not an int array (3 is
     * int, 8 is string, 11 is int array), throws IllegalArgumentException instead.
     */
    static Baseline read(final CompoundTag persistent,
                         final ChunkPos chunkPos) {
        if (!persistent.m_128441_(RECEIPT)) {
            return null;
        }
        if (!persistent.m_128425_(RECEIPT, 10)) {
            throw new IllegalArgumentException(
                    "unrecognized generated-cloud receipt");
        }

        final CompoundTag value = persistent.m_128469_(RECEIPT);
        if (!value.m_128425_("Schema", 3)
                || value.m_128451_("Schema") != 1
                || !value.m_128425_("Source", 8)
                || !SOURCE.equals(value.m_128461_("Source"))
                || !value.m_128425_("ChunkX", 3)
                || value.m_128451_("ChunkX") != chunkPos.f_45578_
                || !value.m_128425_("ChunkZ", 3)
                || value.m_128451_("ChunkZ") != chunkPos.f_45579_
                || !value.m_128425_("Cells", 11)) {
            throw new IllegalArgumentException(
                    "unrecognized generated-cloud receipt");
        }

        final int[] cells = value.m_128465_("Cells");
        if (cells.length == 0 || cells.length > CELL_LIMIT) {
            throw new IllegalArgumentException(
                    "invalid generated-cloud cell count");
        }
        // Starting at -1 and requiring each value to be greater than the last rejects duplicates
        // and unsorted arrays.
        int prior = -1;
        for (final int packed : cells) {
            // Reverses cell(): 835 unpacks to the chunk's minimum x plus 3, y 260, and the minimum
            // z plus 4.
            final BlockPos pos =
                    new BlockPos(chunkPos.m_45604_() + (packed & 15),
                            MIN_Y + (packed >>> 8),
                            chunkPos.m_45605_() + ((packed >>> 4) & 15));
            if (packed <= prior || packed >= CELL_LIMIT || !inside(pos)) {
                throw new IllegalArgumentException(
                        "invalid generated-cloud cell");
            }
            prior = packed;
        }
        return new Baseline(value.m_6426_(), cells);
    }

    static final class Baseline {
        final CompoundTag receipt;

        private final int[] cells;

        Baseline(final CompoundTag receipt,
                 final int[] cells) {
            this.receipt = receipt;
            this.cells = cells;
        }

        /**
         * The inside() check keeps the height in range, so cell() yields an index between 0 and
         * 32255 before the search runs.
         */
        boolean contains(final BlockPos pos) {
            return inside(pos)
                    && Arrays.binarySearch(cells, cell(pos)) >= 0;
        }
    }
}
