package com.dramenix.noeabosses;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;

/** Beerus teaches Ultra Ego only after every Destroyer quest and the Zeno audience are complete. */
public final class UltraEgoUnlockPolicy {
    private UltraEgoUnlockPolicy() {}

    /** An appointed Destroyer with every trial complete. */
    public static boolean questlineComplete(DestroyerRank rank, int trialsMask) {
        return rank == DestroyerRank.DESTROYER
                && (trialsMask & DestroyerTrial.ALL_MASK) == DestroyerTrial.ALL_MASK;
    }

    /** The master's skills, with Ultra Ego kept only in Beerus's offering once the questline is complete. */
    public static List<String> filterMasterOffering(String master, List<String> skills, boolean questlineComplete) {
        boolean teaches = questlineComplete && "beerus".equalsIgnoreCase(master);
        List<String> out = new ArrayList<>();
        for (String skill : skills) {
            if (teaches || !"ultraego".equalsIgnoreCase(skill)) out.add(skill);
        }
        return out;
    }

    public static boolean canPurchase(ServerPlayer player) {
        return questlineComplete(DestroyerRoleService.assignment(player).rank(),
                DestroyerProgressData.get(player).trialsMask());
    }
}
