/*
 * Decides whether a candidate position can host one of two structures, chosen by the capsule flag.
 * It surveys every column of the structure's footprint plus a 36-block apron and returns either a
 * center position or a rejection reason. Callers invoke poll repeatedly, and each call runs
 * Survey.step, which scans one chunk and returns WAIT until every chunk is done. Surveys are
 * cached per level and flag in a static map, and a survey restarts when the candidate or the
 * requested flag changes. Chunks touched are held through StructureChunkLease, which is released
 * on rejection, cancel or restart but kept after success.
 */
package com.dramenix.noeabosses;

import java.util.HashMap;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraftforge.common.Tags;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Surveys one structure site per level and kind; one chunk of the site is scanned per poll. */
@Mod.EventBusSubscriber(modid = "noeabosses")
public final class AutomaticStructureSite {

    /**
     * Outcome of a poll: pending true means call again; otherwise a non-null center is the
     * accepted placement and a null center carries the rejection text in reason. The two-argument
     * form leaves reason empty.
     */
    public record Result(boolean pending, BlockPos center, String reason) {
        public Result(boolean pending, BlockPos center) { this(pending, center, ""); }
    }

    /**
     * Surveys are keyed by level and capsule flag, so at most one survey per structure kind runs
     * in each level at a time.
     */
    private record Key(ServerLevel level, boolean capsule) {}
    /**
     * Mutable state kept across ticks; it is emptied when the server stops.
     */
    private static final Map<Key, Survey> SURVEYS = new HashMap<>();
    /**
     * Shared pending result with no center and an empty reason, returned between chunks.
     */
    private static final Result WAIT = new Result(true, null);
    /**
     * Extra blocks surveyed beyond the structure's half-extents on every side.
     */
    private static final int APRON = 36;
    /**
     * Largest allowed spread between the lowest and highest surface Y in a non-requested survey;
     * requested surveys allow 96 instead.
     */
    private static final int MAX_RELIEF = 12;

    /**
     * Same as the four-argument poll with requested false, which applies the stricter ground
     * whitelist and relief limit.
     */
    public static Result poll(ServerLevel level, BlockPos candidate, boolean capsule) {
        return poll(level, candidate, capsule, false);
    }

    public static Result poll(ServerLevel level, BlockPos candidate, boolean capsule, boolean requested) {
        Key key = new Key(level, capsule);
        Survey survey = SURVEYS.get(key);
        // A cached survey is reused only for the identical candidate and requested flag; any
        // change discards its progress and starts again at chunk index zero.
        if (survey == null || !survey.candidate.equals(candidate) || survey.requested != requested) {
            // The old survey's leased chunks are released before the new survey leases its own.
            StructureChunkLease.release(level, capsule);
            survey = new Survey(level, candidate, capsule, requested);
            SURVEYS.put(key, survey);
        }
        Result result = survey.step(level);
        // A finished survey is removed, so the next poll with the same candidate starts a new
        // survey instead of returning the old result.
        if (!result.pending()) {
            SURVEYS.remove(key);
            // Only rejections release the lease here; on success it stays held until cancel or a
            // later restart for this key releases it.
            if (result.center() == null) {
                StructureChunkLease.release(level, capsule);
            }
        }
        return result;
    }

    /**
     * Clears cached surveys when the server stops; leases are not touched here.
     */
    @SubscribeEvent
    public static void stop(ServerStoppedEvent event) { SURVEYS.clear(); }

    /**
     * Drops the cached survey and its chunk lease for one structure kind, whether or not a survey
     * exists for that key.
     */
    public static void cancel(ServerLevel level, boolean capsule) {
        SURVEYS.remove(new Key(level, capsule));
        StructureChunkLease.release(level, capsule);
    }

    /**
     * A finished result with no center whose reason is passed back to the caller.
     */
    private static Result reject(String reason) { return new Result(false, null, reason); }

    /**
     * True for four specific blocks; requested surveys treat these like water and probe below them
     * for solid ground.
     */
    static boolean frozenWater(BlockState state) {
        return state.m_60713_(Blocks.f_50126_) || state.m_60713_(Blocks.f_50354_)
            || state.m_60713_(Blocks.f_50568_) || state.m_60713_(Blocks.f_50449_);
    }

    /**
     * Whitelist used by non-requested surveys: the surface must carry one of the four block tags,
     * be one of the listed blocks, or carry the Forge ores tag.
     */
    private static boolean ground(BlockState state) {
        return state.m_204336_(BlockTags.f_144274_) || state.m_204336_(BlockTags.f_13029_)
            || state.m_204336_(BlockTags.f_13061_) || state.m_204336_(BlockTags.f_198156_)
            || state.m_60713_(Blocks.f_49994_) || state.m_60713_(Blocks.f_50129_)
            || state.m_60713_(Blocks.f_50127_) || state.m_60713_(Blocks.f_50125_)
            || state.m_60713_(Blocks.f_50062_) || state.m_60713_(Blocks.f_50394_)
            || state.m_60713_(Blocks.f_50752_) || state.m_60713_(Blocks.f_152544_)
            || state.m_60713_(Blocks.f_152497_) || state.m_60713_(Blocks.f_152496_)
            || state.m_60713_(Blocks.f_152537_)
            || state.m_204336_(Tags.Blocks.ORES);
    }

    /**
     * Progress of one survey: bounds fixed at construction, plus the running minimum and maximum
     * surface Y, a height histogram and the lowest foundation Y, all updated chunk by chunk.
     */
    private static final class Survey {
        final BlockPos candidate;
        final boolean capsule;
        final boolean requested;
        final long started;
        final int minX;
        final int maxX;
        final int minZ;
        final int maxZ;
        final int halfX;
        final int halfZ;
        final int minChunkX;
        final int maxChunkX;
        final int minChunkZ;
        final int maxChunkZ;
        /**
         * Next chunk to scan, counted row by row over the chunk rectangle; it equals the chunk
         * count once every chunk has been scanned.
         */
        int chunkIndex;
        /**
         * Start at opposite extremes so the first column sets both.
         */
        int minimum = Integer.MAX_VALUE;
        int maximum = Integer.MIN_VALUE;
        /**
         * Lowest Y reached while probing for solid ground under water or ice; for ordinary columns
         * it is just the surface Y.
         */
        int lowestFoundation = Integer.MAX_VALUE;
        /**
         * Histogram of surface Y to column count, sorted by Y so the median can be read off by a
         * cumulative walk.
         */
        final SortedMap<Integer, Integer> heights = new TreeMap<>();
        int columns;

        Survey(ServerLevel level, BlockPos pos, boolean capsule, boolean requested) {
            this.candidate = pos;
            this.capsule = capsule;
            this.requested = requested;
            // Reference value for the 1200 limit checked at the top of step.
            this.started = level.m_46467_();
            halfX = capsule ? CapsuleCorpSchematicBuilder.halfWidth() : TournamentSchematicBuilder.halfWidth();
            halfZ = capsule ? CapsuleCorpSchematicBuilder.halfLength() : TournamentSchematicBuilder.halfLength();
            // Bounds are inclusive block coordinates; for example, x=100 with halfX 20 gives minX
            // 44 and maxX 156.
            minX = pos.m_123341_() - halfX - APRON;
            maxX = pos.m_123341_() + halfX + APRON;
            minZ = pos.m_123343_() - halfZ - APRON;
            maxZ = pos.m_123343_() + halfZ + APRON;
            // The arithmetic shift floors toward negative infinity, so negative coordinates land
            // in the right chunk: 44>>4 is 2, 156>>4 is 9 and -5>>4 is -1.
            minChunkX = minX >> 4;
            maxChunkX = maxX >> 4;
            minChunkZ = minZ >> 4;
            maxChunkZ = maxZ >> 4;
        }

        Result step(ServerLevel level) {
            // Checked first on every step, so a survey that keeps waiting on unloaded chunks still
            // ends once the limit is passed.
            if (level.m_46467_() - started > 1200L) return AutomaticStructureSite.reject("Site survey timed out");
            // Uses the other kind's saved position and half-extents, so the two structures keep a
            // gap between them.
            BlockPos other = capsule ? TournamentSavedData.get(level).getPosition() : CapsuleCorpSavedData.get(level).getPosition();
            int otherX = capsule ? TournamentSchematicBuilder.halfWidth() : CapsuleCorpSchematicBuilder.halfWidth();
            int otherZ = capsule ? TournamentSchematicBuilder.halfLength() : CapsuleCorpSchematicBuilder.halfLength();
            // Rejects when the centers are within the summed half-extents plus 72 on both axes;
            // the long casts keep the subtraction from overflowing. This is rechecked every step,
            // so a position saved mid-survey is still caught.
            if (other != null && Math.abs((long) other.m_123341_() - candidate.m_123341_()) <= halfX + otherX + 72
                && Math.abs((long) other.m_123343_() - candidate.m_123343_()) <= halfZ + otherZ + 72) {
                return AutomaticStructureSite.reject("Another reserved structure is too close");
            }
            // Only the two opposite corners of the surveyed rectangle are tested against the
            // border.
            if (!level.m_6857_().m_61937_(new BlockPos(minX, 0, minZ))
                || !level.m_6857_().m_61937_(new BlockPos(maxX, 0, maxZ))) {
                return AutomaticStructureSite.reject("Site crosses the world border");
            }

            // Chunk rectangle size; minX 44 and maxX 156 span chunks 2 through 9, a width of 8.
            int width = maxChunkX - minChunkX + 1;
            int count = width * (maxChunkZ - minChunkZ + 1);
            if (chunkIndex == count) {
                // Non-requested surveys also need every chunk to be returned by the chunk source
                // lookup; otherwise WAIT is returned without advancing, until the timeout.
                if (!requested) {
                    for (int x = minChunkX; x <= maxChunkX; x++) {
                        for (int z = minChunkZ; z <= maxChunkZ; z++) {
                            if (level.m_7726_().m_7131_(x, z) == null) return AutomaticStructureSite.WAIT;
                        }
                    }
                }
                // Non-requested surveys build on the highest surface found.
                int surface = maximum;
                if (requested) {
                    // Use the median surface height of all surveyed columns
                    int countBelow = 0;
                    // Walks the sorted histogram until the running count reaches half the columns;
                    // with {64:3, 65:2, 70:5} and 10 columns, the count reaches 5 at 65, so the
                    // surface is 65.
                    for (Map.Entry<Integer, Integer> entry : heights.entrySet()) {
                        countBelow += entry.getValue();
                        if (countBelow >= columns / 2) { surface = entry.getKey(); break; }
                    }
                    // Both the lowest and the highest surveyed surface must pass
                    // StructureTerrainSafety.canGrade against the chosen surface.
                    if (!StructureTerrainSafety.canGrade(surface, minimum)
                        || !StructureTerrainSafety.canGrade(surface, maximum)) {
                        return AutomaticStructureSite.reject("Terrain exceeds the 48-block smoothing range");
                    }
                }
                // The structure is placed one or two blocks above the surface depending on its
                // kind; a surface of 65 gives y 66 or 67.
                int y = surface + (capsule ? 1 : 2);
                // The block under the structure must pass canSupport against the deepest
                // foundation found under water or ice.
                if (!StructureTerrainSafety.canSupport(y - 1, lowestFoundation)) {
                    return AutomaticStructureSite.reject("Foundation exceeds 96 blocks; try nearer the shore");
                }
                int height = capsule ? CapsuleCorpSchematicBuilder.height() : 64;
                // Rejects when the structure's top would reach level.m_151558_().
                if (y + height >= level.m_151558_()) return AutomaticStructureSite.reject("Not enough height for the structure");
                return new Result(false, new BlockPos(candidate.m_123341_(), y, candidate.m_123343_()));
            }

            // Converts the index to chunk coordinates row by row; width 8 and index 10 give cx =
            // minChunkX + 2 and cz = minChunkZ + 1.
            int cx = minChunkX + chunkIndex % width;
            int cz = minChunkZ + chunkIndex / width;
            // The lease is recorded before the chunk is fetched, even when the fetch below fails.
            StructureChunkLease.hold(level, capsule, cx, cz);
            LevelChunk chunk = level.m_7726_().m_7131_(cx, cz);
            // Falls back to level.m_6325_ when the first lookup returns null.
            if (chunk == null) chunk = level.m_6325_(cx, cz);
            // Pending with a reason: chunkIndex is not advanced, so the same chunk is retried on
            // the next poll.
            if (chunk == null) return new Result(true, null, "Unloaded chunk " + cx + "," + cz);
            // Any obstruction text that ProtectedStructureSites reports for this chunk and the
            // site bounds ends the survey with that text.
            String protectedSite = com.dramenix.noeabosses.ProtectedStructureSites
                .obstruction(level, chunk, minX, minZ, maxX, maxZ);
            if (protectedSite != null) return AutomaticStructureSite.reject(protectedSite);
            BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
            // Clamps the chunk's 16x16 columns to the site bounds, so edge chunks scan only the
            // overlapping part.
            for (int x = Math.max(minX, cx << 4); x <= Math.min(maxX, (cx << 4) + 15); x++) {
                for (int z = Math.max(minZ, cz << 4); z <= Math.min(maxZ, (cz << 4) + 15); z++) {
                    int top = chunk.m_5885_(Heightmap.Types.WORLD_SURFACE, x, z);
                    int y = top;
                    // Descend through air and surface cover to find the real surface
                    while (y > level.m_141937_() && top - y < 128) {
                        var state = chunk.m_8055_(p.m_122178_(x, y, z));
                        if (!state.m_60819_().m_76178_()) break;
                        // Requested surveys strip more: anything isSurfaceCover accepts at this
                        // height and any block failing m_280555_(). Non-requested surveys strip
                        // only vegetation. The descent stops above level.m_141937_() and at most
                        // 128 below top.
                        boolean cover = requested
                            ? StructureVegetation.isSurfaceCover(state, y, level.m_5736_())
                            : StructureVegetation.isVegetation(state);
                        if (state.m_60795_() || cover
                            || (requested && !state.m_280555_())) y--;
                        else break;
                    }
                    // y is the surface height used for relief and the median; groundY may go lower
                    // beneath water or ice.
                    var surface = chunk.m_8055_(p.m_122178_(x, y, z));
                    int groundY = y;
                    // Requested surveys accept water, the frozenWater blocks and two further
                    // blocks as a surface, then probe downward for solid ground beneath them.
                    if (requested && (surface.m_60819_().m_205070_(FluidTags.f_13131_)
                        || AutomaticStructureSite.frozenWater(surface) || surface.m_60713_(Blocks.f_50125_)
                        || surface.m_60713_(Blocks.f_50127_))) {
                        // The probe stops at 96 blocks below the surface or at level.m_141937_(),
                        // whichever is higher.
                        int bottom = Math.max(level.m_141937_(), y - 96);
                        while (groundY > bottom) {
                            var below = chunk.m_8055_(p.m_122178_(x, groundY, z));
                            if (!AutomaticStructureSite.frozenWater(below)
                                && !below.m_60713_(Blocks.f_50125_)
                                && !below.m_60713_(Blocks.f_50127_)
                                && below.m_60819_().m_76178_() && !below.m_60795_()
                                && !StructureVegetation.isVegetation(below) && below.m_280555_()) break;
                            groundY--;
                        }
                        // If the probe ends without meeting its break condition, groundY sits at
                        // the cap and the block there fails this test, so the site is rejected.
                        var foundation = chunk.m_8055_(p.m_122178_(x, groundY, z));
                        if (!foundation.m_280555_() || !foundation.m_60819_().m_76178_()
                            || AutomaticStructureSite.frozenWater(foundation)
                            || foundation.m_60713_(Blocks.f_50125_)
                            || foundation.m_60713_(Blocks.f_50127_)) {
                            return AutomaticStructureSite.reject("No solid ground within 96 blocks below the water/ice");
                        }
                    } else if (!surface.m_60819_().m_76178_()
                        || (requested ? !surface.m_280555_() : !AutomaticStructureSite.ground(surface))) {
                        return AutomaticStructureSite.reject("Unsuitable surface: "
                            + surface.m_60734_().m_49954_().getString() + " at " + x + "," + y + "," + z);
                    }
                    // The surface y, not groundY, feeds the relief range and the histogram, so
                    // water columns count at their top.
                    minimum = Math.min(minimum, y);
                    maximum = Math.max(maximum, y);
                    heights.merge(y, 1, Integer::sum);
                    columns++;
                    lowestFoundation = Math.min(lowestFoundation, groundY);
                    // Checked per column, so the survey stops at the first column that pushes the
                    // spread past 96 for requested surveys or MAX_RELIEF otherwise.
                    if (maximum - minimum > (requested ? 96 : MAX_RELIEF)) {
                        return AutomaticStructureSite.reject("Terrain relief " + (maximum - minimum));
                    }
                }
            }
            // Advanced only after the whole chunk passes; every reject returns before this line.
            chunkIndex++;
            return AutomaticStructureSite.WAIT;
        }
    }

    private AutomaticStructureSite() {}
}
