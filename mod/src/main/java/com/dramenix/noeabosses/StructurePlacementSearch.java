/*
 * Surveys candidate sites for one structure kind per level, checking one candidate per poll call
 * through AutomaticStructureSite.poll. Callers keep polling. A pending check is passed through
 * unchanged, a rejection moves to the next offset and reports pending, and an acceptance or
 * running out of candidates ends the search and removes its state. Searches live in a static map
 * keyed by level and capsule flag; server stop and cancel clear them.
 */
package com.dramenix.noeabosses;

import com.mojang.logging.LogUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Advances one level's bounded site survey, one candidate at a time. */
@Mod.EventBusSubscriber(modid = "noeabosses")
public final class StructurePlacementSearch {
    /**
     * At most one search runs per level and structure kind.
     */
    private record Key(ServerLevel level, boolean capsule) { }
    private static final Map<Key, Search> SEARCHES = new HashMap<>();
    /**
     * Blocks between neighbouring candidates, so OFFSETS reach 192 blocks on each axis and
     * OUTER_OFFSETS reach 384.
     */
    private static final int STEP = 96;
    /** Exact origin first, then the rings of alternatives one and two steps away. */
    private static final int[][] OFFSETS = {
            {0, 0}, {1, 0}, {0, 1}, {-1, 0}, {0, -1}, {1, 1}, {-1, 1}, {-1, -1}, {1, -1},
            {2, 0}, {0, 2}, {-2, 0}, {0, -2}, {2, 1}, {1, 2}, {-1, 2}, {-2, 1}, {-2, -1},
            {-1, -2}, {1, -2}, {2, -1}, {2, 2}, {-2, 2}, {-2, -2}, {2, -2}
    };
    /**
     * Extra ring four steps out, tried only when the search was requested, after all 25 inner
     * offsets.
     */
    private static final int[][] OUTER_OFFSETS = {
            {4, 0}, {0, 4}, {-4, 0}, {0, -4}, {4, 2}, {2, 4},
            {-2, 4}, {-4, 2}, {-4, -2}, {-2, -4}, {2, -4}, {4, -2},
            {4, 4}, {-4, 4}, {-4, -4}, {4, -4}
    };

    private StructurePlacementSearch() { }

    public static AutomaticStructureSite.Result poll(ServerLevel level, BlockPos origin,
                                                     boolean capsule, boolean requested) {
        Key key = new Key(level, capsule);
        Search search = SEARCHES.get(key);
        // A different origin or requested flag starts over at index 0; otherwise the stored index
        // carries over between calls.
        if (search == null || !search.origin.equals(origin) || search.requested != requested) {
            search = new Search(origin, requested);
            SEARCHES.put(key, search);
        }
        // 25 candidates normally, 41 when requested.
        int maxCandidates = OFFSETS.length + (requested ? OUTER_OFFSETS.length : 0);
        // Index 27, for example, selects OUTER_OFFSETS[2] = {-4, 0}, a candidate 384 blocks toward
        // negative x.
        int[] offset = search.index < OFFSETS.length
                ? OFFSETS[search.index] : OUTER_OFFSETS[search.index - OFFSETS.length];
        BlockPos candidate = origin.m_7918_(offset[0] * STEP, 0, offset[1] * STEP);
        // nextUpdate starts at 0, so the first poll reports at once; later reports come at most
        // once per 100 ticks of level time.
        if (requested && level.m_46467_() >= search.nextUpdate) {
            search.nextUpdate = level.m_46467_() + 100L;
            UUID requester = capsule ? CapsuleCorpSavedData.get(level).getPlacementRequester()
                    : TournamentSavedData.get(level).getPlacementRequester();
            // No message is sent if no requester is stored or that player is not online.
            ServerPlayer player = requester == null ? null : level.m_7654_().m_6846_().m_11259_(requester);
            if (player != null) player.m_5661_(Component.m_237113_(
                    (capsule ? "Capsule Corp" : "World Tournament")
                    + ": checking site " + (search.index + 1) + "/" + maxCandidates
                    + " near " + candidate.m_123341_() + ", " + candidate.m_123343_()), true);
        }
        AutomaticStructureSite.Result result = AutomaticStructureSite.poll(level, candidate, capsule, requested);
        // Pending leaves the index alone, so the same candidate is checked again on the next poll.
        if (result.pending()) return result;
        if (result.center() != null) {
            SEARCHES.remove(key);
            LogUtils.getLogger().info("{} site accepted at {} after {} survey(s)",
                    capsule ? "Capsule Corp" : "World Tournament", result.center().m_123344_(), search.index + 1);
            return result;
        }
        LogUtils.getLogger().info("{} site rejected at {}: {}",
                capsule ? "Capsule Corp" : "World Tournament", candidate.m_123344_(), result.reason());
        // A rejection still returns pending while candidates remain, so the caller keeps polling.
        if (++search.index < maxCandidates) return new AutomaticStructureSite.Result(true, null);
        SEARCHES.remove(key);
        // The reported range follows the furthest ring tried: two steps (192) normally, four steps
        // (384) when requested.
        return new AutomaticStructureSite.Result(false, null,
                "No safe site among " + maxCandidates + " candidates within "
                        + (requested ? STEP * 4 : STEP * 2) + " blocks on each axis (last site: " + result.reason() + ")");
    }

    @SubscribeEvent
    public static void stop(ServerStoppedEvent event) {
        // The map holds level references, so it is emptied when the server stops and no search
        // outlives it.
        SEARCHES.clear();
    }

    /**
     * Drops this survey and also the per-candidate state that AutomaticStructureSite keeps for the
     * same level and kind.
     */
    public static void cancel(ServerLevel level, boolean capsule) {
        SEARCHES.remove(new Key(level, capsule));
        AutomaticStructureSite.cancel(level, capsule);
    }

    /**
     * origin and requested are fixed and are compared in poll to detect a restart; index and
     * nextUpdate change as the survey advances.
     */
    private static final class Search {
        final BlockPos origin;
        final boolean requested;
        int index;
        long nextUpdate;

        Search(BlockPos origin, boolean requested) {
            this.origin = origin;
            this.requested = requested;
        }
    }
}
