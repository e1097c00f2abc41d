/*
 * Relocates the saved Janemba world-boss lair from its native position to a lower-Hell site, and
 * prepares the chunks there before it commits the move. beforeTick drives the flow. It calls
 * resolve, which scans candidate chunk offsets around the lair column with predictedSite and opens
 * a Request that holds a 5x5 chunk ticket area. resolve then returns null until prepareTick has
 * prepared the inner 3x3 chunks, one per tick. Per-level state lives in weak maps: the open
 * request, a failure cooldown, a rotating search index and a notice cooldown; unload, server stop
 * and clearTransientState release tickets and clear them. The Journal saved data records the
 * lair's original values once, before the boss entry is rewritten.
 */
package com.dramenix.noeabosses;

import com.dragonminez.server.world.worldboss.WorldBossLair;
import com.dragonminez.server.world.worldboss.WorldBossManager;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Moves Janemba's lair into lower Hell once a suitable arena site has been prepared. */
@Mod.EventBusSubscriber(modid = "noeabosses")
public final class NativeJanembaHellAdapter {
    /**
     * Chunk offsets in square rings of radius 0 to 16, so index 0 is the column's own chunk and
     * there are 33*33 = 1089 entries in all.
     */
    private static final List<ChunkPos> CANDIDATES = candidates();
    /**
     * Tickets carry the ChunkPos as their value, so a removal must pass the same position that was
     * used to add it.
     */
    private static final TicketType<ChunkPos> TICKET = TicketType.m_9462_("noea_janemba_candidate", Comparator.comparingLong(ChunkPos::m_45588_));
    /**
     * At most one open preparation per level; a new one is only created when none is stored.
     */
    private static final Map<ServerLevel, Request> REQUESTS = new WeakHashMap<>();
    private static final Map<ServerLevel, Long> NOTICE = new WeakHashMap<>();
    /**
     * Level time before which resolve returns null at once; a missing entry defaults to
     * Long.MIN_VALUE and never blocks.
     */
    private static final Map<ServerLevel, Long> FAILED = new WeakHashMap<>();
    /**
     * Next candidate index per level, so each resolve call resumes where the last scan stopped
     * instead of restarting at 0.
     */
    private static final Map<ServerLevel, Integer> SEARCH = new WeakHashMap<>();

    /**
     * origin is the column resolve was asked about and must match later calls; next counts how
     * many entries of chunks are prepared.
     */
    private static final class Request {
        final BlockPos origin;
        final BlockPos target;
        final long expires;
        final List<ChunkPos> chunks = new ArrayList<>();
        final List<ChunkPos> tickets = new ArrayList<>();
        int next;

        Request(ServerLevel level, BlockPos origin, BlockPos target) {
            // BlockPos may be mutable; keep immutable copies.
            this.origin = origin.m_7949_();
            this.target = target.m_7949_();
            // A request lives 500 ticks; both resolve and prepareTick drop it once the level time
            // passes this value.
            expires = level.m_46467_() + 500;
            ChunkPos center = new ChunkPos(target);
            // Tickets cover the 5x5 chunks around the target (25), but only the inner 3x3 (9) are
            // queued for preparation, so every prepared chunk has loaded neighbours.
            for (int x = -2; x <= 2; x++) for (int z = -2; z <= 2; z++) {
                ChunkPos pos = new ChunkPos(center.f_45578_ + x, center.f_45579_ + z);
                tickets.add(pos);
                level.m_7726_().m_8387_(TICKET, pos, 0, pos);
                if (Math.abs(x) <= 1 && Math.abs(z) <= 1) chunks.add(pos);
            }
        }

        /**
         * Must run whenever a request leaves REQUESTS, or its 25 tickets keep those chunks loaded.
         */
        void release(ServerLevel level) {
            for (ChunkPos pos : tickets) level.m_7726_().m_8438_(TICKET, pos, 0, pos);
        }
    }

    private static List<ChunkPos> candidates() {
        ArrayList<ChunkPos> result = new ArrayList<>();
        // Adds only positions on the ring's edge, e.g. r = 1 adds the 8 chunks around (0,0),
        // giving near-to-far order.
        for (int r = 0; r <= 16; r++) for (int x = -r; x <= r; x++) for (int z = -r; z <= r; z++) if (Math.max(Math.abs(x), Math.abs(z)) == r) result.add(new ChunkPos(x, z));
        return List.copyOf(result);
    }

    /** True when a non-spectator player is within 128 blocks horizontally. */
    public static boolean withinNativeRange(ServerLevel level, BlockPos pos) {
        // Distance ignores Y: a player 100 blocks east and 90 south is about 134.5 blocks away and
        // does not count.
        return level.m_6907_().stream()
                .anyMatch(player -> !player.m_5833_()
                        && Math.hypot((double) player.m_146903_() - pos.m_123341_(), (double) player.m_146907_() - pos.m_123343_()) <= 128.0D);
    }

    public static boolean areaReady(ServerLevel level, BlockPos pos) {
        WorldBossManager.Data.Entry entry = WorldBossManager.Data.get(level.m_7654_()).peek("janemba");
        // While Janemba's entry exists with an unresolved lair, a nearby player is enough; with no
        // entry or a resolved lair, the arena itself must be loaded.
        return (entry != null && !entry.lairResolved) ? withinNativeRange(level, pos) : NativeJanembaArena.loaded(level, pos);
    }

    public static int candidateCount() { return CANDIDATES.size(); }

    /** Returns the arena site for the given candidate index, or null when it is unsuitable. */
    public static BlockPos predictedSite(BlockPos column, int index) {
        // floorMod wraps any index, negative or past 1088, onto the candidate list.
        ChunkPos offset = CANDIDATES.get(Math.floorMod(index, CANDIDATES.size()));
        // floorDiv keeps negative columns in the right chunk: x = -1 gives chunk -1, not 0.
        int cx = Math.floorDiv(column.m_123341_(), 16) + offset.f_45578_, cz = Math.floorDiv(column.m_123343_(), 16) + offset.f_45579_;
        // Rejects the site if any chunk of the 3x3 block has a pale centre or a scenery seed
        // divisible by 3.
        for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) {
            int x = cx + dx, z = cz + dz;
            if (HellLandscape.pale(x * 16 + 8, z * 16 + 8) > 0
                    || Math.floorMod(HellTerrain.scenerySeed(x, z), 3) == 0) return null;
        }
        // Skip sites next to a river.
        for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) if (HellGroveLandscape.nearRiver(cx + dx, cz + dz)) return null;
        int x = cx * 16 + 8, z = cz * 16 + 8, min = Integer.MAX_VALUE, max = Integer.MIN_VALUE;
        // Samples the 45x45 block square around the chunk centre; heights 40..60 give a spread of
        // 20 and return y 40, while 40..70 fails.
        for (int dx = -22; dx <= 22; dx++) for (int dz = -22; dz <= 22; dz++) {
            int h = HellTerrain.height(x + dx, z + dz);
            min = Math.min(min, h);
            max = Math.max(max, h);
        }
        return max - min <= 22 ? new BlockPos(x, min, z) : null;
    }

    public static boolean lower(ServerLevel level, BlockPos pos) {
        // A lair counts as already moved only in the other-world dimension with build floor -512
        // and Y below -64.
        return pos != null && level.m_46472_().equals(HellService.OTHER_WORLD) && level.m_141937_() == OtherworldCompatibility.NOEA_MIN_Y && pos.m_123342_() < OtherworldCompatibility.NATIVE_MIN_Y;
    }

    /** One guard for every native Hell side effect. */
    public static boolean enabled(ServerLevel level) {
        return V1Config.value(V1Config.HELL) && level.m_46472_().equals(HellService.OTHER_WORLD)
                && level.m_141937_() == OtherworldCompatibility.NOEA_MIN_Y;
    }

    public static BlockPos lowerColumn(BlockPos nativeColumn) {
        // Keeps x and z and replaces Y with the lower-Hell terrain height there.
        return new BlockPos(nativeColumn.m_123341_(),
                HellTerrain.height(nativeColumn.m_123341_(), nativeColumn.m_123343_()), nativeColumn.m_123343_());
    }

    /**
     * Returns a prepared lower-Hell arena site for the column, or null while the
     * search and chunk preparation are still pending or have failed.
     */
    public static BlockPos resolve(ServerLevel level, BlockPos column) {
        if (FAILED.getOrDefault(level, Long.MIN_VALUE) > level.m_46467_()) return null;
        Request request = REQUESTS.get(level);
        if (request != null) {
            // A request for another column or one past expiry is abandoned with a 100-tick
            // cooldown.
            if (!request.origin.equals(column) || request.expires < level.m_46467_()) {
                request.release(level);
                REQUESTS.remove(level);
                FAILED.put(level, level.m_46467_() + 100);
                return null;
            }
            // Still preparing; prepareTick advances next.
            if (request.next < request.chunks.size()) return null;
            // All candidate chunks are prepared; build the arena now.
            boolean accepted = NativeJanembaArena.prepare(level, request.target);
            request.release(level);
            REQUESTS.remove(level);
            // SEARCH is left as it is, so after a failed arena the next scan starts past the
            // rejected candidate.
            if (accepted) { FAILED.remove(level); return request.target; }
            FAILED.put(level, level.m_46467_() + 100);
            notice(level, column);
            return null;
        }
        // A new search starts only with a player within 128 blocks of the column.
        if (!withinNativeRange(level, column)) return null;
        int attempt = SEARCH.getOrDefault(level, 0);
        // At most 32 candidates per call; the index wraps, e.g. 1088 is followed by 0.
        for (int checked = 0; checked < 32; checked++) {
            BlockPos candidate = predictedSite(column, attempt);
            attempt = (attempt + 1) % CANDIDATES.size();
            SEARCH.put(level, attempt);
            // Only accept candidates whose whole arena lies inside the world border.
            if (candidate != null && level.m_6857_().m_61937_(candidate.m_7918_(-22, 0, -22))
                    && level.m_6857_().m_61937_(candidate.m_7918_(22, 0, 22))) {
                // Returns null even on success; the target comes back from a later call, once all
                // chunks are prepared.
                REQUESTS.put(level, new Request(level, column, candidate));
                return null;
            }
        }
        // After 32 unsuitable candidates, waits 20 ticks before scanning on.
        FAILED.put(level, level.m_46467_() + 20);
        return null;
    }

    @SubscribeEvent
    public static void prepareTick(TickEvent.LevelTickEvent event) {
        // Runs once per server level tick, at the end phase only.
        if (event.phase != TickEvent.Phase.END || !(event.level instanceof ServerLevel level)) return;
        Request request = REQUESTS.get(level);
        if (request == null) return;
        WorldBossManager.Data.Entry entry = WorldBossManager.Data.get(level.m_7654_()).peek("janemba");
        // Drop the request once it is no longer wanted, has expired, or no player is near.
        if (!enabled(level) || (entry != null && entry.bossId != null)
                || request.expires < level.m_46467_() || !(withinNativeRange(level, request.origin) || withinNativeRange(level, request.target))) {
            request.release(level);
            REQUESTS.remove(level);
            FAILED.put(level, level.m_46467_() + 100);
            return;
        }
        try {
            // Prepare at most one chunk per level tick.
            if (request.next < request.chunks.size()
                    && HellTerrain.prepareNativeArenaChunk(level, request.chunks.get(request.next))) request.next++;
        } catch (RuntimeException failure) {
            // A throwing preparation drops the whole request, with the same cooldown as an
            // abandoned one.
            request.release(level);
            REQUESTS.remove(level);
            FAILED.put(level, level.m_46467_() + 100);
            LogUtils.getLogger()
                    .error("Native Janemba candidate preparation stopped at {}", request.target, failure);
        }
    }


    public static int pendingTicketCount(ServerLevel level) {
        Request request = REQUESTS.get(level);
        // 25 while a request is open, otherwise 0.
        return request == null ? 0 : request.tickets.size();
    }

    public static int pendingGenerationChunkCount(ServerLevel level) {
        Request request = REQUESTS.get(level);
        // 9 while a request is open, otherwise 0.
        return request == null ? 0 : request.chunks.size();
    }

    @SubscribeEvent
    public static void unloaded(LevelEvent.Unload event) {
        if (event.getLevel() instanceof ServerLevel level) {
            // Tickets are released before the level's state is forgotten, since the weak map would
            // otherwise drop the request unreleased.
            Request request = REQUESTS.remove(level);
            if (request != null) request.release(level);
            FAILED.remove(level);
            SEARCH.remove(level);
            NOTICE.remove(level);
        }
    }

    /** Rewrites Janemba's saved lair to a lower-Hell site before the boss is spawned. */
    public static void beforeTick(ServerLevel level, WorldBossLair lair, boolean activeSession) {
        if (!"janemba".equals(lair.key()) || !enabled(level)) return;
        WorldBossManager.Data data = WorldBossManager.Data.get(level.m_7654_());
        WorldBossManager.Data.Entry entry = data.peek("janemba");
        // A spawned or session-owned Janemba keeps its lair; drop any pending search.
        if (activeSession || (entry != null && entry.bossId != null)) {
            Request request = REQUESTS.remove(level);
            if (request != null) request.release(level);
            return;
        }
        // A lair already in lower Hell is not moved again.
        if (entry == null || entry.lair == null || lower(level, entry.lair) || entry.bossId != null || activeSession) return;

        Journal journal = Journal.get(level);
        if (!journal.writable(entry.lair)) return; // The journal records a different or malformed move.
        // Nothing is persisted until a target has been found.
        BlockPos target = entry.arenaBuilt ? resolve(level, lowerColumn(entry.lair)) : lowerColumn(entry.lair);
        if (target == null) return;
        // Original values are written once, so later writes keep the first lair as the record of
        // the move.
        if (!journal.record.m_128441_("OriginalLair")) {
            journal.record.m_128405_("Schema", 1);
            journal.record.m_128356_("OriginalLair", entry.lair.m_121878_());
            journal.record.m_128379_("OriginalArenaBuilt", entry.arenaBuilt);
            journal.record.m_128379_("OriginalLairResolved", entry.lairResolved);
            journal.record.m_128356_("OriginalRespawnTick", entry.nextRespawnTick);
        }
        journal.record.m_128356_("LowerLair", target.m_121878_());
        // The journal is marked for saving before the boss entry changes, so the record never lags
        // behind the new lair.
        journal.m_77762_();
        entry.lair = target;
        // The lair counts as resolved only when resolve prepared the site; arenaBuilt is reset for
        // the new lair.
        entry.lairResolved = entry.arenaBuilt;
        entry.arenaBuilt = false;
        data.markDirty();
    }

    public static void notice(ServerLevel level, BlockPos position) {
        // At most one notice per level every 600 ticks; it is sent to players within 192 blocks
        // (squared distance under 36864).
        if (NOTICE.getOrDefault(level, Long.MIN_VALUE) > level.m_46467_()) return;
        NOTICE.put(level, level.m_46467_() + 600);
        String reason = NativeJanembaArena.problem(level);
        LogUtils.getLogger()
                .warn("Janemba lower-Hell placement deferred at {}: {}", position, reason);
        for (ServerPlayer player : level.m_6907_()) {
            if (player.m_20183_().m_123331_(position) < 192 * 192)
                player.m_213846_(Component.m_237113_("Janemba's lower-Hell arena is waiting: " + reason + "."));
        }
    }

    @SubscribeEvent
    public static void stopped(ServerStoppingEvent event) { clearTransientState(); }

    public static void clearTransientState() {
        // Releases every open request's tickets before the maps are emptied.
        REQUESTS.forEach((level, request) -> request.release(level));
        REQUESTS.clear();
        NOTICE.clear();
        FAILED.clear();
        SEARCH.clear();
        NativeJanembaArena.clearTransientState();
    }

    /** Saved record of Janemba's original lair values and the lower-Hell lair it was moved to. */
    public static final class Journal extends SavedData {
        private CompoundTag record = new CompoundTag();

        /**
         * Accepts an empty record, or a complete schema-1 record (NBT types 3 int, 4 long, 1 byte)
         * whose OriginalLair equals the given lair.
         */
        private boolean writable(BlockPos original) {
            return record.m_128456_() || record.m_128425_("Schema", 3)
                    && record.m_128451_("Schema") == 1 && record.m_128425_("OriginalLair", 4)
                    && record.m_128425_("OriginalArenaBuilt", 1)
                    && record.m_128425_("OriginalLairResolved", 1)
                    && record.m_128425_("OriginalRespawnTick", 4)
                    && record.m_128425_("LowerLair", 4)
                    && record.m_128454_("OriginalLair") == original.m_121878_();
        }
        public static Journal get(ServerLevel level) {
            // Loads the saved record under this name, or creates an empty journal when none
            // exists.
            return level.m_8895_().m_164861_(Journal::load, Journal::new, "noea_native_janemba_placement");
        }
        public static Journal load(CompoundTag tag) { Journal journal = new Journal(); journal.record = tag.m_6426_(); return journal; }
        /**
         * Merges the record's keys into the tag being saved.
         */
        @Override public CompoundTag m_7176_(CompoundTag tag) { tag.m_128391_(record); return tag; }
    }

    private NativeJanembaHellAdapter() {}
}
