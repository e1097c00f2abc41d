/*
 * Builds a display name for a fused character from the method and two contributor names, and a key
 * that identifies a fusion by its method and contributor identities. clean sanitizes the names and
 * bounded caps them, while V090Data.normalizeFusionNameKey finishes the key.
 */
package com.dramenix.noeabosses;

import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

public final class FusionNamePolicy {
    private FusionNamePolicy() {}

    public static String generate(FusionMethod method, String leader, String partner) {
        String first = clean(leader, "Fusion");
        String second = clean(partner, "Partner");
        FusionMethod safeMethod = method == null ? FusionMethod.DANCE : method;
        if (safeMethod == FusionMethod.FIVE_WAY) return bounded("Ultra " + first);
        // Leaders of four letters or fewer are kept whole, and longer ones keep their first half
        // rounded up. With DANCE, Goku and Vegeta give Goku plus eta, which is Gokueta. Vegeta and
        // Goku give Veg plus oku, which is Vegoku, because a long leader moves the partner cut one
        // letter left.
        int firstCut = first.length() <= 4 ? first.length() : Math.max(1, (first.length() + 1) / 2);
        int secondCut = Math.max(0, second.length() / 2);
        return bounded(switch (safeMethod) {
            // POTARA puts the partner first, so Goku leading Vegeta gives Veg plus ku, which is
            // Vegku. ARM_BAND joins with a hyphen, giving Goku-Veg.
            case POTARA -> second.substring(0, Math.max(1, (second.length() + 1) / 2))
                    + first.substring(Math.max(0, first.length() / 2));
            case ARM_BAND -> first.substring(0, firstCut) + "-"
                    + second.substring(0, Math.max(1, (second.length() + 1) / 2));
            case FIVE_WAY -> "Ultra " + first;
            case DANCE, BEETLE -> first.substring(0, firstCut)
                    + second.substring(Math.max(0, secondCut - (first.length() > 4 ? 1 : 0)));
        });
    }

    /**
     * Stackable-effect key that depends only on the method and the contributors.
     * Contributor identities are sorted, so their order does not change the key.
     */
    public static String key(FusionMethod method, List<FusionParticipantSnapshot> contributors) {
        FusionMethod safeMethod = method == null ? FusionMethod.DANCE : method;
        String identities = contributors == null ? "" : contributors.stream()
                .filter(value -> value != null && value.uuid() != null)
                .map(FusionNamePolicy::stableIdentity)
                .sorted(Comparator.naturalOrder())
                .collect(Collectors.joining(","));
        return V090Data.normalizeFusionNameKey(safeMethod.id() + "|" + identities);
    }

    private static String stableIdentity(FusionParticipantSnapshot participant) {
        String uuid = participant.uuid().toString();
        // An NPC adds its FighterId from the stats tag, or Recipe when FighterId is empty, so NPCs
        // with the same UUID but different fighters still give different keys.
        if (!participant.npc()) return uuid;
        String fighter = V090Data.normalizeId(participant.stats().m_128461_("FighterId"));
        String recipe = V090Data.normalizeId(participant.stats().m_128461_("Recipe"));
        String virtualRecipe = fighter.isEmpty() ? recipe : fighter;
        return virtualRecipe.isEmpty() ? uuid : uuid + ":" + virtualRecipe;
    }

    private static String clean(String value, String fallback) {
        if (value == null) return fallback;
        // Removes every character other than letters, digits and underscore, spaces included, then
        // caps the result at 24 characters.
        String clean = value.replaceAll("[^A-Za-z0-9_]", "").trim();
        return clean.isEmpty() ? fallback : clean.substring(0, Math.min(24, clean.length()));
    }

    private static String bounded(String value) {
        return value.substring(0, Math.min(32, value.length()));
    }
}
