/*
 * Upgrades the underground below y 0 of chunks in the HellService.OTHER_WORLD dimension to the
 * current hell terrain, and records per chunk which generation stage it has reached. On each level
 * tick the handler walks chunk offsets around players at or below y 10, holds chunks with tickets,
 * picks an upgrade path from the stage sets, writes blocks straight into sections and relights the
 * chunk. Once lighting finishes, it marks the chunk complete and resends it. Completion is kept in
 * two places, the level's saved stage sets and a version number in each chunk's own data, and
 * reconcile brings them back into agreement. An older stage is overwritten only when
 * matchesGenerated shows the chunk still equals what that older generator produced.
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
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.decoration.HangingEntity;
import net.minecraft.world.entity.vehicle.AbstractMinecart;
import net.minecraft.world.entity.vehicle.Boat;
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
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.ChunkEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Saved per level; each set holds ChunkPos long keys for one stage, and a key in groves means
 * every stage is done.
 */
@Mod.EventBusSubscriber(modid = "noeabosses")
public final class HellTerrain extends SavedData {
    /**
     * Key of the per-chunk version written by completed; a value of 5 or more makes reconcile
     * treat the chunk as finished whatever the sets say.
     */
    private static final String COMPLETION = "NoeaHellTerrainVersion";
    /**
     * Keys of chunks whose rewrite waits on the light engine; tick skips them so they are not
     * resubmitted, and stop uses them to release tickets. Static, so it is never saved.
     */
    private static final Set<Long> LIGHTING = new HashSet<>();
    /**
     * Ticket without timeout that keeps a chunk loaded through its rewrite and lighting; every
     * path that adds it also removes it.
     */
    private static final TicketType<ChunkPos> TICKET = TicketType.m_9462_("noea_hell", Comparator.comparingLong(ChunkPos::m_45588_));
    /**
     * Ticket that expires by itself after 80 ticks, used only to ask for a nearby unloaded chunk
     * to be loaded for a later tick.
     */
    private static final TicketType<ChunkPos> PREFETCH = TicketType.m_9465_("noea_hell_prefetch", Comparator.comparingLong(ChunkPos::m_45588_), 80);
    /**
     * Because rings run outwards, the first (2r+1)^2 entries cover exactly the square of radius r,
     * which tick relies on when indexing.
     */
    private static final List<ChunkPos> SCAN_OFFSETS = scanOffsets();
    /**
     * Stage sets: built for the legacy generator, updated for the cloud stage, decorated for thorn
     * formations, maces for the stage before groves, groves for full completion.
     */
    private final Set<Long> built = new HashSet<>();
    private final Set<Long> updated = new HashSet<>();
    private final Set<Long> decorated = new HashSet<>();
    private final Set<Long> maces = new HashSet<>();
    private final Set<Long> groves = new HashSet<>();
    /**
     * Position within the outer part of the scan, so a tick resumes where the last one ran out of
     * time or budget; not saved.
     */
    private int scanCursor;

    // Chunk offsets ordered ring by ring outwards from the centre.
    private static List<ChunkPos> scanOffsets() {
        // Ring r adds 8r offsets (two rows of 2r+1, two columns of 2r-1), so rings 0 to 32 give 1
        // + 8 * 528 = 4225 = 65 * 65 entries.
        ArrayList<ChunkPos> offsets = new ArrayList<>(65 * 65);
        offsets.add(new ChunkPos(0, 0));
        for (int r = 1; r <= 32; r++) {
            for (int x = -r; x <= r; x++) {
                offsets.add(new ChunkPos(x, -r));
                offsets.add(new ChunkPos(x, r));
            }
            for (int z = -r + 1; z < r; z++) {
                offsets.add(new ChunkPos(-r, z));
                offsets.add(new ChunkPos(r, z));
            }
        }
        return List.copyOf(offsets);
    }

    /**
     * Loads this level's data under the name noea_hell_v1, or creates an empty instance.
     */
    public static HellTerrain get(ServerLevel level) {
        return level.m_8895_().m_164861_(HellTerrain::load, HellTerrain::new, "noea_hell_v1");
    }

    /**
     * Each stage set is read from its own long array; the tag names must stay as m_7176_ writes
     * them or that stage is lost from existing saves.
     */
    public static HellTerrain load(CompoundTag tag) {
        HellTerrain data = new HellTerrain();
        for (long p : tag.m_128467_("Built")) data.built.add(p);
        for (long p : tag.m_128467_("CloudsV2")) data.updated.add(p);
        for (long p : tag.m_128467_("FormationsV3")) data.decorated.add(p);
        for (long p : tag.m_128467_("MacesV4")) data.maces.add(p);
        for (long p : tag.m_128467_("GrovesV5")) data.groves.add(p);
        return data;
    }

    /**
     * Sets are written only after m_77762_ flags the data as changed, which completed and
     * reconcile do whenever they alter a set.
     */
    @Override public CompoundTag m_7176_(CompoundTag tag) {
        tag.m_128388_("Built", built.stream().mapToLong(Long::longValue).toArray());
        tag.m_128388_("CloudsV2", updated.stream().mapToLong(Long::longValue).toArray());
        tag.m_128388_("FormationsV3", decorated.stream().mapToLong(Long::longValue).toArray());
        tag.m_128388_("MacesV4", maces.stream().mapToLong(Long::longValue).toArray());
        tag.m_128388_("GrovesV5", groves.stream().mapToLong(Long::longValue).toArray());
        return tag;
    }

    /**
     * Surface y of the current terrain for a block column; build fills each column up to this
     * height.
     */
    public static int height(int x, int z) { return HellLandscape.height(x, z); }
    /**
     * Multiplications bind before XOR, so each coordinate is scaled, folded into a fixed constant
     * and mixed; the same chunk always gets the same scenery.
     */
    public static long scenerySeed(int x, int z) { return V095CustomPlanetPolicy.mix64(0x48454C4C4E4F4541L ^ x * 341873128712L ^ z * 132897987541L); }

    /**
     * True only if the chunk holding block (x, z) and its eight neighbours are all loaded and
     * reconcile as complete. floorDiv keeps negatives correct: x = -1 lies in chunk -1, not 0.
     */
    public static boolean ready(ServerLevel level, int x, int z) {
        HellTerrain data = get(level);
        int cx = Math.floorDiv(x, 16), cz = Math.floorDiv(z, 16);
        for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) {
            LevelChunk chunk = level.m_7726_().m_7131_(cx + dx, cz + dz);
            if (chunk == null || !data.reconcile(chunk)) return false;
        }
        return true;
    }

    /**
     * Records completion in both places: every stage set, the flagged saved data, and version 5 in
     * the chunk's own data, with the chunk marked unsaved so the version reaches disk.
     */
    private void completed(LevelChunk chunk) {
        long key = chunk.m_7697_().m_45588_();
        built.add(key);
        updated.add(key);
        decorated.add(key);
        maces.add(key);
        groves.add(key);
        m_77762_();
        TerrainChunkData.get(chunk).m_128405_(COMPLETION, 5);
        chunk.m_8092_(true);
    }

    /**
     * Returns true only when the chunk is complete, bringing the saved sets and the chunk's own
     * version into line first.
     */
    boolean reconcile(LevelChunk chunk) {
        long key = chunk.m_7697_().m_45588_();
        // The chunk's own version wins; the sets just catch up.
        if (TerrainChunkData.get(chunk).m_128451_(COMPLETION) >= 5) {
            if (!groves.contains(key)) completed(chunk);
            return true;
        }
        // No blocks and no block entities below y 0 means the terrain the keys describe is absent,
        // so all keys go and tick takes the full build path. The non-short-circuit | clears every
        // set, not just the first that held the key.
        if (emptyBasement(chunk) && chunk.m_62954_().keySet().stream().noneMatch(p -> p.m_123342_() < 0)) {
            boolean changed = built.remove(key) | updated.remove(key) | decorated.remove(key) | maces.remove(key) | groves.remove(key);
            if (changed) m_77762_();
            return false;
        }
        // The sets say done but the chunk lacks its version, so it is written now.
        if (groves.contains(key)) { completed(chunk); return true; }
        return false;
    }

    /**
     * Reconciles each hell chunk as it loads, queued on the server executor instead of running
     * inside the load event.
     */
    @SubscribeEvent public static void loaded(ChunkEvent.Load event) {
        if (event.getLevel() instanceof ServerLevel level && level.m_46472_().equals(HellService.OTHER_WORLD)
                && event.getChunk() instanceof LevelChunk chunk)
            level.m_7654_().execute(() -> get(level).reconcile(chunk));
    }

    /**
     * Runs at the end of each tick of the hell dimension when HELL is on and the level reaches y
     * -512 or lower. Work is capped by the HELL_CHUNKS budget and by an 8 ms deadline.
     */
    @SubscribeEvent public static void tick(TickEvent.LevelTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.level instanceof ServerLevel level)
                || !level.m_46472_().equals(HellService.OTHER_WORLD)
                || !V1Config.value(V1Config.HELL) || level.m_141937_() > -512) return;
        HellTerrain data = get(level);
        int budget = V1Config.value(V1Config.HELL_CHUNKS);
        long deadline = System.nanoTime() + 8_000_000L;
        // Only players at or below y 10 drive the scan; with none nothing happens.
        List<ServerPlayer> players = level.m_6907_().stream().filter(p -> p.m_20186_() <= 10).toList();
        if (players.isEmpty()) return;
        // View distance clamped to 1..32, the range SCAN_OFFSETS covers.
        int radius = Math.max(1, Math.min(32, level.m_7654_().m_6846_().m_11312_()));
        // Example: two players at radius 2 give total = 25 * 2 = 50, near = 18 (each player's 3x3)
        // and outer = 32.
        int total = (2 * radius + 1) * (2 * radius + 1) * players.size();
        int near = 9 * players.size(), outer = total - near;
        // Re-wrapping keeps the cursor in range after players or view distance change; the outer
        // == 0 guard avoids a modulo by zero.
        data.scanCursor = outer == 0 ? 0 : Math.floorMod(data.scanCursor, outer);
        // index % players picks the player and index / players the offset, so with two players
        // index 2 is player 0 at the first ring offset. The near 3x3 is visited in full every
        // tick, while outer visits go round-robin from scanCursor.
        for (int visit = 0; visit < total; visit++) {
            if (System.nanoTime() >= deadline) return;
            int index = visit;
            if (visit >= near) {
                index = near + data.scanCursor;
                data.scanCursor = (data.scanCursor + 1) % outer;
            }
            ServerPlayer p = players.get(index % players.size());
            ChunkPos offset = SCAN_OFFSETS.get(index / players.size());
            int cx = p.m_146902_().f_45578_ + offset.f_45578_, cz = p.m_146902_().f_45579_ + offset.f_45579_;
            long key = ChunkPos.m_45589_(cx, cz);
            // Finished or still-lighting chunks are skipped without touching the chunk source.
            if (data.groves.contains(key) || LIGHTING.contains(key)) continue;
            LevelChunk chunk = level.m_7726_().m_7131_(cx, cz);
            if (chunk != null && data.reconcile(chunk)) continue;
            // Unloaded chunks outside the 3x3 are left alone; only near chunks are asked to load.
            if (visit >= near && chunk == null) continue;
            ChunkPos pos = new ChunkPos(cx, cz);
            // An unloaded near chunk gets a self-expiring load request and is handled on a later
            // tick.
            if (chunk == null) {
                level.m_7726_().m_8387_(PREFETCH, pos, 0, pos);
                continue;
            }
            level.m_7726_().m_8387_(TICKET, pos, 0, pos);
            // At the maces stage, a chunk the grove landscape does not affect has nothing left to
            // change, so it completes at once without relighting.
            if (data.maces.contains(key) && !HellGroveLandscape.affected(pos.f_45578_, pos.f_45579_)) {
                data.completed(chunk);
                level.m_7726_().m_8438_(TICKET, pos, 0, pos);
                if (--budget <= 0 || System.nanoTime() >= deadline) return;
                continue;
            }
            // Marked before work starts so later visits skip it while its light is pending.
            LIGHTING.add(key);
            try {
                // Picks the step for the highest recorded stage; the non-short-circuit | runs the
                // grove upgrade even after thorn work. With no key, build writes only into an
                // empty underground; with built, it may replace an unchanged legacy one.
                boolean generated = data.maces.contains(key) ? upgradeGroves(chunk)
                        : data.decorated.contains(key) ? upgradeThornFormations(chunk) | upgradeGroves(chunk)
                        : data.updated.contains(key) ? upgradeCloudFormations(chunk)
                        : build(chunk, data.built.contains(key));
                // Both run on every chunk reaching this point, whether or not anything was
                // generated.
                replaceNaturalCeiling(chunk);
                retireGate(chunk);
                // Since put bypasses normal block updates, each section's air-only status is
                // passed to the light engine before relighting is queued.
                ThreadedLevelLightEngine engine = level.m_7726_().m_7827_();
                chunk.m_8094_(false);
                for (int i = 0; i < chunk.m_151559_(); i++)
                    engine.m_6191_(SectionPos.m_123196_(pos, chunk.m_151568_(i)), chunk.m_183278_(i).m_188008_());
                chunk.m_284190_();
                chunk.m_8092_(true);
                // Players in the rewritten column between y -512 and 0 may now overlap new blocks,
                // so each one is protected or lifted.
                if (generated) for (LivingEntity living : level.m_45976_(LivingEntity.class,
                        new net.minecraft.world.phys.AABB(pos.m_45604_(), -512, pos.m_45605_(),
                                pos.m_45608_() + 1, 0, pos.m_45609_() + 1)))
                    if (living instanceof ServerPlayer player) protectPlayerAfterUpgrade(player);
                // The callback is moved back to the server thread; after a failure the chunk stays
                // incomplete and is retried once the finally block frees it.
                engine.m_9353_(chunk, false).whenComplete((lit, failure) -> level.m_7654_().execute(() -> {
                    try {
                        if (failure != null) {
                            LogUtils.getLogger().error("Hell terrain lighting failed at {}; will retry", pos, failure);
                            return;
                        }
                        // If the chunk was unloaded or replaced meanwhile, nothing is recorded and
                        // the chunk will be processed again.
                        if (level.m_7726_().m_7131_(pos.f_45578_, pos.f_45579_) != chunk) return;
                        data.completed(chunk);
                        // Players already tracking the chunk hold the old blocks, so it is resent
                        // with its new light.
                        for (ServerPlayer viewer : level.m_7726_().f_8325_.m_183262_(pos, false))
                            viewer.f_8906_.m_9829_(new ClientboundLevelChunkWithLightPacket(chunk, engine, null, null));
                    } finally {
                        // Runs on every exit, including the early returns, so neither the mark nor
                        // the ticket outlives the callback.
                        LIGHTING.remove(key);
                        level.m_7726_().m_8438_(TICKET, pos, 0, pos);
                    }
                }));
            } catch (RuntimeException failure) {
                // A failed rewrite releases what was taken above; the chunk keeps its old stage
                // and is tried on a later tick.
                LIGHTING.remove(key);
                level.m_7726_().m_8438_(TICKET, pos, 0, pos);
                LogUtils.getLogger().error("Hell terrain generation failed at {}; will retry", pos, failure);
            }
            // Each chunk sent for lighting uses one unit of budget, even if nothing was generated.
            if (--budget <= 0 || System.nanoTime() >= deadline) return;
        }
    }

    /**
     * Releases the tickets of chunks still waiting on light and empties the static set so no keys
     * carry over to a later server start.
     */
    @SubscribeEvent public static void stop(ServerStoppingEvent event) {
        ServerLevel level = event.getServer().m_129880_(HellService.OTHER_WORLD);
        if (level != null) for (long key : LIGHTING) {
            ChunkPos pos = new ChunkPos(key);
            level.m_7726_().m_8438_(TICKET, pos, 0, pos);
        }
        LIGHTING.clear();
    }

    /**
     * Resets fall distance and stores a window of 1200 ticks past the current game time under
     * NoeaHellDescentUntil. If the player now overlaps blocks, they are lifted to the first clear
     * height.
     */
    static void protectPlayerAfterUpgrade(ServerPlayer player) {
        ServerLevel level = player.m_284548_();
        player.f_19789_ = 0.0F;
        player.getPersistentData().m_128356_("NoeaHellDescentUntil", level.m_46467_() + 1_200L);
        if (level.m_45786_(player)) return;
        double start = player.m_20186_();
        // At most 96 one-block steps, each target staying below y -12: from y -20 only steps 1 to
        // 7 are tried. If none is clear, the player stays put.
        for (int step = 1; step <= 96 && start + step < -12.0; step++) {
            net.minecraft.world.phys.AABB moved = player.m_20191_().m_82386_(0, step, 0);
            if (level.m_45756_(player, moved)) {
                player.m_6021_(player.m_20185_(), start + step, player.m_20189_());
                player.m_20256_(net.minecraft.world.phys.Vec3.f_82478_);
                return;
            }
        }
    }

    /**
     * Writes straight into the section at local coordinates, with no neighbour updates, block
     * entities, heightmaps or light; callers recompute heightmaps and relight.
     */
    private static void put(LevelChunk chunk, BlockPos pos, BlockState state) {
        chunk.m_183278_(chunk.m_151564_(pos.m_123342_())).m_62986_(
                pos.m_123341_() & 15, pos.m_123342_() & 15, pos.m_123343_() & 15, state);
    }

    /**
     * Only sections below y 0 count; sections at y 0 and above are ignored.
     */
    private static boolean emptyBasement(LevelChunk chunk) {
        for (int i = 0; i < chunk.m_151559_(); i++)
            if (chunk.m_151568_(i) < 0 && !chunk.m_183278_(i).m_188008_()) return false;
        return true;
    }

    /**
     * Compares against the first generator, version 1.
     */
    static boolean matchesLegacy(LevelChunk chunk) {
        return matchesGenerated(chunk, 1);
    }

    /**
     * Compares against the cloud generator, version 2.
     */
    static boolean matchesClouds(LevelChunk chunk) {
        return matchesGenerated(chunk, 2);
    }

    /**
     * Decides whether the underground is exactly what generator version produced, so it can be
     * overwritten without losing player work. Any block entity below y 0, or any hanging entity,
     * armor stand, tamable animal, minecart or boat from y -512 to 0, fails the match.
     */
    private static boolean matchesGenerated(LevelChunk chunk, int version) {
        if (!chunk.m_62954_().keySet().stream().noneMatch(p -> p.m_123342_() < 0)) return false;
        if (chunk.m_62953_() instanceof ServerLevel level) {
            ChunkPos cp = chunk.m_7697_();
            net.minecraft.world.phys.AABB area = new net.minecraft.world.phys.AABB(
                    cp.m_45604_(), -512, cp.m_45605_(), cp.m_45608_() + 1, 0, cp.m_45609_() + 1);
            if (!level.m_6249_(null, area, entity -> entity instanceof HangingEntity
                    || entity instanceof net.minecraft.world.entity.decoration.ArmorStand
                    || entity instanceof TamableAnimal
                    || entity instanceof AbstractMinecart
                    || entity instanceof Boat).isEmpty()) return false;
        }
        // A blank chunk rebuilt by the old generator: 4 and 3 use today's build without new
        // groves, 3 with legacy thorns; 2 and anything else use the legacy generators.
        LevelChunk expected = new LevelChunk(chunk.m_62953_(), chunk.m_7697_());
        if (version == 4) build(expected, false, false);
        else if (version == 3) build(expected, false, true);
        else if (version == 2) LegacyHellCloudTerrain.build(expected);
        else LegacyHellTerrain.build(expected);
        for (int i = 0; i < chunk.m_151559_(); i++) {
            if (chunk.m_151568_(i) >= 0) continue;
            LevelChunkSection actual = chunk.m_183278_(i), old = expected.m_183278_(i);
            // Sections air-only on both sides match; otherwise every cell is compared by state
            // identity.
            if (actual.m_188008_() && old.m_188008_()) continue;
            for (int x = 0; x < 16; x++) for (int y = 0; y < 16; y++) for (int z = 0; z < 16; z++)
                if (actual.m_62982_(x, y, z) != old.m_62982_(x, y, z)) return false;
        }
        return true;
    }

    /**
     * Only when upgrades are on and the chunk still equals the cloud output does it clear every
     * non-empty section below y 0 and rebuild, with new groves only under HELL_GROVES_UPGRADE.
     */
    static boolean upgradeCloudFormations(LevelChunk chunk) {
        if (!V1Config.value(V1Config.HELL_UPGRADE) || !V1Config.value(V1Config.HELL_FORMATIONS_UPGRADE)
                || !matchesClouds(chunk)) return false;
        for (int i = 0; i < chunk.m_151559_(); i++)
            if (chunk.m_151568_(i) < 0) if (!chunk.m_183278_(i).m_188008_())
                for (int x = 0; x < 16; x++) for (int y = 0; y < 16; y++) for (int z = 0; z < 16; z++)
                    chunk.m_183278_(i).m_62986_(x, y, z, Blocks.f_50016_.m_49966_());
        return build(chunk, false, false, V1Config.value(V1Config.HELL_GROVES_UPGRADE));
    }

    /**
     * Chunks with no legacy formation type or with steel_ribbon are left alone. Only
     * HELL_FORMATION blocks are removed before current formations are placed, so the other terrain
     * stays.
     */
    static boolean upgradeThornFormations(LevelChunk chunk) {
        String old = HellFormations.legacyType(chunk.m_7697_().f_45578_, chunk.m_7697_().f_45579_);
        if (old == null || old.equals("steel_ribbon") || !V1Config.value(V1Config.HELL_UPGRADE)
                || !V1Config.value(V1Config.HELL_FORMATIONS_UPGRADE) || !matchesGenerated(chunk, 3)) return false;
        for (int i = 0; i < chunk.m_151559_(); i++)
            if (chunk.m_151568_(i) < 0) if (!chunk.m_183278_(i).m_188008_()) {
                LevelChunkSection section = chunk.m_183278_(i);
                for (int x = 0; x < 16; x++) for (int y = 0; y < 16; y++) for (int z = 0; z < 16; z++)
                    if (section.m_62982_(x, y, z).m_60713_(DeepSpaceBlocks.HELL_FORMATION.get()))
                        section.m_62986_(x, y, z, Blocks.f_50016_.m_49966_());
            }
        HellFormations.build(chunk);
        // Heightmaps are rebuilt from the changed blocks and the chunk is marked for saving.
        Heightmap.m_64256_(chunk, EnumSet.allOf(Heightmap.Types.class));
        chunk.m_8092_(true);
        return true;
    }

    /**
     * Only for chunks the grove landscape affects that still equal version 4 output; the
     * underground is cleared and rebuilt, with new groves.
     */
    static boolean upgradeGroves(LevelChunk chunk) {
        if (!V1Config.value(V1Config.HELL_UPGRADE) || !V1Config.value(V1Config.HELL_GROVES_UPGRADE)
                || !HellGroveLandscape.affected(chunk.m_7697_().f_45578_, chunk.m_7697_().f_45579_)
                || !matchesGenerated(chunk, 4)) return false;
        for (int i = 0; i < chunk.m_151559_(); i++) if (chunk.m_151568_(i) < 0 && !chunk.m_183278_(i).m_188008_())
            for (int x = 0; x < 16; x++) for (int y = 0; y < 16; y++) for (int z = 0; z < 16; z++)
                chunk.m_183278_(i).m_62986_(x, y, z, Blocks.f_50016_.m_49966_());
        return build(chunk, false);
    }

    private static void build(LevelChunk chunk) { build(chunk, false); }

    /**
     * Fresh mode always builds new groves; legacy mode only under HELL_GROVES_UPGRADE.
     */
    private static boolean build(LevelChunk chunk, boolean legacy) {
        return build(chunk, legacy, false, !legacy || V1Config.value(V1Config.HELL_GROVES_UPGRADE));
    }

    /**
     * Used by matchesGenerated to reproduce version 3 and 4 output, which had no new groves.
     */
    private static boolean build(LevelChunk chunk, boolean legacy, boolean oldThorns) {
        return build(chunk, legacy, oldThorns, false);
    }

    /**
     * Returns false only when an occupied underground may not be replaced; otherwise writes
     * terrain, scenery, formations and biomes and returns true.
     */
    private static boolean build(LevelChunk chunk, boolean legacy, boolean oldThorns, boolean newGroves) {
        if (!emptyBasement(chunk)) {
            // Occupied ground is replaced only in legacy mode, with upgrades on and an unchanged
            // legacy result.
            if (!legacy || !V1Config.value(V1Config.HELL_UPGRADE) || !matchesLegacy(chunk)) return false;
            for (int i = 0; i < chunk.m_151559_(); i++) if (chunk.m_151568_(i) < 0 && !chunk.m_183278_(i).m_188008_())
                for (int x = 0; x < 16; x++) for (int y = 0; y < 16; y++) for (int z = 0; z < 16; z++)
                    chunk.m_183278_(i).m_62986_(x, y, z, Blocks.f_50016_.m_49966_());
        }
        int bx = chunk.m_7697_().m_45604_(), bz = chunk.m_7697_().m_45605_();
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        // Each column is filled solid from the minimum build height up to its surface, so it needs
        // empty sections.
        for (int x = bx; x < bx + 16; x++) for (int z = bz; z < bz + 16; z++) {
            int top = height(x, z);
            boolean pale = HellLandscape.pale(x, z) > 0.5;
            for (int y = chunk.m_141937_(); y <= top; y++) {
                // With top = -100: the bottom y gets f_50752_ and y up to -107 f_50297_. Pale
                // columns get f_50062_ from -106 to -101 and f_49992_ at -100. Other columns get
                // f_50297_ to -103, then noise-chosen f_50544_ or f_50500_ from -102 to -100.
                Block block = y == chunk.m_141937_() ? Blocks.f_50752_ : y < top - 6
                        ? net.minecraft.world.level.block.Blocks.f_50297_ : pale
                        ? (y == top ? Blocks.f_49992_ : Blocks.f_50062_)
                        : y < top - 2 ? Blocks.f_50297_
                        : HellLandscape.noise(x, z, 12) > .12 ? Blocks.f_50544_ : Blocks.f_50500_;
                put(chunk, pos.m_122178_(x, y, z), block.m_49966_());
            }
        }
        long seed = scenerySeed(chunk.m_7697_().f_45578_, chunk.m_7697_().f_45579_);
        int x = bx + 8, z = bz + 8;
        boolean pale = HellLandscape.pale(x, z) > 0.55;
        // Old-style scenery at the chunk centre appears only without new groves, above 0.55
        // paleness, and when the seed is not a multiple of 3.
        if (!newGroves && pale && Math.floorMod(seed, 3) != 0) {
            // h ranges from 12 to 24. The trunk is 3x3 except for its top 4 rows, which keep only
            // the centre, and it leans +x by floor(y * 0.08), one block from y 13.
            int base = height(x, z) + 1, h = 12 + Math.floorMod(seed >>> 8, 13);
            for (int y = 0; y < h; y++) for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++)
                if (y < h - 4 || dx == 0 && dz == 0)
                    placeAir(chunk, pos.m_122178_(x + dx + (int) (y * 0.08), base + y, z + dz), y % 5 == 0 ? Blocks.f_50354_ : Blocks.f_152497_);
            // One branch per diagonal, starting a row apart from base + h / 3 and climbing one
            // block per step, reaching at most 5 blocks out in x and 3 in z.
            for (int branch = 0; branch < 4; branch++) for (int t = 0; t < 8; t++) {
                int dx = branch % 2 == 0 ? 1 : -1, dz = branch < 2 ? 1 : -1;
                placeAir(chunk, pos.m_122178_(x + dx * Math.min(5, t), base + h / 3 + branch + t, z + dz * Math.min(3, t / 2)), t % 3 == 0 ? Blocks.f_50354_ : Blocks.f_152497_);
            }
            // One seed in five adds f_152470_ on the surface at the 13 offsets around (bx + 3, bz
            // + 3) with dx*dx + dz*dz < 5.
            if (Math.floorMod(seed, 5) == 0) for (int dx = -2; dx <= 2; dx++) for (int dz = -2; dz <= 2; dz++)
                if (dx * dx + dz * dz < 5) placeAir(chunk, pos.m_122178_(bx + 3 + dx, height(bx + 3 + dx, bz + 3 + dz) + 1, bz + 3 + dz), Blocks.f_152470_);
        }
        if (newGroves) HellGroveTerrain.build(chunk);
        // Legacy thorns only for the version 3 reproduction; otherwise current formations, except
        // in new-grove chunks near a river.
        if (oldThorns) HellFormations.buildLegacy(chunk);
        else if (!newGroves || !HellGroveLandscape.nearRiver(chunk.m_7697_().f_45578_, chunk.m_7697_().f_45579_))
            HellFormations.build(chunk);
        Registry<Biome> registry = chunk.m_62953_().m_9598_().m_175515_(Registries.f_256952_);
        Holder.Reference<Biome> purple = registry.m_246971_(ResourceKey.m_135785_(Registries.f_256952_,
                ResourceLocation.fromNamespaceAndPath("noeabosses", "hell_purple_basins")));
        Holder.Reference<Biome> grove = registry.m_246971_(ResourceKey.m_135785_(Registries.f_256952_,
                ResourceLocation.fromNamespaceAndPath("noeabosses", "hell_pale_groves")));
        // The resolver gets quart coordinates, so multiplying by 4 samples paleness at each 4x4x4
        // cell's block corner: above 0.5 pale groves, else purple basins.
        for (int i = 0; i < chunk.m_151559_(); i++) if (chunk.m_151568_(i) < 0)
            chunk.m_183278_(i).m_280631_((qx, qy, qz, s) ->
                    HellLandscape.pale(qx * 4, qz * 4) > .5 ? grove : purple, null, bx >> 2, chunk.m_151568_(i) * 4, bz >> 2);
        // put does not maintain heightmaps, so they are recomputed here.
        Heightmap.m_64256_(chunk, EnumSet.allOf(Heightmap.Types.class));
        chunk.m_8092_(true);
        return true;
    }

    private static void placeAir(LevelChunk chunk, BlockPos pos, Block block) {
        // Places a block only inside this chunk and only into air, so scenery never overwrites
        // terrain; leaves get f_54419_ set to true.
        if (!new ChunkPos(pos).equals(chunk.m_7697_()) || !chunk.m_8055_(pos).m_60795_()) return;
        BlockState state = block.m_49966_();
        if (block instanceof LeavesBlock) state = state.m_61124_(LeavesBlock.f_54419_, true);
        put(chunk, pos, state);
    }

    static void replaceNaturalCeiling(LevelChunk chunk) {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        int bx = chunk.m_7697_().m_45604_(), bz = chunk.m_7697_().m_45605_();
        // Where the otherworld cloud sits at y 2, f_50752_ at y 0 or 1 below it becomes that cloud
        // too.
        for (int x = bx; x < bx + 16; x++) for (int z = bz; z < bz + 16; z++)
            if (chunk.m_8055_(pos.m_122178_(x, 2, z)).m_60713_(MainBlocks.OTHERWORLD_CLOUD.get()))
                for (int y = 0; y <= 1; y++)
                    if (chunk.m_8055_(pos.m_122178_(x, y, z)).m_60713_(Blocks.f_50752_))
                        put(chunk, pos, MainBlocks.OTHERWORLD_CLOUD.get().m_49966_());
    }

    static void retireGate(LevelChunk chunk) {
        // Only chunks whose coordinates are both multiples of 16 can hold the gate, centred one
        // block above the legacy surface; nothing changes unless HELL_EXIT is still there.
        if (Math.floorMod(chunk.m_7697_().f_45578_, 16) != 0
                || Math.floorMod(chunk.m_7697_().f_45579_, 16) != 0) return;
        int x = chunk.m_7697_().m_45604_() + 8, z = chunk.m_7697_().m_45605_() + 8, y = LegacyHellTerrain.height(x, z) + 1;
        BlockPos center = new BlockPos(x, y, z);
        if (!chunk.m_8055_(center).m_60713_(DeepSpaceBlocks.HELL_EXIT.get())) return;
        put(chunk, center, Blocks.f_50016_.m_49966_());
        // Clears the side columns at dx -2 and +2, six tall, then the row above them, touching
        // only the expected block types.
        for (int h = 0; h < 6; h++) for (int dx : new int[]{-2, 2}) {
            BlockPos p = new BlockPos(x + dx, y + h, z);
            if (chunk.m_8055_(p).m_60713_(Blocks.f_50283_)) put(chunk, p, Blocks.f_50016_.m_49966_());
        }
        for (int dx = -2; dx <= 2; dx++) {
            BlockPos p = new BlockPos(x + dx, y + 6, z);
            if (chunk.m_8055_(p).m_60713_(Blocks.f_50074_)) put(chunk, p, Blocks.f_50016_.m_49966_());
        }
        // In the 9x9 floor below the gate, f_50735_ above the legacy surface becomes air; the rest
        // gets one of two surface blocks chosen by a sine and cosine pattern.
        for (int dx = -4; dx <= 4; dx++) for (int dz = -4; dz <= 4; dz++) {
            BlockPos p = new BlockPos(x + dx, y - 1, z + dz);
            if (chunk.m_8055_(p).m_60713_(Blocks.f_50735_)) {
                int top = LegacyHellTerrain.height(x + dx, z + dz);
                put(chunk, p, p.m_123342_() > top ? Blocks.f_50016_.m_49966_()
                        : (Math.sin((x + dx) * .17 + (z + dz) * .11) + Math.cos((z + dz) * .21) > .3 ? Blocks.f_50544_ : Blocks.f_50500_).m_49966_());
            }
        }
    }
}
