/*
 * Surveys a candidate site for one of two structure kinds, chosen by the capsule flag, one chunk
 * per poll. poll keeps one Survey per level and kind in SURVEYS and restarts it when the candidate
 * or requested flag changes. Each step first rejects on timeout, nearness to the other kind's
 * saved position, or the world border, then scans one chunk of the footprint plus APRON for
 * surface structures, unsuitable ground, block entities, buried construction and excess relief.
 * When every chunk passes, the result is a center raised above the highest surface. Chunk leases
 * are released on rejection or restart and kept only for an accepted site.
 */
package com.dramenix.noeabosses;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraftforge.common.Tags;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "noeabosses")
public final class AutomaticStructureSite {
    /**
     * pending means poll again; not pending with a null center is a rejection with a reason; not
     * pending with a center is an accepted site.
     */
    public record Result(boolean pending, BlockPos center, String reason) {
        public Result(boolean pending, BlockPos center) {
            this(pending, center, "");
        }
    }

    /**
     * Only one survey per level and kind can run; a new candidate replaces the old one.
     */
    private record Key(ServerLevel level, boolean capsule) {}

    /**
     * Bounds include APRON; >> 4 floors toward negative infinity, so chunk indices are correct for
     * negative coordinates, e.g. x 100 with halfX 20 gives 44..156 and chunks 2..9.
     */
    private static final class Survey {
        final BlockPos candidate;
        final boolean capsule;
        final boolean requested;
        final int halfX;
        final int halfZ;
        final int minX;
        final int maxX;
        final int minZ;
        final int maxZ;
        final int minChunkX;
        final int maxChunkX;
        final int minChunkZ;
        final int maxChunkZ;
        final long started;
        int chunkIndex;
        int minimum = Integer.MAX_VALUE;
        int maximum = Integer.MIN_VALUE;

        Survey(ServerLevel level, BlockPos pos, boolean capsule, boolean requested) {
            candidate = pos;
            this.capsule = capsule;
            this.requested = requested;
            started = level.m_46467_();
            halfX = capsule ? CapsuleCorpSchematicBuilder.halfWidth() : TournamentSchematicBuilder.halfWidth();
            halfZ = capsule ? CapsuleCorpSchematicBuilder.halfLength() : TournamentSchematicBuilder.halfLength();
            minX = pos.m_123341_() - halfX - APRON;
            maxX = pos.m_123341_() + halfX + APRON;
            minZ = pos.m_123343_() - halfZ - APRON;
            maxZ = pos.m_123343_() + halfZ + APRON;
            minChunkX = minX >> 4;
            maxChunkX = maxX >> 4;
            minChunkZ = minZ >> 4;
            maxChunkZ = maxZ >> 4;
        }

        /**
         * Each call checks one chunk and returns WAIT, a rejection, or the final result.
         */
        Result step(ServerLevel level) {
            if (level.m_46467_() - started > 1200L) return reject("Site survey timed out");
            BlockPos other = capsule ? TournamentSavedData.get(level).getPosition()
                    : CapsuleCorpSavedData.get(level).getPosition();
            int otherX = capsule ? TournamentSchematicBuilder.halfWidth() : CapsuleCorpSchematicBuilder.halfWidth();
            int otherZ = capsule ? TournamentSchematicBuilder.halfLength() : CapsuleCorpSchematicBuilder.halfLength();
            // The long cast keeps the subtraction from overflowing; e.g. halfX 20 and otherX 30
            // reject any center within 122 on both axes.
            if (other != null && Math.abs((long) other.m_123341_() - candidate.m_123341_()) <= halfX + otherX + 72
                    && Math.abs((long) other.m_123343_() - candidate.m_123343_()) <= halfZ + otherZ + 72)
                return reject("Another reserved structure is too close");
            // Only the two opposite corners are checked against the border.
            if (!level.m_6857_().m_61937_(new BlockPos(minX, 0, minZ))
                    || !level.m_6857_().m_61937_(new BlockPos(maxX, 0, maxZ)))
                return reject("Site crosses the world border");
            // chunkIndex walks the chunks row by row, with x changing fastest.
            int chunksWide = maxChunkX - minChunkX + 1;
            int total = chunksWide * (maxChunkZ - minChunkZ + 1);
            if (chunkIndex == total) {
                if (!requested) { // wait until every chunk of the footprint is loaded
                    for (int x = minChunkX; x <= maxChunkX; x++) for (int z = minChunkZ; z <= maxChunkZ; z++)
                        if (level.m_7726_().m_7131_(x, z) == null) return WAIT;
                }
                // The floor sits 1 (capsule) or 2 above the highest surface, e.g. maximum 90 gives
                // 92 for a tournament, which needs 156 below the max height.
                int y = maximum + (capsule ? 1 : 2);
                if (y + (capsule ? CapsuleCorpSchematicBuilder.height() : 64) >= level.m_151558_())
                    return reject("Not enough height for the structure");
                return new Result(false, new BlockPos(candidate.m_123341_(), y, candidate.m_123343_()), "");
            }
            // With chunksWide 8, index 10 gives minChunkX + 2 and minChunkZ + 1.
            int cx = minChunkX + chunkIndex % chunksWide;
            int cz = minChunkZ + chunkIndex / chunksWide;
            // Each visited chunk is leased, including one then rejected; poll releases them all on
            // rejection.
            StructureChunkLease.hold(level, capsule, cx, cz);
            LevelChunk chunk = level.m_7726_().m_7131_(cx, cz);
            if (chunk == null) chunk = level.m_6325_(cx, cz);
            // chunkIndex is unchanged here, so the same chunk is retried on the next poll.
            if (chunk == null) return new Result(true, null, "Unloaded chunk " + cx + "," + cz);
            // Chunk-center surface height is the reference for near-surface structure starts.
            int centerHeight = chunk.m_5885_(Heightmap.Types.WORLD_SURFACE, (cx << 4) + 8, (cz << 4) + 8);
            // Reject structures that reach near the surface and overlap the site.
            for (StructureStart start : chunk.m_6633_().values())
                if (start.m_73603_() && start.m_73601_().m_162400_() >= centerHeight - 6
                        && start.m_73601_().m_71019_(minX, minZ, maxX, maxZ))
                    return reject("Surface structure at " + cx + "," + cz);

            BlockPos.MutableBlockPos probe = new BlockPos.MutableBlockPos();
                    // Only the columns of this chunk that lie inside the footprint are scanned.
                    for (int x = Math.max(minX, cx << 4); x <= Math.min(maxX, (cx << 4) + 15); x++)
                        for (int z = Math.max(minZ, cz << 4); z <= Math.min(maxZ, (cz << 4) + 15); z++) {
                            int top = chunk.m_5885_(Heightmap.Types.WORLD_SURFACE, x, z);
                            int y = top;
                            // Walks down through fluid-free air or vegetation, at most 64 below
                            // the top and never to the minimum build height.
                            while (y > level.m_141937_() && top - y < 64) {
                                BlockState state = chunk.m_8055_(probe.m_122178_(x, y, z));
                                if (state.m_60819_().m_76178_() && (state.m_60795_() || StructureVegetation.isVegetation(state))) y--;
                                else break;
                            }
                            BlockState surface = chunk.m_8055_(probe.m_122178_(x, y, z));
                            int groundY = y;
                            // If no solid block turns up within 24 blocks, groundY ends 24 below y
                            // and that block must still pass ground.
                            if (requested && surface.m_60819_().m_205070_(FluidTags.f_13131_)) {
                                // Requested sites may stand in water; look for solid ground beneath it.
                                for (; groundY > y - 24; groundY--) {
                                    BlockState below = chunk.m_8055_(probe.m_122178_(x, groundY, z));
                                    if (below.m_60819_().m_76178_() && !below.m_60795_()
                                            && !StructureVegetation.isVegetation(below)) break;
                                }
                                if (!ground(chunk.m_8055_(probe.m_122178_(x, groundY, z))))
                                    return reject("Water is too deep for a foundation");
                            } else if (!surface.m_60819_().m_76178_() || !ground(surface))
                                return reject("Surface " + surface + " at " + x + "," + y + "," + z);
                            // Every block entity in the chunk is checked for each column; one at
                            // or above 6 below ground rejects unless it is Blocks.f_50717_.
                            for (BlockPos entity : chunk.m_62954_().keySet()) {
                                if (entity.m_123341_() == x && entity.m_123343_() == z && entity.m_123342_() >= groundY - 6
                                        && !chunk.m_8055_(entity).m_60713_(Blocks.f_50717_))
                                    return reject("Surface block entity at " + entity.m_123344_());
                            }
                            // Reject non-natural blocks buried just below the surface.
                            for (int below = 1; below <= 6 && groundY - below > level.m_141937_(); below++) {
                                BlockState state = chunk.m_8055_(probe.m_122178_(x, groundY - below, z));
                                // Air, ground, vegetation and the three listed tags are allowed
                                // under the surface.
                                if (!state.m_60795_() && !ground(state) && !StructureVegetation.isVegetation(state)
                                        && !state.m_204336_(BlockTags.f_144262_) && !state.m_204336_(BlockTags.f_144258_)
                                        && !state.m_204336_(BlockTags.f_144264_))
                                    return reject("Buried construction " + state + " at " + probe);
                            }
                            // Relief uses y, the surface after stripping, not groundY; e.g.
                            // heights 64 and 77 differ by 13 and reject.
                            minimum = Math.min(minimum, y);
                            maximum = Math.max(maximum, y);
                            if (maximum - minimum > MAX_RELIEF) return reject("Terrain relief " + (maximum - minimum));
                        }
            // Every column passed; the next poll moves on to the next chunk.
            chunkIndex++;
            return WAIT;
        }
    }

    private static final Map<Key, Survey> SURVEYS = new HashMap<>();
    private static final Result WAIT = new Result(true, null, "");
    private static final int APRON = 36;
    private static final int MAX_RELIEF = 12;

    public static Result poll(ServerLevel level, BlockPos candidate, boolean capsule) {
        return poll(level, candidate, capsule, false);
    }

    public static Result poll(ServerLevel level, BlockPos candidate, boolean capsule, boolean requested) {
        Key key = new Key(level, capsule);
        Survey survey = SURVEYS.get(key);
        // A different candidate or requested flag discards the old survey and its leases.
        if (survey == null || !survey.candidate.equals(candidate) || survey.requested != requested) {
            if (survey != null) StructureChunkLease.release(level, capsule);
            survey = new Survey(level, candidate, capsule, requested);
            SURVEYS.put(key, survey);
        }
        Result result = survey.step(level);
        // Finished surveys are removed so the next poll starts fresh.
        if (!result.pending()) {
            SURVEYS.remove(key);
            // Only an accepted site keeps its chunk leases.
            if (result.center() == null) StructureChunkLease.release(level, capsule);
        }
        return result;
    }

    @SubscribeEvent
    public static void stop(ServerStoppedEvent event) { SURVEYS.clear(); }

    private static Result reject(String reason) { return new Result(false, null, reason); }

    /**
     * Accepts several block tags, a list of specific blocks and the Forge ores tag.
     */
    private static boolean ground(BlockState state) {
        return state.m_204336_(BlockTags.f_144274_) || state.m_204336_(BlockTags.f_13029_)
                || state.m_204336_(BlockTags.f_13061_) || state.m_204336_(BlockTags.f_198156_)
                || state.m_60713_(Blocks.f_49994_) || state.m_60713_(Blocks.f_50129_) || state.m_60713_(Blocks.f_50127_)
                || state.m_60713_(Blocks.f_50125_) || state.m_60713_(Blocks.f_50062_) || state.m_60713_(Blocks.f_50394_)
                || state.m_60713_(Blocks.f_50752_) || state.m_60713_(Blocks.f_152544_)
                || state.m_60713_(Blocks.f_152497_) || state.m_60713_(Blocks.f_152496_)
                || state.m_60713_(Blocks.f_152537_) || state.m_204336_(Tags.Blocks.ORES);
    }

    private AutomaticStructureSite() {}
}
