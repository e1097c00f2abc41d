package com.dramenix.noeabosses;

import java.util.List;

/**
 * Which contributor's race a Fusion body shows: the body belongs to the controlling (first)
 * contributor, the head and hair to the first contributor who has hair.
 */
public final class UltraAnatomyOwnershipPolicy {
    private UltraAnatomyOwnershipPolicy() {}

    public static String primaryRace(List<FusionParticipantSnapshot> contributors) {
        if (contributors == null || contributors.isEmpty()) return "";
        return FusionContributorIdentityPolicy.race(contributors.get(0));
    }

    public static String headRace(List<FusionParticipantSnapshot> contributors) {
        if (contributors == null) return "";
        for (FusionParticipantSnapshot contributor : contributors) {
            if (!FusionContributorIdentityPolicy.hairless(contributor)) return FusionContributorIdentityPolicy.race(contributor);
        }
        return primaryRace(contributors);
    }
}
