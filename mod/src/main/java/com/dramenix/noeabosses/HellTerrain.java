/*
 * Keeps a per-level saved record of which chunks in the other-world dimension have had their
 * below-zero terrain built or upgraded, and drives that work from level ticks and from the native
 * arena preparer. Each tick scans chunks around qualifying players and rebuilds or upgrades the
 * deep terrain by writing straight into chunk sections. It then relights the chunk asynchronously,
 * and only when lighting succeeds does it stamp the per-chunk completion marker and resend the
 * chunk to viewers. The per-chunk markers read through TerrainChunkData and the five persisted key
 * sets must agree, and reconcile repairs them when they drift. A static set of in-flight keys,
 * paired with a loading ticket, keeps a chunk from being processed twice or unloaded while it is
 * being lit.
 */
package com.dramenix.noeabosses;

import com.dragonminez.common.init.MainBlocks;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.SectionPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.ThreadedLevelLightEngine;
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
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.level.ChunkEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "noeabosses")
public final class HellTerrain extends SavedData {
    /**
     * Per-chunk marker key: the chunk counts as finished only when it holds the int 5; any other
     * type or value makes prepareNativeArenaChunk refuse the chunk.
     */
    private static final String COMPLETION = "NoeaHellTerrainVersion";
    /**
     * Per-chunk marker set to 1 before the lower terrain is written and cleared again on failure,
     * so a chunk left holding it after an interruption is resumed by checking its blocks rather
     * than by building a second time.
     */
    private static final String LOWER_PENDING = "NoeaHellLowerPending";
    /**
     * Per-chunk marker that completed sets to 1 in place of the pending marker once lighting has
     * succeeded.
     */
    private static final String LOWER_COMPLETE = "NoeaHellLowerSchema";
    /**
     * Packed chunk keys whose lighting job is in flight. The set is static, so it is shared by
     * every level and outlives a single server; stop releases and clears it. While a key is
     * present, each such chunk also holds a TICKET, and neither the tick scan nor the arena
     * preparer starts new work on it.
     */
    private static final Set<Long> LIGHTING = new HashSet<>();
    /**
     * Ticket that keeps a chunk loaded from the start of its rebuild until the lighting callback,
     * or a failure path, removes it with the same position and level 0.
     */
    private static final TicketType<ChunkPos> TICKET =
            TicketType.m_9462_("noea_hell", Comparator.comparingLong(ChunkPos::m_45588_));
    /**
     * Ticket with a lifespan argument of 80, placed only on missing chunks in a player's 3x3
     * neighbourhood so they load and can be processed on a later tick.
     */
    private static final TicketType<ChunkPos> PREFETCH =
            TicketType.m_9465_("noea_hell_prefetch", Comparator.comparingLong(ChunkPos::m_45588_), 80);
    /**
     * Offsets ordered ring by ring out to radius 32, so the first (2r+1)^2 entries always cover
     * the square of radius r. Ring r adds 8r offsets, giving 1 + 4*32*33 = 4225 = 65*65 entries in
     * total, and the first 9 are the 3x3 block around the centre that tick treats as near.
     */
    private static final List<ChunkPos> SCAN_OFFSETS = scanOffsets();

    /**
     * Persisted sets of packed chunk keys, one per terrain generation that has touched the chunk.
     * tick picks the upgrade path from the newest set that holds the key, and completed adds the
     * key to all five, so membership in groves means fully current.
     */
    private final Set<Long> built = new HashSet<>();
    private final Set<Long> updated = new HashSet<>();
    private final Set<Long> decorated = new HashSet<>();
    private final Set<Long> maces = new HashSet<>();
    private final Set<Long> groves = new HashSet<>();
    /**
     * Chunks found holding blocks, block entities or placed entities that the generator did not
     * make, so they must not be overwritten. The set is not saved, and the chunk load handler
     * removes the key so the chunk is judged again after each reload.
     */
    private final Set<Long> preserved = new HashSet<>();
    /**
     * A copy of the whole loaded tag, merged back in on save so that keys this class does not read
     * survive a round trip.
     */
    private CompoundTag retained = new CompoundTag();
    /**
     * Round-robin position within the outer part of the scan. It is not saved and is brought back
     * into range every tick because the player count and the view distance can change.
     */
    private int scanCursor;

    /**
     * Builds each ring r by adding its top and bottom rows over the full width 2r+1, then the left
     * and right columns without the corners, so no offset appears twice.
     */
    private static List<ChunkPos> scanOffsets() {
        ArrayList<ChunkPos> offsets = new ArrayList<>(65 * 65);
        offsets.add(new ChunkPos(0, 0));
        for (int ring = 1; ring <= 32; ring++) {
            for (int x = -ring; x <= ring; x++) {
                offsets.add(new ChunkPos(x, -ring));
                offsets.add(new ChunkPos(x, ring));
            }
            for (int z = -ring + 1; z < ring; z++) {
                offsets.add(new ChunkPos(-ring, z));
                offsets.add(new ChunkPos(ring, z));
            }
        }
        return List.copyOf(offsets);
    }

    /**
     * Returns the level's single instance stored under "noea_hell_v1", loading it through load or
     * creating an empty one when none is stored yet.
     */
    public static HellTerrain get(ServerLevel level) {
        return level.m_8895_().m_164861_(HellTerrain::load, HellTerrain::new, "noea_hell_v1");
    }

    /**
     * The preserved set and scanCursor always start empty, so preserved decisions are made afresh
     * after a restart. A missing array key yields no entries.
     */
    public static HellTerrain load(CompoundTag tag) {
        HellTerrain terrain = new HellTerrain();
        terrain.retained = tag.m_6426_();
        for (long key : tag.m_128467_("Built")) terrain.built.add(key);
        for (long key : tag.m_128467_("CloudsV2")) terrain.updated.add(key);
        for (long key : tag.m_128467_("FormationsV3")) terrain.decorated.add(key);
        for (long key : tag.m_128467_("MacesV4")) terrain.maces.add(key);
        for (long key : tag.m_128467_("GrovesV5")) terrain.groves.add(key);
        return terrain;
    }

    /**
     * Merges the retained tag first and then writes the five arrays over it, so the current set
     * contents always replace any stale arrays carried in retained.
     */
    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        tag.m_128391_(retained);
        tag.m_128388_("Built", built.stream().mapToLong(Long::longValue).toArray());
        tag.m_128388_("CloudsV2", updated.stream().mapToLong(Long::longValue).toArray());
        tag.m_128388_("FormationsV3", decorated.stream().mapToLong(Long::longValue).toArray());
        tag.m_128388_("MacesV4", maces.stream().mapToLong(Long::longValue).toArray());
        tag.m_128388_("GrovesV5", groves.stream().mapToLong(Long::longValue).toArray());
        return tag;
    }

    public static int height(int x, int z) {
        return HellLandscape.height(x, z);
    }

    /**
     * Returns true only when the chunk's terrain, including the lower part below y -64, is already
     * complete. Otherwise it may start the lower build plus an asynchronous relight and return
     * false, so a later call, after the lighting callback has stamped the marker, reaches
     * reconcile and gets true. Any marker with the wrong NBT type or value (type 3 is the int tag)
     * makes the chunk permanently ineligible.
     */
    static boolean prepareNativeArenaChunk(ServerLevel level, ChunkPos pos) {
        if (!OtherworldEntityReadiness.loaded(level, pos, 1)) {
            return false;
        }
        LevelChunk chunk = level.m_7726_().m_7131_(pos.f_45578_, pos.f_45579_);
        if (chunk == null) return false;
        CompoundTag tag = TerrainChunkData.get(chunk);
        if (tag.m_128441_(COMPLETION) && (!tag.m_128425_(COMPLETION, 3)
                || tag.m_128451_(COMPLETION) != 5)) {
            return false;
        }
        if (tag.m_128441_(LOWER_COMPLETE)
                && (!tag.m_128425_(LOWER_COMPLETE, 3)
                || tag.m_128451_(LOWER_COMPLETE) != 1)) {
            return false;
        }
        if (tag.m_128441_(LOWER_PENDING)
                && (!tag.m_128425_(LOWER_PENDING, 3)
                || tag.m_128451_(LOWER_PENDING) != 1)) {
            return false;
        }
        HellTerrain terrain = get(level);
        // A chunk that already holds completion 5, or whose key is in groves, is finished;
        // reconcile also repairs whichever of the marker or the set is missing.
        if (terrain.reconcile(chunk)) return true;
        long key = pos.m_45588_();
        if (LIGHTING.contains(key) || terrain.preserved.contains(key)) return false;
        boolean pending = tag.m_128425_(LOWER_PENDING, 3)
                && tag.m_128451_(LOWER_PENDING) == 1;
        // Past this point only chunks with no markers at all, or with just the pending marker, are
        // built. A chunk that has a completion or lower marker but failed reconcile, or that
        // carries the arena key, is left alone.
        if (tag.m_128441_(LOWER_COMPLETE)
                || tag.m_128441_(COMPLETION)
                || tag.m_128441_("NoeaNativeJanembaArena")) {
            return false;
        }
        // A fresh build needs the surrounding chunks loaded and no live entity in the column from
        // y -512 to -64. A resumed build skips this check because its blocks already exist.
        if (!pending && !newLowerSpaceReady(level, pos)) {
            return false;
        }
        // Resuming requires the lower sections to match, block for block, what buildLower would
        // produce now; a fresh build requires them to be empty. Any other content is kept by
        // marking the chunk preserved.
        if (pending ? !matchesLowerGeneration(chunk) : !emptyLowerBasement(chunk)) {
            terrain.preserved.add(key);
            return false;
        }
        // The ticket and the LIGHTING entry are taken together before any write, and every exit
        // path below releases both.
        level.m_7726_().m_8387_(TICKET, pos, 0, pos);
        LIGHTING.add(key);
        try {
            // The pending marker is written and the chunk flagged unsaved before building, so an
            // interruption after the section swap leaves a chunk that the resume path recognises.
            if (!pending) {
                tag.m_128405_(LOWER_PENDING, 1);
                chunk.m_8092_(true);
                if (!buildLower(chunk)) {
                    tag.m_128473_(LOWER_PENDING);
                    terrain.preserved.add(key);
                    LIGHTING.remove(key);
                    level.m_7726_().m_8438_(TICKET, pos, 0, pos);
                    return false;
                }
            }
            // Clears the chunk's light-correct flag, tells the light engine the empty state of
            // every section (these changed because sections were swapped in), reinitialises light
            // sources, then queues a full relight.
            ThreadedLevelLightEngine engine = level.m_7726_().m_7827_();
            chunk.m_8094_(false);
            for (int i = 0; i < chunk.m_151559_(); i++) {
                engine.m_6191_(
                        SectionPos.m_123196_(pos, chunk.m_151568_(i)),
                        chunk.m_183278_(i).m_188008_()
                );
            }
            chunk.m_284190_();
            chunk.m_8092_(true);
            // The callback runs on a lighting thread, so its work is handed back to the server
            // thread. A lighting error only logs and leaves the chunk without completion, so a
            // later call retries.
            engine.m_9353_(chunk, false).whenComplete((lit, throwable) -> level.m_7654_().execute(() -> {
                try {
                    if (throwable != null) {
                        LogUtils.getLogger().error(
                                "Native Janemba lower terrain lighting failed at {}", pos, throwable
                        );
                        return;
                    }
                    // If the chunk was unloaded and replaced meanwhile, the result belongs to a
                    // dead object and is dropped without stamping completion.
                    if (level.m_7726_().m_7131_(pos.f_45578_, pos.f_45579_) != chunk) return;
                    terrain.completed(chunk);
                    for (ServerPlayer viewer : level.m_7726_().f_8325_.m_183262_(pos, false)) {
                        viewer.f_8906_.m_9829_(new ClientboundLevelChunkWithLightPacket(
                                chunk, engine, null, null
                        ));
                    }
                } finally {
                    LIGHTING.remove(key);
                    level.m_7726_().m_8438_(TICKET, pos, 0, pos);
                }
            }));
            // Always false here: completion only becomes visible after the asynchronous callback.
            return false;
        } catch (RuntimeException failure) {
            LIGHTING.remove(key);
            level.m_7726_().m_8438_(TICKET, pos, 0, pos);
            throw failure;
        }
    }

    /**
     * Only entities not already removed count, so an entity that is dying does not block the
     * build.
     */
    private static boolean newLowerSpaceReady(ServerLevel level, ChunkPos pos) {
        return OtherworldEntityReadiness.loaded(level, pos, 1) && level.m_6249_((Entity) null,
                new net.minecraft.world.phys.AABB(pos.m_45604_(), OtherworldCompatibility.NOEA_MIN_Y, pos.m_45605_(),
                        pos.m_45608_() + 1, OtherworldCompatibility.NATIVE_MIN_Y, pos.m_45609_() + 1),
                entity -> !entity.m_213877_()
        ).isEmpty();
    }

    /**
     * True for a loaded chunk that has no terrain markers and whose lower space passes
     * emptyLowerBasement, that is, a chunk prepareNativeArenaChunk could still build from scratch.
     */
    public static boolean unpreparedEmptyLower(ServerLevel level, BlockPos at) {
        LevelChunk chunk = level.m_7726_().m_7131_(
                at.m_123341_() >> 4, at.m_123343_() >> 4);
        if (chunk == null) return false;
        CompoundTag data = TerrainChunkData.get(chunk);
        return !(data.m_128441_(COMPLETION) || data.m_128441_(LOWER_PENDING)
                || data.m_128441_(LOWER_COMPLETE) || data.m_128441_("NoeaNativeJanembaArena"))
                && emptyLowerBasement(chunk);
    }

    /**
     * Tells whether standing on the lower floor of this chunk is acceptable right now. It is false
     * while lighting is in flight or a build is pending, or when a lower marker is malformed. A
     * completed chunk must also hold completion 5 and report correct light. A chunk with no
     * markers at all returns true, while one with a valid lower marker but no completion marker
     * returns false.
     */
    public static boolean lowerFloorAvailable(ServerLevel level, BlockPos at) {
        LevelChunk chunk = level.m_7726_().m_7131_(
                at.m_123341_() >> 4, at.m_123343_() >> 4);
        if (chunk == null) return false;
        CompoundTag data = TerrainChunkData.get(chunk);
        if (LIGHTING.contains(chunk.m_7697_().m_45588_())
                || data.m_128441_(LOWER_PENDING)) return false;
        if (data.m_128441_(LOWER_COMPLETE)
                && (!data.m_128425_(LOWER_COMPLETE, 3)
                || data.m_128451_(LOWER_COMPLETE) != 1)) {
            return false;
        }
        // An upgraded chunk is accepted only once its light is marked correct, so a player is not
        // placed in unlit terrain.
        if (data.m_128441_(COMPLETION)) {
            return data.m_128425_(COMPLETION, 3)
                    && data.m_128451_(COMPLETION) == 5
                    && chunk.m_6332_();
        }
        return !data.m_128441_(LOWER_COMPLETE);
    }

    /**
     * True when every section below y -64 (section index below -4) is empty; false when the chunk
     * is not loaded.
     */
    public static boolean emptyAddedLowerBlocks(ServerLevel level, BlockPos at) {
        LevelChunk chunk = level.m_7726_().m_7131_(
                at.m_123341_() >> 4, at.m_123343_() >> 4);
        if (chunk == null) return false;
        for (int i = 0; i < chunk.m_151559_(); i++) {
            if (chunk.m_151568_(i) < -4 && !chunk.m_183278_(i).m_188008_()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Checks the 3x3 chunks around the position; each must be loaded, hold completion 5 and pass
     * lowerFloorAvailable, queried at that chunk's corner block.
     */
    public static boolean completedLowerAround(ServerLevel level, BlockPos at) {
        int cx = at.m_123341_() >> 4;
        int cz = at.m_123343_() >> 4;
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                LevelChunk chunk = level.m_7726_().m_7131_(cx + dx, cz + dz);
                if (chunk == null) return false;
                CompoundTag data = TerrainChunkData.get(chunk);
                if (!data.m_128425_(COMPLETION, 3)
                        || data.m_128451_(COMPLETION) != 5
                        || !lowerFloorAvailable(level,
                                new BlockPos((cx + dx) * 16, at.m_123342_(), (cz + dz) * 16))) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Per-chunk seed from the chunk coordinates, used by build to place the chunk-centre tree and
     * the disk patch. Equal coordinates always give the same seed, so a rebuild reproduces the
     * same scenery.
     */
    public static long scenerySeed(int x, int z) {
        return V095CustomPlanetPolicy.mix64(
                0x48454c4c4e4f4541L ^ x * 341873128712L ^ z * 132897987541L);
    }

    /**
     * floorDiv maps negative block coordinates to the right chunk, for example x -1 to chunk -1
     * rather than 0. All 3x3 chunks must be loaded and complete, and reconcile may repair markers
     * as a side effect.
     */
    public static boolean ready(ServerLevel level, int x, int z) {
        HellTerrain terrain = get(level);
        int cx = Math.floorDiv(x, 16);
        int cz = Math.floorDiv(z, 16);
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                LevelChunk chunk = level.m_7726_().m_7131_(cx + dx, cz + dz);
                if (chunk == null || !terrain.reconcile(chunk)) return false;
            }
        }
        return true;
    }

    /**
     * Marks the key in every set and saves, then stamps the chunk and promotes a pending lower
     * build to complete. getInt returns 0 for a missing key, so chunks that never had a lower
     * build are left without a lower marker.
     */
    private void completed(LevelChunk chunk) {
        long key = chunk.m_7697_().m_45588_();
        built.add(key);
        updated.add(key);
        decorated.add(key);
        maces.add(key);
        groves.add(key);
        m_77762_();
        TerrainChunkData.get(chunk).m_128405_(HellTerrain.COMPLETION, 5);
        chunk.m_8092_(true);
        if (TerrainChunkData.get(chunk).m_128451_(LOWER_PENDING) == 1) {
            TerrainChunkData.get(chunk).m_128405_(LOWER_COMPLETE, 1);
            TerrainChunkData.get(chunk).m_128473_(LOWER_PENDING);
        }
    }

    /**
     * Returns true when the chunk is fully current, and keeps the saved sets and the per-chunk
     * marker in step.
     */
    boolean reconcile(LevelChunk chunk) {
        long key = chunk.m_7697_().m_45588_();
        if (TerrainChunkData.get(chunk).m_128451_(COMPLETION) >= 5) {
            if (!groves.contains(key)) completed(chunk);
            return true;
        }
        // No blocks or block entities below y 0 means the chunk holds no generated terrain, for
        // example after it was regenerated, so any saved ownership is stale and is dropped.
        if (emptyBasement(chunk)
                && chunk.m_62954_().keySet().stream().noneMatch(pos -> pos.m_123342_() < 0)) {
            // Non-short-circuit | makes every remove run even after an earlier one succeeds.
            boolean changed = built.remove(key) | updated.remove(key)
                    | decorated.remove(key) | maces.remove(key) | groves.remove(key);
            if (changed) m_77762_();
            return false;
        }
        // The set says the chunk is complete but the chunk lacks the marker, so the marker is
        // restored.
        if (groves.contains(key)) {
            completed(chunk);
            return true;
        }
        return false;
    }

    /**
     * Runs only for full chunks of the other-world level. The work is deferred to the server
     * thread, and it forgets any earlier preserved decision so the chunk is judged again.
     */
    @SubscribeEvent
    public static void loaded(ChunkEvent.Load event) {
        if (!(event.getLevel() instanceof ServerLevel level)
                || !level.m_46472_().equals(HellService.OTHER_WORLD)
                || !(event.getChunk() instanceof LevelChunk chunk)) return;
        level.m_7654_().execute(() -> {
            HellTerrain data = HellTerrain.get(level);
            data.preserved.remove(chunk.m_7697_().m_45588_());
            data.reconcile(chunk);
        });
    }

    /**
     * Runs only at the end of a level tick, only for the other-world level with the hell option
     * on, and only when that level's floor reaches y -512. Each run processes at most HELL_CHUNKS
     * chunks and stops once about 8 ms have passed.
     */
    @SubscribeEvent
    public static void tick(net.minecraftforge.event.TickEvent.LevelTickEvent event) {
        if (event.phase != net.minecraftforge.event.TickEvent.Phase.END
                || !(event.level instanceof ServerLevel level)
                || !level.m_46472_().equals(HellService.OTHER_WORLD)
                || !V1Config.value(V1Config.HELL) || level.m_141937_() > OtherworldCompatibility.NOEA_MIN_Y) return;
        HellTerrain terrain = get(level);
        int budget = V1Config.value(V1Config.HELL_CHUNKS);
        long deadline = System.nanoTime() + 8_000_000L;
        List<ServerPlayer> players = level.m_6907_().stream()
                .filter(p -> OtherworldCompatibility.inHell(p)
                        || HellService.cloud(p) || HellService.awaitingTerrain(p))
                .toList();
        if (players.isEmpty()) return;
        // The scan radius follows the server view distance, clamped to 1..32 to stay within
        // SCAN_OFFSETS.
        int radius = Math.max(1, Math.min(32,
                level.m_7654_().m_6846_().m_11312_()));
        // Each visit index addresses one player and one offset: index % players picks the player
        // and index / players picks the offset. The first 9 offsets per player, the 3x3 around
        // them, are visited in full every tick; the rest are taken from where scanCursor stopped.
        // For example, radius 10 with 2 players gives total 441*2 = 882, near 18 and outer 864.
        int total = (2 * radius + 1) * (2 * radius + 1) * players.size();
        int near = 9 * players.size();
        int outer = total - near;
        // Resets the cursor to 0 when there are no outer positions, avoiding a modulo by zero;
        // otherwise it is wrapped into range.
        terrain.scanCursor = outer == 0 ? 0 : Math.floorMod(terrain.scanCursor, outer);
        for (int visit = 0; visit < total; visit++) {
            if (System.nanoTime() >= deadline) return;
            int index = visit;
            // Outer visits ignore the loop counter and take the next cursor slot, so with a tight
            // budget successive ticks still advance through every outer position.
            if (visit >= near) {
                index = near + terrain.scanCursor;
                terrain.scanCursor = (terrain.scanCursor + 1) % outer;
            }
            ServerPlayer p = players.get(index % players.size());
            ChunkPos offset = SCAN_OFFSETS.get(index / players.size());
            int cx = p.m_146902_().f_45578_ + offset.f_45578_;
            int cz = p.m_146902_().f_45579_ + offset.f_45579_;
            long key = ChunkPos.m_45589_(cx, cz);
            // Skips chunks that are done, kept as they are, or already being lit, before touching
            // the chunk source.
            if (terrain.groves.contains(key) || terrain.preserved.contains(key) || LIGHTING.contains(key)) continue;
            LevelChunk chunk = level.m_7726_().m_7131_(cx, cz);
            if (chunk != null && terrain.reconcile(chunk)) continue;
            // Only chunks next to a player are requested when missing; distant missing chunks are
            // skipped without loading.
            if (visit >= near && chunk == null) continue;
            ChunkPos pos = new ChunkPos(cx, cz);
            if (chunk == null) {
                // Ask for a missing chunk near a player with a short-lived ticket; it is built on a later tick.
                level.m_7726_().m_8387_(PREFETCH, pos, 0, pos);
                continue;
            }
            // A chunk is owned when one of the older sets has it, meaning it holds an earlier
            // version of this terrain that should be upgraded rather than built from scratch.
            boolean owned = terrain.built.contains(key) || terrain.updated.contains(key)
                    || terrain.decorated.contains(key) || terrain.maces.contains(key);
            boolean pending = TerrainChunkData.get(chunk).m_128451_(LOWER_PENDING) == 1;
            // An unowned chunk is treated as new and gets only a lower build, which needs empty
            // lower space and an empty lower basement; otherwise it is kept as it is.
            if (!owned && !pending && !newLowerSpaceReady(level, pos)) continue;
            if (!owned && !pending && !emptyLowerBasement(chunk)) {
                terrain.preserved.add(key);
                continue;
            }
            level.m_7726_().m_8387_(TICKET, pos, 0, pos);
            // A chunk already at the maces stage that the grove landscape does not affect needs no
            // change, so it is stamped complete directly, without relighting, and still uses up
            // one unit of budget.
            if (terrain.maces.contains(key)
                    && !HellGroveLandscape.affected(pos.f_45578_, pos.f_45579_)) {
                terrain.completed(chunk);
                level.m_7726_().m_8438_(TICKET, pos, 0, pos);
                if (--budget <= 0 || System.nanoTime() >= deadline) return;
                continue;
            }
            LIGHTING.add(key);
            try {
                boolean generated;
                // A pending chunk is resumed: it is only verified, never rebuilt, and generated
                // stays false, so no player is moved.
                if (pending) {
                    generated = false;
                    if (!matchesLowerGeneration(chunk)) {
                        terrain.preserved.add(key);
                        LIGHTING.remove(key);
                        level.m_7726_().m_8438_(TICKET, pos, 0, pos);
                        continue;
                    }
                } else if (!owned) {
                    TerrainChunkData.get(chunk).m_128405_(LOWER_PENDING, 1);
                    chunk.m_8092_(true);
                    generated = buildLower(chunk);
                    if (!generated) {
                        TerrainChunkData.get(chunk).m_128473_(LOWER_PENDING);
                        terrain.preserved.add(key);
                        LIGHTING.remove(key);
                        level.m_7726_().m_8438_(TICKET, pos, 0, pos);
                        continue;
                    }
                } else {
                    // The upgrade path is picked from the newest set holding the key: maces gets
                    // groves only, decorated gets thorn formations then groves, updated gets cloud
                    // formations, and otherwise build runs with the legacy flag taken from built.
                    if (terrain.maces.contains(key)) {
                        generated = upgradeGroves(chunk);
                    } else if (terrain.decorated.contains(key)) {
                        generated = upgradeThornFormations(chunk);
                        // upgradeGroves is evaluated before the || so it always runs, whatever the
                        // thorn upgrade returned.
                        generated = upgradeGroves(chunk) || generated;
                    } else {
                        generated = terrain.updated.contains(key)
                                ? upgradeCloudFormations(chunk)
                                : HellTerrain.build(chunk, terrain.built.contains(key));
                    }
                }
                // Only owned chunks get the ceiling and gate clean-up, since both look for blocks
                // placed by older generations.
                if (owned) {
                    replaceNaturalCeiling(chunk);
                    retireGate(chunk);
                }
                ThreadedLevelLightEngine engine = level.m_7726_().m_7827_();
                chunk.m_8094_(false);
                for (int i = 0; i < chunk.m_151559_(); i++) {
                    engine.m_6191_(
                            SectionPos.m_123196_(pos, chunk.m_151568_(i)),
                            chunk.m_183278_(i).m_188008_()
                    );
                }
                chunk.m_284190_();
                chunk.m_8092_(true);
                // After a real rebuild, players in the chunk below y 0 may now be inside new
                // blocks, so they are moved up and spared fall damage.
                if (generated) {
                    for (LivingEntity living : level.m_45976_(LivingEntity.class,
                            new net.minecraft.world.phys.AABB(pos.m_45604_(), OtherworldCompatibility.NOEA_MIN_Y, pos.m_45605_(),
                                    pos.m_45608_() + 1, 0, pos.m_45609_() + 1))) {
                        if (living instanceof ServerPlayer player) protectPlayerAfterUpgrade(player);
                    }
                }
                // Same asynchronous completion as in prepareNativeArenaChunk: on success the chunk
                // is stamped and resent, and on error the chunk stays incomplete for a later tick.
                engine.m_9353_(chunk, false).whenComplete((lit, throwable) -> level.m_7654_().execute(() -> {
                    try {
                        if (throwable != null) {
                            LogUtils.getLogger().error("Hell terrain lighting failed at {}; will retry", pos, throwable);
                            return;
                        }
                        if (level.m_7726_().m_7131_(pos.f_45578_, pos.f_45579_) != chunk) return;
                        terrain.completed(chunk);
                        for (ServerPlayer viewer : level.m_7726_().f_8325_.m_183262_(pos, false)) {
                            viewer.f_8906_.m_9829_(new ClientboundLevelChunkWithLightPacket(chunk, engine, null, null));
                        }
                    } finally {
                        LIGHTING.remove(key);
                        level.m_7726_().m_8438_(TICKET, pos, 0, pos);
                    }
                }));
            } catch (RuntimeException failure) {
                LIGHTING.remove(key);
                level.m_7726_().m_8438_(TICKET, pos, 0, pos);
                LogUtils.getLogger().error("Hell terrain generation failed at {}; will retry", pos, failure);
            }
            // Budget counts chunks whose work started, including ones that failed.
            if (--budget <= 0 || System.nanoTime() >= deadline) return;
        }
    }

    /**
     * Lighting callbacks that have not run yet would otherwise leave tickets held, and the static
     * set would carry their keys into the next server started in the same process.
     */
    @SubscribeEvent
    public static void stop(ServerStoppingEvent event) {
        ServerLevel level = event.getServer().m_129880_(HellService.OTHER_WORLD);
        if (level != null) {
            for (long key : LIGHTING) {
                ChunkPos pos = new ChunkPos(key);
                level.m_7726_().m_8438_(TICKET, pos, 0, pos);
            }
        }
        LIGHTING.clear();
    }

    /**
     * Clears fall distance and records a game time 1200 ticks ahead under NoeaHellDescentUntil. A
     * player who is not colliding is left in place.
     */
    static void protectPlayerAfterUpgrade(ServerPlayer player) {
        ServerLevel level = player.m_284548_();
        player.f_19789_ = 0.0F;
        player.getPersistentData().m_128356_(
                "NoeaHellDescentUntil", level.m_46467_() + 1_200L
        );
        if (level.m_45786_(player)) return;
        double start = player.m_20186_();
        // Tries positions 1 to 96 blocks higher while staying below y -12, for example from y -100
        // the last try is y -13, and moves to the first free box with motion cleared. If none is
        // free, the player stays where they are.
        for (int step = 1; step <= 96 && start + step < -12.0; step++) {
            AABB moved = player.m_20191_().m_82386_(0.0D, step, 0.0D);
            if (level.m_45756_(player, moved)) {
                player.m_6021_(
                        player.m_20185_(), start + step, player.m_20189_()
                );
                player.m_20256_(Vec3.f_82478_);
                return;
            }
        }
    }

    /**
     * Writes straight into the section at local coordinates, bypassing block updates, heightmaps
     * and lighting, which is why callers recompute heightmaps and relight afterwards.
     */
    private static void put(LevelChunk chunk, BlockPos pos, BlockState state) {
        chunk.m_183278_(chunk.m_151564_(pos.m_123342_()))
                .m_62986_(pos.m_123341_() & 15, pos.m_123342_() & 15, pos.m_123343_() & 15, state);
    }

    /**
     * True when every section whose bottom is below y 0 holds no blocks.
     */
    private static boolean emptyBasement(LevelChunk chunk) {
        for (int i = 0; i < chunk.m_151559_(); i++) {
            if (chunk.m_151568_(i) < 0 && !chunk.m_183278_(i).m_188008_()) {
                return false;
            }
        }
        return true;
    }

    /**
     * The lower space, y -512 to -64, counts as empty only when the chunk floor is exactly -512,
     * there are no block entities or blocks below -64, and, in a server level, no hanging entity,
     * armor stand, tamable animal, minecart or boat in that space. Any of these is taken as
     * content worth keeping.
     */
    static boolean emptyLowerBasement(LevelChunk chunk) {
        if (chunk.m_141937_() != OtherworldCompatibility.NOEA_MIN_Y) return false;
        if (chunk.m_62954_().keySet().stream()
                .anyMatch(pos -> pos.m_123342_() < OtherworldCompatibility.NATIVE_MIN_Y)) return false;
        for (int i = 0; i < chunk.m_151559_(); i++) {
            if (chunk.m_151568_(i) < -4 && !chunk.m_183278_(i).m_188008_()) return false;
        }
        if (chunk.m_62953_() instanceof ServerLevel level) {
            ChunkPos cp = chunk.m_7697_();
            net.minecraft.world.phys.AABB area = new net.minecraft.world.phys.AABB(
                    cp.m_45604_(), OtherworldCompatibility.NOEA_MIN_Y, cp.m_45605_(), cp.m_45608_() + 1,
                    OtherworldCompatibility.NATIVE_MIN_Y, cp.m_45609_() + 1
            );
            if (!level.m_6249_((Entity) null, area, entity -> entity instanceof net.minecraft.world.entity.decoration.HangingEntity
                    || entity instanceof net.minecraft.world.entity.decoration.ArmorStand
                    || entity instanceof net.minecraft.world.entity.TamableAnimal
                    || entity instanceof net.minecraft.world.entity.vehicle.AbstractMinecart
                    || entity instanceof net.minecraft.world.entity.vehicle.Boat).isEmpty()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Generates full terrain into a blank chunk for the same position and copies only the sections
     * below y -64 into the real chunk, so nothing at or above -64 changes. The result must be
     * deterministic because matchesLowerGeneration rebuilds it as the expected reference.
     */
    static boolean buildLower(LevelChunk chunk) {
        if (!emptyLowerBasement(chunk)) return false;
        LevelChunk template = new LevelChunk(chunk.m_62953_(), chunk.m_7697_());
        build(template, false, false, true);
        int bx = chunk.m_7697_().m_45604_();
        int bz = chunk.m_7697_().m_45605_();
        BlockState cloud = MainBlocks.OTHERWORLD_CLOUD.get().m_49966_();
        BlockPos.MutableBlockPos position = new BlockPos.MutableBlockPos();
        for (int x = bx; x < bx + 16; x++) {
            for (int z = bz; z < bz + 16; z++) {
                // Lays a cloud layer at y -65, the top layer of the copied range, across the whole
                // chunk, replacing whatever the template had there.
                put(template, position.m_122178_(x, OtherworldCompatibility.LOWER_CLOUD_Y, z), cloud);
            }
        }
        // The template's section objects are moved into the real chunk's array, so the template
        // must not be used afterwards.
        for (int i = 0; i < chunk.m_151559_(); i++) {
            if (chunk.m_151568_(i) < -4) {
                chunk.m_7103_()[i] = template.m_183278_(i);
            }
        }
        Heightmap.m_64256_(chunk, EnumSet.allOf(Heightmap.Types.class));
        chunk.m_8092_(true);
        return true;
    }

    /**
     * Rebuilds the expected lower terrain and compares each block state by identity in the
     * sections below y -64, which works because block states are shared instances. It returns
     * false if buildLower refuses the blank chunk, which includes entities in the real level at
     * that position.
     */
    private static boolean matchesLowerGeneration(LevelChunk chunk) {
        LevelChunk expected = new LevelChunk(chunk.m_62953_(), chunk.m_7697_());
        if (!buildLower(expected)) return false;
        for (int i = 0; i < chunk.m_151559_(); i++) {
            if (chunk.m_151568_(i) < -4) {
                LevelChunkSection actual = chunk.m_183278_(i);
                LevelChunkSection old = expected.m_183278_(i);
                for (int x = 0; x < 16; x++) {
                    for (int y = 0; y < 16; y++) {
                        for (int z = 0; z < 16; z++) {
                            if (actual.m_62982_(x, y, z) != old.m_62982_(x, y, z)) {
                                return false;
                            }
                        }
                    }
                }
            }
        }
        // Block entities below -64 are never produced by buildLower, so any of them means the
        // lower space has been changed.
        return chunk.m_62954_().keySet().stream()
                .noneMatch(pos -> pos.m_123342_() < OtherworldCompatibility.NATIVE_MIN_Y);
    }

    static boolean matchesLegacy(LevelChunk chunk) {
        return matchesGenerated(chunk, 1);
    }

    static boolean matchesClouds(LevelChunk chunk) {
        return matchesGenerated(chunk, 2);
    }

    /**
     * True when the part below y 0 is exactly what the given generation would have produced, so it
     * can be replaced without losing changes. Versions 1 and 2 use the legacy builders, 3 builds
     * with old thorns and 4 builds without groves; block entities below 0 or kept entities in that
     * column fail at once.
     */
    private static boolean matchesGenerated(LevelChunk chunk, int version) {
        if (!chunk.m_62954_().keySet().stream().noneMatch(pos -> pos.m_123342_() < 0)) return false;
        if (chunk.m_62953_() instanceof ServerLevel level) {
            ChunkPos cp = chunk.m_7697_();
            net.minecraft.world.phys.AABB area = new net.minecraft.world.phys.AABB(
                    cp.m_45604_(), OtherworldCompatibility.NOEA_MIN_Y, cp.m_45605_(), cp.m_45608_() + 1, 0, cp.m_45609_() + 1
            );
            if (!level.m_6249_((Entity) null, area, entity -> entity instanceof net.minecraft.world.entity.decoration.HangingEntity
                    || entity instanceof net.minecraft.world.entity.decoration.ArmorStand
                    || entity instanceof net.minecraft.world.entity.TamableAnimal
                    || entity instanceof net.minecraft.world.entity.vehicle.AbstractMinecart
                    || entity instanceof net.minecraft.world.entity.vehicle.Boat).isEmpty()) {
                return false;
            }
        }
        LevelChunk expected = new LevelChunk(chunk.m_62953_(), chunk.m_7697_());
        if (version == 4) build(expected, false, false);
        else if (version == 3) build(expected, false, true);
        else if (version == 2) LegacyHellCloudTerrain.build(expected);
        else LegacyHellTerrain.build(expected);
        for (int i = 0; i < chunk.m_151559_(); i++) {
            if (chunk.m_151568_(i) < 0) {
                LevelChunkSection actual = chunk.m_183278_(i);
                LevelChunkSection old = expected.m_183278_(i);
                // Sections empty in both chunks are skipped; every other pair is compared block by
                // block.
                if (actual.m_188008_() && old.m_188008_()) continue;
                for (int x = 0; x < 16; x++) {
                    for (int y = 0; y < 16; y++) {
                        for (int z = 0; z < 16; z++) {
                            if (actual.m_62982_(x, y, z) != old.m_62982_(x, y, z)) return false;
                        }
                    }
                }
            }
        }
        return true;
    }

    /**
     * Needs both upgrade options on and an unchanged generation-2 chunk. It clears every block
     * below y 0 to air, then builds again, with new groves only when the grove upgrade option is
     * on.
     */
    static boolean upgradeCloudFormations(LevelChunk chunk) {
        if (!V1Config.value(V1Config.HELL_UPGRADE) || !V1Config.value(V1Config.HELL_FORMATIONS_UPGRADE) || !matchesClouds(chunk)) return false;
        for (int i = 0; i < chunk.m_151559_(); i++) if (chunk.m_151568_(i) < 0 && !chunk.m_183278_(i).m_188008_()) for (int x = 0; x < 16; x++) for (int y = 0; y < 16; y++) for (int z = 0; z < 16; z++) chunk.m_183278_(i).m_62986_(x, y, z, Blocks.f_50016_.m_49966_());
        return HellTerrain.build(chunk, false, false, V1Config.value(V1Config.HELL_GROVES_UPGRADE));
    }

    /**
     * Chunks with no legacy formation type, or with the steel_ribbon type, keep their formations.
     * Otherwise, in an unchanged generation-3 chunk, only the formation blocks below y 0 are
     * removed and the current formations are placed.
     */
    static boolean upgradeThornFormations(LevelChunk chunk) {
        String old = HellFormations.legacyType(
                chunk.m_7697_().f_45578_, chunk.m_7697_().f_45579_
        );
        if (old == null || old.equals("steel_ribbon")) {
            return false;
        }
        if (!V1Config.value(V1Config.HELL_UPGRADE)
                || !V1Config.value(V1Config.HELL_FORMATIONS_UPGRADE)
                || !matchesGenerated(chunk, 3)) {
            return false;
        }
        for (int i = 0; i < chunk.m_151559_(); i++) {
            if (chunk.m_151568_(i) < 0 && !chunk.m_183278_(i).m_188008_()) {
                LevelChunkSection section = chunk.m_183278_(i);
                for (int x = 0; x < 16; x++) for (int y = 0; y < 16; y++) for (int z = 0; z < 16; z++) {
                    if (section.m_62982_(x, y, z).m_60713_(DeepSpaceBlocks.HELL_FORMATION.get())) {
                        section.m_62986_(x, y, z, Blocks.f_50016_.m_49966_());
                    }
                }
            }
        }
        HellFormations.build(chunk);
        Heightmap.m_64256_(chunk, EnumSet.allOf(Heightmap.Types.class));
        chunk.m_8092_(true);
        return true;
    }

    /**
     * Runs only when upgrades and grove upgrades are enabled, the grove landscape affects this
     * chunk and the chunk is unchanged since generation 4. It clears below y 0 and builds with
     * groves, since build with legacy false turns new groves on.
     */
    static boolean upgradeGroves(LevelChunk chunk) {
        if (!V1Config.value(V1Config.HELL_UPGRADE)
                || !V1Config.value(V1Config.HELL_GROVES_UPGRADE)
                || !HellGroveLandscape.affected(
                chunk.m_7697_().f_45578_, chunk.m_7697_().f_45579_)
                || !matchesGenerated(chunk, 4)) {
            return false;
        }
        for (int i = 0; i < chunk.m_151559_(); i++) {
            if (chunk.m_151568_(i) < 0 && !chunk.m_183278_(i).m_188008_()) {
                for (int x = 0; x < 16; x++) for (int y = 0; y < 16; y++) {
                    for (int z = 0; z < 16; z++) {
                        chunk.m_183278_(i).m_62986_(x, y, z,
                                Blocks.f_50016_.m_49966_());
                    }
                }
            }
        }
        return build(chunk, false);
    }

    private static void build(LevelChunk chunk) {
        build(chunk, false);
    }

    /**
     * Non-legacy builds always get new groves; legacy builds get them only when the grove upgrade
     * option is on.
     */
    private static boolean build(LevelChunk chunk, boolean legacy) {
        return build(chunk, legacy, false, !legacy
                || V1Config.value(V1Config.HELL_GROVES_UPGRADE));
    }

    /**
     * Builds without new groves, which is the shape matchesGenerated expects for versions 3 and 4.
     */
    private static boolean build(LevelChunk chunk, boolean legacy,
                                 boolean oldThorns) {
        return build(chunk, legacy, oldThorns, false);
    }

    /**
     * Returns false without writing when the basement already holds blocks, unless this is a
     * legacy build with upgrades on and the chunk still matches generation 1, in which case it is
     * first cleared to air. On success it fills every column, adds scenery, formations and biomes
     * below y 0, and refreshes heightmaps.
     */
    private static boolean build(LevelChunk chunk, boolean legacy,
                                 boolean oldThorns, boolean newGroves) {
        if (!emptyBasement(chunk)) {
            if (!legacy || !V1Config.value(V1Config.HELL_UPGRADE) || !matchesLegacy(chunk)) return false;
            for (int i = 0; i < chunk.m_151559_(); i++) if (chunk.m_151568_(i) < 0 && !chunk.m_183278_(i).m_188008_()) for (int x = 0; x < 16; x++) for (int y = 0; y < 16; y++) for (int z = 0; z < 16; z++) chunk.m_183278_(i).m_62986_(x, y, z, Blocks.f_50016_.m_49966_());
        }
        int bx = chunk.m_7697_().m_45604_();
        int bz = chunk.m_7697_().m_45605_();
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int x = bx; x < bx + 16; x++) {
            for (int z = bz; z < bz + 16; z++) {
                int top = height(x, z);
                boolean pale = HellLandscape.pale(x, z) > 0.50D;
                for (int y = chunk.m_141937_(); y <= top; y++) {
                            // Each column runs from the chunk floor up to height(x, z). The floor
                            // layer takes one block, and everything more than 6 below the top
                            // takes the fill block. In pale columns the top block differs from the
                            // 6 under it. Elsewhere the top 3 layers pick between two blocks by
                            // noise above 0.12, so with top -100 layers -102 to -100 are
                            // noise-chosen and -103 down use the fill block.
                            Block block = y == chunk.m_141937_()
                                    ? Blocks.f_50752_
                                    : y < top - 6
                                    ? Blocks.f_50297_
                                    : pale
                                    ? y == top
                                    ? Blocks.f_49992_
                                    : Blocks.f_50062_
                                    : y < top - 2
                                    ? Blocks.f_50297_
                                    : HellLandscape.noise(x, z, 12) > 0.12D ? Blocks.f_50544_ : Blocks.f_50500_;
                    put(chunk, pos.m_122178_(x, y, z), block.m_49966_());
                }
            }
        }
        // Scenery is seeded by chunk coordinates, so rebuilds, including the reference rebuild in
        // matchesGenerated, reproduce the same tree.
        long seed = scenerySeed(chunk.m_7697_().f_45578_, chunk.m_7697_().f_45579_);
        int x = bx + 8;
        int z = bz + 8;
        boolean pale = HellLandscape.pale(x, z) > 0.55D;
        // Without new groves, a pale chunk centre (above 0.55) gets a tree unless the seed is
        // divisible by 3, that is, for two seeds in three.
        if (!newGroves && pale && Math.floorMod(seed, 3) != 0) {
            int base = height(x, z) + 1;
            // Trunk height is 12 to 24. The trunk is 3x3 except for its top 4 layers, shifts one
            // block in +x from layer 13 on (13*0.08 rounds down to 1), and uses the alternate
            // block on every fifth layer.
            int h = 12 + Math.floorMod(seed >>> 8, 13);
            for (int y = 0; y < h; y++) {
                for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) {
                    if (y < h - 4 || dx == 0 && dz == 0) {
                        placeAir(chunk, pos.m_122178_(x + dx + (int) (y * 0.08D), base + y, z + dz), y % 5 == 0 ? Blocks.f_50354_ : Blocks.f_152497_);
                    }
                }
            }
            // Four diagonal branches of 8 steps each, rising one block per step from a third of
            // the height, reaching at most 5 blocks out in x and 3 in z.
            for (int branch = 0; branch < 4; branch++) for (int t = 0; t < 8; t++) {
                int dx = branch % 2 == 0 ? 1 : -1;
                int dz = branch < 2 ? 1 : -1;
                placeAir(chunk, pos.m_122178_(x + dx * Math.min(5, t), base + h / 3 + branch + t, z + dz * Math.min(3, t / 2)), t % 3 == 0 ? Blocks.f_50354_ : Blocks.f_152497_);
            }
            // For seeds divisible by 5, a disk of 21 surface positions (dx^2+dz^2 < 5) centred 3
            // blocks in from the chunk corner is placed one block above the terrain height.
            if (Math.floorMod(seed, 5) == 0) {
                for (int dx = -2; dx <= 2; dx++) for (int dz = -2; dz <= 2; dz++) if (dx * dx + dz * dz < 5) placeAir(chunk, pos.m_122178_(bx + 3 + dx, height(bx + 3 + dx, bz + 3 + dz) + 1, bz + 3 + dz), Blocks.f_152470_);
            }
        }
        if (newGroves) {
            HellGroveTerrain.build(chunk);
        }
        // Old thorns take the legacy formations. Otherwise formations are placed unless new groves
        // are on and the chunk is near a river.
        if (oldThorns) {
            HellFormations.buildLegacy(chunk);
        } else if (!newGroves
                || !HellGroveLandscape.nearRiver(
                chunk.m_7697_().f_45578_, chunk.m_7697_().f_45579_)) {
            HellFormations.build(chunk);
        }
        // Biome cells below y 0 use pale groves where pale at the cell's block position is above
        // 0.50 and purple basins elsewhere, matching the pale threshold of the column fill. The
        // sampler's coordinates are quarter-block cells, so multiplying by 4 gives block
        // coordinates.
        Registry<Biome> registry = chunk.m_62953_().m_9598_().m_175515_(Registries.f_256952_);
        Holder.Reference<Biome> purple = registry.m_246971_(ResourceKey.m_135785_(Registries.f_256952_, ResourceLocation.fromNamespaceAndPath("noeabosses", "hell_purple_basins")));
        Holder.Reference<Biome> grove = registry.m_246971_(ResourceKey.m_135785_(Registries.f_256952_, ResourceLocation.fromNamespaceAndPath("noeabosses", "hell_pale_groves")));
        for (int i = 0; i < chunk.m_151559_(); i++) if (chunk.m_151568_(i) < 0) {
            LevelChunkSection section = chunk.m_183278_(i);
            section.m_280631_((cellX, cellY, cellZ, state) -> HellLandscape.pale(cellX * 4, cellZ * 4) > 0.50D ? grove : purple, null, bx >> 2, chunk.m_151568_(i) * 4, bz >> 2);
        }
        Heightmap.m_64256_(chunk, EnumSet.allOf(Heightmap.Types.class));
        chunk.m_8092_(true);
        return true;
    }

    /**
     * Places only inside this chunk and only into air, so tree parts reaching past the edge are
     * cut off and existing blocks are never replaced. Leaves get a boolean property set to true
     * before placement.
     */
    private static void placeAir(LevelChunk chunk, BlockPos pos, Block block) {
        if (new ChunkPos(pos).equals(chunk.m_7697_()) && chunk.m_8055_(pos).m_60795_()) {
            BlockState state = block.m_49966_();
            if (block instanceof LeavesBlock) state = state.m_61124_(LeavesBlock.f_54419_, true);
            put(chunk, pos, state);
        }
    }

    /**
     * In every column where y 2 holds the cloud block, the floor block that build uses is replaced
     * by cloud at y 0 and y 1.
     */
    static void replaceNaturalCeiling(LevelChunk chunk) {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        int bx = chunk.m_7697_().m_45604_();
        int bz = chunk.m_7697_().m_45605_();
        for (int x = bx; x < bx + 16; x++) {
            for (int z = bz; z < bz + 16; z++) {
                if (chunk.m_8055_(pos.m_122178_(x, 2, z)).m_60713_(
                        MainBlocks.OTHERWORLD_CLOUD.get()
                )) {
                    for (int y = 0; y <= 1; y++) {
                        if (chunk.m_8055_(pos.m_122178_(x, y, z))
                                .m_60713_(Blocks.f_50752_)) {
                            put(chunk, pos, MainBlocks.OTHERWORLD_CLOUD.get()
                                    .m_49966_());
                        }
                    }
                }
            }
        }
    }

    /**
     * Gates exist only in chunks whose coordinates are both multiples of 16. Nothing changes
     * unless the exit block sits one above the legacy height at the chunk centre. All positions
     * stay within 4 blocks of the centre and so inside the chunk.
     */
    static void retireGate(LevelChunk chunk) {
        if (Math.floorMod(chunk.m_7697_().f_45578_, 16) != 0
                || Math.floorMod(chunk.m_7697_().f_45579_, 16) != 0) return;
        int x = chunk.m_7697_().m_45604_() + 8;
        int z = chunk.m_7697_().m_45605_() + 8;
        int y = LegacyHellTerrain.height(x, z) + 1;
        BlockPos center = new BlockPos(x, y, z);
        if (!chunk.m_8055_(center).m_60713_(DeepSpaceBlocks.HELL_EXIT.get())) return;
        put(chunk, center, Blocks.f_50016_.m_49966_());
        // Each step removes only the exact block type expected at that spot: the two 6-high side
        // pillars, then the lintel row at y+6.
        for (int h = 0; h < 6; h++) {
            for (int dx : new int[] {-2, 2}) {
                BlockPos pos = new BlockPos(x + dx, y + h, z);
                if (chunk.m_8055_(pos).m_60713_(Blocks.f_50283_)) {
                    put(chunk, pos, Blocks.f_50016_.m_49966_());
                }
            }
        }
        for (int dx = -2; dx <= 2; dx++) {
            BlockPos pos = new BlockPos(x + dx, y + 6, z);
            if (chunk.m_8055_(pos).m_60713_(Blocks.f_50074_)) {
                put(chunk, pos, Blocks.f_50016_.m_49966_());
            }
        }
        // Under the former gate, matching platform blocks in the 9x9 area are turned into air
        // where they stand above the legacy terrain height. Otherwise they become one of two
        // surface blocks, chosen where a sine and cosine of the position sum to more than 0.30.
        for (int dx = -4; dx <= 4; dx++) {
            for (int dz = -4; dz <= 4; dz++) {
                BlockPos pos = new BlockPos(x + dx, y - 1, z + dz);
                if (chunk.m_8055_(pos).m_60713_(Blocks.f_50735_)) {
                    int top = LegacyHellTerrain.height(x + dx, z + dz);
                    put(chunk, pos, pos.m_123342_() > top
                            ? Blocks.f_50016_.m_49966_()
                            : (Math.sin((x + dx) * 0.17D + (z + dz) * 0.11D)
                            + Math.cos((z + dz) * 0.21D) > 0.30D
                            ? Blocks.f_50544_
                            : Blocks.f_50500_).m_49966_());
                }
            }
        }
    }
}
