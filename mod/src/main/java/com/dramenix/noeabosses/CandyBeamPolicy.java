/*
 * Decides Candy Beam eligibility: yes when the normalised race id or race name contains majin, or
 * when MajinAndroidEvents reports the character active. A null character is always refused.
 */
package com.dramenix.noeabosses;

import com.dragonminez.common.stats.character.Character;

import java.util.Locale;

/** Decides who may learn the Candy Beam technique. */
public final class CandyBeamPolicy {
    public static final String SKILL = "candy_beam";
    public static final int TP_COST = 150_000;

    public static boolean canLearn(Character character) {
        if (character == null) return false;
        return canLearn(character.getRace(), character.getRaceName(), MajinAndroidEvents.isActive(character));
    }

    public static boolean canLearn(String raceId, String raceName, boolean majinAndroidActive) {
        // Both normalised parts are joined, so a match in either counts; an id of mod:Majin
        // becomes majin, and a name such as super majin also matches.
        String identity = normalize(raceId) + " " + normalize(raceName);
        return identity.contains("majin") || majinAndroidActive;
    }

    private static String normalize(String value) {
        if (value == null) return "";
        String normalized = value.trim().toLowerCase(Locale.ROOT);
        // Keeps only the text after the last ':' or '.', so ns:race.Majin reduces to majin; null
        // becomes an empty string.
        int separator = Math.max(normalized.lastIndexOf(':'), normalized.lastIndexOf('.'));
        return separator >= 0 ? normalized.substring(separator + 1) : normalized;
    }

    private CandyBeamPolicy() {}
}
