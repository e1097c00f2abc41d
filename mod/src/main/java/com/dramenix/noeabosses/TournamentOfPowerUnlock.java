package com.dramenix.noeabosses;

import net.minecraft.server.level.ServerPlayer;

public final class TournamentOfPowerUnlock {
    private TournamentOfPowerUnlock() {
    }

    public static boolean isUnlocked(ServerPlayer player) {
        return player != null && isUnlocked(TournamentStoryProgress.completedMask(player));
    }

    // Unlocked once story bit 3 (value 8) is set in the completed mask.
    public static boolean isUnlocked(int completedStoryMask) {
        return (completedStoryMask & 8) == 8;
    }
}
