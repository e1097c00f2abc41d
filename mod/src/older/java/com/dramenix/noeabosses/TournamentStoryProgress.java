/*
 * Turns a player's story quest progress into a six-bit completion mask and checks tournament
 * fighters against gates built on that mask. completedMask reads the stats capability and sets one
 * bit for each saga whose final chapter quest is complete. Each Gate holds the bits it needs.
 * gateFor maps fighter ids to gates and places any unlisted id in POST_STORY.
 */
package com.dramenix.noeabosses;

import com.dragonminez.common.quest.PlayerQuestData;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import java.util.Locale;

import net.minecraft.server.level.ServerPlayer;

public final class TournamentStoryProgress {
    /**
     * Each saga has one bit, so several completions combine by OR into a single int.
     */
    public static final int SAIYAN = 1 << 0;
    public static final int FRIEZA = 1 << 1;
    public static final int ANDROID = 1 << 2;
    public static final int BUU = 1 << 3;
    public static final int FUTURE = 1 << 4;
    public static final int MOVIES = 1 << 5;
    /**
     * All six bits, value 63; only a mask with every saga complete satisfies it.
     */
    public static final int ALL_STORY = SAIYAN | FRIEZA | ANDROID | BUU | FUTURE | MOVIES;

    private TournamentStoryProgress() {
    }

    public enum Gate {
        SAIYAN(TournamentStoryProgress.SAIYAN, "Complete the Saiyan Saga"),
        FRIEZA(TournamentStoryProgress.FRIEZA, "Complete the Frieza Saga"),
        ANDROID(TournamentStoryProgress.ANDROID, "Complete the Android Saga"),
        BUU(TournamentStoryProgress.BUU, "Complete the Buu Saga"),
        FUTURE(TournamentStoryProgress.FUTURE, "Complete the Future Saga"),
        MOVIES(TournamentStoryProgress.MOVIES, "Complete the Movies Saga"),
        POST_STORY(ALL_STORY, "Complete every story saga");

        private final int requiredMask;
        private final String requirement;

        Gate(int requiredMask, String requirement) {
            this.requiredMask = requiredMask;
            this.requirement = requirement;
        }

        /**
         * Every required bit must be set: mask 3 (SAIYAN and FRIEZA) unlocks those two gates but
         * not ANDROID or POST_STORY.
         */
        public boolean isUnlocked(int completionMask) {
            return (completionMask & requiredMask) == requiredMask;
        }

        public int requiredMask() {
            return requiredMask;
        }

        public String requirement() {
            return requirement;
        }
    }

    public static int completedMask(ServerPlayer player) {
        // A player without the stats capability reads as mask 0, which unlocks no gate.
        return StatsProvider.get(StatsCapability.INSTANCE, player).map(stats -> {
            PlayerQuestData quests = stats.getPlayerQuestData();
            int mask = 0;
            // A saga counts as complete only when the quest for its listed final chapter is; for
            // example, the Saiyan saga checks chapter 8.
            if (completed(quests, "saiyan_saga", 8)) mask |= SAIYAN;
            if (completed(quests, "frieza_saga", 16)) mask |= FRIEZA;
            if (completed(quests, "android_saga", 15)) mask |= ANDROID;
            if (completed(quests, "buu_saga", 35)) mask |= BUU;
            if (completed(quests, "future_saga", 7)) mask |= FUTURE;
            if (completed(quests, "movies_saga", 40)) mask |= MOVIES;
            return mask;
        }).orElse(0);
    }

    private static boolean completed(PlayerQuestData quests, String saga, int finalChapter) {
        return quests.isQuestCompleted(PlayerQuestData.sagaQuestKey(saga, finalChapter));
    }

    /**
     * A null fighter is never unlocked; otherwise the fighter's own tournamentGate decides.
     */
    public static boolean isUnlocked(SparringRoster.Fighter fighter, int completionMask) {
        return fighter != null && fighter.tournamentGate().isUnlocked(completionMask);
    }

    /**
     * The mask is read fresh from the player's stats on each call.
     */
    public static boolean isUnlocked(ServerPlayer player, SparringRoster.Fighter fighter) {
        return isUnlocked(fighter, completedMask(player));
    }

    public static Gate gateFor(String fighterId) {
        // Ids are lower-cased with the root locale, so case does not matter, and null becomes
        // empty and falls to the default.
        String id = fighterId == null ? "" : fighterId.toLowerCase(Locale.ROOT);
        return switch (id) {
            case "goku_saiyan", "goku_saiyan_full", "vegeta_saiyan", "vegeta_oozaru", "gohan_kid", "piccolo_saiyan", "krillin", "yamcha", "raditz", "nappa", "bardock_canon", "karin_master", "roshi_master" -> Gate.SAIYAN;
            case "goku_namek", "goku_namek_ssj", "vegeta_namek", "frieza_first", "frieza_second", "frieza_third", "frieza_final", "frieza_full_power", "ginyu" -> Gate.FRIEZA;
            case "vegeta_android", "vegeta_android_ssj", "vegeta_grade2", "gohan_cell", "gohan_cell_ssj", "gohan_cell_ssj2", "piccolo_kami", "trunks_future", "trunks_future_ssj", "trunks_grade3", "cell_imperfect", "cell_semi", "cell_perfect", "cell_super", "gero", "android_16", "android_17", "android_18", "future_gohan_custom" -> Gate.ANDROID;
            case "goku_end", "goku_end_ssj", "goku_end_ssj2", "goku_end_ssj3", "vegeta_end", "vegeta_end_ssj", "vegeta_end_ssj2", "vegeta_majin", "gohan_end", "gohan_end_ssj", "gohan_end_ssj2", "gohan_ultimate", "trunks_kid", "trunks_kid_ssj", "babidi", "majin_buu", "evil_buu", "super_buu", "buuhan", "kid_buu", "vegito", "vegito_ssj", "oldkai_master" -> Gate.BUU;
            case "fused_zamasu", "fused_zamasu_corrupted", "goku_black", "goku_black_rose" -> Gate.FUTURE;
            case "cooler", "cooler_final", "broly", "broly_ssj", "broly_lssj", "janemba", "broly_super_base", "broly_super_ssj", "broly_super_full_power", "gogeta_super", "gogeta_z" -> Gate.MOVIES;
            // Any id not listed, such as a misspelled one, requires every saga.
            default -> Gate.POST_STORY;
        };
    }
}
