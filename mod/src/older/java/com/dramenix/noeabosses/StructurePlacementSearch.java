package com.dramenix.noeabosses;

import com.mojang.logging.LogUtils;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Grid searches around an origin, one per level and structure kind. Each call
 * polls a single candidate site; searches are cleared when the server stops.
 */
@Mod.EventBusSubscriber(modid = "noeabosses")
public final class StructurePlacementSearch {
    private static final int STEP = 96;
    /** Center plus 24 surrounding sites on a 5x5 grid of STEP-block cells. */
    private static final int[][] OFFSETS = {
            {0, 0}, {1, 0}, {0, 1}, {-1, 0}, {0, -1}, {1, 1},
            {-1, 1}, {-1, -1}, {1, -1}, {2, 0}, {0, 2}, {-2, 0},
            {0, -2}, {2, 1}, {1, 2}, {-1, 2}, {-2, 1}, {-2, -1},
            {-1, -2}, {1, -2}, {2, -1}, {2, 2}, {-2, 2}, {-2, -2}, {2, -2}
    };

    private static final Map<Key, Search> SEARCHES = new HashMap<>();

    /**
     * Advances the search and returns the site result. A rejected candidate
     * moves on to the next offset and returns a pending result until every
     * offset has been tried.
     */
    public static AutomaticStructureSite.Result poll(ServerLevel level, BlockPos origin,
                                                     boolean capsule, boolean requested) {
        Key key = new Key(level, capsule);
        Search search = SEARCHES.get(key);
        if (search == null || !search.origin.equals(origin) || search.requested != requested) {
            search = new Search(origin, requested);
            SEARCHES.put(key, search);
        }
        int[] offset = OFFSETS[search.index];
        BlockPos candidate = origin.m_7918_(offset[0] * STEP, 0, offset[1] * STEP);
        AutomaticStructureSite.Result result = AutomaticStructureSite.poll(level, candidate, capsule, requested);
        if (result.pending()) return result;
        if (result.center() != null) {
            SEARCHES.remove(key);
            LogUtils.getLogger().info("{} site accepted at {} after {} survey(s)",
                    capsule ? "Capsule Corp" : "World Tournament", result.center().m_123344_(), search.index + 1);
            return result;
        }
        LogUtils.getLogger().info("{} site rejected at {}: {}",
                capsule ? "Capsule Corp" : "World Tournament", candidate.m_123344_(), result.reason());
        search.index++;
        if (search.index < OFFSETS.length) {
            return new AutomaticStructureSite.Result(true, null);
        }
        SEARCHES.remove(key);
        return new AutomaticStructureSite.Result(false, null,
                "No safe site in the nearby search area (last site: " + result.reason() + ")");
    }

    @SubscribeEvent
    public static void stop(ServerStoppedEvent event) {
        SEARCHES.clear();
    }

    private record Key(ServerLevel level, boolean capsuleCorp) {
    }

    private static final class Search {
        final BlockPos origin;
        final boolean requested;
        int index;

        Search(BlockPos origin, boolean requested) {
            this.origin = origin;
            this.requested = requested;
        }
    }

    private StructurePlacementSearch() {
    }
}
