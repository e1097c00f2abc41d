/*
 * Marks, per thread, which player-less stats sheet is being queried as a fighter sheet, for the
 * duration of one query.
 */
package com.dramenix.noeabosses;

import com.dragonminez.common.stats.StatsData;

import java.util.function.Supplier;

/** Tracks which player-less stats sheet is currently being queried as a fighter sheet. */
public final class SparkingFighterFormPolicy {

    // The sheet under query on the current thread; restored after nested queries.
    private static final ThreadLocal<StatsData> FIGHTER_SHEET = new ThreadLocal<>();

    private SparkingFighterFormPolicy() {}

    /**
     * Form types that depend on a personal unlock.
     */
    public static boolean usesPersonalUnlock(String type) {
        return "createdforms".equalsIgnoreCase(type)
                || "majinandroidforms".equalsIgnoreCase(type)
                || "divinerose".equalsIgnoreCase(type);
    }

    /**
     * Matches the marked sheet by identity; sheets tied to a player never count.
     */
    static boolean isFighterSheet(StatsData stats) {
        return stats != null && stats.getPlayer() == null && FIGHTER_SHEET.get() == stats;
    }

    /**
     * Player sheets run the query unmarked. Otherwise the sheet is marked for the call, and the
     * finally block restores the outer mark, or clears it, even when the query throws.
     */
    public static <T> T queryFighterSheet(StatsData stats, Supplier<T> query) {
        if (stats == null || stats.getPlayer() != null) return query.get();
        StatsData previous = FIGHTER_SHEET.get();
        FIGHTER_SHEET.set(stats);
        try {
            return query.get();
        } finally {
            if (previous == null) FIGHTER_SHEET.remove();
            else FIGHTER_SHEET.set(previous);
        }
    }
}
