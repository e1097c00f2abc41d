/*
 * Turns a player's finished saga quests into a bit mask and decides from it which sparring
 * fighters the tournament lets them face. completedMask reads quest data through the stats
 * capability and sets one bit per saga whose final-chapter quest is done. gateFor maps a fighter
 * id to a Gate, and Gate.isUnlocked checks that every bit the gate needs is set. The player form
 * of isUnlocked recomputes the mask on each call.
 */
package com.dramenix.noeabosses;

import com.dragonminez.common.quest.PlayerQuestData;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import java.util.Locale;

import net.minecraft.server.level.ServerPlayer;

/** Story gating for the sparring roster. */
public final class TournamentStoryProgress {
    /**
     * Each saga owns a distinct power-of-two bit, so masks combine with OR and test with AND
     * without overlap.
     */
    public static final int SAIYAN = 1, FRIEZA = 2, ANDROID = 4, BUU = 8, FUTURE = 16, MOVIES = 32;
    /**
     * All six bits together make 63, which POST_STORY requires in full.
     */
    public static final int ALL_STORY = SAIYAN | FRIEZA | ANDROID | BUU | FUTURE | MOVIES;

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

        public boolean isUnlocked(int completionMask) {
            // All required bits must be present, and extra bits are ignored. With mask 3 (Saiyan
            // and Frieza done), ANDROID needs 4, and 3 & 4 is 0, so it stays locked. POST_STORY
            // needs 63 and opens only once all six sagas are done.
            return (completionMask & requiredMask) == requiredMask;
        }

        public int requiredMask() { return requiredMask; }

        public String requirement() { return requirement; }
    }

    private TournamentStoryProgress() {}

    public static int completedMask(ServerPlayer player) {
        // A player without the stats capability gets mask 0, which leaves every gate locked.
        return StatsProvider.get(StatsCapability.INSTANCE, player).map(stats -> {
            PlayerQuestData quests = stats.getPlayerQuestData();
            int mask = 0;
            // A saga counts only when the quest for the chapter number passed here is completed;
            // earlier chapters add nothing.
            if (completed(quests, "saiyan_saga", 16)) mask |= SAIYAN;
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

    public static boolean isUnlocked(SparringRoster.Fighter fighter, int completionMask) {
        // A null fighter is always locked; otherwise the fighter's own tournamentGate decides.
        return fighter != null && fighter.tournamentGate().isUnlocked(completionMask);
    }

    public static boolean isUnlocked(ServerPlayer player, SparringRoster.Fighter fighter) {
        return isUnlocked(fighter, completedMask(player));
    }

    /**
     * Fixed fighter-to-saga routing table. Every listed story fighter has a fixed
     * gate; any other fighter requires every story saga.
     */
    public static Gate gateFor(String fighterId) {
        // Null becomes the empty id, and ids are lowercased with the root locale, so matching
        // ignores case and null falls through to POST_STORY.
        String id = fighterId == null ? "" : fighterId.toLowerCase(Locale.ROOT);
        return switch (id) {
            case "goku_saiyan", "goku_saiyan_full", "vegeta_saiyan", "vegeta_oozaru",
                    "gohan_kid", "piccolo_saiyan", "krillin", "yamcha", "raditz",
                    "nappa", "bardock_canon", "karin_master", "roshi_master" -> Gate.SAIYAN;
            case "goku_namek", "goku_namek_ssj", "vegeta_namek", "frieza_first",
                    "frieza_second", "frieza_third", "frieza_final",
                    "frieza_full_power", "ginyu" -> Gate.FRIEZA;
            case "vegeta_android", "vegeta_android_ssj", "vegeta_grade2",
                    "gohan_cell", "gohan_cell_ssj", "gohan_cell_ssj2",
                    "piccolo_kami", "trunks_future", "trunks_future_ssj",
                    "trunks_grade3", "cell_imperfect", "cell_semi", "cell_perfect",
                    "cell_super", "gero", "android_16", "android_17", "android_18",
                    "future_gohan_custom" -> Gate.ANDROID;
            case "goku_end", "goku_end_ssj", "goku_end_ssj2", "goku_end_ssj3",
                    "vegeta_end", "vegeta_end_ssj", "vegeta_end_ssj2", "vegeta_majin",
                    "gohan_end", "gohan_end_ssj", "gohan_end_ssj2", "gohan_ultimate",
                    "trunks_kid", "trunks_kid_ssj", "babidi", "majin_buu", "evil_buu",
                    "super_buu", "buuhan", "kid_buu", "vegito", "vegito_ssj",
                    "oldkai_master" -> Gate.BUU;
            case "fused_zamasu", "fused_zamasu_corrupted", "goku_black",
                    "goku_black_rose" -> Gate.FUTURE;
            case "cooler", "cooler_final", "broly", "broly_ssj", "broly_lssj",
                    "janemba", "broly_super_base", "broly_super_ssj",
                    "broly_super_full_power", "gogeta_super", "gogeta_z" -> Gate.MOVIES;
            // Any id not listed needs the whole story, so an unnamed fighter stays locked until
            // every saga is done.
            default -> Gate.POST_STORY;
        };
    }
}
