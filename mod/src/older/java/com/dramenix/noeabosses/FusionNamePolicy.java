/*
 * Builds a fusion display name by splicing two cleaned names in a way set by the method. It also
 * builds a lookup key from the method id and the sorted participant identities, so the key does
 * not depend on the order of contributors.
 */
package com.dramenix.noeabosses;

import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

public final class FusionNamePolicy {
    private FusionNamePolicy() { }

    /**
     * Missing or fully stripped names become "Fusion" and "Partner", and a null method acts as
     * DANCE. Example with "Alpha" and "Beta": DANCE gives "Alp" + "eta" = "Alpeta", POTARA gives
     * "Be" + "pha" = "Bepha", and ARM_BAND gives "Alp-Be".
     */
    public static String generate(FusionMethod method, String leader, String partner) {
        String first = clean(leader, "Fusion");
        String second = clean(partner, "Partner");
        FusionMethod safeMethod = method == null ? FusionMethod.DANCE : method;
        if (safeMethod == FusionMethod.FIVE_WAY) return bounded("Ultra " + first);
        // Names of 4 characters or fewer are kept whole; longer ones are cut to the first half,
        // rounded up.
        int firstCut = first.length() <= 4 ? first.length() : Math.max(1, (first.length() + 1) / 2);
        int secondCut = Math.max(0, second.length() / 2);
        String value = switch (safeMethod) {
            case DANCE -> first.substring(0, firstCut) + second.substring(Math.max(0, secondCut - (first.length() > 4 ? 1 : 0)));
            case POTARA -> second.substring(0, Math.max(1, (second.length() + 1) / 2)) + first.substring(Math.max(0, first.length() / 2));
            case ARM_BAND -> first.substring(0, firstCut) + "-" + second.substring(0, Math.max(1, (second.length() + 1) / 2));
            case FIVE_WAY -> "Ultra " + first;
        };
        return bounded(value);
    }

    public static String key(FusionMethod method, List<FusionParticipantSnapshot> contributors) {
        FusionMethod safeMethod = method == null ? FusionMethod.DANCE : method;
        // A null list gives an empty identity part. Null contributors and contributors without a
        // UUID are skipped before sorting.
        String identities = contributors == null ? "" : contributors.stream()
                .filter(java.util.Objects::nonNull)
                .filter(value -> value.uuid() != null)
                .map(FusionNamePolicy::stableIdentity)
                .sorted(Comparator.naturalOrder())
                .collect(Collectors.joining(","));
        return V090Data.normalizeFusionNameKey(safeMethod.id() + "|" + identities);
    }

    /**
     * Players are identified by UUID alone. NPCs append the FighterId from their stats tag, or the
     * Recipe when FighterId normalizes to empty, so two NPCs sharing a UUID but not a recipe get
     * different keys.
     */
    private static String stableIdentity(FusionParticipantSnapshot participant) {
        String uuid = participant.uuid().toString();
        if (!participant.npc()) return uuid;
        String fighter = V090Data.normalizeId(participant.stats().m_128461_("FighterId"));
        String recipe = V090Data.normalizeId(participant.stats().m_128461_("Recipe"));
        String virtualRecipe = fighter.isEmpty() ? recipe : fighter;
        return virtualRecipe.isEmpty() ? uuid : uuid + ":" + virtualRecipe;
    }

    private static String clean(String value, String fallback) {
        if (value == null) return fallback;
        // Keeps only ASCII letters, digits and underscores, so a name made only of other
        // characters falls back.
        String clean = value.replaceAll("[^A-Za-z0-9_]", "").trim();
        if (clean.isEmpty()) return fallback;
        return clean.substring(0, Math.min(24, clean.length()));
    }

    private static String bounded(String value) {
        // Names are capped at 32 characters after splicing.
        return value.substring(0, Math.min(32, value.length()));
    }
}
