/*
 * Generates terrain chunk by chunk for wrapped planet regions in the planet surface dimension, and
 * moves players across a region's seam. Chunk load events, player ticks and prepare() all feed
 * request(), which adds unbuilt chunks to the shared QUEUE. Each server tick, tick() ranks the
 * queue with priority() and passes a budgeted number of chunks to build(). build() writes blocks,
 * trees and biomes straight into chunk sections and then starts relighting. A chunk moves from
 * QUEUE to LIGHTING and is only stamped complete in its tag and in PlanetRegionData after lighting
 * finishes; reconcile() keeps those two records consistent, and stop() releases tickets and clears
 * the static state.
 */
package com.dramenix.noeabosses;

import com.dramenix.noeabosses.entity.DeepSpacePlanetEntity;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.SectionPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.ChunkEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "noeabosses")
public final class PlanetSurfaceTerrain {
    /**
     * One pending chunk build; it carries its own level and region so tick() can drop work whose
     * level belongs to a different server.
     */
    private record Work(ServerLevel level, PlanetRegionData.Region region, ChunkPos chunk) {}
    /**
     * Pairs a Work with its priority() score so the queue is scored once per tick and then sorted.
     */
    private record Ranked(Work work, double score) {}
    /**
     * Key of an int in each chunk's TerrainChunkData; a value of 2 or more means built and lit,
     * and only build() and reconcile() write it.
     */
    private static final String COMPLETION = "NoeaPlanetTerrainVersion";
    /**
     * Ticket held on a chunk from when tick() picks it until its lighting ends or its build fails;
     * tickets are ordered by the packed chunk long.
     */
    private static final TicketType<ChunkPos> TERRAIN_TICKET = TicketType.m_9462_("noea_planet_terrain", Comparator.comparingLong(ChunkPos::m_45588_));
    /**
     * Ticket used at prepare() centers and at mirrored seam chunks before they are queued.
     */
    private static final TicketType<ChunkPos> PREFETCH_TICKET = TicketType.m_9465_("noea_planet_prefetch", Comparator.comparingLong(ChunkPos::m_45588_), 80);
    /**
     * Pending builds keyed by packed chunk position; insertion order follows request() rings,
     * putIfAbsent keeps the first Work per key, and request() adds nothing once 2048 entries wait.
     */
    private static final LinkedHashMap<Long, Work> QUEUE = new LinkedHashMap<>();
    /**
     * Chunks built and waiting for lighting; request() skips them so a chunk is never queued again
     * while its lighting is in flight.
     */
    private static final Set<Long> LIGHTING = new HashSet<>();
    /**
     * Biome names indexed by the sample's biome number 0 to 7, used for planets that are not
     * moons.
     */
    private static final String[] BIOMES = {"meadow", "forest", "dunes", "badlands", "tundra", "glacier", "fungal", "volcanic"};
    private static final Block[] TOP = {Blocks.f_50440_, Blocks.f_50440_, Blocks.f_49992_, Blocks.f_49993_, Blocks.f_50127_, Blocks.f_50354_, Blocks.f_50195_, Blocks.f_50137_};

    /**
     * Registers the planet's region, then places a PREFETCH_TICKET at level 2 on its center chunk
     * and queues the surrounding chunks. The arithmetic shift floors, so a region x of -100 gives
     * chunk -7.
     */
    public static PlanetRegionData.Region prepare(ServerLevel level, DeepSpacePlanetEntity planet) {
        var r = PlanetRegionData.get(level).register(level, planet);
        var center = new ChunkPos(r.x() >> 4, r.z() >> 4);
        level.m_7726_().m_8387_(PREFETCH_TICKET, center, 2, center);
        request(level, r, center, viewRadius(level));
        return r;
    }

    /**
     * Radius in chunks for request(): the value from m_11312_ plus two, clamped to 8..16, so 4
     * gives 8, 10 gives 12 and 20 gives 16.
     */
    private static int viewRadius(ServerLevel level) {
        return Math.max(8, Math.min(16, level.m_7654_().m_6846_().m_11312_() + 2));
    }

    /**
     * Checks a (2*radius+1)² square of chunks around block (x, z), so radius 2 means 25 chunks,
     * and fails on the first chunk that is not loaded or not finished. Because it goes through
     * reconcile(), it can also repair built flags in PlanetRegionData.
     */
    public static boolean ready(ServerLevel level, PlanetRegionData.Region r, int x, int z, int radius) {
        for (int dx = -radius; dx <= radius; dx++) for (int dz = -radius; dz <= radius; dz++) {
            var chunk = level.m_7726_().m_7131_((x >> 4) + dx, (z >> 4) + dz);
            if (chunk == null || !reconcile(level, chunk)) return false;
        }
        return true;
    }

    /**
     * True only when every section from m_7103_ answers m_188008_ true; a chunk with no sections
     * counts as empty.
     */
    static boolean empty(LevelChunk chunk) {
        for (var section : chunk.m_7103_()) if (!section.m_188008_()) return false;
        return true;
    }

    /**
     * Returns whether the chunk counts as finished and makes the completion tag and the region's
     * built set agree. The tag wins: a value of 2 or more re-adds a missing built flag.
     */
    static boolean reconcile(ServerLevel level, LevelChunk chunk) {
        var data = PlanetRegionData.get(level);
        long key = chunk.m_7697_().m_45588_();
        if (TerrainChunkData.get(chunk).m_128451_(COMPLETION) >= 2) {
            if (!data.built(key)) data.builtChunk(key);
            return true;
        }
        // No tag and no built flag means the chunk was never finished.
        if (!data.built(key)) return false;
        // A built flag without a tag is accepted if the chunk holds blocks or m_62954_ entries;
        // the tag is then written and the chunk flagged with m_8092_(true).
        if (!(empty(chunk) && chunk.m_62954_().isEmpty())) {
            TerrainChunkData.get(chunk).m_128405_(COMPLETION, 2);
            chunk.m_8092_(true);
            return true;
        }
        // A built flag on a blank chunk is stale, so it is dropped, and the false result makes
        // loaded() queue the chunk again.
        data.forgetBuiltChunk(key);
        return false;
    }

    @SubscribeEvent
    public static void loaded(ChunkEvent.Load e) {
        if (!(e.getLevel() instanceof ServerLevel level)
                || !level.m_46472_().equals(DeepSpaceTravel.PLANET_SURFACE)
                || !(e.getChunk() instanceof LevelChunk chunk)) return;
        level.m_7654_().execute(() -> {
            var r = PlanetRegionData.get(level).at(chunk.m_7697_().m_151394_(80));
            if (r != null && !reconcile(level, chunk)) request(level, r, chunk.m_7697_(), 0);
        });
    }

    @SubscribeEvent
    public static void player(TickEvent.PlayerTickEvent e) {
        if (e.phase != TickEvent.Phase.END || !(e.player instanceof ServerPlayer p)
                || !p.m_9236_().m_46472_().equals(DeepSpaceTravel.PLANET_SURFACE)) return;
        var r = PlanetRegionData.get(p.m_284548_()).get(p.getPersistentData().m_128454_("NoeaDeepSpacePlanetId"));
        if (r == null) return;
        double x = p.m_20185_() - r.x();
        double z = p.m_20189_() - r.z();
        double wx = PlanetTerrainShape.wrap(x, r.width());
        double wz = PlanetTerrainShape.wrap(z, r.width());
        // wx and wz are the offsets after wrapping by the region width; a gap of more than one
        // block means the player is past the seam, and smaller gaps are ignored.
        if (Math.abs(x - wx) > 1 || Math.abs(z - wz) > 1) {
            SonicFlightService.stop(p);
            // Queues the destination with radius 2, the same radius ready() checks below, so a
            // later tick can find it built.
            var target = new ChunkPos((int) Math.floor(r.x() + wx) >> 4, (int) Math.floor(r.z() + wz) >> 4);
            request(p.m_284548_(), r, target, 2);
            // Never move a player toward chunks that are still absent on this
            // side of the seam. Wait until the standard terrain check is green.
            if (ready(p.m_284548_(), r, (int) (r.x() + wx), (int) (r.z() + wz), 2)) {
                var velocity = p.m_20184_();
                // The shift is rounded to whole blocks; if wrap turned an x offset of 530 into
                // -494 with width 1024, dx would be -1024 and dz 0.
                int dx = (int) Math.round(wx - x);
                int dz = (int) Math.round(wz - z);
                DeepSpaceNetwork.planetWrap(p, new PlanetWrapPacket(dx, dz, velocity));
                // A ridden vehicle is moved by the same shift.
                if (p.m_20202_() != null) {
                    Entity vehicle = p.m_20202_();
                    vehicle.m_146884_(vehicle.m_20182_().m_82520_(dx, 0, dz));
                    vehicle.m_146867_();
                }
                // Moves the player through f_8906_ to the wrapped x and z, keeping height and the
                // m_146908_ and m_146909_ values, then reapplies the velocity captured before the
                // move.
                p.f_8906_.m_9774_(r.x() + wx, p.m_20186_(), r.z() + wz, p.m_146908_(), p.m_146909_());
                p.f_8906_.m_9953_();
                p.m_20256_(velocity);
                p.f_19789_ = 0;
            } else {
                // Destination not ready: horizontal and downward motion are dropped, holding the
                // player at the seam until a later tick sees the chunks built.
                p.m_20334_(0, Math.max(0, p.m_20184_().f_82480_), 0);
                p.f_19789_ = 0;
            }
        }
        // The remaining queueing runs only on every fifth value of f_19797_.
        if (p.f_19797_ % 5 != 0) return;
        int visible = viewRadius(p.m_284548_());
        request(p.m_284548_(), r, p.m_146902_(), visible);
        // Edge means within 144 blocks of the seam. With width 1024, center x 0 and player x 400:
        // 400 > 512 - 144 = 368, and mirrorX = 400 - 1024 = -624, which is chunk -39.
        boolean edgeX = Math.abs(x) > r.width() / 2 - 144;
        boolean edgeZ = Math.abs(z) > r.width() / 2 - 144;
        int mirrorX = (int) Math.floor(p.m_20185_() - Math.signum(x) * r.width());
        int mirrorZ = (int) Math.floor(p.m_20189_() - Math.signum(z) * r.width());
        // Near the seam, prefetch the chunks mirrored on the far side.
        if (edgeX) {
            var mirror = new ChunkPos(mirrorX >> 4, p.m_146902_().f_45579_);
            p.m_284548_().m_7726_().m_8387_(PREFETCH_TICKET, mirror, 2, mirror);
        }
        if (edgeZ) {
            var mirror = new ChunkPos(p.m_146902_().f_45578_, mirrorZ >> 4);
            p.m_284548_().m_7726_().m_8387_(PREFETCH_TICKET, mirror, 2, mirror);
        }
        // The diagonal mirror is only needed near both seams at once, at a corner.
        if (edgeX && edgeZ) {
            var mirror = new ChunkPos(mirrorX >> 4, mirrorZ >> 4);
            p.m_284548_().m_7726_().m_8387_(PREFETCH_TICKET, mirror, 2, mirror);
        }
        // Mirrored areas get the full visible radius so the far side is queued before the player
        // crosses.
        if (edgeX) request(p.m_284548_(), r, new ChunkPos(mirrorX >> 4, p.m_146902_().f_45579_), visible);
        if (edgeZ) request(p.m_284548_(), r, new ChunkPos(p.m_146902_().f_45578_, mirrorZ >> 4), visible);
        if (edgeX && edgeZ) request(p.m_284548_(), r, new ChunkPos(mirrorX >> 4, mirrorZ >> 4), visible);
        // Also request chunks around where the player's motion leads in twenty ticks.
        var forward = p.m_20182_().m_82549_(p.m_20184_().m_82490_(20));
        request(p.m_284548_(), r, new ChunkPos((int) Math.floor(forward.f_82479_) >> 4,
                (int) Math.floor(forward.f_82481_) >> 4), 2);
    }

    /**
     * Visits square rings from the center outward, so nearer chunks enter the LinkedHashMap first;
     * radius 8 covers 17 × 17 = 289 chunks.
     */
    private static void request(ServerLevel level, PlanetRegionData.Region r, ChunkPos center, int radius) {
        var data = PlanetRegionData.get(level);
        for (int ring = 0; ring <= radius; ring++) for (int dx = -ring; dx <= ring; dx++)
            for (int dz = -ring; dz <= ring; dz++) if (Math.max(Math.abs(dx), Math.abs(dz)) == ring) {
                var chunk = new ChunkPos(center.f_45578_ + dx, center.f_45579_ + dz);
                // Only chunks within the region plus a margin around its seam.
                if (Math.abs(chunk.m_151390_() - r.x()) > r.width() / 2 + 17 * 16
                        || Math.abs(chunk.m_151393_() - r.z()) > r.width() / 2 + 17 * 16) continue;
                // Sync the built flag with an already loaded chunk before queueing.
                var loaded = level.m_7726_().m_7131_(chunk.f_45578_, chunk.f_45579_);
                // A loaded chunk is reconciled first, so a finished chunk whose flag was lost is
                // not rebuilt.
                if (loaded != null) reconcile(level, loaded);
                // Once 2048 entries wait, new requests are dropped and have to be repeated by a
                // later player tick or load event.
                if (!data.built(chunk.m_45588_()) && !LIGHTING.contains(chunk.m_45588_()) && QUEUE.size() < 2048)
                    QUEUE.putIfAbsent(chunk.m_45588_(), new Work(level, r, chunk));
            }
    }

    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent e) {
        if (e.phase != TickEvent.Phase.END || QUEUE.isEmpty()) return;
        // Build the closest queued chunks within the configured time and chunk budget.
        long deadline = System.nanoTime()
                + V1Config.value(V1Config.TERRAIN_BUDGET).longValue() * 1_000_000L;
        int built = 0;
        // toList() materializes the ranking before the loop, so removing from QUEUE inside it does
        // not disturb the iteration; every entry is scored each tick.
        for (var ranked : QUEUE.values().stream()
                .map(w -> new Ranked(w, priority(w)))
                .sorted(Comparator.comparingDouble(Ranked::score))
                .limit(16)
                .toList()) {
            var w = ranked.work();
            var server = w.level.m_7654_();
            // Work whose level belongs to a server other than this event's is dropped without
            // building.
            if (server != e.getServer()) {
                QUEUE.remove(w.chunk.m_45588_());
                continue;
            }
            var cache = w.level.m_7726_();
            // Keep the chunk loaded while it is built and lit.
            cache.m_8387_(TERRAIN_TICKET, w.chunk, 0, w.chunk);
            var chunk = cache.m_7131_(w.chunk.f_45578_, w.chunk.f_45579_);
            // A chunk not yet available stays queued and is tried again on a later tick.
            if (chunk == null) continue;
            // Moving the key from QUEUE to LIGHTING before build() stops request() from
            // re-queueing it meanwhile.
            QUEUE.remove(w.chunk.m_45588_());
            LIGHTING.add(w.chunk.m_45588_());
            try {
                build(w, chunk);
            } catch (RuntimeException exception) {
                // A failure on one chunk must not wedge other work or leave
                // its temporary load ticket installed.
                LIGHTING.remove(w.chunk.m_45588_());
                // With the key in neither QUEUE nor LIGHTING, a later request() queues the chunk
                // again, which is the retry the log promises.
                cache.m_8438_(TERRAIN_TICKET, w.chunk, 0, w.chunk);
                LogUtils.getLogger().error("Planet terrain generation failed at {}; will retry",
                        w.chunk, exception);
            }
            // Failed builds count toward the chunk limit too.
            if (++built >= V1Config.value(V1Config.TERRAIN_CHUNKS)
                    || System.nanoTime() > deadline) break;
        }
    }

    /**
     * Lower scores are built sooner. For each player on this planet it takes the squared wrapped
     * distance, and the distance to the player's position 12 ticks ahead plus 256 (16 blocks
     * squared). A chunk 32 blocks east of a player moving east at 0.5 per tick scores min(1024,
     * 26² + 256 = 932) = 932.
     */
    private static double priority(Work work) {
        double distance = Double.MAX_VALUE;
        var r = work.region;
        for (var p : work.level.m_6907_()) {
            if (p.getPersistentData().m_128454_("NoeaDeepSpacePlanetId") != r.id()) continue;
            double x = PlanetTerrainShape.wrap(work.chunk.m_151390_() - p.m_20185_(), r.width());
            double z = PlanetTerrainShape.wrap(work.chunk.m_151393_() - p.m_20189_(), r.width());
            distance = Math.min(distance, x * x + z * z);
            // Also rank by the distance to the point the player is heading toward.
            var velocity = p.m_20184_().m_82490_(12);
            x = x - velocity.f_82479_;
            z = z - velocity.f_82481_;
            distance = Math.min(distance, x * x + z * z + 256);
        }
        if (distance != Double.MAX_VALUE) return distance;
        // With no player on this planet, chunks rank by unwrapped squared distance from the region
        // center.
        double x = work.chunk.m_151390_() - r.x();
        double z = work.chunk.m_151393_() - r.z();
        return x * x + z * z;
    }

    /**
     * Writes terrain and returns before lighting completes; the completion tag, the built flag,
     * the ticket release and the resend to players all happen in the lighting callback.
     */
    private static void build(Work w, LevelChunk chunk) {
        var level = w.level;
        var r = w.region;
        var data = PlanetRegionData.get(level);
        // Already finished, for example reconciled after queueing: release the LIGHTING mark and
        // the ticket tick() added.
        if (reconcile(level, chunk)) {
            LIGHTING.remove(w.chunk.m_45588_());
            level.m_7726_().m_8438_(TERRAIN_TICKET, w.chunk, 0, w.chunk);
            return;
        }
        // Heightmaps are rebuilt from the blocks so the WORLD_SURFACE test below sees the real
        // content.
        refreshHeightmaps(chunk);
        long started = System.nanoTime();
        // A chunk matching the previous terrain version is cleared and rebuilt.
        boolean migrate = data.previousBuilt(w.chunk.m_45588_()) && !r.legacy()
                && LegacyPlanetTerrainSnapshot.matches(level, r, chunk);
        // Every non-empty section is overwritten with the default state of Blocks.f_50016_, then
        // heightmaps are refreshed so no column looks occupied.
        if (migrate) for (var section : chunk.m_7103_()) if (!section.m_188008_())
            for (int x = 0; x < 16; x++) for (int y = 0; y < 16; y++) for (int z = 0; z < 16; z++)
                section.m_62986_(x, y, z, Blocks.f_50016_.m_49966_());
        if (migrate) refreshHeightmaps(chunk);
        var pos = new BlockPos.MutableBlockPos();
        // Columns written in this pass, indexed dx * 16 + dz; trees are only placed on these
        // columns, and ExoticTerrain.decorate receives the same mask.
        boolean[] fresh = new boolean[256];
        for (int dx = 0; dx < 16; dx++) for (int dz = 0; dz < 16; dz++) {
            int x = w.chunk.m_45604_() + dx;
            int z = w.chunk.m_45605_() + dz;
            int lx = x - r.x();
            int lz = z - r.z();
            // Skip columns that already have terrain unless the chunk is being rebuilt.
            if (!migrate && chunk.m_5885_(Heightmap.Types.WORLD_SURFACE, dx, dz) >= level.m_141937_()) continue;
            fresh[dx * 16 + dz] = true;
            var sample = PlanetTerrainShape.sample(r.id(), r.seed(), lx, lz, r.moon(), r.palette());
            int biome = sample.biome();
            int height = sample.height();
            var surface = surfaceBlock(sample, r.palette(), r.seed(), lx, lz).m_49966_();
            // Ocean themes fill above the surface up to 78; otherwise the waterline equals the
            // height and nothing is filled.
            int waterline = PlanetTerrainShape.ocean(sample.theme()) ? 78 : height;
            // Layers are chosen in order: fill above the surface, the y 48 floor, the surface, any
            // ExoticTerrain underground block, the three layers height - 3 to height - 1, then
            // deep filler. With height 90 and waterline 78, y runs 48 to 90 with no fill.
            for (int y = 48; y <= Math.max(height, waterline); y++) {
                BlockState state;
                if (y > height) state = Blocks.f_49990_.m_49966_();
                else if (y == 48) state = Blocks.f_50752_.m_49966_();
                else if (y == height) state = surface;
                else if (ExoticTerrain.underground(r.palette(), y, height) != null)
                    state = ExoticTerrain.underground(r.palette(), y, height);
                else if (y > height - 4 && PlanetSurfaceStyle.rare(r.palette()) && !r.moon())
                    state = surface;
                else if (y > height - 4)
                    state = (r.moon() ? Blocks.f_152496_
                            : sample.theme() == PlanetTerrainShape.Theme.CRIMSON ? Blocks.f_50352_
                            : biome == 2 ? Blocks.f_50062_
                            : biome == 3 ? Blocks.f_50352_
                            : biome == 7 ? Blocks.f_50730_
                            : Blocks.f_50493_).m_49966_();
                else state = (Math.floorMod(PlanetTerrainShape.scatter(r.seed() + y, lx, lz, r.width()), 191)
                        == 0 ? Blocks.f_49996_ : r.moon() ? Blocks.f_152496_ : Blocks.f_50069_).m_49966_();
                // Deep filler uses Blocks.f_49996_ where the per-y scatter hash is divisible by
                // 191; put() skips heightmap and light updates, which are redone after the loop.
                put(chunk, pos.m_122178_(x, y, z), state, false);
            }
            // Extras need height 79 or more, above the 78 waterline, so they never sit under fill.
            if (!r.moon() && height >= 79 && !PlanetSurfaceStyle.rare(r.palette())) {
                long hash = PlanetTerrainShape.scatter(r.seed(), lx, lz, r.width());
                // One column in 9 in biomes 0 and 1, one in 241 dune columns of biome 2 (a
                // three-block stack) and one in 11 in biome 6 get extras, all from one positional
                // hash, so a rebuild repeats them.
                if ((biome == 0 || biome == 1) && Math.floorMod(hash, 9) == 0)
                    put(chunk, pos.m_122178_(x, height + 1, z), Blocks.f_50034_.m_49966_(), false);
                if (sample.theme() == PlanetTerrainShape.Theme.DUNE && biome == 2
                        && Math.floorMod(hash, 241) == 0)
                    for (int cactus = 1; cactus <= 3; cactus++)
                        put(chunk, pos.m_122178_(x, height + cactus, z), Blocks.f_50128_.m_49966_(), false);
                if (biome == 6 && Math.floorMod(hash, 11) == 0)
                    put(chunk, pos.m_122178_(x, height + 1, z), Blocks.f_50073_.m_49966_(), false);
            }
        }
        if (!r.moon() && !PlanetSurfaceStyle.rare(r.palette()))
            for (int slot = 0; slot < V1Config.value(V1Config.TREE_DENSITY); slot++) {
                // Each TREE_DENSITY slot hashes the seed, the slot times 83 and the chunk's region
                // offset, so placement is repeatable.
                long pick = PlanetTerrainShape.scatter(r.seed() + slot * 83,
                        w.chunk.m_45604_() - r.x(), w.chunk.m_45605_() - r.z(), r.width());
                if (Math.floorMod(pick, 5) == 0) continue;
                // Hash bits from 8 and from 20, each mod 6 plus 5, give anchor columns 5 to 10,
                // away from the chunk edges.
                int dx = 5 + Math.floorMod(pick >>> 8, 6);
                int dz = 5 + Math.floorMod(pick >>> 20, 6);
                if (!fresh[dx * 16 + dz]) continue;
                int x = w.chunk.m_45604_() + dx;
                int z = w.chunk.m_45605_() + dz;
                int lx = x - r.x();
                int lz = z - r.z();
                var column = PlanetTerrainShape.sample(r.id(), r.seed(), lx, lz, false, r.palette());
                int biome = column.biome();
                int y = column.height();
                // Trees need biome 1, height 80 or more, 24 blocks from the region center and
                // m_60795_ true two blocks above the surface.
                if (biome != 1 || y < 80 || Math.hypot(lx, lz) < 24
                        || !chunk.m_8055_(new BlockPos(x, y + 2, z)).m_60795_()) continue;
                var tree = PlanetTreeShape.create(pick);
                boolean clear = true;
                // Trees are placed whole or not at all: every voxel must fall on a fresh column
                // and a position answering m_60795_.
                for (var v : tree.voxels()) if (!fresh[(dx + v.x()) * 16 + dz + v.z()]
                        || !chunk.m_8055_(pos.m_122178_(x + v.x(), y + v.y(), z + v.z())).m_60795_()) {
                    clear = false;
                    break;
                }
                if (!clear) continue;
                var trunk = tree.style() == 1 ? Blocks.f_50000_
                        : tree.style() == 2 ? Blocks.f_50003_ : Blocks.f_49999_;
                var leaf = tree.style() == 1 ? Blocks.f_50051_
                        : tree.style() == 2 ? Blocks.f_152470_
                        : Math.floorMod(pick >>> 32, 5) == 0 ? Blocks.f_152471_ : Blocks.f_50050_;
                for (var v : tree.voxels()) {
                    put(chunk, pos.m_122178_(x + v.x(), y + v.y(), z + v.z()),
                            v.trunk() ? trunk.m_49966_() : leaf.m_49966_().m_61124_(
                                    LeavesBlock.f_54419_, true), false);
                }
            }
        ExoticTerrain.decorate(chunk, r, fresh);
        var biomes = new ArrayList<Holder<Biome>>(16);
        var registry = level.m_9598_().m_175515_(Registries.f_256952_);
        // Biomes are sampled every 4 blocks on a 4 × 4 grid; index dx * 4 + dz matches (x1 & 3) *
        // 4 + (z1 & 3) in the lambda, for every height. Moons use lunar_ plus the number.
        for (int dx = 0; dx < 4; dx++) for (int dz = 0; dz < 4; dz++) {
            int biome = PlanetTerrainShape.sample(r.id(), r.seed(), w.chunk.m_45604_() + (dx << 2) - r.x(),
                    w.chunk.m_45605_() + (dz << 2) - r.z(), r.moon(), r.palette()).biome();
            biomes.add(registry.m_246971_(ResourceKey.m_135785_(Registries.f_256952_,
                    ResourceLocation.fromNamespaceAndPath("noeabosses",
                            PlanetSurfaceStyle.biome(r.palette(), r.moon() ? "lunar_" + biome : BIOMES[biome])))));
        }
        chunk.m_183442_((x1, y1, z1, sampler) -> biomes.get((x1 & 3) * 4 + (z1 & 3)), null);
        // Heightmaps are primed after all writes, and each section's m_188008_ state goes to the
        // light engine before lighting starts.
        Heightmap.m_64256_(chunk, EnumSet.allOf(Heightmap.Types.class));
        chunk.m_8094_(false);
        var engine = level.m_7726_().m_7827_();
        for (int i = 0; i < chunk.m_151559_(); i++) {
            engine.m_6191_(SectionPos.m_123196_(w.chunk, chunk.m_151568_(i)), chunk.m_183278_(i).m_188008_());
        }
        chunk.m_284190_();
        chunk.m_8092_(true);
        // After a rebuild, living entities between y 48 and 180 that are below the
        // MOTION_BLOCKING_NO_LEAVES height inside a block failing m_60795_ are lifted to that
        // height.
        if (migrate) for (var entity : level.m_45976_(LivingEntity.class,
                new AABB(w.chunk.m_45604_(), 48, w.chunk.m_45605_(),
                        w.chunk.m_45608_() + 1, 180, w.chunk.m_45609_() + 1))) {
            int ground = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, entity.m_146903_(), entity.m_146907_());
            if (entity.m_20186_() < ground && !level.m_8055_(entity.m_20183_()).m_60795_()) {
                entity.m_6021_(entity.m_20185_(), ground, entity.m_20189_());
                entity.f_19789_ = 0;
            }
        }
        // The callback is passed to execute() so tagging, region data and packets run on the
        // server thread.
        level.m_7726_().m_7827_().m_9353_(chunk, false).whenComplete((unit, throwable) ->
                level.m_7654_().execute(() -> {
                    try {
                        // The finally block always releases the lighting mark
                        // and the load ticket.
                        if (throwable != null) {
                            // Nothing is stamped on failure, so the chunk stays unbuilt and can be
                            // queued again.
                            LogUtils.getLogger().error("Planet lighting failed at {}; will retry", w.chunk, throwable);
                            return;
                        }
                        // A different or missing chunk in the cache means this one was unloaded;
                        // it is not marked, and only the finally block runs.
                        if (level.m_7726_().m_7131_(w.chunk.f_45578_, w.chunk.f_45579_) != chunk) return;
                        // Completion is recorded only after lighting; then the lit chunk is sent
                        // to each player m_183262_ returns for this position.
                        TerrainChunkData.get(chunk).m_128405_(COMPLETION, 2);
                        chunk.m_8092_(true);
                        PlanetRegionData.get(level).builtChunk(w.chunk.m_45588_());
                        for (var p : level.m_7726_().f_8325_.m_183262_(w.chunk, false)) {
                            p.f_8906_.m_9829_(new ClientboundLevelChunkWithLightPacket(chunk,
                                    level.m_5518_(), null, null));
                        }
                    } finally {
                        LIGHTING.remove(w.chunk.m_45588_());
                        level.m_7726_().m_8438_(TERRAIN_TICKET, w.chunk, 0, w.chunk);
                    }
                }));
        // Covers only the synchronous build, not the lighting that finishes later.
        long elapsed = (System.nanoTime() - started) / 1_000_000L;
        if (elapsed > 40) LogUtils.getLogger().debug("Planet terrain chunk {} took {}ms", w.chunk, elapsed);
    }

    @SubscribeEvent
    public static void stop(ServerStoppingEvent e) {
        var level = e.getServer().m_129880_(DeepSpaceTravel.PLANET_SURFACE);
        if (level != null) {
            var chunks = new HashSet<>(QUEUE.keySet());
            chunks.addAll(LIGHTING);
            for (long key : chunks) {
                var chunk = new ChunkPos(key);
                level.m_7726_().m_8438_(TERRAIN_TICKET, chunk, 0, chunk);
            }
        }
        QUEUE.clear();
        LIGHTING.clear();
    }

    /**
     * Writes straight into the section at local coordinates, with no heightmap or light updates,
     * so build() redoes both afterwards.
     */
    private static void put(LevelChunk chunk, BlockPos pos, BlockState state, boolean ignored) {
        chunk.m_183278_(chunk.m_151564_(pos.m_123342_()))
                .m_62986_(pos.m_123341_() & 15, pos.m_123342_() & 15, pos.m_123343_() & 15, state);
    }

    /**
     * Each heightmap gets a zeroed array of its current length, then all types are primed from the
     * actual blocks.
     */
    private static void refreshHeightmaps(LevelChunk chunk) {
        for (var type : Heightmap.Types.values()) {
            var map = chunk.m_6005_(type);
            map.m_158364_(chunk, type, new long[map.m_64239_().length]);
        }
        Heightmap.m_64256_(chunk, EnumSet.allOf(Heightmap.Types.class));
    }

    /**
     * Looks up the material's block name in the minecraft namespace of the built-in block
     * registry.
     */
    static Block surfaceBlock(PlanetTerrainShape.Sample sample, int palette, long seed, int x, int z) {
        var material = PlanetSurfaceStyle.material(sample, palette, seed, x, z);
        return BuiltInRegistries.f_256975_.m_7745_(ResourceLocation.fromNamespaceAndPath("minecraft", material.block));
    }

    private PlanetSurfaceTerrain() {}
}
