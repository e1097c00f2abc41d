/*
 * Plans, checks and records a fixed-size Janemba arena inside lower-Hell terrain so that building
 * only replaces blocks that are either naturally generated or already owned by an earlier build at
 * the same center. prepare checks readiness and obstructions, and compares every footprint block
 * with a freshly generated reference chunk and with per-chunk receipts. It then runs the lair's
 * arena builder with a thread-local Plan installed, so read and write collect writes in memory
 * instead of touching the world. beginBuild stores incomplete receipts naming every position the
 * arena will own. finishBuild confirms the world holds those states and marks the receipts
 * complete. Per-level plans, problem text and retry times live in weak maps keyed by level.
 */
package com.dramenix.noeabosses;

import com.dramenix.noeabosses.block.HellFormationBlock;
import com.dragonminez.server.world.worldboss.WorldBossLair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.AABB;

public final class NativeJanembaArena {
    /**
     * Horizontal half-width of the footprint and its height above center, so the box spans 45 x 45
     * columns and 27 layers, from center y - 4 to center y + 22.
     */
    public static final int RADIUS = 22;
    private static final String RECEIPT = "NoeaNativeJanembaArena";
    private static final int SCHEMA = 1;
    /**
     * Set only while prepare runs the arena builder, so read and write on that thread are
     * redirected into the Plan.
     */
    private static final ThreadLocal<Plan> PLANNING = new ThreadLocal<>();
    /**
     * prepare clears this level's inner map before each attempt, so at most one prepared plan per
     * level survives at a time.
     */
    private static final Map<ServerLevel, Map<BlockPos, Plan>> PREPARED = new WeakHashMap<>();
    /**
     * Last rejection reason per level; prepare and finishBuild remove it on success.
     */
    private static final Map<ServerLevel, String> PROBLEM = new WeakHashMap<>();
    /**
     * Earliest level time at which beginBuild may try prepare again after a failure.
     */
    private static final Map<ServerLevel, Long> BUILD_RETRY = new WeakHashMap<>();

    /**
     * One verified build attempt: pending writes, the footprint's chunks, the per-chunk positions
     * the arena owns, and which of those chunks hold complete receipts.
     */
    private static final class Plan {
        final ServerLevel level;
        final BlockPos center;
        final long tick;
        final Map<BlockPos, BlockState> writes = new LinkedHashMap<>();
        final Map<ChunkPos, LevelChunk> chunks = new LinkedHashMap<>();
        final Map<ChunkPos, Map<BlockPos, BlockState>> previous = new LinkedHashMap<>();
        /**
         * Chunks whose receipt was flagged complete, so that prepare holds their owned blocks to
         * an exact match.
         */
        final Set<ChunkPos> completedPrevious = new HashSet<>();

        Plan(ServerLevel level, BlockPos center) {
            this.level = level;
            this.center = center.m_7949_();
            this.tick = level.m_46467_();
        }

        /**
         * Same box as the footprint: for center y = -100, y from -104 through -78 and x, z within
         * 22 of center.
         */
        boolean contains(BlockPos p) {
            return Math.abs(p.m_123341_() - center.m_123341_()) <= RADIUS
                    && Math.abs(p.m_123343_() - center.m_123343_()) <= RADIUS
                    && p.m_123342_() >= center.m_123342_() - 4
                    && p.m_123342_() <= center.m_123342_() + RADIUS;
        }
    }

    /**
     * Lets callers detect that a build is only being simulated on this thread.
     */
    public static boolean planning() { return PLANNING.get() != null; }
    public static String problem(ServerLevel level) { return PROBLEM.getOrDefault(level, "terrain is not ready"); }
    private static boolean reject(ServerLevel level, String reason) { PROBLEM.put(level, reason); return false; }

    /**
     * Returns planned state over live state while planning for this level, so the builder sees its
     * own earlier writes.
     */
    public static BlockState read(ServerLevel level, BlockPos pos) {
        Plan p = PLANNING.get();
        if (p == null || p.level != level) return level.m_8055_(pos);
        // Any access outside the footprint aborts the simulation; prepare turns the exception into
        // a rejection.
        if (!p.contains(pos)) throw new IllegalStateException("Native Janemba read exceeded verified footprint: " + pos);
        return p.writes.getOrDefault(pos, level.m_8055_(pos));
    }

    /**
     * Outside planning this writes straight to the level with the given flags. Inside planning it
     * only records the state and reports success.
     */
    public static boolean write(ServerLevel level, BlockPos pos, BlockState state, int flags) {
        Plan p = PLANNING.get();
        if (p == null || p.level != level) return level.m_7731_(pos, state, flags);
        if (!p.contains(pos)) throw new IllegalStateException("Native Janemba write exceeded verified footprint: " + pos);
        // Stores an immutable copy of the key, because the builder may pass a mutable position it
        // later changes.
        p.writes.put(pos.m_7949_(), state);
        return true;
    }

    /**
     * Checks that the footprint fits vertically, stays inside the border and has every overlapped
     * chunk ready with a one-chunk margin. Failures are recorded through reject.
     */
    public static boolean loaded(ServerLevel level, BlockPos center) {
        // The top must stay below -65. Center y = -87 gives -65 and is rejected, so the highest
        // allowed center y is -88.
        if (center.m_123342_() - 4 < level.m_141937_() || center.m_123342_() + RADIUS >= OtherworldCompatibility.LOWER_CLOUD_Y)
            return reject(level, "arena would cross the lower-Hell boundary");
        if (!level.m_6857_().m_61937_(center.m_7918_(-RADIUS, 0, -RADIUS))
                || !level.m_6857_().m_61937_(center.m_7918_(RADIUS, 0, RADIUS)))
            return reject(level, "arena crosses the world border");
        // Chunk coordinates come from shifting block x and z by 4. Center x = 100 covers blocks
        // 78..122, so chunks 4..7: four per axis, sixteen chunks in all.
        for (int x = (center.m_123341_() - RADIUS) >> 4; x <= (center.m_123341_() + RADIUS) >> 4; x++)
            for (int z = (center.m_123343_() - RADIUS) >> 4; z <= (center.m_123343_() + RADIUS) >> 4; z++)
                if (!OtherworldEntityReadiness.loaded(
                        level,
                        new ChunkPos(x, z),
                        1)
                ) return reject(level, "arena chunks and their saved-entity margin are not ready");
        return true;
    }

    /**
     * Decodes this chunk's receipt for the given center. It returns an empty map when there is no
     * receipt and null when the receipt is malformed, has another schema or center, or holds any
     * entry outside the chunk or footprint.
     */
    private static Map<BlockPos, BlockState> previous(LevelChunk chunk, BlockPos center) {
        CompoundTag data = TerrainChunkData.get(chunk);
        if (!data.m_128441_(RECEIPT)) return Map.of();
        if (!data.m_128425_(RECEIPT, 10)) return null;
        CompoundTag n = data.m_128469_(RECEIPT);
        // Every field must be present with its expected tag type. A center mismatch means the
        // receipt belongs to a different lair.
        if (!n.m_128425_("Schema", 3) || n.m_128451_("Schema") != SCHEMA
                || !n.m_128425_("Center", 4) || n.m_128454_("Center") != center.m_121878_()
                || !n.m_128425_("Positions", 12) || !n.m_128425_("States", 11)
                || !n.m_128425_("Palette", 9) || !n.m_128425_("Complete", 1)) return null;
        long[] positions = n.m_128467_("Positions");
        int[] states = n.m_128465_("States");
        ListTag palette = n.m_128437_("Palette", 10);
        // At most one chunk column (16 x 16) over the arena's 27-block height
        if (positions.length != states.length
                || positions.length > 16 * 16 * 27) return null;
        // Each palette entry is validated first: it needs a registered block name, and every
        // property key and value must be valid for that block. Only then are any states decoded.
        for (int i = 0; i < palette.size(); i++) {
            CompoundTag encoded = palette.m_128728_(i);
            ResourceLocation id = ResourceLocation.m_135820_(encoded.m_128461_("Name"));
            if (!encoded.m_128425_("Name", 8)
                    || id == null
                    || !BuiltInRegistries.f_256975_.m_7804_(id)
                    || encoded.m_128441_("Properties") && !encoded.m_128425_("Properties", 10))
                return null;
            Block block = BuiltInRegistries.f_256975_.m_7745_(id);
            CompoundTag props = encoded.m_128469_("Properties");
            for (String key : props.m_128431_()) {
                Property<?> property = block.m_49965_().m_61081_(key);
                if (property == null || !props.m_128425_(key, 8)
                        || property.m_6215_(props.m_128461_(key)).isEmpty()) return null;
            }
        }
        LinkedHashMap<BlockPos, BlockState> result = new LinkedHashMap<>();
        for (int i = 0; i < positions.length; i++) {
            // Positions are packed longs. Each must lie in this chunk and inside the footprint,
            // appear once, and point to a palette index in range.
            BlockPos pos = BlockPos.m_122022_(positions[i]);
            if (!new ChunkPos(pos).equals(chunk.m_7697_())
                    || Math.abs(pos.m_123341_() - center.m_123341_()) > RADIUS
                    || Math.abs(pos.m_123343_() - center.m_123343_()) > RADIUS
                    || pos.m_123342_() < center.m_123342_() - 4 || pos.m_123342_() > center.m_123342_() + RADIUS
                    || result.containsKey(pos) || states[i] < 0 || states[i] >= palette.size()) return null;
            result.put(pos, NbtUtils.m_247651_(chunk.m_62953_().m_246945_(Registries.f_256747_), palette.m_128728_(states[i])));
        }
        return result;
    }

    /**
     * Writes this chunk's receipt: each distinct state goes once into the palette, and each
     * position stores a palette index. Three positions holding stone, air, stone give palette
     * [stone, air] and indices [0, 1, 0].
     */
    private static void receipt(LevelChunk chunk, BlockPos center, Map<BlockPos, BlockState> states, boolean complete) {
        ArrayList<BlockState> palette = new ArrayList<>();
        ListTag encoded = new ListTag();
        long[] positions = new long[states.size()];
        int[] indices = new int[states.size()];
        int i = 0;
        for (Map.Entry<BlockPos, BlockState> entry : states.entrySet()) {
            int index = palette.indexOf(entry.getValue());
            if (index < 0) {
                index = palette.size();
                palette.add(entry.getValue());
                encoded.add(NbtUtils.m_129202_(entry.getValue()));
            }
            positions[i] = entry.getKey().m_121878_();
            indices[i++] = index;
        }
        // Starts from a copy of any existing receipt tag and overwrites every field, so fields not
        // set here are carried over.
        CompoundTag n = TerrainChunkData.get(chunk).m_128469_(RECEIPT).m_6426_();
        n.m_128405_("Schema", SCHEMA);
        n.m_128356_("Center", center.m_121878_());
        n.m_128379_("Complete", complete);
        n.m_128365_("Palette", encoded);
        n.m_128388_("Positions", positions);
        n.m_128385_("States", indices);
        TerrainChunkData.get(chunk).m_128365_(RECEIPT, n);
        // Marks the chunk changed so the updated receipt is saved with it.
        chunk.m_8092_(true);
    }

    /**
     * Verifies the whole footprint and simulates the arena build. It returns false with a stored
     * reason on the first problem, and true after storing the resulting plan.
     */
    public static boolean prepare(ServerLevel level, BlockPos center) {
        if (!loaded(level, center)) return false;
        // Clearing first drops any stale plan, even if this attempt later fails.
        PREPARED.computeIfAbsent(level, k -> new HashMap<>()).clear();
        Plan p = new Plan(level, center);
        AABB box = new AABB(center.m_123341_() - RADIUS, center.m_123342_() - 4, center.m_123343_() - RADIUS,
                center.m_123341_() + RADIUS + 1, center.m_123342_() + RADIUS + 1, center.m_123343_() + RADIUS + 1);
        // Any entity inside the box, including one standing on the top layer, blocks preparation.
        if (!level.m_6249_((Entity) null, box, e -> !e.m_213877_()).isEmpty())
            return reject(level, "an entity occupies the arena footprint; move clear of the marked site");
        HashMap<ChunkPos, LevelChunk> expected = new HashMap<>();
        for (int x = (center.m_123341_() - RADIUS) >> 4; x <= (center.m_123341_() + RADIUS) >> 4; x++)
            for (int z = (center.m_123343_() - RADIUS) >> 4; z <= (center.m_123343_() + RADIUS) >> 4; z++) {
                LevelChunk chunk = level.m_7726_().m_7131_(x, z);
                if (TerrainChunkData.get(chunk).m_128451_("NoeaHellTerrainVersion") < 5)
                    return reject(level, "Noea lower terrain has not completed generation and lighting");
                String protectedSite = ProtectedStructureSites.obstruction(
                        level,
                        chunk,
                        center.m_123341_() - RADIUS,
                        center.m_123343_() - RADIUS,
                        center.m_123341_() + RADIUS,
                        center.m_123343_() + RADIUS);
                if (protectedSite != null) return reject(level, protectedSite);
                // Saved block entities are tested by their block centers against the footprint
                // box.
                if (chunk.m_62954_().keySet().stream().anyMatch(pos ->
                        box.m_82393_(pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5)))
                    return reject(level, "a saved block entity occupies the arena footprint");
                // Builds an empty chunk and regenerates the lower terrain into it. This gives the
                // expected natural state of each position for comparison.
                LevelChunk natural = new LevelChunk(level, chunk.m_7697_());
                if (!HellTerrain.buildLower(natural))
                    return reject(level, "the generated-terrain reference cannot be established safely");
                expected.put(chunk.m_7697_(), natural);
                p.chunks.put(chunk.m_7697_(), chunk);
                // A null result rejects the site. An empty map means this chunk has never received
                // arena blocks.
                var owned = previous(chunk, center);
                if (owned == null) return reject(level, "an existing arena receipt is unknown, malformed or belongs to another lair");
                p.previous.put(chunk.m_7697_(), owned);
                if (TerrainChunkData.get(chunk).m_128469_(RECEIPT).m_128471_("Complete"))
                    p.completedPrevious.add(chunk.m_7697_());
            }
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int x = center.m_123341_() - RADIUS; x <= center.m_123341_() + RADIUS; x++)
            for (int z = center.m_123343_() - RADIUS; z <= center.m_123343_() + RADIUS; z++) {
                ChunkPos cp = new ChunkPos(x >> 4, z >> 4);
                Map<BlockPos, BlockState> prior = p.previous.get(cp);
                for (int y = center.m_123342_() - 4; y <= center.m_123342_() + RADIUS; y++) {
                    pos.m_122178_(x, y, z);
                    BlockState current = level.m_8055_(pos), owned = prior.get(pos);
                    // In a completed chunk, every owned position must still hold exactly its
                    // recorded state. Block states are shared instances, so identity comparison is
                    // enough.
                    if (p.completedPrevious.contains(cp) && owned != null) {
                        if (current != owned) return reject(level, "a completed native arena block was edited at " + pos.m_123344_());
                    } else {
                        // Anywhere else a block may be natural, or owned through a pending receipt
                        // from an unfinished build. Anything else counts as player or foreign
                        // work.
                        if (current != expected.get(cp).m_8055_(pos)
                                && (owned == null || current != owned))
                            return reject(level, "authored or unknown block at " + pos.m_123344_());
                    }
                }
                // Columns within a circle of radius 16 need support; offset (16, 0) gives 256 and
                // is checked, while (12, 12) gives 288 and is skipped.
                if ((x - center.m_123341_()) * (x - center.m_123341_()) + (z - center.m_123343_()) * (z - center.m_123343_()) <= 256) {
                    boolean supported = false;
                    // Support means a block at or up to four below center whose top face is sturdy
                    // and which holds no fluid.
                    for (int depth = 0; depth <= 4; depth++) {
                        pos.m_122178_(x, center.m_123342_() - depth, z);
                        if (level.m_8055_(pos).m_60783_(level, pos, Direction.UP) && level.m_6425_(pos).m_76178_()) { supported = true; break; }
                    }
                    if (!supported) return reject(level, "native foundation would not reach solid ground");
                }
            }
        // The builder runs against the real level, but while PLANNING is set, read and write on
        // this thread are redirected into p. The finally block clears it even when the builder
        // throws.
        PLANNING.set(p);
        try { new WorldBossLair.Janemba().buildArena(level, center); }
        catch (IllegalStateException outsidePlan) { return reject(level, outsidePlan.getMessage()); }
        finally { PLANNING.remove(); }
        if (p.writes.isEmpty()) return reject(level, "native arena produced no verified write plan");
        // With scenery protection on, a planned write may not change a HellFormationBlock into any
        // other state.
        if (V1Config.value(V1Config.HELL_PROTECT_SCENERY))
            for (Map.Entry<BlockPos, BlockState> entry : p.writes.entrySet()) {
                BlockState current = level.m_8055_(entry.getKey());
                if (current.m_60734_() instanceof HellFormationBlock && current != entry.getValue())
                    return reject(level, "protected Noea scenery occupies the arena footprint");
            }
        // Keyed by the immutable center, which beginBuild and finishBuild then look up.
        PREPARED.get(level).put(center.m_7949_(), p);
        PROBLEM.remove(level);
        return true;
    }

    /**
     * Runs prepare and, before any real block is placed, writes incomplete receipts giving the
     * arena ownership of every planned position. If the build stops partway, the next prepare
     * accepts the blocks it already placed.
     */
    public static boolean beginBuild(ServerLevel level, BlockPos center) {
        // Inside the simulated build the call passes through without preparing again.
        if (planning()) return true;
        if (BUILD_RETRY.getOrDefault(level, Long.MIN_VALUE) > level.m_46467_()) return false;
        if (!prepare(level, center)) {
            // After a failed prepare, further attempts are refused until the level time passes 100
            // beyond now.
            BUILD_RETRY.put(level, level.m_46467_() + 100L);
            return false;
        }
        BUILD_RETRY.remove(level);
        Plan p = PREPARED.get(level).get(center);
        // Each chunk's owned map becomes the previous ownership plus this plan's writes in that
        // chunk, and the same map is later checked by finishBuild.
        for (Map.Entry<ChunkPos, LevelChunk> entry : p.chunks.entrySet()) {
            LinkedHashMap<BlockPos, BlockState> states = new LinkedHashMap<>(p.previous.get(entry.getKey()));
            for (var write : p.writes.entrySet())
                if (new ChunkPos(write.getKey()).equals(entry.getKey()))
                    states.put(write.getKey(), write.getValue());
            p.previous.put(entry.getKey(), states);
            receipt(entry.getValue(), center, states, false);
        }
        return true;
    }

    /**
     * Consumes the prepared plan and confirms every owned position now holds its recorded state
     * before marking the receipts complete.
     */
    public static void finishBuild(ServerLevel level, BlockPos center) {
        if (planning()) return;
        Map<BlockPos, Plan> prepared = PREPARED.get(level);
        // The plan is removed before checking. After an incomplete build, a new beginBuild must
        // prepare again, and that prepare relies on the pending receipts.
        Plan p = prepared == null ? null : prepared.remove(center);
        if (p == null) return;
        // One mismatch anywhere records the problem and leaves every receipt incomplete.
        for (Map<BlockPos, BlockState> states : p.previous.values())
            for (Map.Entry<BlockPos, BlockState> entry : states.entrySet())
                if (level.m_8055_(entry.getKey()) != entry.getValue()) {
                    reject(level, "native arena writes remain incomplete; pending chunk receipts retained");
                    return;
                }
        for (Map.Entry<ChunkPos, LevelChunk> entry : p.chunks.entrySet())
            receipt(entry.getValue(), center, p.previous.get(entry.getKey()), true);
        PROBLEM.remove(level);
    }

    /**
     * True only if the footprint is loaded and every chunk carries a complete receipt for this
     * center that decodes cleanly.
     */
    public static boolean completed(ServerLevel level, BlockPos center) {
        if (!loaded(level, center)) return false;
        for (int x = (center.m_123341_() - RADIUS) >> 4; x <= (center.m_123341_() + RADIUS) >> 4; x++)
            for (int z = (center.m_123343_() - RADIUS) >> 4; z <= (center.m_123343_() + RADIUS) >> 4; z++) {
                LevelChunk chunk = level.m_7726_().m_7131_(x, z);
                CompoundTag n = TerrainChunkData.get(chunk).m_128469_(RECEIPT);
                if (n.m_128451_("Schema") != SCHEMA || n.m_128454_("Center") != center.m_121878_()
                        || !n.m_128471_("Complete") || previous(chunk, center) == null) return false;
            }
        return true;
    }

    /**
     * Drops every per-level map. PLANNING is cleared only for the calling thread.
     */
    public static void clearTransientState() {
        PREPARED.clear();
        PROBLEM.clear();
        BUILD_RETRY.clear();
        PLANNING.remove();
    }

    private NativeJanembaArena() {}
}
