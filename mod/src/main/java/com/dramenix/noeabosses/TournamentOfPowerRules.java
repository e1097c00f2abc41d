/*
 * Stateless helpers that turn arena coordinates, game modes, team scores and block counts into
 * Tournament of Power decisions, without reading or changing the world.
 */
package com.dramenix.noeabosses;

import java.util.Comparator;
import java.util.Map;

import net.minecraft.world.level.GameType;

/** Pure scoring and sizing rules for the Tournament of Power. */
public final class TournamentOfPowerRules {
    private TournamentOfPowerRules() {
    }

    /**
     * The boundary sits two blocks below the structure's lowest block; a bottom of 64 gives 62.0.
     */
    public static double ringOutBoundary(int structureBottomY) {
        return structureBottomY - 2.0D;
    }

    /**
     * Strict comparison: an entity exactly at the boundary is still in.
     */
    public static boolean isRingedOut(double entityY, double boundaryY) {
        return entityY < boundaryY;
    }

    public static boolean isKnockoutImmune(GameType gameType) {
        return gameType == GameType.CREATIVE || gameType == GameType.SPECTATOR;
    }

    public static double observerY(int fightFloorY) {
        return fightFloorY + 18.0D;
    }

    public static double observerX(int fightFloorX, double fighterRadius) {
        return fightFloorX + fighterRadius + 0.5D;
    }

    /** Returns the highest-scoring team, preferring the lower team id on ties, or -1 when there are no scores. */
    public static int winningTeam(Map<Integer, Double> scores) {
        if (scores == null || scores.isEmpty()) {
            return -1;
        }
        // Ties are broken by the negated key, so the lower id ranks higher: {2=5.0, 1=5.0} gives
        // 1.
        return scores.entrySet().stream()
                .max(Comparator.comparingDouble(Map.Entry<Integer, Double>::getValue)
                        .thenComparing(entry -> -entry.getKey()))
                .map(Map.Entry::getKey)
                .orElse(-1);
    }

    public static int restorationBatches(int authoredBlocks, int perTickBudget) {
        if (authoredBlocks <= 0) {
            return 0;
        }
        if (perTickBudget <= 0) {
            throw new IllegalArgumentException("perTickBudget must be positive");
        }
        // Ceiling division: 1000 blocks at 256 per tick needs 4 batches, the last holding 232.
        return (authoredBlocks + perTickBudget - 1) / perTickBudget;
    }
}
