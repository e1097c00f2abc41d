package com.dramenix.noeabosses;

import java.util.List;

/** Menu rules for the beast-form group and attaching it to the ultimate form. */
public final class FusionBeastMenuPolicy {
    private FusionBeastMenuPolicy() {}

    public static boolean isStandaloneBeastGroup(String groupId) {
        return "beastforms".equalsIgnoreCase(groupId == null ? "" : groupId);
    }

    public static boolean canAttachToUltimate(List<String> learnedRaces, int ultimateMastery) {
        return BeastSelectionPolicy.isLearned(ultimateMastery) && learnedRaces != null
                && learnedRaces.stream().anyMatch(race -> "saiyan".equalsIgnoreCase(V090Data.normalizeId(race)));
    }
}
